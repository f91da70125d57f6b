/*
 * Contact phone-number helpers built on the platform PhoneNumberUtils. getPhoneNumbersForUri runs
 * two queries. The contact URI supplies the has-phone-number flag and the contact id; the phone
 * data table is then queried by that id, and the numbers are collected without near-duplicates.
 * Both cursors are closed in finally blocks.
 */
package com.david.honey.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;

import java.util.ArrayList;

public class PhoneNumberUtils extends android.telephony.PhoneNumberUtils {
    private static final String TAG = "PhoneNumberUtils";

    public static boolean compare(Context context, String number1, String number2) {
        // Delegates to the platform's context-aware comparison; the two-argument compare used
        // further down is the inherited static one.
        return android.telephony.PhoneNumberUtils.compare(context, number1, number2);
    }

    public static ArrayList<String> getPhoneNumbersForUri(Uri contactUri, Context context) {
        ContentResolver cr = context.getContentResolver();

        String contactID = null;
        String hasNumber = "";
        Cursor cursor = null;

        try {
            cursor = cr.query(contactUri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                // Only the first row is read; if there is none, both values keep their defaults
                // and the flag check below returns null.
                hasNumber = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
                contactID = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            }
        } catch (Exception e) {
            LogTag.w(TAG, "Failed to get phone numbers for URI (" + contactUri + ")", e.getMessage());
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // The flag is stored as the string "1". Anything else, including the empty default left by
        // a missing row, ends with null rather than an empty list.
        if (!"1".equals(hasNumber)) {
            LogTag.i(TAG, "Contact has no phone numbers. contact id:", contactID);
            return null;
        }

        ArrayList<String> result = null;
        cursor = null;
        try {
            result = new ArrayList<String>();
            cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[] { contactID }, null);
            while (cursor.moveToNext()) {
                int phoneNumberColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                String phoneNumber = cursor.getString(phoneNumberColumn);
                if (!TextUtils.isEmpty(phoneNumber)) {
                    boolean isDuplicate = false;
                    for (int i = 0; i < result.size(); ++i) {
                        // Numbers written differently but judged equal by the inherited compare
                        // keep only the first one seen; each new number is checked against every
                        // kept one.
                        if (compare(phoneNumber, result.get(i))) {
                            isDuplicate = true;
                            break;
                        }
                    }
                    if (!isDuplicate) {
                        result.add(phoneNumber);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a null cursor failing at moveToNext, discards partial results
            // and returns null.
            result = null;
            LogTag.e(TAG, "Failed to load cursor for URI (" + ContactsContract.CommonDataKinds.Phone.CONTENT_URI + ")", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public static boolean isContainIlligalCharForPhoneNumber(String input) {
        // Allowed characters are digits, '+', '-', space and '.'; anything else, such as '(' or a
        // letter, returns true. Empty input returns false.
        final int length = input.length();
        for (int i = 0; i < length; ++i) {
            char c = input.charAt(i);
            if ((c != '+') && (c != '-') && (c != ' ') && (c != '.') && ((c < '0') || (c > '9')))
                return true;
        }
        return false;
    }
}
