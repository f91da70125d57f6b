package com.david.honey;

import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;
import android.telephony.SmsManager;

import com.david.honey.data.Contact;
import com.david.honey.managers.ContactManager;
import com.david.honey.managers.SettingsManager;
import com.david.honey.stubs.ContactsProviderStandIn;
import com.david.honey.utils.HoneyFlurryAgent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Gives each test a fresh app: the process-wide singletons are cleared (Robolectric keeps static
 * fields between tests), the contacts stand-in is registered and SettingsManager holds this
 * test's application.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void freshApp() {
        ReflectionHelpers.setStaticField(SettingsManager.class, "sSharedInstance", null);
        ReflectionHelpers.setStaticField(HoneyFlurryAgent.class, "sUserID", null);
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(ContactsProviderStandIn.class, ContactsContract.AUTHORITY);
        SettingsManager.initWithContext(app);
        ContactManager.init(app);
        // getDefault() gives the same manager to every test.
        shadowOf(SmsManager.getDefault()).clearLastSentMultipartTextMessageParams();
    }

    /** Saves a named contact to the contacts provider as the app does. */
    protected static Contact saveContact(String name, String number) {
        Contact contact = new Contact(number);
        contact.setName(name);
        ContactManager.getInstance().save(contact);
        return contact;
    }

    protected static MainActivity startApp() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The set-up screen as the main screen's button opens it. */
    protected static ActivityController<MessagingActivity> openMessaging() {
        MainActivity main = startApp();
        main.findViewById(R.id.open_messaging_button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(MessagingActivity.class, intent).setup();
    }

    /** The events handed to the analytics SDK, each as "name {params}". */
    protected static List<String> events() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
            if (item.msg.startsWith("logEvent ")) {
                events.add(item.msg.substring("logEvent ".length()));
            }
        }
        return events;
    }

    protected static boolean logged(String event, String param) {
        for (String e : events()) {
            if (e.startsWith(event + " {") && e.contains(param)) {
                return true;
            }
        }
        return false;
    }
}
