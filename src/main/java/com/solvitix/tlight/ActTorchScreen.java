/*
 * Turns the screen into a light. It saves the current system brightness and mode, switches to
 * manual mode at a level taken from SettingsStore, and sets this window's brightness to match.
 * Tapping the layout, pausing or destroying the activity ends it, and onDestroy writes the saved
 * values back. On Android M and later, brightness is only written when the app may change system
 * settings; without that, it opens the grant page and closes. An ad banner loads three seconds
 * after start and is shown only once loaded.
 */
package com.solvitix.tlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

public class ActTorchScreen extends Activity {
	Context context;
	ErrorToaster logger;
	SettingsStore settings;
	
	/**
	 * Read before applyTorchBrightness changes it; it is -1 when the setting is absent.
	 */
	int savedBrightness;
	/**
	 * getInt without a default throws when the setting is missing; in that case this field stays 0
	 * and the catch reports the error.
	 */
	int savedBrightnessMode;
	
	AdView adView;
	RelativeLayout rootLayout;
	/**
	 * Created in initAdBanner; onDestroy uses it to cancel the delayed ad load.
	 */
	Handler handler;
	
	/* * * * * * * * * * * * * * * * *
	 * 
	 * Start methods
	 * 
	 * * * * * * * * * * * * * * * */
	private void initVariables() {
		try {
			// context and logger are assigned first so the catch block can report failures from
			// the later steps.
			context = getBaseContext();
			logger = new ErrorToaster();
			settings = new SettingsStore();
			
			// These lookups only work because onCreate calls setContentView before initVariables.
			adView = findViewById(R.id.adview_lytacttorchscreen);
			rootLayout = findViewById(R.id.rlt_lytacttorchscreen);
			
			savedBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1);
			savedBrightnessMode = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Exception _exception) {
			logger.showError(context, "ER", "ActTorchScreen", "inizialize_var", _exception.getMessage());
		}
	}
	
	/**
	 * Brightness is applied before the banner is set up. If applyTorchBrightness calls finish(),
	 * the banner is still scheduled.
	 */
	private void initLayout() {
		try {
			applyTorchBrightness();
			initAdBanner();
		} catch (Exception _exception) {
			logger.showError(context, "ER", "ActTorchScreen", "inizialize_layout", _exception.getMessage());
		}
	}
	
	/**
	 * Any tap on the root layout closes the screen, and onDestroy then restores the brightness.
	 */
	private void initClickListener() {
		try {
			rootLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						finish();
					} catch (Exception _exception) {
						logger.showError(context, "ER", "rlt", "setOnClickListener", _exception.getMessage());
					}
				}
			});
		} catch (Exception _exception) {
			logger.showError(context, "ER", "ActTorchScreen", "inizialize_click", _exception.getMessage());
		}
	}
	
	private void applyTorchBrightness() {
		try {
			// Both branches compute the same value. Only the M-and-later branch checks canWrite
			// before writing system settings.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        if (Settings.System.canWrite(getBaseContext())) {
		        	int _brightness = 100;
		        	// Level 0 or any unlisted value keeps 100 percent; each level from 1 to 9
		        	// takes off 10 percent, so level 4 gives 60.
		        	switch (settings.getScreenBrightness(context)) {
		        		case 1:
		        			_brightness = 90;
		        		break;
		        		case 2:
		        			_brightness = 80;
		        		break;
		        		case 3:
		        			_brightness = 70;
		        		break;
		        		case 4:
		        			_brightness = 60;
		        		break;
		        		case 5:
		        			_brightness = 50;
		        		break;
		        		case 6:
		        			_brightness = 40;
		        		break;
		        		case 7:
		        			_brightness = 30;
		        		break;
		        		case 8:
		        			_brightness = 20;
		        		break;
		        		case 9:
		        			_brightness = 10;
		        		break;
		        	}
		        	
		        	// Turns the percentage into the 0 to 255 scale with integer division, for
		        	// example 70 * 255 / 100 = 178.
		        	int _brightnessFinal = (_brightness * 255) / 100;
		        	
		        	// Manual mode is written first so the stored level, not automatic adjustment,
		        	// sets the screen.
		        	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
		        	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, _brightnessFinal);
		    		double _brightnessD = (double) _brightnessFinal / 255;

		    		// The window attribute takes a 0 to 1 fraction (178 / 255 ≈ 0.70 in the
		    		// example) and applies it to this window at once.
		    		WindowManager.LayoutParams _layoutP = getWindow().getAttributes();
		    		_layoutP.screenBrightness = (float) _brightnessD;
		    		getWindow().setAttributes(_layoutP);
		    		
		        } else {
		        	// Opens the system page that grants settings access to this package, shows a
		        	// toast and closes. restoreBrightness then skips its writes because canWrite
		        	// is still false.
		        	Intent _intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
		            startActivity(_intent);
		            Toast.makeText(getApplicationContext(), getResources().getString(R.string.str_error_permission), Toast.LENGTH_SHORT).show();
		            finish();
		        }
		    }
			else
			{
				// Before M there is no runtime check; the same mapping and writes run directly.
				int _brightness = 100;
	        	switch (settings.getScreenBrightness(context)) {
	        		case 1:
	        			_brightness = 90;
	        		break;
	        		case 2:
	        			_brightness = 80;
	        		break;
	        		case 3:
	        			_brightness = 70;
	        		break;
	        		case 4:
	        			_brightness = 60;
	        		break;
	        		case 5:
	        			_brightness = 50;
	        		break;
	        		case 6:
	        			_brightness = 40;
	        		break;
	        		case 7:
	        			_brightness = 30;
	        		break;
	        		case 8:
	        			_brightness = 20;
	        		break;
	        		case 9:
	        			_brightness = 10;
	        		break;
	        	}
	        	
	        	int _brightnessFinal = (_brightness * 255) / 100;
	        	
	        	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
	        	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, _brightnessFinal);
	    		double _brightnessD = (double) _brightnessFinal / 255;

	    		WindowManager.LayoutParams _layoutP = getWindow().getAttributes();
	    		_layoutP.screenBrightness = (float) _brightnessD;
	    		getWindow().setAttributes(_layoutP);
			}
		} catch (Exception _exception) {
			logger.showError(context, "ER", "ActTorchScreen", "inizialize_torchbrightness", _exception.getMessage());
		}
	}
	
	/**
	 * Writes back the mode and level saved in initVariables, then sets the window to the saved
	 * level as a fraction of 255. On M and later this happens only while write access is granted.
	 */
	private void restoreBrightness() {
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
		        if (Settings.System.canWrite(getBaseContext())) {
		        	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
		        	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
		    		double _brightness = (double) savedBrightness / 255;
		
		    		WindowManager.LayoutParams _layoutP = getWindow().getAttributes();
		    		_layoutP.screenBrightness = (float) _brightness;
		    		getWindow().setAttributes(_layoutP);
		    		
		        }
		    } else {
		    	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, savedBrightnessMode);
		    	Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, savedBrightness);
				double _brightness = (double) savedBrightness / 255;
		
				WindowManager.LayoutParams _layoutP = getWindow().getAttributes();
				_layoutP.screenBrightness = (float)_brightness;
				getWindow().setAttributes(_layoutP);
		    }
		} catch (Exception _exception) {
				logger.showError(context, "ER", "ActTorchScreen", "inizialize_normalbrightness", _exception.getMessage());
		}
	}
	
	/**
	 * The banner stays hidden or visible according to how the load ends. The request is posted on
	 * a Handler bound to the thread that creates it, here the main thread from onCreate, and runs
	 * after 3000 ms.
	 */
	private void initAdBanner() {
		try {
			adView.setAdListener(new AdListener() {
				 @Override
				 public void onAdLoaded() {
					 adView.setVisibility(View.VISIBLE);
				 }
				 
				 @Override
				 public void onAdFailedToLoad(int errorCode) {
					 adView.setVisibility(View.GONE);
				 }
			});
			
			handler = new Handler(); 
		    handler.postDelayed(new Runnable() { 
		         public void run() { 
		        	 AdRequest adRequest = new AdRequest.Builder().build();
		        	 adView.loadAd(adRequest);
		         } 
		    }, 3000);
		} catch (Exception _exception) {
			logger.showError(context, "ER", "ActTorchScreen", "inizialize_adbanner", _exception.getMessage());
		}
	}
	
	/* * * * * * * * * * * * * * * * *
	 * 
	 * Override methods
	 * 
	 * * * * * * * * * * * * * * * */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before setContentView, which is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.lytacttorchscreen);
		
		try {
			// initVariables has to run first because the other two use the logger, the settings,
			// the views and the saved brightness values it fills in.
			initVariables();
			initLayout();
			initClickListener();
		} catch (Exception _exception) {
			logger.showError(context, "ER", "ActTorchScreen", "onCreate", _exception.getMessage());
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			// The brightness is restored before the ad teardown, so a failure there cannot stop
			// the restore.
			restoreBrightness();
			// Drops an ad request still pending and releases the banner.
			handler.removeCallbacksAndMessages(null);
			adView.destroy();
		} catch (Exception _exception) {
			logger.showError(context, "ER", "ActTorchScreen", "onDestroy", _exception.getMessage());
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		try {
			// Any pause, including leaving for the permission page, finishes the activity and
			// leads to onDestroy's restore.
			finish();
		} catch (Exception _exception) {
			logger.showError(context, "ER", "ActTorchScreen", "onPause", _exception.getMessage());
		}
	}
}
