/*
 * Checks InviteTextUtils and the app's PhoneNumberUtils: loose phone number comparison, the GSM
 * 7-bit check, last-word extraction, significant digits, email and illegal-character checks, and
 * reading a contact's numbers through the ContentResolver. The contact test inserts extra phone
 * data rows for a saved contact and expects the lookup to merge numbers that differ only in
 * formatting.
 */
package com.david.honey.utils;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;

import com.david.honey.AppTestBase;
import com.david.honey.data.Contact;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class UtilsTest extends AppTestBase {

    @Test
    public void phoneNumbersCompareForgivingly() {
        // The +972 and 00972 country prefixes and a leading 0 all compare equal to the bare local
        // digits, while a different country prefix does not.
        assertTrue(InviteTextUtils.comparePhoneNumbers("+972501234567", "0501234567"));
        assertTrue(InviteTextUtils.comparePhoneNumbers("00972501234567", "501234567"));
        assertFalse(InviteTextUtils.comparePhoneNumbers("+972501234567", "+9501234567"));
        assertFalse(InviteTextUtils.comparePhoneNumbers("0501234567", "0501234568"));
        // Short codes must match whole.
        assertTrue(InviteTextUtils.comparePhoneNumbers("1234", "01234"));
        // Short numbers are not matched by suffix, a leading * makes numbers differ, and an empty
        // number matches nothing.
        assertFalse(InviteTextUtils.comparePhoneNumbers("1234", "12345"));
        assertFalse(InviteTextUtils.comparePhoneNumbers("*1234567", "1234567"));
        assertFalse(InviteTextUtils.comparePhoneNumbers("", "1234"));
    }

    @Test
    public void textRules() {
        // The euro sign, @ and newline are accepted, a character outside the GSM set is rejected,
        // and an empty string passes.
        assertTrue(InviteTextUtils.isGsm7String("Hello, €5 @ 18:00!\n"));
        assertFalse(InviteTextUtils.isGsm7String("Hello \u05e9"));
        assertTrue(InviteTextUtils.isGsm7String(""));

        // Words split on spaces and tabs with trailing blanks ignored, yet input holding one
        // padded word comes back whole, padding included.
        assertEquals("world", InviteTextUtils.lastWordInString("  hello big world "));
        assertEquals("b", InviteTextUtils.lastWordInString("a\tb"));
        assertEquals(" word ", InviteTextUtils.lastWordInString(" word "));

        // The +972 prefix is removed leaving 9 digits, a short number is returned as is, and empty
        // input gives null.
        assertEquals("501234567", InviteTextUtils.getSignificatMsisdnDigits("+972501234567"));
        assertEquals("12345", InviteTextUtils.getSignificatMsisdnDigits("12345"));
        assertNull(InviteTextUtils.getSignificatMsisdnDigits(""));

        // A plus sign and subdomains are allowed; a domain without a dot or an address with a
        // space fails.
        assertTrue(InviteTextUtils.isEmail("david.h+sms@mail.example.com"));
        assertFalse(InviteTextUtils.isEmail("david@example"));
        assertFalse(InviteTextUtils.isEmail("david example.com"));

        // Plus, hyphen, space and dot are allowed in a number, but letters are not.
        assertFalse(PhoneNumberUtils.isContainIlligalCharForPhoneNumber("+972-50 123.4567"));
        assertTrue(PhoneNumberUtils.isContainIlligalCharForPhoneNumber("050 123 4567 Bob"));
    }

    @Test
    public void numbersOfAContactWithoutDuplicates() {
        Contact alice = saveContact("Alice", "0501234567");
        Uri aliceUri = alice.getUri();
        // 050-123-4567 is the saved number with hyphens, so only 0529999999 should be added to the
        // result.
        for (String number : new String[]{"050-123-4567", "0529999999"}) {
            ContentValues phone = new ContentValues();
            phone.put(Data.RAW_CONTACT_ID, alice.getPersonId());
            phone.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            phone.put(Phone.NUMBER, number);
            app.getContentResolver().insert(Data.CONTENT_URI, phone);
        }

        // The duplicate is dropped and the first-seen form kept, in insertion order.
        assertEquals(Arrays.asList("0501234567", "0529999999"),
                PhoneNumberUtils.getPhoneNumbersForUri(aliceUri, app));
        // A contact id with no rows gives null rather than an empty list.
        assertNull(PhoneNumberUtils.getPhoneNumbersForUri(Uri.parse("content://com.android.contacts/contacts/7"), app));
    }
}
