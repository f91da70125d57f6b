/*
 * Wraps the Flurry analytics SDK with static helpers that attach a persistent user ID and
 * service-age parameters to events. Every public logEvent and logTimedEvent overload funnels into
 * one private logEvent. That method loads or creates the user ID on first use, adds the app-open
 * count and the weeks in service read through SettingsManager, then forwards the event to
 * FlurryAgent. logBackgroundEvent wraps an event in its own session start and end. SettingsManager
 * must be initialized first, because the ID, the counter and the install time live in its
 * preferences, and Events holds the event names and parameter keys as string constants.
 */
package com.david.honey.utils;

import android.content.Context;
import android.text.TextUtils;

import com.david.honey.MainActivity;
import com.david.honey.managers.SettingsManager;
import com.flurry.android.FlurryAgent;

import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class HoneyFlurryAgent {
	private static final String TAG = HoneyFlurryAgent.class.getSimpleName();

	//Parameters for the users:
	private static final String FLURRY_PRAM_UNIQUE_ID = "user_id";
	/**
	 * logEvent adds this key to every event, with days in service divided by 7 as its value.
	 */
	private static final String FLURRY_PRAM_WEEKS_IN_SERVICE = "weeks_in_service";

	/**
	 * Equals 86,400,000, which is below 2^31, so the int multiplication does not overflow before
	 * the result widens to long.
	 */
	public static final long NUM_OF_MILLISECONDS_IN_DAY = 1000 * 60 * 60 * 24;
	
	public static void logEvent(String string) {
		logEvent(string, new TreeMap<String, String>());
	}

	/**
	 * Starts a timed event with a fresh empty map; endTimedEvent closes it by the same name.
	 */
	public static void logTimedEvent(String string) {
		logEvent(string, new TreeMap<String, String>(), true);
	}

	/**
	 * Forwards straight to FlurryAgent, so neither end overload sets up the user ID or adds any
	 * parameters.
	 */
	public static void endTimedEvent(String string) {
		FlurryAgent.endTimedEvent(string);
	}

	public static void endTimedEvent(String string, Map<String, String> paramters) {
		FlurryAgent.endTimedEvent(string, paramters);
	}

	/**
	 * The private logEvent changes the map in place, so the map must be mutable, and afterwards
	 * the caller sees the two added keys in it.
	 */
	public static void logEvent(String string, Map<String, String> paramters) {
		logEvent(string, paramters, false);
	}

	public static void logTimedEvent(String string, Map<String, String> paramters) {
		logEvent(string, paramters, true);
	}


	/**
	 * sUserID is null only before the first event, because setAndGenerateUserId always leaves it
	 * non-empty; every later call skips this step.
	 */
	private static void logEvent(String string, Map<String, String> paramters, boolean isTimedEvent) {
		if(sUserID == null)
			setAndGenerateUserId();
		
		// Overwrites any value the caller stored under this key with the current stored counter.
		paramters.put(Events.PARAM_APP_OPENED_COUNT, Integer.toString(SettingsManager.getPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 0)));
		// Integer division truncates, so 20 days gives 2 weeks and 6 days gives 0.
		paramters.put(FLURRY_PRAM_WEEKS_IN_SERVICE, Long.toString(getNumOfDaysInService() / 7));
		FlurryAgent.logEvent(string, paramters, isTimedEvent);

		LogTag.d(TAG ,"Flurry Event: ", string ,paramters);
	}

	/**
	 * Caches the ID for this process; the same value is handed to FlurryAgent.setUserId.
	 */
	private static String sUserID;

	/**
	 * Returns true only when no ID was stored and a new random UUID was created and saved. Both
	 * branches pass the ID to FlurryAgent, and a later call finds the saved ID and returns false.
	 */
	public static boolean setAndGenerateUserId(){
		sUserID = getUserID();

		boolean newUserCreated = false;
		//Sets up the unique user and
		if(TextUtils.isEmpty(sUserID)){
			sUserID = UUID.randomUUID().toString();
			FlurryAgent.setUserId(sUserID);
			// A UUID string is never empty, so the checkIfEmpty guard in setPrefString lets this
			// write go through.
			SettingsManager.setPrefString(FLURRY_PRAM_UNIQUE_ID, sUserID);
			newUserCreated = true;
		}else
			FlurryAgent.setUserId(sUserID);

		return newUserCreated;
	}
	
	private static String getUserID(){
		return SettingsManager.getPrefString(FLURRY_PRAM_UNIQUE_ID, null);
	}
	
	public static void logBackgroundEvent(String eventName){
		logBackgroundEvent(eventName, new TreeMap<String, String>());
	}

	/**
	 * Synchronized on the class, so two background events cannot interleave their session start
	 * and end calls. The context comes from SettingsManager and is null until SettingsManager has
	 * been initialized.
	 */
	public synchronized static void logBackgroundEvent(String eventName, TreeMap<String, String> items) {
		/// USED ONLY in the background!!!
		onStartSession(SettingsManager.getApplicationContext(),
				false);

		logEvent(eventName, items);

		HoneyFlurryAgent.onEndSession(SettingsManager.getApplicationContext());
	}


	/**
	 * When countPage is true, a page view is also recorded after the session starts;
	 * logBackgroundEvent passes false, so its sessions record no page view.
	 */
	public static void onStartSession(Context context, boolean countPage){
		LogTag.d(TAG, "onStartSession", context);

		String flurryKeString = "YOUR_FLURRY_API_KEY";

		FlurryAgent.onStartSession(context, flurryKeString);
		if(countPage)
			FlurryAgent.onPageView();
	}

	public static void onEndSession(Context context){
		LogTag.d(TAG,"onEndSession", context);

		FlurryAgent.onEndSession(context);
	}

	/**
	 * Both onError overloads log locally and then forward the arguments unchanged; they differ
	 * only in whether the exception arrives as a string or as an Exception object.
	 */
	public static void onError (String eventType, String parameters, String exception){
		LogTag.d(TAG,"onError", eventType, parameters, exception);
		FlurryAgent.onError (eventType, parameters, exception);
	}

	public static void onError (String eventType, String parameters, Exception exception){
		LogTag.d(TAG,"onError", eventType, parameters, exception);

		FlurryAgent.onError (eventType, parameters, exception);
	}

	/**
	 * Returns the number of whole days since the stored installation time.
	 */
	public static long getNumOfDaysInService(){
		long currentTime = System.currentTimeMillis();
		// A missing preference reads as 0, and that 0 is used as the start time.
		long prefInstallTimeMillis = SettingsManager.getPrefLong(MainActivity.PREF_INSTALLATION_TIME, 0);
		long numOfDays = 0;

		// A stored time later than now is reset to now and 0 is returned. Otherwise whole days are
		// counted with truncation: 302,400,000 ms elapsed (3.5 days) gives 3.
		if(currentTime < prefInstallTimeMillis)
			SettingsManager.setPrefLong(MainActivity.PREF_INSTALLATION_TIME, currentTime);
		else
			numOfDays = (currentTime - prefInstallTimeMillis) / (NUM_OF_MILLISECONDS_IN_DAY);

		return numOfDays;
	}

	/**
	 * Flurry Events
	 */
	public static class Events{

		/**
		 * Activity lifecycle
		 */


		public static final String APP_OPENED = "application opened";
		/**
		 * logEvent fills this key for every event, so it is not limited to APP_OPENED.
		 */
		public static final String PARAM_APP_OPENED_COUNT = "application opened count";
		public static final String PARAM_APP_OPENED_DAYS_IN_SERVICE = "days in service";
		public static final String PARAM_IS_MESSAGE_SENT = "is message sent";
		public static final String PARAM_APP_OPENED_PATH = "application opened path";
		// Sub Events

		public static final String VALUE_APP_OPENED_PATH_LAUNCHER = "launcher";
		public static final String VALUE_APP_OPENED_PATH_NOTIFICATION = "notification";

		public static final String FIRST_INSTALLATION = "first install"; 
		public static final String PARAM_VERSION_NUMBER = "version";						// Number

		public static final String UPGRADE = "upgrade"; 
		public static final String PARAM_UPGRADE_FROM = "from";							// Number
		public static final String PARAM_UPGRADE_TO = "to";								// Number
		public static final String PARAM_UPGRADE_NUMBER = "upgrads number";				// Number

		public static final String MESSAGE_SENT = "message sent";
		public static final String PARAM_MESSAGE_TEXT = "message text";
		public static final String PARAM_MESSAGE_LENGTH = "message length";				// Number
		public static final String PARAM_MESSAGES_SEGMENTS_COUNT = "messages segments count";				// Number
		public static final String PARAM_NUMBER_OF_RECIPIENTS = "number of recipients";	// Number
		public static final String PARAM_IS_INITIALIZED = "is initialized successfully";// Yes / No

		public static final String MESSAGE_DELIVERED = "message delivered";
		public static final String MESSAGE_SENDING_FAILED = "message sending failed";

		public static final String FULL_SCREEN_AD_SHOWN = "full screen ad shown";
		
		public static final String SENDING_CONFIRMED = "sending confirmed";
		public static final String SENDING_NOTIFICATION_START = "show sending notification";
		public static final String SENDING_POPUP_START = "show sending popup";

		public static final String CLEAR_GUESTS_LIST = "clear guests list pressed";
		public static final String CLEAR_ALL_EVENT_INFORMATION_PRESSED = "clear all event information pressed";
		public static final String CLEAR_ALL_EVENT_INFORMATION_APPROVED = "clear all event information approved";
		public static final String CLEAR_ALL_EVENT_INFORMATION_AFTER_DATE_PASSED = "clear all event information after date passed";
		public static final String PICK_DATE_CLICKED = "pick date clicked";
		public static final String PICK_TIME_CLICKED = "pick time clicked";
		public static final String CLEAR_INVITATIONS_SEND_REPORTS = "clear invitations reports pressed";

		public static final String TUTORIAL_SHOWN = "tutorial shown";

		/**
		 * Donation Events
		 */

		public static final String DONATION = "donation pressed";

		public static final String DONATION_RESPONSE = "donation response";
		public static final String PARAM_DONATION_RESULT = "donation result";	

		/**
		 * SHOWEN IN ABOUT US
		 */

		public static final String ABOUT_US = "about us pressed";

		/**
		 * VISITING OUR WEBSITE
		 */

		public static final String VISIT_OUR_WEBSITE = "visit website pressed";

		/**
		 * SHOW SHARE
		 */

		public static final String SHARE_THIS_APP_ACTIONBAR = "share this app pressed - actionbar";
		public static final String SHARE_THIS_APP_SETTINGS = "share this app pressed - settings";

		/**
		 * GIVE US FEEDBACK
		 */

		public static final String GIVE_US_FEEDBACK = "feedback pressed";

		
		public static final String REFERRER = "referrer install";
		
		public static final String PARAM_FROM = "from where";
		public static final String PARAM_FROM_VALUE_PROMO = "event promo";
		public static final String PARAM_FROM_VALUE_SETTINGS = "settings";

		
		public static final String UPGRADE_POPUP = "upgrade popup";
		public static final String UPGRADE_POPUP_APPROVE = "upgrade popup updgrade clicked";
		public static final String UPGRADE_POPUP_CANCEL = "upgrade popup cancel clicked";
		
		
		/**
		 * SHOW REWARD
		 */
		public static final String PARAM_RATE_US_PATH = "path";

		/**
		 * "promo" and "actionbar" each appear under two constant names below, so either set of
		 * names produces the same parameter value.
		 */
		public final static String PARAM_PATH_VALUE_PROMO = "promo";
		public final static String PARAM_PATH_VALUE_ACTIONBAR = "actionbar";

		public final static String VALUE_RATE_US_PATH_ACTIONBAR = "actionbar";
		public final static String VALUE_RATE_US_PATH_PROMO = "promo";
		public final static String VALUE_RATE_US_PATH_POPUP = "popup";
		
		public static final String RATE_US = "rate us pressed";

		
		
		/**
		 * REPORTS
		 */
		public static final String REPORT_LIST_ITEM_CLICKED = "report list item clicked";

		public static final String PARAM_REPORT_LIST_ITEM_CLICKED_RESPONE_1 = "response 1";
		public static final String PARAM_REPORT_LIST_ITEM_CLICKED_RESPONE_2 = "response 2";
		public static final String PARAM_REPORT_LIST_ITEM_CLICKED_RESPONE_3 = "response 3";
		public static final String PARAM_REPORT_LIST_ITEM_CLICKED_SMS_APPROVE_STATE = "sms approve state";
		public static final String PARAM_REPORT_LIST_ITEM_CLICKED_USER_APPROVE_STATE = "user approve state";
		public static final String PARAM_REPORT_LIST_ITEM_CLICKED_NEW_USER_APPROVE_STATE = "new user approve state";
		public static final String PARAM_REPORT_LIST_ITEM_CLICKED_SENT_MESSAGE = "sent message";


		public static final String REPORT_LIST_ITEM_CLICKED_USER_APPROVE_CHANGED = "user approve changed";
		
		
		public static final String PARAM_PAGE_START_NUMBER = "page start number";
		public static final String PARAM_PAGE_END_NUMBER = "page end number";

		
		public static final String INCOMING_RESPONE = "incoming response";
		public static final String PARAM_RESPONSE_TYPE = "response type";
		public static final String PARAM_RESPONSE_NUMBER = "response number";
		public static final String PARAM_RESPONSE_TEXT = "response text";
		public static final String PARAM_RESPONSE_INVITATION_TEXT = "invitation text";
		
		public static final String PARAM_RECIPIENT_NUMBER = "recipient number";
		
		
		/**
		 * Error report
		 */
		public static final String PARAM_ERROR_TYPE	= "error type";
		public static final String ERROR_SENDING_EXCEPTION = "sending exception";
		

		/**
		 * The key string is "tutorial started from", which differs from the generic name of the
		 * constant.
		 */
		public static final String PARAM_PATH = "tutorial started from";

		public static final String SELECTED_PROMO = "selected promo";
		public static final String PARAM_SELECTED_PROMO_TUTORIAL_BUTTON = "show tutorial button";
		public static final String PARAM_SELECTED_PROMO_RESTART = "restart button";
		public static final String PARAM_SELECTED_PROMO_NOTHING = "nothing";
		public static final String PARAM_SELECTED_PROMO_DONATION = "donation button";
		public static final String PARAM_SELECTED_PROMO_RATE_US_BUTTON = "rate us button";
		public static final String PARAM_SELECTED_PROMO_RATE_US_POPUP = "rate us popup";

		/**
		 * The "notification" value here equals VALUE_APP_OPENED_PATH_NOTIFICATION, so only the key
		 * tells the two apart.
		 */
		public static final String PARAM_SENDING_PATH = "sending path";
		public static final String PARAM_SENDING_PATH_VALUE_NOTIFICATION = "notification";
		public static final String PARAM_SENDING_PATH_VALUE_POPUP = "popup";
		public static final String PARAM_SENDING_PATH_VALUE_RETRY = "retry after config";

	}
}
