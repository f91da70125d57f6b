/*
 * Sends one stored text as SMS to every stored recipient on a background thread. The static send
 * reads the message and the delimited number list from preferences and starts a task only when
 * both are non-empty. The constructor splits the numbers and divides the prefixed text into SMS
 * parts. doInBackground builds a sent and a delivery PendingIntent for each part of each
 * recipient, addressed to MessageStatusReceiver, and passes them to sendMultipartTextMessage;
 * onPostExecute then tells the optional listener whether every handover succeeded.
 */
package com.david.honey.communication;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.david.honey.MessagingActivity;
import com.david.honey.managers.PromotionSetter;
import com.david.honey.managers.SettingsManager;
import com.david.honey.utils.HoneyFlurryAgent;
import com.david.honey.utils.HoneyFlurryAgent.Events;
import com.david.honey.utils.LogTag;

import java.util.ArrayList;
import java.util.TreeMap;

public class SmsSender extends AsyncTask<Void, Integer, Boolean>{
	
	private static final String TAG = SmsSender.class.getSimpleName();
	
	/**
	 * Prepended before the text is divided, so its characters count toward the part lengths and it
	 * begins the first part.
	 */
	public static final String HIH_MESSAGE_INITIAL = "[HIH]: ";

	public interface SendingListener{
		public void onFinishSending(boolean allMessageSent);
		public void updateProgress(String progressText);
	}
	
	private String[] mPhoneNumbersToSend;
	private ArrayList<String> mDividedMessageForSending;
	private Context mApplicationContext;
	private SendingListener mSendingListener;
	/**
	 * Analytics parameters shared across the task: the constructor adds path, text and length, and
	 * doInBackground adds the recipient count before logging.
	 */
	private TreeMap<String, String> mFlurryParams = new TreeMap<String, String>();
	
	private SmsSender(Context context, SendingListener sendingListener, String messageTextForSending, String phoneNumbersStr, String sendingPath) {
		SettingsManager.setPrefBoolean(PromotionSetter.IS_SENDING_EVER_CONFIRMED, true);
		// String.split treats the delimiter as a regular expression and drops trailing empty
		// entries; inner empty entries remain and are skipped in doInBackground.
		mPhoneNumbersToSend = phoneNumbersStr.split(MessagingActivity.CONTACTS_DELIMITER);
		mDividedMessageForSending = SmsManager.getDefault().divideMessage(HIH_MESSAGE_INITIAL + messageTextForSending);
		mApplicationContext = context.getApplicationContext();
		mSendingListener = sendingListener;
		mFlurryParams.put(Events.PARAM_SENDING_PATH, sendingPath);
		mFlurryParams.put(Events.PARAM_MESSAGE_TEXT, messageTextForSending);
		mFlurryParams.put(Events.PARAM_MESSAGE_LENGTH, Integer.toString(messageTextForSending.length()));
	}
	
	/**
	 * Must be called on the main thread, as AsyncTask.execute requires. Returns false, starting
	 * nothing and never calling the listener, when the stored text or number list is empty.
	 */
	public static boolean send(Context context, SendingListener sendingListener, String sendingPath){
		boolean messageSendingBegan = false;
		final String messageTextForSending = SettingsManager.getPrefString(MessagingActivity.PREF_MESSAGE_TEXT_TO_SEND, "");
		final String phoneNumbersStr = SettingsManager.getPrefString(MessagingActivity.PREF_CONTACTS_TO_SEND, "");
		if (!TextUtils.isEmpty(messageTextForSending) && !TextUtils.isEmpty(phoneNumbersStr)) {
			messageSendingBegan = true;
			new SmsSender(context, sendingListener, messageTextForSending, phoneNumbersStr, sendingPath).execute();
		}
		return messageSendingBegan;
	}
	
