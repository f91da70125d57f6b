/*
 * Keeps one process-wide instance that holds a Context. Static helpers read resource values, read
 * and write the default SharedPreferences, expose assets and report an app-open analytics event,
 * and two instance methods read package version info. initWithContext must run before any other
 * static member, because those members dereference sSharedInstance directly. getApplicationContext
 * is the only one that returns null instead. reportApplicationOpen links the stored open counter
 * to HoneyFlurryAgent, and HoneyFlurryAgent in turn reads preferences through this class for its
 * own event parameters.
 */
package com.david.honey.managers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.david.honey.utils.HoneyFlurryAgent;
import com.david.honey.utils.HoneyFlurryAgent.Events;

import java.util.TreeMap;

public class SettingsManager {

	private static final String TAG = "SettingsManager";
	/**
	 * Creates the instance only on the first call, so later calls keep the first Context even if
	 * they pass a different one. Because the method is synchronized, concurrent first calls cannot
	 * create two instances.
	 */
	public static synchronized void initWithContext(Context context){
		if(sSharedInstance==null)
			sSharedInstance = new SettingsManager(context);
	}

	/**
	 * Before initWithContext this returns null instead of throwing, and HoneyFlurryAgent passes
	 * the result straight into its session calls.
	 */
	public static Context getApplicationContext(){
		SettingsManager sm = getSharedInstance();
		return sm != null ? sm.mContext : null;
	}
	private Context mContext;
	private SettingsManager(Context context){
		mContext = context;
	}

	public static final int MINUTE_IN_MILLISEC = 60 * 1000;
	
	// Gives "this" to SettingsManager::initWithContext and SettingsManager::getSharedInstace();
	// execute this in the first activity in order to init this class.
	
	public static String getConfString(int ID){
		return sSharedInstance.mContext.getResources().getString(ID);
	}

	public static int getConfInt(int ID){
		return sSharedInstance.mContext.getResources().getInteger(ID);
	}
	
	public static boolean getConfBoolean(int ID){
		return sSharedInstance.mContext.getResources().getBoolean(ID);
	}

	public static void setPrefString(String name, String val){
		setPrefString(name, val, true);
	}

	/**
	 * With checkIfEmpty true, an empty or null name or value skips the write silently, so
	 * setPrefString("k", "") stores nothing and leaves any old value in place. With false,
	 * putString always runs, whatever the arguments are.
	 */
	public static void setPrefString(String name, String val, boolean checkIfEmpty){
		if(!checkIfEmpty || !TextUtils.isEmpty(name) && !TextUtils.isEmpty(val))
			PreferenceManager.getDefaultSharedPreferences(sSharedInstance.mContext).edit().putString(name, val).commit();
	}

	public static String getPrefString(String name, String val){
		return PreferenceManager.getDefaultSharedPreferences(sSharedInstance.mContext).getString(name, val);
	}

	public static void setPrefInt(String name, int val){
		// commit() writes synchronously on the calling thread and its boolean result is discarded;
		// every other setter here does the same.
		PreferenceManager.getDefaultSharedPreferences(sSharedInstance.mContext).edit().putInt(name, val).commit();
	}

	public static void setPrefFloat(String name, float val){
		PreferenceManager.getDefaultSharedPreferences(sSharedInstance.mContext).edit().putFloat(name, val).commit();
	}


	public static int getPrefInt(String name, int val){
		return PreferenceManager.getDefaultSharedPreferences(sSharedInstance.mContext).getInt(name, val);
	}

	public static float getPrefFloat(String name, float val){
		return PreferenceManager.getDefaultSharedPreferences(sSharedInstance.mContext).getFloat(name, val);
	}

	public static void setPrefBoolean(String name, boolean val){
		PreferenceManager.getDefaultSharedPreferences(sSharedInstance.mContext).edit().putBoolean(name, val).commit();
	}

	public static boolean getPrefBoolean(String name, boolean val){
		return PreferenceManager.getDefaultSharedPreferences(sSharedInstance.mContext).getBoolean(name, val);
	}

	public static void setPrefLong(String name, long val){
		PreferenceManager.getDefaultSharedPreferences(sSharedInstance.mContext).edit().putLong(name, val).commit();
	}

	public static long getPrefLong(String name, long val){
		return PreferenceManager.getDefaultSharedPreferences(sSharedInstance.mContext).getLong(name, val);
	}
	public static synchronized SettingsManager getSharedInstance(){
		return sSharedInstance;
	}

	/**
	 * Returns "" if the package lookup fails, so callers get an empty string rather than an
	 * exception.
	 */
	public String getVersionName() {
		String versionName = "";
		try {
			PackageInfo packageInfo =  mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// should not happen
			e.printStackTrace();
		}

		return versionName;
	}


	/**
	 * Returns 0 when the package lookup fails.
	 */
	public int getVersionCode() {
		int versionCode = 0;
		try {
			PackageInfo packageInfo =  mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should not happen
			e.printStackTrace();
		}
		return versionCode;
	}

	private static SettingsManager sSharedInstance;

	public static AssetManager getAssets() {
		return sSharedInstance.mContext.getAssets();
	}
	
	/**
	 * Reads the counter before logging, so the event carries the number of earlier opens: the
	 * first open reports 0 and then stores 1.
	 */
	public static void reportApplicationOpen(){
		int numOAppOpenCount = getPrefInt(PREF_APP_OPEN_COUNTER, 0);
		
		TreeMap<String, String> params = new TreeMap<String, String>();
		params.put(Events.PARAM_APP_OPENED_COUNT, Integer.toString(numOAppOpenCount));
		params.put(Events.PARAM_APP_OPENED_DAYS_IN_SERVICE, Long.toString(HoneyFlurryAgent.getNumOfDaysInService()));
		params.put(Events.PARAM_IS_MESSAGE_SENT, Boolean.toString(getPrefBoolean(PromotionSetter.IS_SENDING_EVER_CONFIRMED, false)));
		
		// logEvent writes PARAM_APP_OPENED_COUNT again from the same preference, which has not
		// been incremented yet, so the value that is sent stays the same.
		HoneyFlurryAgent.logBackgroundEvent(Events.APP_OPENED, params);
		numOAppOpenCount++;
		setPrefInt(PREF_APP_OPEN_COUNTER, numOAppOpenCount);
	}
	
	
	/**
	 * HoneyFlurryAgent.logEvent reads this key for every event it sends, not only the app-open
	 * one.
	 */
	public static final String PREF_APP_OPEN_COUNTER = "app_open count";
	public static final String PREF_SENT_INVITATION_WITH_REPLY_REQUEST = "pref_sent_invitation_with_reply_request";
	
	//Pick date and time info:
	public static final String EVENT_TITLE = "event_title";
	public static final String EVENT_LOCATION = "event_location";
	public static final String SENT_BY_CHECKED = "sent_by_checked";
	public static final String REPLY_CHECKED = "reply_checked";
	public static final String EVENT_DATE = "event_date";
	public static final String EVENT_TIME = "event_time";
	public static final String FREE_TEXT = "free_text";
	public static final String RESPONSE_METHOD = "response_method";
	
}
