/*
 * Tests SmsSender.send against Robolectric's SMS manager shadow. Each test stores text and numbers
 * in preferences, sends with AsyncTasks run inline and the main looper drained, and records every
 * onFinishSending result. The tests cover the prefix added to the text, the per-recipient sent and
 * delivered PendingIntents aimed at MessageStatusReceiver, and that empty text or numbers start
 * nothing. They also check that the receiver logs sent, failed and delivered events from the
 * broadcast result.
 */
package com.david.honey.communication;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;

import com.david.honey.AppTestBase;
import com.david.honey.MessagingActivity;
import com.david.honey.managers.PromotionSetter;
import com.david.honey.managers.SettingsManager;
import com.david.honey.utils.HoneyFlurryAgent.Events;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SmsSenderTest extends AppTestBase {
    /**
     * JUnit makes a new instance per test, so this list starts empty in each one and gains one
     * entry per onFinishSending call.
     */
    private final List<Boolean> mResults = new ArrayList<Boolean>();
    private final SmsSender.SendingListener mListener = new SmsSender.SendingListener() {
        @Override
        public void onFinishSending(boolean allMessageSent) {
            mResults.add(allMessageSent);
        }

        @Override
        public void updateProgress(String progressText) {
        }
    };

    @Before
    public void runTasksInline() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private boolean send(String text, String numbers) {
        SettingsManager.setPrefString(MessagingActivity.PREF_MESSAGE_TEXT_TO_SEND, text, false);
        SettingsManager.setPrefString(MessagingActivity.PREF_CONTACTS_TO_SEND, numbers, false);
        // The boolean tells whether sending began at all.
        boolean began = SmsSender.send(app, mListener, "test");
        shadowOf(Looper.getMainLooper()).idle();
        return began;
    }

    private static ShadowSmsManager.TextMultipartParams lastSent() {
        return shadowOf(SmsManager.getDefault()).getLastSentMultipartTextMessageParams();
    }

    @Test
    public void sendsThePrefixedTextToEveryNumber() {
        assertTrue(send("Hello", "111" + MessagingActivity.CONTACTS_DELIMITER + "222"));

        // A single callback reports the whole batch of two numbers.
        assertEquals(Arrays.asList(true), mResults);
        assertEquals("Sending done!", ShadowToast.getTextOfLatestToast());
        assertTrue(SettingsManager.getPrefBoolean(PromotionSetter.IS_SENDING_EVER_CONFIRMED, false));
        // The shadow keeps only the latest send, which is the second number.
        assertEquals("222", lastSent().getDestinationAddress());
        assertEquals(Arrays.asList("[HIH]: Hello"), lastSent().getParts());
        Intent sent = shadowOf(lastSent().getSentIntents().get(0)).getSavedIntent();
        assertEquals("com.david.honey.MESSAGE_STATUS_SENT", sent.getAction());
        assertEquals(MessageStatusReceiver.class.getName(), sent.getComponent().getClassName());
        assertEquals("222", sent.getStringExtra("recipient_msisdn"));
        Intent delivered = shadowOf(lastSent().getDeliveryIntents().get(0)).getSavedIntent();
        assertEquals("com.david.honey.MESSAGE_STATUS_DELIVERED", delivered.getAction());
        // The first number got its own status intents too.
        Intent first = new Intent("com.david.honey.MESSAGE_STATUS_SENT", null, app, MessageStatusReceiver.class)
                .setType("111,0");
        // FLAG_NO_CREATE returns a matching PendingIntent or null. Matching compares action, type
        // and component but not extras, so non-null proves one was made for 111.
        assertNotNull(PendingIntent.getBroadcast(app, 0, first, PendingIntent.FLAG_NO_CREATE));
    }

    @Test
    public void nothingIsSentWithoutTextOrNumbers() {
        assertFalse(send("", "111"));
        assertFalse(send("Hello", ""));

        // Neither failed call sent anything, called the listener or marked a confirmed send.
        assertNull(lastSent());
        assertTrue(mResults.isEmpty());
        assertFalse(SettingsManager.getPrefBoolean(PromotionSetter.IS_SENDING_EVER_CONFIRMED, false));
    }

    @Test
    public void messageStatusesAreReported() {
        send("Hello", "0501234567");
        Intent sent = shadowOf(lastSent().getSentIntents().get(0)).getSavedIntent();
        Intent delivered = shadowOf(lastSent().getDeliveryIntents().get(0)).getSavedIntent();

        // The initial result code given to the ordered broadcast is what getResultCode returns in
        // the receiver.
        app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged(Events.MESSAGE_SENT, Events.PARAM_RECIPIENT_NUMBER + "=0501234567"));
        assertFalse(logged(Events.MESSAGE_SENDING_FAILED, ""));

        app.sendOrderedBroadcast(sent, null, null, null, SmsManager.RESULT_ERROR_GENERIC_FAILURE, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A generic failure code turns the same sent intent into MESSAGE_SENDING_FAILED; "Hello"
        // fits in one segment.
        assertTrue(logged(Events.MESSAGE_SENDING_FAILED, Events.PARAM_MESSAGES_SEGMENTS_COUNT + "=1"));

        assertFalse(logged(Events.MESSAGE_DELIVERED, ""));
        // The delivered action is not the sent action, so the receiver logs MESSAGE_DELIVERED
        // whatever the result code.
        app.sendOrderedBroadcast(delivered, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(logged(Events.MESSAGE_DELIVERED, Events.PARAM_RECIPIENT_NUMBER + "=0501234567"));
    }
}
