/*
 * Host stand-in: a Robolectric shadow of android.telephony.SmsManager. On SDK 35
 * SmsManager.getSubscriptionId asks the "isms" service, which Robolectric lacks, so
 * divideMessage throws. This answers a fixed subscription for the default manager and keeps
 * ShadowSmsManager's recording of what is sent. Registered for every test in
 * robolectric.properties.
 */
package com.david.honey.stubs;

import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

@Implements(SmsManager.class)
public class SmsManagerShadow extends ShadowSmsManager {
    private static final int FIXED_SUBSCRIPTION_ID = 1;

    @RealObject
    private SmsManager mRealManager;

    @Implementation
    protected int getSubscriptionId() {
        int subId = ReflectionHelpers.getField(mRealManager, "mSubId");
        return subId == SubscriptionManager.DEFAULT_SUBSCRIPTION_ID ? FIXED_SUBSCRIPTION_ID : subId;
    }
}
