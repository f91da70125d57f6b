package com.david.honey.managers;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.Data;
import android.widget.QuickContactBadge;

import com.david.honey.AppTestBase;
import com.david.honey.MainActivity;
import com.david.honey.R;
import com.david.honey.communication.UpdateListener;
import com.david.honey.data.Contact;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactManagerTest extends AppTestBase {

    @Test
    public void savedContactIsFoundFetchedAndCounted() {
        Contact alice = saveContact("Alice", "0501234567");
        assertEquals(1, alice.getPersonId());
        assertEquals(Uri.parse("content://com.android.contacts/contacts/1"), alice.getUri());

        ContactManager manager = ContactManager.getInstance();
        // Dashes in the asked number do not stop the match.
        Contact found = manager.get("050-123-4567");
        assertEquals("Alice", found.getName());
        assertEquals(1, found.getPersonId());
        assertEquals(1, found.getRawContactId());
        // A phone row and a name row.
        assertEquals(2, manager.getNumOfContacts());
        // The raw values of both rows: the phone row first, then the name row.
        assertEquals(Arrays.asList("0501234567", "Alice"), manager.getAllContacts());
        Collection<Contact> fetched = manager.fetch(false);
        assertEquals(1, fetched.size());
        Contact fetchedAlice = fetched.iterator().next();
        assertEquals("Alice <0501234567>", fetchedAlice.getNameAndNumber());
        assertEquals(1, fetchedAlice.getPersonId());

        // Saving a stored contact again updates its phone row.
        alice.setLabel("work");
        // A second save returns the same contact URI instead of making a new contact.
        assertEquals(alice.getUri(), manager.save(alice));
        assertEquals("work", manager.fetch(false).iterator().next().getLabel());
    }

    @Test
    public void lookupSkipsNamesThatLookLikeNumbers() {
        saveContact("050 123 4567", "0501234567");
        saveContact("Bob", "0501234567");

        // Both contacts share the number, and the first one's name looks like a number, so Bob is
        // chosen.
        assertEquals("Bob", ContactManager.getInstance().get("0501234567").getName());
        assertNull(ContactManager.getInstance().get(""));
        // An unknown number still gives a contact, named by the number.
        assertEquals("0529999999", ContactManager.getInstance().get("0529999999").getName());
    }

    @Test
    public void photosBadgesAndDialing() throws IOException {
        Contact alice = saveContact("Alice", "0501234567");
        ContentValues photo = new ContentValues();
        // Here the raw contact id and the person id are both 1, so the person id serves as the raw
        // id.
        photo.put(Data.RAW_CONTACT_ID, alice.getPersonId());
        photo.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        InputStream png = app.getResources().openRawResource(R.drawable.contact_single);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int b = png.read(); b != -1; b = png.read()) {
            bytes.write(b);
        }
        photo.put(Photo.PHOTO, bytes.toByteArray());
        app.getContentResolver().insert(Data.CONTENT_URI, photo);

        ContactManager manager = ContactManager.getInstance();
        assertNotNull(manager.getContactPhoto(alice.getPersonId()));
        // Contact 2 does not exist, so there is no photo.
        assertNull(manager.getContactPhoto(2));
        MainActivity activity = startApp();
        QuickContactBadge badge = new QuickContactBadge(activity);
        manager.setSingleContactInBadgeAsync(badge, alice);
        // The photo is cached, so it shows at once.
        assertSame(manager.getContactPhoto(alice.getPersonId()), badge.getDrawable());
        // The badge is tagged with the person id it shows.
        assertEquals(alice.getPersonId(), badge.getTag());

        QuickContactBadge unknown = new QuickContactBadge(activity);
        manager.setSingleContactInBadgeAsync(unknown, new Contact("0529999999"));
        // A contact with no stored photo gets the default contact_single image.
        assertEquals(R.drawable.contact_single, shadowOf(unknown.getDrawable()).getCreatedFromResId());
        QuickContactBadge noPhoto = new QuickContactBadge(activity);
        ContactManager.loadContactPhotoThumbnail(noPhoto, "content://com.android.contacts/contacts/1/photo");
        assertEquals(R.drawable.contact_single, shadowOf(noPhoto.getDrawable()).getCreatedFromResId());

        // Calling opens the dialer with a tel: URI and does not place the call.
        ContactManager.call(activity, "0501234567");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0501234567", dial.getDataString());
    }

    @Test
    public void listenerAddedTwiceIsCalledOnce() {
        final List<Contact> updates = new ArrayList<Contact>();
        UpdateListener<Contact> listener = new UpdateListener<Contact>() {
            @Override
            public void onUpdate(Contact updatedData) {
                updates.add(updatedData);
            }
        };
        ContactManager manager = ContactManager.getInstance();
        manager.addListener(listener);
        manager.addListener(listener);
        manager.synch();
        // Adding the same listener twice still gives one call per synch.
        assertEquals(1, updates.size());

        manager.removeListener(listener);
        manager.synch();
        // Once removed, the listener gets nothing more.
        assertEquals(1, updates.size());
    }
}
