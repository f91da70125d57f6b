/*
 * Host stand-in for the device's contacts provider (authority com.android.contacts), which
 * Robolectric lacks. It keeps data rows in memory and answers, by the projection's column names,
 * the queries, inserts and updates that the app makes. Register it with
 * Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY).
 */
package com.david.honey.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.List;

public class ContactsProviderStandIn extends ContentProvider {
    private static final int DATA = 1;
    private static final int DATA_ID = 2;
    private static final int PHONES = 3;
    private static final int CONTACT = 4;
    private static final int CONTACT_DATA = 5;
    private static final int CONTACT_PHOTO = 6;
    private static final int RAW_CONTACTS = 7;

    private static final String[] ALL_COLUMNS = {Data._ID, Data.CONTACT_ID, Data.RAW_CONTACT_ID,
            Data.MIMETYPE, Phone.NUMBER, Phone.TYPE, Phone.LABEL, Data.DISPLAY_NAME,
            Contacts.HAS_PHONE_NUMBER};

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data", DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#", CONTACT);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI(ContactsContract.AUTHORITY, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(ContactsContract.AUTHORITY, "raw_contacts", RAW_CONTACTS);
    }

    private final List<ContentValues> mDataRows = new ArrayList<ContentValues>();
    private long mLastRawContactId;
    private long mLastDataId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        switch (MATCHER.match(uri)) {
            case RAW_CONTACTS:
                // No raw contact row is stored here, only the next id is handed out, starting at
                // 1; the real provider keeps a raw contacts row.
                return ContentUris.withAppendedId(RawContacts.CONTENT_URI, ++mLastRawContactId);
            case DATA:
                // One contact for each raw contact, under the same id.
                ContentValues row = new ContentValues(values);
                row.put(Data._ID, ++mLastDataId);
                // The contact id is set to the raw contact id, whereas the real provider
                // aggregates raw contacts into contacts whose ids are its own.
                row.put(Data.CONTACT_ID, values.getAsLong(Data.RAW_CONTACT_ID));
                mDataRows.add(row);
                return ContentUris.withAppendedId(Data.CONTENT_URI, mLastDataId);
            default:
                throw new IllegalArgumentException("unsupported insert: " + uri);
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection,
                                     String[] selectionArgs, String sortOrder) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        int match = MATCHER.match(uri);
        switch (match) {
            case DATA:
                rows.addAll(mDataRows);
                break;
            case PHONES:
                rows.addAll(rowsOf(null, Phone.CONTENT_ITEM_TYPE));
                break;
            case DATA_ID:
                for (ContentValues row : mDataRows) {
                    if (row.getAsLong(Data._ID) == ContentUris.parseId(uri)) {
                        rows.add(row);
                    }
                }
                break;
            case CONTACT:
                long contactId = ContentUris.parseId(uri);
                if (!rowsOf(contactId, null).isEmpty()) {
                    ContentValues contact = new ContentValues();
                    contact.put(Contacts._ID, contactId);
                    contact.put(Data.CONTACT_ID, contactId);
                    rows.add(contact);
                }
                break;
            case CONTACT_DATA:
            case CONTACT_PHOTO:
                rows.addAll(rowsOf(Long.parseLong(uri.getPathSegments().get(1)),
                        match == CONTACT_PHOTO ? Photo.CONTENT_ITEM_TYPE : null));
                break;
            default:
                throw new IllegalArgumentException("unsupported query: " + uri);
        }
        rows = select(rows, selection, selectionArgs);

        String[] columns = projection != null ? projection : ALL_COLUMNS;
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = value(row, columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection,
                                   String[] selectionArgs) {
        if (MATCHER.match(uri) != DATA) {
            throw new IllegalArgumentException("unsupported update: " + uri);
        }
        List<ContentValues> rows = select(mDataRows, selection, selectionArgs);
        for (ContentValues row : rows) {
            row.putAll(values);
        }
        return rows.size();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete always throws here, while the real provider deletes the matching rows.
        throw new UnsupportedOperationException("the app deletes no contacts");
    }

    @Override
    public String getType(Uri uri) {
        // Null is returned for every URI, while the real provider reports the MIME type of
        // contacts and data URIs.
        return null;
    }

    /**
     * The rows of one contact (all contacts when contactId is null) of one mimetype (any when
     * null).
     */
    private List<ContentValues> rowsOf(Long contactId, String mimetype) {
        List<ContentValues> rows = new ArrayList<ContentValues>();
        for (ContentValues row : mDataRows) {
            if ((contactId == null || contactId.equals(row.getAsLong(Data.CONTACT_ID)))
                    && (mimetype == null || mimetype.equals(row.getAsString(Data.MIMETYPE)))) {
                rows.add(row);
            }
        }
        return rows;
    }

    /**
     * The selections that the app sends: phone rows whose number equals the bound one, and the
     * rows of the bound contact id.
     */
    private static List<ContentValues> select(List<ContentValues> rows, String selection,
                                              String[] args) {
        if (selection == null) {
            return rows;
        }
        List<ContentValues> selected = new ArrayList<ContentValues>();
        for (ContentValues row : rows) {
            boolean keep;
            if (selection.startsWith("PHONE_NUMBERS_EQUAL(")) {
                keep = Phone.CONTENT_ITEM_TYPE.equals(row.getAsString(Data.MIMETYPE))
                        && PhoneNumberUtils.compare(row.getAsString(Phone.NUMBER), args[0]);
            } else if (selection.equals(Phone.CONTACT_ID + " = ?")) {
                keep = args[0].equals(row.getAsString(Data.CONTACT_ID));
            } else {
                // Only these two selection forms are understood and any other throws, whereas the
                // real provider hands selections to its SQL database.
                throw new IllegalArgumentException("unsupported selection: " + selection);
            }
            if (keep) {
                selected.add(row);
            }
        }
        return selected;
    }

    private Object value(ContentValues row, String column) {
        Long contactId = row.getAsLong(Data.CONTACT_ID);
        if (Data.DISPLAY_NAME.equals(column)) {
            List<ContentValues> names = rowsOf(contactId, StructuredName.CONTENT_ITEM_TYPE);
            return names.isEmpty() ? null : names.get(0).getAsString(StructuredName.DISPLAY_NAME);
        }
        if (Contacts.HAS_PHONE_NUMBER.equals(column)) {
            return rowsOf(contactId, Phone.CONTENT_ITEM_TYPE).isEmpty() ? 0 : 1;
        }
        return row.get(column);
    }
}
