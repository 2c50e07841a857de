/*
 * Redraws every instance of the flash widget. Each instance shows an on icon when the stored torch
 * flag is 1 and an off icon otherwise, and a tap sends a "tlight.widgetflash" broadcast to
 * BrdWidget. onEnabled and onUpdate both run the same redraw. The redraw ignores the ids passed in
 * and asks AppWidgetManager for every id of this provider.
 */
package com.solvitix.tlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ActWidgetFlash extends AppWidgetProvider {
	
	/* * * * * * * * * * * * * * * * *
	 * 
	 * Common
	 * 
	 * * * * * * * * * * * * * * * */
	private void updateWidgets(Context context) {
		try {
			SettingsStore _storeSettings = new SettingsStore();
			ComponentName _nameComp = new ComponentName(context, ActWidgetFlash.class);
			// Each widget id gets its own RemoteViews, which is built and pushed separately.
			for (int _wid : AppWidgetManager.getInstance(context).getAppWidgetIds(_nameComp)) {
				RemoteViews _widgetView = new RemoteViews(context.getPackageName(), R.layout.lytactwidgetflash);
				
				// The flag is read again for each widget, and any value other than 1 shows the off
				// icon.
				if (_storeSettings.getTorchEnable(context) == 1) {
					_widgetView.setImageViewResource(R.id.imgvwtorch_lytactwidgetflash, R.drawable.icn_flashwidgeton);
				} else {
					_widgetView.setImageViewResource(R.id.imgvwtorch_lytactwidgetflash, R.drawable.icn_flashwidgetoff);
				}
				
				Intent _actionFlash = new Intent(context, BrdWidget.class);
				_actionFlash.setAction("tlight.widgetflash");
	
			    // Request code 0 and flags 0 with an identical intent return the same
			    // PendingIntent for every instance, so all widgets send one shared broadcast.
			    PendingIntent _pendFlash = PendingIntent.getBroadcast(context, 0, _actionFlash, 0);
				_widgetView.setOnClickPendingIntent(R.id.rlt_lytactwidgetflash, _pendFlash);
				
				AppWidgetManager.getInstance(context).updateAppWidget(_wid, _widgetView);
			}
		} catch (Exception _exception) { }
	}
	
	/* * * * * * * * * * * * * * * * *
	 * 
	 * Override methods
	 * 
	 * * * * * * * * * * * * * * * */
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		try {
			updateWidgets(context);
		} catch (Exception _exception) { }
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		try {
			updateWidgets(context);
		} catch (Exception _exception) { }
	}
	
}
