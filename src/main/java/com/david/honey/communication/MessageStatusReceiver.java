package com.david.honey.communication;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.david.honey.managers.SettingsManager;
import com.david.honey.utils.HoneyFlurryAgent;
import com.david.honey.utils.HoneyFlurryAgent.Events;

import java.util.TreeMap;

/**
 * Receives the sent and delivered statuses of the parts that SmsSender hands to the SMS manager.
 */
public class MessageStatusReceiver extends BroadcastReceiver {

	public static final String ACTION_MESSAGE_STATUS_SENT = "com.david.honey.MESSAGE_STATUS_SENT";

	@Override
	public void onReceive(Context context, Intent intent) {
		// The status may arrive before any activity has run.
		SettingsManager.initWithContext(context.getApplicationContext());

		String event;
		if (ACTION_MESSAGE_STATUS_SENT.equals(intent.getAction())) {
			event = getResultCode() == Activity.RESULT_OK ? Events.MESSAGE_SENT : Events.MESSAGE_SENDING_FAILED;
		} else {
			event = Events.MESSAGE_DELIVERED;
		}
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(Events.PARAM_RECIPIENT_NUMBER, intent.getStringExtra("recipient_msisdn"));
		params.put(Events.PARAM_MESSAGES_SEGMENTS_COUNT,
				Integer.toString(intent.getIntExtra("messages_count", 0)));
		HoneyFlurryAgent.logBackgroundEvent(event, params);
	}
}
