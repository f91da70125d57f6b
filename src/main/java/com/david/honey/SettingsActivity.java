package com.david.honey;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.david.honey.utils.HoneyFlurryAgent;
import com.david.honey.utils.HoneyFlurryAgent.Events;

import java.util.TreeMap;

public class SettingsActivity {

    /**
     * Opens this app's page in the store and logs from where it was asked for.
     */
    public static void rateUs(Activity activity, String path) {
        TreeMap<String, String> params = new TreeMap<String, String>();
        params.put(Events.PARAM_RATE_US_PATH, path);
        HoneyFlurryAgent.logBackgroundEvent(Events.RATE_US, params);

        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
    }
}
