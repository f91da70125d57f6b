package com.david.honey;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.david.honey.communication.SmsSender;
import com.david.honey.data.Contact;
import com.david.honey.managers.ContactManager;
import com.david.honey.managers.SettingsManager;
import com.david.honey.utils.HoneyFlurryAgent;

import java.util.ArrayList;

public class MessagingActivity extends AppCompatActivity implements AdapterView.OnItemSelectedListener {

    private static final String TAG = MessagingActivity.class.getSimpleName();

    // Request code for getting the contacts from android.contacts content provider
    private static final int PICK_CONTACT_REQUEST = 1;

    // Index for each sending preference option
    public static final int PREF_SENDING_CONFIRMATION_METHOD_POPUP = 0;
    /**
     * The spinner position is saved as the confirmation method, so these indices must follow the
     * order of the spinner entries.
     */
    public static final int PREF_SENDING_CONFIRMATION_METHOD_NOTIFICATION = 1;
    public static final int PREF_SENDING_CONFIRMATION_METHOD_AUTOMATIC = 2;

    private static final int DEFAULT_START_TIME_HOURS = 18;
    private static final int DEFAULT_START_TIME_MINUTES = 0;
    private static final int MINUTES_PER_HOUR = 60;

    private boolean mFromTutorial = false;

    // Extra that indicates that we should send the SMS when the activity is destroyed.
    public static final String EXTRA_SEND_ON_EXIST = "extra_send_on_exit";
    private boolean mSendOnExit = false;

    private LayoutInflater mLayoutInflater;

    // The preference we are managing
    public static final String PREF_MESSAGE_TEXT_TO_SEND = "pref_message_text_to_send";
    public static final String PREF_CONTACTS_TO_SEND = "pref_contacts_to_send";
    public static final String PREF_SENDING_CONFIRMATION_METHOD = "pref_sending_confirmation_method";
    public static final String PREF_SENDING_TIME_START = "pref_sending_time_start";
    public static final String PREF_SENDING_TIME_END = "pref_sending_time_end";

    // These hold possible messages to show the user explaining the different options
    String[] EXPLAINATIONS;

    EditText mTextToSendEditText;
    LinearLayout mContactsLayout;

    ScrollView mScrollView;
    Spinner mSendingOptionsSpinner;
    TextView mExplainationTextView;
    Button mAddContactButton;

    Button mEnableTimePicker;
    TextView mSendingTimeTextView;
    TimePicker mTimePicker;
    TextView mTimerPickerTitle;
    Button mTimerPickerOkButton;

    // If the starting time is '-1' then there is no resetriction on starting time.
    private int mSendingTimeStart;

    // If the ending time is '-1' then there is no resetriction on ending time.
    private int mSendingTimeEnd;

