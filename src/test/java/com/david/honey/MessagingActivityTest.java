/*
 * Robolectric tests of the message set-up screen, opened the way the main screen's button opens
 * it. They check that the text, sending method, picked contacts and sending time window are saved
 * and restored across a destroy and reopen. They also check the time string format, the finish
 * button, and send-on-exit mode, which sends the saved text once the screen is destroyed.
 */
package com.david.honey;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.david.honey.managers.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import static com.david.honey.MessagingActivity.CONTACTS_DELIMITER;
import static com.david.honey.MessagingActivity.PREF_CONTACTS_TO_SEND;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MessagingActivityTest extends AppTestBase {

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ViewGroup contactRows(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.contacts_container);
    }

    /**
     * The old screen is destroyed first, so what the new one shows can only come from preferences.
     * openMessaging also starts MainActivity again, which counts one more open.
     */
    private static ActivityController<MessagingActivity> reopen(ActivityController<MessagingActivity> screen) {
        screen.pause().stop().destroy();
        return openMessaging();
    }

    @Test
    public void textAndMethodAreSavedAndRestored() {
        ActivityController<MessagingActivity> screen = openMessaging();
        MessagingActivity activity = screen.get();
        Spinner methods = (Spinner) activity.findViewById(R.id.sending_options);
        String[] explanations = activity.getResources().getStringArray(R.array.sending_options_explaination);
        // Three sending methods, and with nothing saved the explanation shown is the popup
        // method's.
        assertEquals(3, methods.getCount());
        assertEquals(explanations[MessagingActivity.PREF_SENDING_CONFIRMATION_METHOD_POPUP],
                text(activity, R.id.explaination_textview));

        ((EditText) activity.findViewById(R.id.text_to_send)).setText("See you at six");
        methods.setSelection(MessagingActivity.PREF_SENDING_CONFIRMATION_METHOD_AUTOMATIC);
        // The spinner reports a new selection through a posted callback, so the looper is drained
        // before the explanation is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Entry 2, the third explanation, belongs to the automatic method.
        assertEquals(explanations[2], text(activity, R.id.explaination_textview));

        activity = reopen(screen).get();
        assertEquals("See you at six", text(activity, R.id.text_to_send));
        assertEquals(MessagingActivity.PREF_SENDING_CONFIRMATION_METHOD_AUTOMATIC,
                ((Spinner) activity.findViewById(R.id.sending_options)).getSelectedItemPosition());
        assertEquals(explanations[2], text(activity, R.id.explaination_textview));
    }

    @Test
    public void pickedContactIsShownAndSaved() throws InterruptedException {
        saveContact("Alice", "0501234567");
        ActivityController<MessagingActivity> screen = openMessaging();
        MessagingActivity activity = screen.get();

        activity.findViewById(R.id.add_contact).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, picker.getAction());
        assertEquals(ContactsContract.CommonDataKinds.Phone.CONTENT_TYPE, picker.getType());
        // The picker hands back the phone's data row, the first row the save wrote.
        Uri picked = Uri.withAppendedPath(ContactsContract.Data.CONTENT_URI, "1");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        // The picked contact is loaded asynchronously. The loop sleeps 10 ms and drains the main
        // looper up to 500 times, about 5 seconds, until a row appears.
        for (int wait = 0; wait < 500 && contactRows(activity).getChildCount() == 0; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }

        assertEquals(1, contactRows(activity).getChildCount());
        assertEquals("Alice", text(activity, R.id.contact_name));
        assertEquals("0501234567", text(activity, R.id.contact_number));
        activity = reopen(screen).get();
        // The saved list holds only the number, and the name is looked up again on reopen.
        assertEquals("0501234567", SettingsManager.getPrefString(PREF_CONTACTS_TO_SEND, null));
        assertEquals("Alice", text(activity, R.id.contact_name));
    }

    @Test
    public void removedRowsAreNotSavedAndAnEmptyListRestoresNoRow() {
        saveContact("Alice", "0501234567");
        // Two numbers joined by CONTACTS_DELIMITER, of which only the first is a stored contact.
        SettingsManager.setPrefString(PREF_CONTACTS_TO_SEND, "0501234567" + CONTACTS_DELIMITER + "0529999999");
        ActivityController<MessagingActivity> screen = openMessaging();
        ViewGroup rows = contactRows(screen.get());

        // A number the contacts provider knows shows its name, another one shows the number.
        assertEquals("Alice", ((TextView) rows.getChildAt(0).findViewById(R.id.contact_name)).getText());
        assertEquals("0529999999", ((TextView) rows.getChildAt(1).findViewById(R.id.contact_name)).getText());
        rows.getChildAt(0).findViewById(R.id.x_button).performClick();
        // Pausing and stopping is enough to write the list; no destroy is needed.
        screen.pause().stop();
        // The removed first row drops out, leaving the one number without a delimiter.
        assertEquals("0529999999", SettingsManager.getPrefString(PREF_CONTACTS_TO_SEND, null));

        screen = reopen(screen);
        rows = contactRows(screen.get());
        assertEquals(1, rows.getChildCount());
        rows.getChildAt(0).findViewById(R.id.x_button).performClick();
        // The x button removes its row at once, so the list is now empty.
        assertEquals(0, rows.getChildCount());
        screen = reopen(screen);
        // An empty list is saved as "" rather than left null, and restoring "" builds no row.
        assertEquals("", SettingsManager.getPrefString(PREF_CONTACTS_TO_SEND, null));
        assertEquals(0, contactRows(screen.get()).getChildCount());
    }

    @Test
    public void timesReadAsHoursAndMinutes() {
        // Times are minutes after midnight and -1 means unset. An unset start gives "" whatever
        // the end is, and an unset end leaves "HH:MM - ". For example, 1110 = 18*60+30 reads
        // 18:30, and 1140 reads 19:00.
        assertEquals("", MessagingActivity.intsToTimesString(-1, 1140));
        assertEquals("07:05 - ", MessagingActivity.intsToTimesString(7 * 60 + 5, -1));
        assertEquals("18:30 - 19:00", MessagingActivity.intsToTimesString(1110, 1140));
    }

    @Test
    public void sendingTimeWindowIsPickedInTwoStepsAndRestored() {
        ActivityController<MessagingActivity> screen = openMessaging();
        MessagingActivity activity = screen.get();
        TimePicker picker = (TimePicker) activity.findViewById(R.id.timer_picker);
        View ok = activity.findViewById(R.id.time_picker_ok_button);

        activity.findViewById(R.id.pick_enabling_time).performClick();
        assertEquals(View.VISIBLE, picker.getVisibility());
        assertEquals(activity.getString(R.string.timer_picker_text_start), text(activity, R.id.time_picker_title));
        // With no saved window, the start picker opens at 18:00.
        assertEquals(18, (int) picker.getCurrentHour());
        assertEquals(0, (int) picker.getCurrentMinute());
        picker.setCurrentHour(23);
        picker.setCurrentMinute(30);
        ok.performClick();
        assertEquals("23:30 - ", text(activity, R.id.sending_time));
        assertEquals(activity.getString(R.string.timer_picker_text_end), text(activity, R.id.time_picker_title));
        // The suggested end is an hour later, after midnight.
        assertEquals(0, (int) picker.getCurrentHour());
        // 23:30 plus 60 minutes is 1470, which wraps past 1440 to 30, read as 00:30.
        assertEquals(30, (int) picker.getCurrentMinute());
        ok.performClick();
        assertEquals("23:30 - 00:30", text(activity, R.id.sending_time));
        // The second OK ends picking and hides both the picker and its OK button.
        assertEquals(View.GONE, picker.getVisibility());
        assertEquals(View.GONE, ok.getVisibility());

        activity = reopen(screen).get();
        assertEquals("23:30 - 00:30", text(activity, R.id.sending_time));
        activity.findViewById(R.id.pick_enabling_time).performClick();
        // A reopened start picker begins at the saved start hour, not the 18:00 default.
        assertEquals(23, (int) ((TimePicker) activity.findViewById(R.id.timer_picker)).getCurrentHour());
    }

    @Test
    public void finishButtonClosesTheScreen() {
        MessagingActivity activity = openMessaging().get();
        ArrayList<View> finish = new ArrayList<View>();
        activity.getWindow().getDecorView().findViewsWithText(finish,
                activity.getString(R.string.finish_button), View.FIND_VIEWS_WITH_TEXT);

        // The first view carrying the finish button's text is the one clicked.
        finish.get(0).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendOnExitWarnsAndSendsWhenTheScreenCloses() {
        // AsyncTasks run on the calling thread, so the send finishes inside the looper drain
        // below.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SettingsManager.setPrefString(PREF_CONTACTS_TO_SEND, "0501234567");
        startApp();
        ActivityController<MessagingActivity> screen = Robolectric.buildActivity(MessagingActivity.class,
                new Intent(app, MessagingActivity.class).putExtra(MessagingActivity.EXTRA_SEND_ON_EXIST, true)).setup();
        // Setup in send-on-exit mode, before any text is typed, shows the configuration-error
        // toast.
        assertEquals(app.getString(R.string.sending_configuration_error_toast), ShadowToast.getTextOfLatestToast());

        ((EditText) screen.get().findViewById(R.id.text_to_send)).setText("Late again");
        // Destroying the screen is what triggers the send.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSmsManager.TextMultipartParams sent =
                shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
        assertEquals("0501234567", sent.getDestinationAddress());
        // One part carries the typed text behind the "[HIH]: " prefix.
        assertEquals(Arrays.asList("[HIH]: Late again"), sent.getParts());
    }
}
