/*
 * Unit tests of Contact. They check the ordering by number, then person id, then name, and that
 * formatNameAndNumber drops the number when it is empty or equals the name. They also check that a
 * blank name falls back to the number and that a second person id throws.
 */
package com.david.honey.data;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {

    private static Contact contact(String number, long personId, String name) {
        Contact contact = new Contact(number);
        contact.setPersonId(personId);
        contact.setName(name);
        return contact;
    }

    @Test
    public void contactsOrderByNumberThenPersonThenName() {
        // The number decides first, even though the id and the name favour the other contact.
        assertTrue(contact("111", 9, "Zed").compareTo(contact("222", 1, "Al")) < 0);
        assertTrue(contact("111", 2, "Al").compareTo(contact("111", 1, "Zed")) > 0);
        assertTrue(contact("111", 1, "Al").compareTo(contact("111", 1, "Bo")) < 0);
        // A null name compares equal to a name spelling the number, which fits the number fallback
        // checked below.
        assertEquals(0, contact("111", 1, null).compareTo(contact("111", 1, "111")));
    }

    @Test
    public void nameAndNumberFormat() {
        assertEquals("Alice <0501234567>", Contact.formatNameAndNumber("Alice", "0501234567"));
        assertEquals("0501234567", Contact.formatNameAndNumber("0501234567", "0501234567"));
        assertEquals("Alice", Contact.formatNameAndNumber("Alice", ""));

        Contact unnamed = new Contact("0501234567");
        unnamed.setName("");
        assertEquals("0501234567", unnamed.getName());
    }

    @Test(expected = IllegalArgumentException.class)
    public void personIdIsSetOnce() {
        contact("111", 1, "Al").setPersonId(2);
    }
}