    private ArrayList<Contact> mContacts = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_messaging);

        mScrollView = (ScrollView) findViewById(R.id.scrollview);
        mExplainationTextView = (TextView) findViewById(R.id.explaination_textview);
        mSendingOptionsSpinner = (Spinner) findViewById(R.id.sending_options);
        mAddContactButton = (Button) findViewById(R.id.add_contact);
        mContactsLayout = (LinearLayout) findViewById(R.id.contacts_container);
        mTextToSendEditText = (EditText) findViewById(R.id.text_to_send);
        mEnableTimePicker = (Button) findViewById(R.id.pick_enabling_time);
        mSendingTimeTextView = (TextView) findViewById(R.id.sending_time);
        mTimePicker = (TimePicker) findViewById(R.id.timer_picker);
        // The stored times are hour * 60 + minute with hours 0 to 23, so the picker must use the
        // 24-hour view.
        mTimePicker.setIs24HourView(true);
        mTimerPickerTitle = (TextView) findViewById(R.id.time_picker_title);
        mTimerPickerOkButton = (Button) findViewById(R.id.time_picker_ok_button);

        mSendingOptionsSpinner.setOnItemSelectedListener(this);

        EXPLAINATIONS = getResources().getStringArray(R.array.sending_options_explaination);

        mLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        if (getIntent() != null) {
            mFromTutorial = getIntent().getBooleanExtra("extra_tutorial", false);
            mSendOnExit = getIntent().getBooleanExtra(EXTRA_SEND_ON_EXIST, false);
            if (mSendOnExit) {
                Toast.makeText(this, R.string.sending_configuration_error_toast,
                        Toast.LENGTH_LONG).show();
            }
        }

        // This must run last. addContact needs mLayoutInflater and the contacts container, and the
        // spinner callback needs EXPLAINATIONS.
        restroeSavedData();
    }

    /**
     * Receives two integers representing a time, measured in minutes,
     * returns a string representing the times. The first is the start time that
     * is a must; if it is negative, an empty string is returned. If the end is
     * negative, only the start time will be in the string.
     *
     * @param start Start time in minutes.
     * @param end   End time in minutes.
     * @return Readable string representing the same times.
     */
    public static String intsToTimesString(int start, int end) {
        // A negative start means no time window, so nothing is shown. Example: start 1110, end
        // 1140 gives "18:30 - 19:00". With a negative end the result still ends in " - ", e.g.
        // "18:30 - ".
        if (start < 0) {
            return "";
        }
        int startHours = start / MINUTES_PER_HOUR;
        int startMinutes = start % MINUTES_PER_HOUR;
        StringBuilder builder = new StringBuilder();
        // Pad to two digits, so 7 hours 5 minutes reads "07:05".
        if (startHours < 10) {
            builder.append(0);
        }
        builder.append(startHours).append(':');
        if (startMinutes < 10) {
            builder.append(0);
        }
        builder.append(startMinutes).append(" - ");

        // The end is shown only when set. Hours are not wrapped, so a value of 1440 or more would
        // print an hour above 23.
        if (end >= 0) {
            int endHours = end / MINUTES_PER_HOUR;
            int endMinutes = end % MINUTES_PER_HOUR;
            if (endHours < 10) {
                builder.append(0);
            }
            builder.append(endHours).append(':');
            if (endMinutes < 10) {
                builder.append(0);
            }
            builder.append(endMinutes);
        }
        return builder.toString();
    }

    /**
     * Restore each option the user has saved in the past to the UI in the correct place
     */
    private void restroeSavedData() {
        //noinspection ConstantConditions
        mTextToSendEditText.setText(SettingsManager.getPrefString(PREF_MESSAGE_TEXT_TO_SEND, ""));
        mSendingOptionsSpinner.setSelection(
                SettingsManager.getPrefInt(PREF_SENDING_CONFIRMATION_METHOD, 0));
        // -1 (no restriction) is the default when nothing was saved yet.
        mSendingTimeStart =
                SettingsManager.getPrefInt(PREF_SENDING_TIME_START, -1);
        mSendingTimeEnd =
                SettingsManager.getPrefInt(PREF_SENDING_TIME_END, -1);
        setTimesText();

        // TextUtils.isEmpty covers both a missing value and the empty string that onStop writes
        // for an empty list. Splitting "" would otherwise yield one blank number.
        String contactsStr = SettingsManager.getPrefString(PREF_CONTACTS_TO_SEND, null);
        if (!TextUtils.isEmpty(contactsStr)) {
            String[] contactsNumbers = contactsStr.split(CONTACTS_DELIMITER);
            for(int i = 0; i < contactsNumbers.length; i ++) {
                final Contact contact = ContactManager.getInstance().get(contactsNumbers[i]);
                // mContacts and the rows in mContactsLayout are kept in the same order. onStop
                // saves from the list, not from the views.
                mContacts.add(contact);
                addContact(contact);
            }
        }
    }

    private void setTimesText() {
        mSendingTimeTextView.setText(intsToTimesString(mSendingTimeStart, mSendingTimeEnd));
    }

    /**
     * Method to be invoked from the XML
     *
     * @param v View
     */
    @SuppressWarnings("UnusedParameters")
    public void onFinishButtonClicked(View v) {
        finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with onEndSession in onStop, so each visible period forms one session.
        HoneyFlurryAgent.onStartSession(this, false);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the user settings in the shared prefs
        SettingsManager.setPrefString(PREF_MESSAGE_TEXT_TO_SEND, mTextToSendEditText
                .getText().toString(), false);
        SettingsManager.setPrefInt(PREF_SENDING_CONFIRMATION_METHOD,
                mSendingOptionsSpinner.getSelectedItemPosition());
        SettingsManager.setPrefInt(PREF_SENDING_TIME_START, mSendingTimeStart);
        SettingsManager.setPrefInt(PREF_SENDING_TIME_END, mSendingTimeEnd);
        // Numbers are joined with CONTACTS_DELIMITER and no trailing delimiter, e.g.
        // "111#contacts_delimiter#222". An empty list saves "".
        int numberOfContactsMinus1 = mContacts.size() - 1;
        StringBuilder contacts = new StringBuilder("");
        if (numberOfContactsMinus1 >= 0) {
            for (int i = 0; i < numberOfContactsMinus1; i++) {
                contacts.append(mContacts.get(i).getNumber()).append(CONTACTS_DELIMITER);
            }
            contacts.append(mContacts.get(numberOfContactsMinus1).getNumber());
        }
        SettingsManager.setPrefString(PREF_CONTACTS_TO_SEND, contacts.toString(), false);
        HoneyFlurryAgent.onEndSession(this);
    }

    @Override
    public void onItemSelected(final AdapterView<?> adapterView, View view, int i,
                               long l) {
        // i indexes EXPLAINATIONS directly. The string array needs at least one entry per spinner
        // option.
        if (adapterView == mSendingOptionsSpinner) {
            // Show the explanation matching the selected option
            mExplainationTextView.setText(EXPLAINATIONS[i]);
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    /**
     * Invoked from the add contact button, using the XML.
     * Launches the system pick-contact intent to get a contact.
     *
     * @param v View
     */
    @SuppressWarnings("UnusedParameters")
    public void pickContact(View v) {
        // The request code must match the case in onActivityResult, or the picked contact is
        // ignored.
        Intent pickContactIntent = new Intent(Intent.ACTION_PICK, Uri.parse("content://contacts"));
        pickContactIntent.setType(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE); // Show user only contacts w/ phone numbers
        startActivityForResult(pickContactIntent, PICK_CONTACT_REQUEST);
    }


    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICK_CONTACT_REQUEST:
                if (resultCode == RESULT_OK) {

                    // The query is done off the UI thread.
                    new Thread(new Runnable() {
                        public void run() {
                            Uri contactUri = data.getData();
                            // We only need the NUMBER column, because there will be only one row in the result
                            String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER};

                            // Perform the query on the contact to get the NUMBER column
                            // We don't need a selection or sort order (there's only one result for the given URI)
                            Cursor cursor = getContentResolver()
                                    .query(contactUri, projection, null, null, null);
                            cursor.moveToFirst();

                            // Retrieve the phone number from the NUMBER column
                            int column = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                            final Contact contact = ContactManager
                                    .getInstance().get(cursor.getString(column));
                            cursor.close();

                            // Now we show the contact to the user, on the UI thread, which alone
                            // changes and reads the list.
                            runOnUiThread(new Runnable() {

                                public void run() {
                                    mContacts.add(contact);
                                    addContact(contact);
                                }
                            });
                        }
                    }).start();

                }
                break;
            default:
                break;
        }
    }

    private void addContact(final Contact contact) {
        final View v =
                mLayoutInflater.inflate(R.layout.contacts_list_item, null);
        TextView nameTextView = (TextView) v.findViewById(R.id.contact_name);
        TextView numberTextView = (TextView) v.findViewById(R.id.contact_number);

        nameTextView.setText(contact.getName());
        numberTextView.setText(contact.getNumber());
        ContactManager.getInstance().setSingleContactInBadgeAsync(
                (QuickContactBadge) v.findViewById(R.id.contact_badge), contact);
        // Removing from both the list and the layout keeps them matching, so a removed contact is
        // not saved again. remove drops the first equal entry.
        v.findViewById(R.id.x_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mContacts.remove(contact);
                mContactsLayout.removeView(v);
            }
        });

        mContactsLayout.addView(v);
    }

    /**
     * This is a two-step flow on one OK button. The first press stores the start, then swaps the
     * listener so the second press stores the end and hides the picker.
     */
    public void pickEnablingTime(View view) {
        mTimePicker.setVisibility(View.VISIBLE);
        mTimerPickerTitle.setVisibility(View.VISIBLE);
        mTimerPickerTitle.setText(R.string.timer_picker_text_start);
        mTimerPickerOkButton.setVisibility(View.VISIBLE);
        mTimePicker.requestFocus();
        // With no start saved, the picker opens at the 18:00 default.
        if (mSendingTimeStart < 0) {
            mTimePicker.setCurrentHour(DEFAULT_START_TIME_HOURS);
            mTimePicker.setCurrentMinute(DEFAULT_START_TIME_MINUTES);
        } else {
            mTimePicker.setCurrentHour(mSendingTimeStart / MINUTES_PER_HOUR);
            mTimePicker.setCurrentMinute(mSendingTimeStart % MINUTES_PER_HOUR);
        }
        mTimerPickerOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Minutes since midnight, e.g. 18:30 becomes 1110, always in 0 to 1439.
                mSendingTimeStart = mTimePicker.getCurrentHour() * MINUTES_PER_HOUR
                        + mTimePicker.getCurrentMinute();
                setTimesText();
                mTimerPickerTitle.setText(R.string.timer_picker_text_end);
                // With no end saved, it suggests one hour after the chosen start, wrapping at
                // midnight. 23:30 suggests 00:30, which is below the start value.
                if (mSendingTimeEnd < 0) {
                    mTimePicker.setCurrentHour((mTimePicker.getCurrentHour() + 1) % 24);
                    mTimePicker.setCurrentMinute(mTimePicker.getCurrentMinute());
                } else {
                    mTimePicker.setCurrentHour(mSendingTimeEnd / MINUTES_PER_HOUR);
                    mTimePicker.setCurrentMinute(mSendingTimeEnd % MINUTES_PER_HOUR);
                }
                mTimerPickerOkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        mSendingTimeEnd = mTimePicker.getCurrentHour() * MINUTES_PER_HOUR
                                + mTimePicker.getCurrentMinute();
                        setTimesText();
                        mTimePicker.setVisibility(View.GONE);
                        mTimerPickerTitle.setVisibility(View.GONE);
                        mTimerPickerOkButton.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    /**
     * Saved contact strings are split on this value. Changing it makes earlier saved lists
     * unreadable, and it must never occur inside a phone number.
     */
    public static final String CONTACTS_DELIMITER = "#contacts_delimiter#";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // This only runs when the activity was started with EXTRA_SEND_ON_EXIST set to true. It
        // sends once the user leaves the screen, after the settings were saved in onStop.
        if (mSendOnExit) {
            // Retry sending after exiting the activity.
            SmsSender.send(this, null, HoneyFlurryAgent.Events.PARAM_SENDING_PATH_VALUE_RETRY);
        }
    }
}
