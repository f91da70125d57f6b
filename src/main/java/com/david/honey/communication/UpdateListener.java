package com.david.honey.communication;

/**
 * An update listener that can be used anywhere
 *
 * @param <T> a type of data to update
 */
public interface UpdateListener<T> {
    /**
     * Receives the new data, typed by each user of the interface.
     */
    void onUpdate(T updatedData);
}