	@Override
	protected Boolean doInBackground(Void... params) {
		boolean sendingConfirmedForAllRecipients = true;
		int messageCount = mDividedMessageForSending.size();
		mFlurryParams.put(Events.PARAM_NUMBER_OF_RECIPIENTS, Integer.toString(mPhoneNumbersToSend.length));
		HoneyFlurryAgent.logBackgroundEvent(Events.SENDING_CONFIRMED, mFlurryParams);
		
		for (int recipientsIndex = 0; recipientsIndex < mPhoneNumbersToSend.length; ++recipientsIndex) {
			ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>(messageCount);
			ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>(messageCount);
			
			final String phoneNumber = mPhoneNumbersToSend[recipientsIndex];
			
			if (!TextUtils.isEmpty(phoneNumber)) {
				for (int messagesIndex = 0; messagesIndex < messageCount; ++messagesIndex) {
					// Each part after the first waits 10 seconds before its intents are built, and
					// the parts are handed over only after this loop, so a 3-part message adds 20
					// seconds per recipient.
					if(messagesIndex>0){
						try {
							// pause between the parts of a divided message
							Thread.sleep(10000);
						} catch (InterruptedException e) {
							e.printStackTrace();

						}
					}
					// The type keeps each recipient-and-part intent distinct: PendingIntent
					// matching ignores extras, so with request code 0 and flags 0 intents
					// differing only in extras would reuse the first PendingIntent and its extras.
					final String intentType = phoneNumber+","+messagesIndex;
					Intent deliveryIntent = new Intent("com.david.honey.MESSAGE_STATUS_DELIVERED", null, mApplicationContext, MessageStatusReceiver.class);
					deliveryIntent.putExtra("recipient_msisdn", phoneNumber);
					deliveryIntent.putExtra("message_index", messagesIndex);
					deliveryIntent.putExtra("messages_count", messageCount);
					deliveryIntent.setType(intentType);
					deliveryIntents.add(PendingIntent.getBroadcast(mApplicationContext, 0, deliveryIntent, 0));
					
					Intent sentIntent = new Intent(MessageStatusReceiver.ACTION_MESSAGE_STATUS_SENT, null, mApplicationContext, MessageStatusReceiver.class);
					sentIntent.putExtra("recipient_msisdn", phoneNumber);
					sentIntent.putExtra("message_index", messagesIndex);
					sentIntent.putExtra("messages_count", messageCount);
					sentIntent.setType(intentType);
					sentIntents.add(PendingIntent.getBroadcast(mApplicationContext, 0, sentIntent, 0));
					LogTag.d(TAG, "intents:", deliveryIntent, sentIntent);
				}
				
				// A failure for one recipient only clears the overall flag; the remaining
				// recipients are still sent.
				boolean sendingConfirmed = sendMessage(phoneNumber, deliveryIntents, sentIntents);
				if (!sendingConfirmed) {
					sendingConfirmedForAllRecipients = false;
				}
			}
		}
		return sendingConfirmedForAllRecipients;
	}

	/**
	 * Hands the divided message to the SMS manager for the given number.
	 * Returns false if sending threw an exception.
	 */
	private boolean sendMessage(String phoneNumber,
			ArrayList<PendingIntent> deliveryIntents,
			ArrayList<PendingIntent> sentIntents) {
		boolean isSent = false;
		final String scAddress = null;
		try {
			SmsManager.getDefault().sendMultipartTextMessage(phoneNumber, scAddress, mDividedMessageForSending, sentIntents, deliveryIntents);
			// True only means the call did not throw; actual sent and delivery results arrive
			// later as broadcasts.
			isSent = true;
		} catch (Exception e) {
			e.printStackTrace();
			LogTag.e(LogTag.TAG_ERROR, "error accured while sending to", phoneNumber);
			HoneyFlurryAgent.onError(Events.ERROR_SENDING_EXCEPTION , phoneNumber, e);
		}
		return isSent;
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
		// Runs on the main thread after doInBackground; the toast shows whether or not every
		// handover succeeded.
		Toast.makeText(mApplicationContext, "Sending done!", Toast.LENGTH_LONG).show();
		if (mSendingListener != null) {
			mSendingListener.onFinishSending(result);
		}
	}

}
