/*
 * Makes every placed instance of this home-screen widget send a broadcast with action
 * "tlight.widgetscreen" to BrdWidget when tapped, and BrdWidget then opens ActTorchScreen.
 * onEnabled and onUpdate both call refreshWidgets, which rebuilds every instance rather than only
 * the ids passed in.
 */
package com.solvitix.tlight;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

public class ActWidgetScreen extends AppWidgetProvider {
    /**
     * Asks the widget manager for every instance id registered for this provider and replaces each
     * one's views with a fresh layout that carries the click intent; with no instances placed, the
     * loop does nothing.
     */
    private void refreshWidgets(Context context) {
        try {
            ComponentName componentName=new ComponentName(context,ActWidgetScreen.class);
            int[] appWidgetIds = AppWidgetManager.getInstance(context).getAppWidgetIds(componentName);
            for (int appWidgetId : appWidgetIds) {
                RemoteViews remoteViews=new RemoteViews(context.getPackageName(), R.layout.lytactwidgetscreen);
                //Enciende la pantalla
                Intent intentInner=new Intent(context,BrdWidget.class);
                intentInner.setAction("tlight.widgetscreen");
                // The click is set on the layout's root, so a tap anywhere on the widget fires it;
                // equal intents with request code 0 resolve to one shared PendingIntent.
                remoteViews.setOnClickPendingIntent(R.id.rlt_lytactwidgetscreen, PendingIntent.getBroadcast(context, 0, intentInner, 0));

                AppWidgetManager.getInstance(context).updateAppWidget(appWidgetId, remoteViews);
            }
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onEnabled(Context context) {
        //Se ejecuta cuando se agrega el widget por primera vez
        super.onEnabled(context);

        try {
            refreshWidgets(context);
        }
        catch (Exception e) {
        }
    }

    @Override
    public void onUpdate(Context context,AppWidgetManager appWidgetManager,int[] appWidgetIds) {
        //Re-actualiza el widget para que siempre pueda ser atendido el evento
        super.onUpdate(context,appWidgetManager,appWidgetIds);

        try {
            // The appWidgetIds argument goes unused, because refreshWidgets queries all ids
            // itself.
            refreshWidgets(context);
        }
        catch (Exception e) {
        }
    }
}
