/*
 * Picks which promotion the main screen shows from stored counters and flags, network state and a
 * coin flip, then sets up or hides the promo button and text. set asks whatPromoToShow for a type,
 * binds views and click actions to it, animates once per process at most, and logs the choice
 * through HoneyFlurryAgent.
 */
package com.david.honey.managers;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.TextView;

import com.david.honey.MainActivity;
import com.david.honey.R;
import com.david.honey.SettingsActivity;
import com.david.honey.utils.DeviceState;
import com.david.honey.utils.HoneyFlurryAgent;
import com.david.honey.utils.HoneyFlurryAgent.Events;

import java.util.Random;
import java.util.TreeMap;

public class PromotionSetter {
	
	private enum PROMO_TYPE{
		TUTORIAL,RATE_US_PROMO,RATE_US_POPUP,DONATE,REMOVE_ADS,NOTHING
	}

	/**
	 * Shared by every call: it turns false after the first animation, and also after a call that
	 * shows nothing, so later promos appear without animation.
	 */
	private static boolean sAnimate = true;
	private static final int ANIMATION_DURATION = 1500;
	public static final String IS_RATE_US_POPUP_EVER_SHOWN = "pref_is_rate_us_popup_ever_shown";
	public static final String IS_RATE_US_EVER_PRESSED = "pref_is_rate_us_ever_pressed";
	public static final String IS_SENDING_EVER_CONFIRMED = "pref_is_sending_ever_confirmed";
	
	/**
	 * Three or fewer app opens give the tutorial; otherwise the rate popup is chosen if it was
	 * never shown, the network is up and sending was confirmed at least once, and failing that the
	 * rate promo has a 50% chance unless rating was ever pressed.
	 */
	private static PROMO_TYPE whatPromoToShow(Context context) {
		if(SettingsManager.getPrefInt(SettingsManager.PREF_APP_OPEN_COUNTER, 0)<=2){//first time user 
			return PROMO_TYPE.TUTORIAL;
		} else {// not first time
			
			boolean isSendingEverConfirmed = SettingsManager.getPrefBoolean(IS_SENDING_EVER_CONFIRMED, false);
			
			if(!SettingsManager.getPrefBoolean(IS_RATE_US_POPUP_EVER_SHOWN, false)&&
					DeviceState.isNetworkAvailable(SettingsManager.getApplicationContext())
					&& isSendingEverConfirmed){
				//was never roated show rate popup
				return PROMO_TYPE.RATE_US_POPUP;
			} else{//showed or there is no netowrk
				Random rnd = new Random();
				
				if(!SettingsManager.getPrefBoolean(IS_RATE_US_EVER_PRESSED, false) && rnd.nextBoolean()){
					return PROMO_TYPE.RATE_US_PROMO;
				} else {
					return PROMO_TYPE.NOTHING;
				}
			}
				
			
		}
		
	}
	public static void set(final MainActivity activity, Button promoButton, TextView promoText){
		if(activity != null){
			String selectedPromo;
			PROMO_TYPE promoType = whatPromoToShow(activity);
			switch(promoType){
			case RATE_US_PROMO:
				selectedPromo = Events.PARAM_SELECTED_PROMO_RATE_US_BUTTON;
				promoText.setText(R.string.promo_rate_us_text);
				promoButton.setText(R.string.promo_rate_us_button);
				promoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The pressed flag is stored only while online, so a tap with no network
						// keeps the rate promo eligible for later launches.
						if(DeviceState.isNetworkAvailable(SettingsManager.getApplicationContext())){
							SettingsManager.setPrefBoolean(IS_RATE_US_EVER_PRESSED, true);
						}
						SettingsActivity.rateUs(activity,Events.VALUE_RATE_US_PATH_PROMO);
					}
				});
				break;
			case TUTORIAL:
				selectedPromo = Events.PARAM_SELECTED_PROMO_TUTORIAL_BUTTON;
				promoText.setText(R.string.promo_tutorial_text);
				promoButton.setText(R.string.promo_tutorial_button);
				promoButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.startShowTutorial(Events.PARAM_PATH_VALUE_PROMO);
					}
				});
				break;
			case RATE_US_POPUP:
				selectedPromo = Events.PARAM_SELECTED_PROMO_RATE_US_POPUP;
				hidePromoViews(promoButton, promoText);
				// Marking the popup as shown before displaying it means whatPromoToShow will not
				// pick it again.
				SettingsManager.setPrefBoolean(IS_RATE_US_POPUP_EVER_SHOWN, true);
				activity.showRateUsPopup();
				break;
			default:
				selectedPromo = Events.PARAM_SELECTED_PROMO_NOTHING;
				sAnimate = false;
				hidePromoViews(promoButton, promoText);
				break;
			}
			
			if(sAnimate){
				sAnimate = false;
				
				AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f );
				anim.setDuration(ANIMATION_DURATION);
				promoText.startAnimation( anim );
				
				// Grows the button from zero to full size about its own centre, at the same time
				// as the text fades in.
				ScaleAnimation animZoom = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				animZoom.setDuration(ANIMATION_DURATION);
				promoButton.startAnimation( animZoom );
				
			}
			TreeMap<String, String> params = new TreeMap<String, String>();
			params.put(Events.SELECTED_PROMO,
					selectedPromo);
			HoneyFlurryAgent.logBackgroundEvent(Events.SELECTED_PROMO, params);
			
		}
		
	}

	/**
	 * The text view stays visible with empty text, while the button is removed from the layout.
	 */
	public static void hidePromoViews(Button promoButton, TextView promoText) {
		promoText.setText("");
		promoButton.setVisibility(View.GONE);												
	}

}
