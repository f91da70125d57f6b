/*
 * Holds one phone contact's number, name, label and ids, with derived values cached in fields.
 * getUri, getLookupUri and getNameAndNumber compute their results on first use and keep them until
 * setPersonId, setName or setNumber clears the matching cache. The lookup URI needs a
 * ContentResolver and is only queried for a stored person. compareTo orders contacts by number,
 * then person id, recipient id and name.
 */
package com.david.honey.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

public class Contact implements Comparable<Contact>{
	
    /**
     * Person id of a contact not yet stored; existsInDatabase treats it and any negative id as
     * absent.
     */
    protected static final long ID_NEW = 0;

    protected long mPersonId = ID_NEW;
    protected String mNumber;
    private boolean mNumberIsModified;
    protected String mName;
    private String mNameAndNumber;
    private long mRecipientId;
    protected String mLabel;
    private Uri mUri;
    private long mRawContactId = -1;
    private Uri mLookupUri;

	public Contact() {
    }
	
	/**
	 * The cached lookup URI is not copied, so the copy queries it again on its first
	 * getLookupUri(false, cr).
	 */
	public Contact(Contact contactToCopy) {
    	this.mNumberIsModified = contactToCopy.mNumberIsModified;
    	this.mNumber = contactToCopy.mNumber;
    	this.mName = contactToCopy.mName;
    	this.mNameAndNumber = contactToCopy.mNameAndNumber;
    	this.mRecipientId = contactToCopy.mRecipientId;
    	this.mLabel = contactToCopy.mLabel;
    	this.mPersonId = contactToCopy.mPersonId;
    	this.mUri = contactToCopy.mUri;
    	this.mRawContactId = contactToCopy.mRawContactId;
    }

    public Contact(String number) {
		if (number == null) {
		    mNumber = "";
		} else {
		    mNumber = number;
		}
    }
    
    public boolean existsInDatabase() {
        return (mPersonId > 0);
    }

    public synchronized Uri getUri() {
        if (mUri == null) {
            // With ID_NEW this still builds a URI ending in 0; setPersonId clears it so a later id
            // is used.
            mUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, mPersonId);
        }

        return mUri;
    }
    
    public Uri getLookupUri(boolean onlyIfAlreadyCached,ContentResolver cr) {
        if (!onlyIfAlreadyCached && mLookupUri == null) {
            // the person might not exist in the contacts table
            if (existsInDatabase()) {
                setLookupUri(cr);
            }
        }
        return mLookupUri;
    }

    private void setLookupUri(ContentResolver cr) {
        if (getUri() != null && cr != null) {
            // This queries the contacts provider and may return null when no contact matches.
            mLookupUri = ContactsContract.Contacts.getLookupUri(cr, mUri);
        }
    }

    public static String formatNameAndNumber(String name, String number) {
		// Format: "name <number>", or just the number when there is no distinct name;
		// without a number the name is returned as is
		if (!TextUtils.isEmpty(number)) {
			String formattedNumber = number;
			// For example ("Ann", "555") gives "Ann <555>", while ("555", "555") or (null, "555")
			// gives "555", and ("Ann", "") gives "Ann".
			if (!TextUtils.isEmpty(name) && !name.equals(number)) {
			    formattedNumber = name + " <" + formattedNumber + ">";
			}
			return formattedNumber;
		}
		return name;
    }

    public void setNumber(String number) {
		mNumber = number;
		mNameAndNumber = null;
    }

    public String getNumber() {
		return mNumber;
    }

    public String getName() {
		// The number is stored as the name, so a later setNumber leaves the old number in place as
		// the name.
		if(TextUtils.isEmpty(mName)){
			mName = mNumber;
		}
		return mName;
    }
    
    public String getNameAndNumber() {
    	// The result is cached until setName or setNumber clears it.
    	if(mNameAndNumber ==null){
    		// Uses mName directly: if getName already copied the number into it, the result is
    		// just the number.
    		mNameAndNumber=formatNameAndNumber(mName, mNumber);
    	}
		return mNameAndNumber;
    }

    public long getRecipientId() {
		return mRecipientId;
    }

    public synchronized void setRecipientId(long recipientId) {
		mRecipientId = recipientId;
    }

    public String getLabel() {
    	return mLabel;
    }

    public long getPersonId() {
    	return mPersonId;
    }


    @Override
    public synchronized String toString() {
	return String.format("{ number=%s, name=%s, nameAndNumber=%s, label=%s, person_id=%d, raw_id=%d}",
	                     getNumber(), getName(), getNameAndNumber(), getLabel(), getPersonId(), mRawContactId);
    }
    
    public synchronized void setName(String name) {
    	// Empty names are ignored, so a name cannot be cleared through this method.
    	if (!TextUtils.isEmpty(name)) {
    		mName = name;
    		mNameAndNumber = null;
    	}
    }
    
    public void setLabel(String label){
    	mLabel= label;
    }
    
    public void setPersonId(long personId){
    	// Invalidate the cached URI
        mUri = null;
        // An id can be set only once from ID_NEW: 0 to 42 works, 42 to 42 is a no-op, and 42 to 7
        // throws. The cached lookup URI is kept.
        if (mPersonId != personId) {
            if (mPersonId != ID_NEW) {
                throw new IllegalArgumentException();
            }

            mPersonId = personId;
        }
    }

    /**
     * @return returns <0 if this before another, 0 if equal, >0 if this after another
     */
    public int compareTo(Contact another) {
    	int comp = getNumber().compareTo(another.getNumber());
    	if (comp == 0) {
			// Only the sign of each difference is used; equal numbers with person ids 3 and 5 give
			// -1.
			long compL = mPersonId - another.mPersonId;
			if (compL > 0) {
				return 1;
			} else if (compL < 0) {
				return -1;
			}
			compL = mRecipientId - another.mRecipientId;
			if (compL > 0) {
				return 1;
			} else if (compL < 0) {
				return -1;
			}
			comp = getName().compareTo(another.getName());
		}
    	return comp;

    }
    
    public static Intent createAddContactIntent(String address) {
        // Opens the contact editor with the given number prefilled as a mobile phone
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE, address);
        intent.putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        return intent;
    }
    
    public boolean isNumberModified() {
        return mNumberIsModified;
    }

	public void setIsNumberModified(boolean isModified) {
        mNumberIsModified = isModified;
    }
    
    public long getRawContactId() {
		return mRawContactId;
	}

	public void setRawContactId(long mRawContactId) {
		this.mRawContactId = mRawContactId;
	}
	
	public boolean hasValidPhoneNumber(){
		// An empty number is rejected before the format check, and a name such as "Ann" fails that
		// check.
		return !TextUtils.isEmpty(mNumber) && PhoneNumberUtils.isGlobalPhoneNumber(mNumber);
	}
    
}
