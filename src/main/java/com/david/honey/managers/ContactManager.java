/*
 * Looks up, caches and saves phone contacts through the Android contacts provider, and shows
 * contact photos in QuickContactBadge views. A single instance is created by init and read back
 * through getInstance; its constructor starts a low-priority loader thread for photos and binds a
 * second Handler to the calling thread, which then applies results to badges. Photos pass from the
 * provider through loadScaledPhoto into a shared cache read by both threads. Lookups go from get
 * to getContactInfoForPhoneNumber and setContactDetailsFromCursor, while save writes either to
 * shared preferences or to the raw contact and data tables, and registered listeners hear about
 * changes through fireUpdated.
 */
package com.david.honey.managers;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.widget.QuickContactBadge;

import com.david.honey.R;
import com.david.honey.communication.UpdateListener;
import com.david.honey.data.Contact;
import com.david.honey.utils.LogTag;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class ContactManager {
	protected static final String TAG = "ContactManager";

	// this column id is changing in different os version! use constants.
	private static final int PHONE_NUMBER_COLUMN = 0;
	private static final int PHONE_LABEL_COLUMN = 1;
	/**
	 * Indices into CALLER_ID_PROJECTION, so index 2 is the display name and index 5 the raw
	 * contact id; reordering that projection means changing these too.
	 */
	private static final int CONTACT_NAME_COLUMN = 2;
	private static final int CONTACT_ID_COLUMN = 3;
	private static final int CONTACT_STATUS_COLUMN = 4;
	private static final int RAW_CONTACT_ID_COLUMN = 5;

	/**
	 * PHONE_NUMBERS_EQUAL lets the provider match numbers that differ only in formatting, and the
	 * mimetype test keeps the match to phone rows of the Data table.
	 */
	public static final String CALLER_ID_SELECTION = "PHONE_NUMBERS_EQUAL(" + Phone.NUMBER + ",?) AND " + Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'";
	private static final String PREFERENCE_USER_NAME = "user.name";
	private static final String PREFERENCE_USER_PHONE = "user.phone";
	private static final String PREF_PAIRED_BY_MESSAGE = "pref_paired_by_message";

	/**
	 * Once the cache holds this many photos, getContactPhoto empties it entirely before adding the
	 * next one rather than evicting single entries.
	 */
	private static final int MAX_CONTACTS_PHOTOS_IN_CACHE = 70; 

	private static final String[] PROJECTION_ID = new String[] { Contacts._ID };

	private static final String[] PROJECTION_CONTACT = new String[]{
			Phone.CONTACT_ID,
			Phone.DISPLAY_NAME,
			Phone.NUMBER,
			Phone.LABEL
	};

	private static final Uri PHONES_WITH_PRESENCE_URI = Data.CONTENT_URI;

	private static final String[] CALLER_ID_PROJECTION = new String[]{
			Phone.NUMBER,
			Phone.LABEL,
			Phone.DISPLAY_NAME,
			Phone.CONTACT_ID,
			Phone.CONTACT_STATUS,
			Data.RAW_CONTACT_ID
	};

	private static final Uri EMAIL_WITH_PRESENCE_URI = Data.CONTENT_URI;

	private static final String[] EMAIL_PROJECTION = {
			Email.DISPLAY_NAME,
			Email.CONTACT_PRESENCE, //used only for on query level filtering, and dont used for result filtering
			Email.CONTACT_ID,
			Contacts.DISPLAY_NAME
	};

	/**
	 * Compares the email address in upper case on both sides, so the match ignores letter case,
	 * and only rows with the email mimetype qualify.
	 */
	private static final String EMAIL_SELECTION = "UPPER(" + Email.DATA + ")=UPPER(?) AND " + Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "'";

	/**
	 * Indices into EMAIL_PROJECTION; the name columns are 0 and 3 and the contact id is 2.
	 */
	private static final int EMAIL_NAME_COLUMN = 0;
	private static final int EMAIL_STATUS_COLUMN = 1;
	private static final int EMAIL_CONTACT_NAME_COLUMN = 3;
	private static final int EMAIL_ID_COLUMN = 2;

	/**
	 * Handler() with no looper argument binds to the calling thread's looper, so this must run on
	 * a thread that has one, normally the UI thread that later updates badges.
	 */
	protected ContactManager(Context ctx) {
		mContext = ctx;

		HandlerThread ht = new HandlerThread("avatars loader", Process.THREAD_PRIORITY_LOWEST);
		ht.start();

		mAsyncContactAvatarLoaderHandler = new Handler(ht.getLooper());
		mUiHandler = new Handler();

		// Runs on the loader thread itself so that its Java thread priority is lowered as well as
		// the process-level priority given to HandlerThread.
		mAsyncContactAvatarLoaderHandler.post(new Runnable() {
			@Override
			public void run() {
				Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
			}
		});
	}
	/**
	 * Posts badge updates back to the thread that built the instance, while
	 * mAsyncContactAvatarLoaderHandler runs provider queries and photo decoding off it.
	 */
	private Handler mUiHandler;
	private Handler mAsyncContactAvatarLoaderHandler;

	public static void init(Context ctx) {
		sInstance = new ContactManager(ctx);
	}

	/**
	 * The badge tag holds the person id so that work queued for a badge that was recycled for
	 * another contact is dropped; a cached photo with a known lookup URI finishes here, and
	 * anything else is resolved on the loader thread.
	 */
	public void setSingleContactInBadgeAsync(final QuickContactBadge badge,
			final Contact contact) {
		if (!contact.existsInDatabase()) {
			badge.setImageResource(R.drawable.contact_single);
			badge.setTag(null);
		} else {
			final Uri lookupUri = contact.getLookupUri(true, null);
			badge.assignContactUri(lookupUri);

			final Long personId = contact.getPersonId();
			badge.setTag(personId); // save for later use to verify badge wasnt
									// reused

			final Drawable photo = getContactPhotoFromCache(personId);
			if (photo == null) {
				badge.setImageResource(R.drawable.contact_single);
			} else {
				badge.setImageDrawable(photo);

				// With both a cached photo and a lookup URI the badge is complete; a cached photo
				// with no URI still goes to the loader to obtain the URI from the provider.
				if (lookupUri != null) {
					return;
				}
			}

			mAsyncContactAvatarLoaderHandler.post(new Runnable() {

				private boolean isIrrelevant() {
					final Object tag = badge.getTag(); // verify badge was not
														// already reused for
														// other contact
					return tag == null || !(tag instanceof Long)
							|| personId.longValue() != ((Long) tag).longValue();
				}

				@Override
				public void run() {
					if (isIrrelevant()) {
						return;
					}

					final Uri contactLookupUri = contact.getLookupUri(false, mContext.getContentResolver());
					final Drawable avatar = getContactPhoto(personId);

					// Nothing is posted when neither a photo nor a URI was found, leaving the
					// default image and the tag as they are.
					if (avatar != null || contactLookupUri != null) {
						mUiHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!isIrrelevant()) {
									// Clearing the tag also makes any other pending update for
									// this badge count as irrelevant, so only the first result is
									// applied.
									badge.setTag(null); // reset badge tag as it
														// was set already
									badge.assignContactUri(contactLookupUri);
									if (avatar != null) {
										badge.setImageDrawable(avatar);
									}
								}
							}
						});
					}

				}
			});

		}
	}

	/**
	 * Returns null until init has been called.
	 */
	public static ContactManager getInstance() {
		return sInstance;
	}

	/**
	 * Returns null for an empty number; otherwise the provider result, replaced by a plain Contact
	 * of the raw input when that result has no number and the input holds non-digits.
	 */
	public Contact get(String number) {
		Contact contactEntity;
		if (TextUtils.isEmpty(number)) {
			// Unknown contact has an empty address
			contactEntity = null;
		} else {
			contactEntity = getContactInfoForPhoneNumber(number);
			if (TextUtils.isEmpty(contactEntity.getNumber()) && !TextUtils.isDigitsOnly(number)) {
				contactEntity = new Contact(number);
			}
		}
		return contactEntity;

	}

	/**
	 * Builds one Contact per row of the phone table, so a person with three numbers yields three
	 * entries; returns null when the query gives no cursor.
	 */
	protected Collection<Contact> fetch(boolean withShockBoomOnly) {
		Collection<Contact> contactEntities = null;
		ContentResolver cr = mContext.getContentResolver();
		Cursor phones = cr.query(Phone.CONTENT_URI, PROJECTION_CONTACT, null, null, null);
		if (phones != null) {
			contactEntities = new ArrayList<Contact>();
			try {
				if (phones.moveToFirst()) {
					do {
						// Index 2 of PROJECTION_CONTACT is Phone.NUMBER, while populateContact
						// reads indices 0, 1 and 3 for id, name and label.
						String number = phones.getString(CONTACT_NAME_COLUMN);

						Contact contactEntity = createContact(number);

						populateContact(contactEntity, phones);
						contactEntities.add(contactEntity);
					} while (phones.moveToNext());
				}
			} finally {
				phones.close();
			}
			LogTag.d(TAG, "number of contacts that fetch function found is", contactEntities.size());
		}

		return contactEntities;
	}

	private Drawable getContactPhotoFromCache(long contactId) {
		return mPhotosCache.get(contactId);
	}

	/**
	 * Checks the cache first and only on a miss reads the photo from the provider; photos that are
	 * not found are not cached, so they are queried again on every call.
	 */
	public Drawable getContactPhoto(long contactId) {
		Drawable contactPhoto = mPhotosCache.get(contactId);
		if (contactPhoto == null) {
			Uri contactUri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);

			contactPhoto = loadScaledPhoto(contactUri);
			if (contactPhoto != null) {
				// Example: with 70 photos cached, the next miss clears all of them, leaving the
				// cache with just the new photo.
				if (mPhotosCache.size() >= MAX_CONTACTS_PHOTOS_IN_CACHE) {
					mPhotosCache.clear();
				}
				mPhotosCache.put(contactId, contactPhoto);
			}

		}
		return contactPhoto;
	}

	/**
	 * Returns null when the contact has no photo stream or the stream cannot be decoded; the
	 * stream is closed before the drawable is built.
	 */
	public Drawable loadScaledPhoto(Uri contactUri) {
		InputStream input = Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contactUri);

		Drawable photoDrawable = null;
		if (input != null) {
			Bitmap photo = BitmapFactory.decodeStream(input, null, null);
			try {
				input.close();
			} catch (IOException e) {
			}

			if (photo != null) {
				photoDrawable = new BitmapDrawable(photo);
			}
		}
		return photoDrawable;
	}

	/**
	 * Empties listeners and the photo cache but keeps the instance, so getInstance still returns
	 * it afterwards.
	 */
	public static void destroy() {
		if (sInstance != null) {
			sInstance.mUpdateListeners.clear();
			sInstance.mPhotosCache.clear();
		}
	}

	/**
	 * A negative id is returned unchanged; otherwise the contact's data directory is queried and
	 * the _ID of its first row returned, or -1 when it has no rows.
	 */
	private long getDataId(long contactId) {
		long id = contactId;
		if (contactId >= 0) {
			Uri uri = ContentUris.withAppendedId(Contacts.CONTENT_URI, contactId);
			uri = Uri.withAppendedPath(uri, Contacts.Data.CONTENT_DIRECTORY);
			id = getDataId(uri);
		}
		return id;
	}

	private long getDataId(Uri uri) {
		long id = -1;
		ContentResolver resolver = mContext.getContentResolver();
		Cursor cur = resolver.query(uri, PROJECTION_ID, null, null, null);
		if (cur != null) {
			try {
				if (cur.moveToFirst()) {
					id = cur.getLong(0);
				}
			} finally {
				cur.close();
			}
		}
		return id;
	}

	/**
	 * Three paths: the user's own contact goes to shared preferences, a contact already in the
	 * database has its phone row updated, and a new one gets a raw contact plus phone and name
	 * data rows. Any exception leads to a null return.
	 */
	public Uri save(Contact contactEntity) {
		try {
			if (contactEntity == mContactUser) {
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(PREFERENCE_USER_NAME, mContactUser.getName());
				editor.putString(PREFERENCE_USER_PHONE, mContactUser.getNumber());
				editor.commit();
			} else {
				ContentResolver resolver = mContext.getContentResolver();
				ContentValues values = new ContentValues();

				boolean contactAlreadyExists = contactEntity.existsInDatabase();
				if (contactAlreadyExists) {
					populateValues(contactEntity, values, true);

					String whare;
					String[] selectionArgs = { contactEntity.getNumber() };

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						whare = CALLER_ID_SELECTION;
					} else {
						whare = CALLER_ID_SELECTION.replace("+", PhoneNumberUtils.toCallerIDMinMatch(contactEntity.getNumber()));
					}
					// Rows are picked by number, so a number shared by several phone rows updates
					// all of them, which the log below reports as a count other than 1.
					int updatedContacts = resolver.update(Data.CONTENT_URI, values, whare, selectionArgs);
					LogTag.i(TAG, "update contact details:", contactEntity);
					if (updatedContacts != 1) {
						LogTag.e(LogTag.TAG_ERROR, "number of updated contacts != 1, its", updatedContacts, "   values: ", values, " whare:", whare);
					}
				} else {
					values.put(RawContacts.LAST_TIME_CONTACTED, System.currentTimeMillis());
					try {
						// The raw contact must exist first, because both data rows inserted below
						// refer to its id through RAW_CONTACT_ID.
						Uri insertedRawContact = resolver.insert(RawContacts.CONTENT_URI, values);
						if (insertedRawContact == null) {
							LogTag.e(TAG, "couldn't add new contact to contacts DB :" + values);
							return null;
						}
						long id = ContentUris.parseId(insertedRawContact);
						// The new raw contact id is stored as the person id, and populateValues
						// then uses it as the phone row's RAW_CONTACT_ID.
						contactEntity.setPersonId(id);
						values.clear();

						populateValues(contactEntity, values, false);
						resolver.insert(Data.CONTENT_URI, values);

						// name insert
						values.clear();
						values.put(Data.RAW_CONTACT_ID, id);
						values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
						values.put(StructuredName.DISPLAY_NAME, contactEntity.getName());

						Uri insertedData = resolver.insert(Data.CONTENT_URI, values);
						if (insertedData == null) {
							LogTag.e(TAG, "saving contact failed!");
						} else {
							LogTag.i(TAG, "contact saved:", contactEntity);
						}
					} catch (Exception e) {
						e.printStackTrace();
						return null;
					}
				}

			}
			return contactEntity.getUri();
		} catch (Exception e) {
			LogTag.e(TAG, "saving contact failed", contactEntity);
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put("Contact", contactEntity.toString());
		}
		return null;
	}

	/**
	 * addListener keeps entries unique, so adding the same listener twice still gives one callback
	 * per update.
	 */
	private final Collection<UpdateListener<Contact>> mUpdateListeners = new ArrayList<UpdateListener<Contact>>();
	private Contact mContactUser;
	protected static ContactManager sInstance;
	protected Context mContext;
	// Filled on the avatar loader thread and read and cleared on the UI thread.
	private final Map<Long, Drawable> mPhotosCache = Collections.synchronizedMap(new TreeMap<Long, Drawable>());

	public void addListener(UpdateListener<Contact> listener) {
		if (!mUpdateListeners.contains(listener)) {
			mUpdateListeners.add(listener);
		}

	}

	public void removeListener(UpdateListener<Contact> listener) {
		mUpdateListeners.remove(listener);
	}

	/**
	 * Iterates over a copy so that a listener may add or remove listeners during its own callback
	 * without disturbing the loop.
	 */
	protected void fireUpdated(Contact contactEntity) {
		if (!mUpdateListeners.isEmpty()) {
			Collection<UpdateListener<Contact>> contactListeners = new ArrayList<UpdateListener<Contact>>(mUpdateListeners);

			for (UpdateListener<Contact> listener : contactListeners) {
				if (listener != null) {
					listener.onUpdate(contactEntity);
				}
			}
		}
	}

	/**
	 * Sends null to every listener to signal a general change rather than one contact.
	 */
	public void synch() {
		fireUpdated(null);
	}

	public Contact createContact(String number) {
		return new Contact(number);
	}

	/**
	 * Expects a cursor shaped like PROJECTION_CONTACT: id at 0, display name at 1, label at 3.
	 */
	protected void populateContact(Contact contactEntity, Cursor cursor) {
		long contactId = cursor.getLong(0);
		contactEntity.setPersonId(contactId);
		contactEntity.setName(cursor.getString(1));
		contactEntity.setLabel(cursor.getString(3));
	}

	protected void populateValues(Contact contactEntity, ContentValues values, boolean existingContact) {
		// An existing contact's phone row keeps its raw contact and mimetype.
		if (!existingContact) {
			values.put(Data.RAW_CONTACT_ID, contactEntity.getPersonId());
			values.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
		}
		values.put(Phone.NUMBER, contactEntity.getNumber());
		// The saved type is always mobile, whatever type the number had before.
		values.put(Phone.TYPE, Phone.TYPE_MOBILE);
		values.put(Phone.LABEL, contactEntity.getLabel());
	}

	/**
	 * Always returns a Contact built from the number with separators stripped; names and ids are
	 * filled only when a matching phone row is found, and query errors are logged rather than
	 * thrown.
	 */
	private Contact getContactInfoForPhoneNumber(String number) {
		number = PhoneNumberUtils.stripSeparators(number);
		Contact entry = new Contact(number);

		String caller_id_select = CALLER_ID_SELECTION.replace("+", PhoneNumberUtils.toCallerIDMinMatch(number));

		Cursor phones = null;

		try {
			phones = mContext.getContentResolver().query(Data.CONTENT_URI, CALLER_ID_PROJECTION, caller_id_select, new String[]{number}, null);
			if (phones == null) {
				LogTag.d(TAG, "contact not found:", entry);
			} else {
				if (phones.moveToFirst()) {
					setContactDetailsFromCursor(entry, phones);
				} else {
					LogTag.d(TAG, "contact not found");
				}
			}
		} catch (Exception e) {
			LogTag.e(TAG, "query for contact failed", number, caller_id_select, e.getMessage());
		} finally {
			if (phones != null) {
				phones.close();
			}
		}
		return entry;
	}

	/**
	 * Recurses one row at a time, skipping a row while its name is empty or fails the
	 * illegal-character check; the last row is used whatever its name, so recursion depth is at
	 * most the row count.
	 */
	public void setContactDetailsFromCursor(Contact entry, Cursor phones) {
		String name = phones.getString(CONTACT_NAME_COLUMN);
		// case the number is written in bad name
		if (!phones.isLast() && (TextUtils.isEmpty(name) || !com.david.honey.utils.PhoneNumberUtils.isContainIlligalCharForPhoneNumber(name))) {
			phones.moveToNext();
			LogTag.i(TAG, "renaming contact that saved more then once from number");
			setContactDetailsFromCursor(entry, phones);
		} else {
			// use what you found
			entry.setName(name);
			entry.setPersonId(phones.getLong(CONTACT_ID_COLUMN));
			entry.setRawContactId(phones.getLong(RAW_CONTACT_ID_COLUMN));
			LogTag.d(TAG, "contact found:", entry);
		}
	}

	/**
	 * Counts every row of the Data table with no mimetype filter, and returns -1 when the query
	 * gives no cursor.
	 */
	public int getNumOfContacts() {
		Cursor phones = mContext.getContentResolver().query(Data.CONTENT_URI, new String[]{ContactsContract.Data.CONTACT_ID}, null, null, null);
		int res = -1;
		if (phones != null) {
			res = phones.getCount();

			phones.close();
		}
		return res;
	}

	/**
	 * Collects DATA1 from every Data row with no mimetype filter; on a query error the values
	 * gathered so far are returned.
	 */
	public ArrayList<String> getAllContacts() {
		Cursor phones = null;
		ArrayList<String> res = new ArrayList<String>();
		try {
			phones = mContext.getContentResolver().query(Data.CONTENT_URI, new String[]{ContactsContract.Data.DATA1}, null, null, null);
			if (phones != null && phones.moveToFirst()) {
				do {
					String phoneNum = phones.getString(0);
					res.add(phoneNum);
				} while (phones.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
			LogTag.e(TAG, "getAllContacts - query failed");
		} finally {
			if (phones != null) {
				phones.close();
			}
		}
		return res;
	}

	/**
	 * From Honeycomb onward personId is parsed as a complete photo URI; before that it is taken as
	 * a contact id and the photo directory is appended, and any failure shows the default image.
	 */
	public static void loadContactPhotoThumbnail(final QuickContactBadge badge, String personId) {
		if (TextUtils.isEmpty(personId)) {
			badge.setImageResource(R.drawable.contact_single);
		} else {
			InputStream inputStream = null;
			try {
				Uri uri;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					uri = Uri.parse(personId);
				} else {
					uri = Uri.withAppendedPath(Uri.withAppendedPath(Contacts.CONTENT_URI, personId), Contacts.Photo.CONTENT_DIRECTORY);
				}
				inputStream = SettingsManager.getApplicationContext().getContentResolver().openInputStream(uri);
				Bitmap photo = BitmapFactory.decodeStream(inputStream);
				badge.setImageBitmap(photo);

			} catch (FileNotFoundException e) {
				badge.setImageResource(R.drawable.contact_single);
			} catch (Exception e) {
				badge.setImageResource(R.drawable.contact_single);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
		}

	}

	/**
	 * ACTION_DIAL opens the dialer with the number filled in and does not place the call itself;
	 * an exception from starting it is logged rather than thrown.
	 */
	public static void call(Activity activity, String phoneNumber) {
		try {
			Intent callNumber = new Intent(Intent.ACTION_DIAL);
			callNumber.setData(Uri.parse("tel:" + phoneNumber));
			activity.startActivity(callNumber);
		} catch (Exception e) {
			LogTag.e(LogTag.TAG_ERROR, "call failed", e);
		}
	}

}
