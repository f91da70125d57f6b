/*
 * Launcher screen. onCreate first readies the shared settings and contact managers with the
 * application context. It then stamps the installation time on the first launch only, lets
 * PromotionSetter fill the promo button and text, and counts the open last. openMessaging is wired
 * from the layout, while startShowTutorial and showRateUsPopup are public entry points that this
 * class does not call itself. Both the messaging and tutorial routes start MessagingActivity; the
 * tutorial one adds a boolean extra.
 */
package com.david.honey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.david.honey.managers.ContactManager;
import com.david.honey.managers.PromotionSetter;
import com.david.honey.managers.SettingsManager;
import com.david.honey.utils.HoneyFlurryAgent;
import com.david.honey.utils.HoneyFlurryAgent.Events;

import java.util.TreeMap;

/**
 * The launcher: sets up the managers, shows one promotion and leads to the message set-up screen.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Preference key for the epoch milliseconds of the first launch; the stored value 0 means it
     * was never set.
     */
    public static final String PREF_INSTALLATION_TIME = "installation_time";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before every getPref and setPref call below, since those go through the shared
        // SettingsManager instance.
        SettingsManager.initWithContext(getApplicationContext());
        // Must run on the UI thread, see the ContactManager constructor.
        ContactManager.init(getApplicationContext());
        // The 0 default marks a missing value, so only the first launch writes the time and later
        // launches keep it. The tests rely on this to read 0 days in service on the first open.
        if (SettingsManager.getPrefLong(PREF_INSTALLATION_TIME, 0) == 0) {
            SettingsManager.setPrefLong(PREF_INSTALLATION_TIME, System.currentTimeMillis());
        }
        // The promotion reads the open count before this open is counted, so the first open
        // reads 0.
        PromotionSetter.set(this, (Button) findViewById(R.id.promo_button),
                (TextView) findViewById(R.id.promo_text));
        // After one start from fresh preferences, the open counter reads 1.
        SettingsManager.reportApplicationOpen();
    }

    /**
     * Method to be invoked from the XML
     *
     * @param v View
     */
    @SuppressWarnings("UnusedParameters")
    public void openMessaging(View v) {
        startActivity(new Intent(this, MessagingActivity.class));
    }

    /**
     * Logs TUTORIAL_SHOWN with the given path as PARAM_PATH before starting the set-up screen.
     */
    public void startShowTutorial(String path) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put(Events.PARAM_PATH, path);
        HoneyFlurryAgent.logBackgroundEvent(Events.TUTORIAL_SHOWN, params);

        Intent tutorialIntent = new Intent(this, MessagingActivity.class);
        // The tests read this extra under the same "extra_tutorial" key to tell tutorial mode
        // apart.
        tutorialIntent.putExtra("extra_tutorial", true);
        startActivity(tutorialIntent);
    }

    /**
     * The positive button hands over to SettingsActivity.rateUs with the popup path, which logs
     * RATE_US and opens the store page. The negative button has no listener, so it only closes the
     * dialog.
     */
    public void showRateUsPopup() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_us_popup_title)
                .setMessage(R.string.rate_us_popup_message)
                .setPositiveButton(R.string.rate_us_popup_positive,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SettingsActivity.rateUs(MainActivity.this,
                                        Events.VALUE_RATE_US_PATH_POPUP);
                            }
                        })
                .setNegativeButton(R.string.rate_us_popup_negative, null)
                .show();
    }
}
