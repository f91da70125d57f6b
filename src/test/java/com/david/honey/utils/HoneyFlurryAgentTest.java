/*
 * Checks how HoneyFlurryAgent makes and keeps a user id and counts days since install, how
 * SettingsManager counts app opens and treats empty strings, and how LogTag formats and filters
 * lines. Results are read back from SettingsManager preferences and from ShadowLog, which collects
 * android.util.Log output by tag, so log indexes and counts depend on what earlier steps of the
 * same test logged.
 */
package com.david.honey.utils;

import android.util.Log;

import com.david.honey.AppTestBase;
import com.david.honey.managers.SettingsManager;
import com.david.honey.utils.HoneyFlurryAgent.Events;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HoneyFlurryAgentTest extends AppTestBase {

    @Test
    public void userIdIsMadeOnceAndKept() {
        assertTrue(HoneyFlurryAgent.setAndGenerateUserId());
        String userId = SettingsManager.getPrefString("user_id", null);
        assertEquals(36, userId.length());

        // Clearing the cached static id makes the next call look in preferences, so its false
        // result shows the stored id is reused, not replaced.
        ReflectionHelpers.setStaticField(HoneyFlurryAgent.class, "sUserID", null);
        assertFalse(HoneyFlurryAgent.setAndGenerateUserId());
        assertEquals(userId, SettingsManager.getPrefString("user_id", null));
        // Entry 1 is the second FlurryAgent log line, so the second call hands the same stored id
        // to setUserId.
        assertEquals("setUserId " + userId, ShadowLog.getLogsForTag("FlurryAgent").get(1).msg);
    }

    @Test
    public void daysInServiceAreWholeDaysAndResetWhenInTheFuture() {
        long now = System.currentTimeMillis();
        // An install 1.5 days ago gives 1, so part days are dropped.
        SettingsManager.setPrefLong("installation_time", now - HoneyFlurryAgent.NUM_OF_MILLISECONDS_IN_DAY * 3 / 2);
        assertEquals(1, HoneyFlurryAgent.getNumOfDaysInService());

        SettingsManager.setPrefLong("installation_time", now + HoneyFlurryAgent.NUM_OF_MILLISECONDS_IN_DAY);
        assertEquals(0, HoneyFlurryAgent.getNumOfDaysInService());
        // A future install time gives 0 and is rewritten to a time no later than now.
        assertTrue(SettingsManager.getPrefLong("installation_time", 0) <= System.currentTimeMillis());
    }

    @Test
    public void appOpensAreCountedAndReported() {
        SettingsManager.reportApplicationOpen();
        SettingsManager.reportApplicationOpen();

        // The counter ends at 2 while the events carry 0 and 1, so each event reports the count
        // from before that open.
        assertEquals(2, SettingsManager.getPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 0));
        assertTrue(logged(Events.APP_OPENED, Events.PARAM_APP_OPENED_COUNT + "=0"));
        assertTrue(logged(Events.APP_OPENED, Events.PARAM_APP_OPENED_COUNT + "=1"));
        assertTrue(logged(Events.APP_OPENED, Events.PARAM_IS_MESSAGE_SENT + "=false"));
    }

    @Test
    public void emptyValuesAreNotStoredUnlessAsked() {
        SettingsManager.setPrefString("key", "value");
        SettingsManager.setPrefString("key", "");
        assertEquals("value", SettingsManager.getPrefString("key", null));
        SettingsManager.setPrefString("key", "", false);
        assertEquals("", SettingsManager.getPrefString("key", null));
    }

    @Test
    public void logLinesCarryTheVersionAndFollowTheLevel() {
        LogTag.d("Honey", "sent to", 2);
        // The message arguments are joined by a space inside brackets after a fixed prefix.
        assertEquals("ZLOG:000000 [sent to 2]", ShadowLog.getLogsForTag("Honey").get(0).msg);

        // LOG_LEVEL is static, so it is put back in finally to keep later tests from being
        // filtered; the count of 2 is the first debug line plus the error line.
        LogTag.LOG_LEVEL = Log.ERROR;
        try {
            LogTag.d("Honey", "hidden");
            LogTag.e("Honey", "shown");
        } finally {
            LogTag.LOG_LEVEL = 0;
        }
        assertEquals(2, ShadowLog.getLogsForTag("Honey").size());
    }
}
