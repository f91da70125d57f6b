/*
 * Robolectric tests of the launcher, each run on the fresh app that AppTestBase prepares. Each
 * startApp runs onCreate, so calling it again stands for another launch and moves the stored open
 * counter on. Preferences are seeded through SettingsManager before startApp to reach later opens.
 * The tests cover the counted open and APP_OPENED event, the tutorial promo on the first three
 * opens, and the rate-us popup that needs a confirmed send and a network. They also cover the
 * rate-us promo, whose press is remembered only when online.
 */
package com.david.honey;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.david.honey.managers.PromotionSetter;
import com.david.honey.managers.SettingsManager;
import com.david.honey.utils.HoneyFlurryAgent.Events;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    private static String promoText(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.promo_text)).getText().toString();
    }

    private static Button promoButton(MainActivity activity) {
        return (Button) activity.findViewById(R.id.promo_button);
    }

    /**
     * rateUs builds this URI from the activity's package name, which here is com.david.honey.
     */
    private void assertStoreOpened(MainActivity activity) {
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.david.honey", store.getDataString());
    }

    /**
     * The tests swap this manager's active network through its shadow; null stands for offline, as
     * DeviceState reads it.
     */
    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(app.CONNECTIVITY_SERVICE);
    }

    @Test
    public void startCountsTheOpenAndOpensTheSetUpScreen() {
        MainActivity activity = startApp();

        assertEquals(1, SettingsManager.getPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 0));
        assertTrue(SettingsManager.getPrefLong("installation_time", 0) > 0);
        // Days in service are 0 because the installation time was stamped during this same start.
        assertTrue(logged(Events.APP_OPENED, Events.PARAM_APP_OPENED_DAYS_IN_SERVICE + "=0"));
        assertEquals(activity.getString(R.string.promo_tutorial_text), promoText(activity));

        activity.findViewById(R.id.open_messaging_button).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void tutorialPromoOpensTheSetUpScreenInTutorialMode() {
        MainActivity activity = startApp();
        promoButton(activity).performClick();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessagingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("extra_tutorial", false));
        assertTrue(logged(Events.TUTORIAL_SHOWN, Events.PARAM_PATH + "=promo"));
    }

    @Test
    public void tutorialIsShownOnTheFirstThreeOpensOnly() {
        // The promotion sees the counter at 0, 1 and 2 on these three opens, and at 3 on the
        // fourth.
        for (int open = 1; open <= 3; open++) {
            MainActivity activity = startApp();
            assertEquals(activity.getString(R.string.promo_tutorial_text), promoText(activity));
        }
        MainActivity fourth = startApp();
        assertNotEquals(fourth.getString(R.string.promo_tutorial_text), promoText(fourth));
    }

    @Test
    public void rateUsPopupOpensTheStoreAndIsShownOnce() {
        // Counter 3 makes this start behave like the fourth open. Together with a confirmed send,
        // this brings up the popup instead of the tutorial.
        SettingsManager.setPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 3);
        SettingsManager.setPrefBoolean(PromotionSetter.IS_SENDING_EVER_CONFIRMED, true);
        MainActivity activity = startApp();

        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        // While the popup shows, the promo button is hidden.
        assertEquals(View.GONE, promoButton(activity).getVisibility());
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The dialog's button click is delivered through a posted message, so the main looper is
        // drained before the store intent is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertStoreOpened(activity);
        assertTrue(logged(Events.RATE_US, Events.PARAM_RATE_US_PATH + "=popup"));

        // The reset clears the last dialog, so the null below can only mean the next start
        // (counter 4) showed no popup again.
        ShadowAlertDialog.reset();
        startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void rateUsPopupNeedsANetwork() {
        SettingsManager.setPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 3);
        SettingsManager.setPrefBoolean(PromotionSetter.IS_SENDING_EVER_CONFIRMED, true);
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        startApp();

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Offline, the popup is neither shown nor marked as shown.
        assertFalse(SettingsManager.getPrefBoolean(PromotionSetter.IS_RATE_US_POPUP_EVER_SHOWN, false));
    }

    @Test
    public void rateUsPromoPressIsRecordedOnlyWhenOnline() {
        SettingsManager.setPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 3);
        // The promo comes on about half of the opens.
        MainActivity activity = startApp();
        // Each extra start is another roughly even chance, so up to 61 starts make a run with no
        // visible promo practically impossible.
        for (int open = 0; open < 60 && promoButton(activity).getVisibility() != View.VISIBLE; open++) {
            activity = startApp();
        }
        assertEquals(activity.getString(R.string.promo_rate_us_text), promoText(activity));

        // The current network info is kept so it can be restored after the offline press.
        NetworkInfo online = connectivity().getActiveNetworkInfo();
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        // An offline press still opens the store and logs the promo path, but the pressed flag
        // stays false.
        promoButton(activity).performClick();
        assertStoreOpened(activity);
        assertTrue(logged(Events.RATE_US, Events.PARAM_RATE_US_PATH + "=promo"));
        assertFalse(SettingsManager.getPrefBoolean(PromotionSetter.IS_RATE_US_EVER_PRESSED, false));

        shadowOf(connectivity()).setActiveNetworkInfo(online);
        promoButton(activity).performClick();
        // Only the online press sets IS_RATE_US_EVER_PRESSED.
        assertTrue(SettingsManager.getPrefBoolean(PromotionSetter.IS_RATE_US_EVER_PRESSED, false));
        // Once pressed, the promo is not offered again.
        for (int open = 0; open < 10; open++) {
            assertEquals("", promoText(startApp()));
        }
    }
}
