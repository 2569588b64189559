/*
 * Started service that redraws home-screen device widgets. It reads a list of widget ids from the
 * start intent, builds a RemoteViews for each from the DeviceWidget stored under that id and
 * pushes it to AppWidgetManager. A configured widget shows a bulb icon for its value, the device
 * name, and a tap target opening WidgetPopup.
 */
package za.co.dalveria.chcontrol;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;

public class WidgetService extends Service {

    String TAG = CHControl.TAG + " - WidgetService";

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it only runs through start requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "Widget Service");
        Context context = getApplicationContext();
        try {
            // A missing list gives null, and the size call then throws NullPointerException,
            // handled below.
            ArrayList<Integer> widgetIDs = intent.getIntegerArrayListExtra(WidgetProvider.WIDGET_IDS);
            Log.d(TAG, "WIDGET LENGTH: " + widgetIDs.size());

            for(int i = 0; i < widgetIDs.size(); i++){
                // A new AppPreferences is created for every widget in the list.
                RemoteViews remoteViews = createView(new AppPreferences(context), widgetIDs.get(i));
                AppWidgetManager manager = AppWidgetManager.getInstance(context);
                manager.updateAppWidget(widgetIDs.get(i), remoteViews);
            }
        } catch (NullPointerException e) {
            // On any NullPointerException every widget of this provider gets the bare layout, with
            // no name, icon or tap target.
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_ox91);
            ComponentName thisWidget = new ComponentName(this, WidgetProvider.class);
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            manager.updateAppWidget(thisWidget, views);
        }
        // Returns Service's default restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    public RemoteViews createView(AppPreferences appPrefs, int widgetId){
        Log.d(TAG, "Widget createView");
        DeviceWidget dw = appPrefs.getWidgetDevice(widgetId);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_ox91);

        if (dw != null) {
            // An empty value counts as "0". Whole numbers above zero show the bulb on; others,
            // as a sensor's reading, show it off.
            if (dw.getValue().equals("")) dw.setValue("0");
            Log.d(TAG, "Widget new value: " + dw.getValue());

            // Only plain digit strings above zero turn the bulb on: "3" is on; "0", "-1" and
            // "12.5" are off.
            if (dw.getValue().matches("\\d+") && Integer.parseInt(dw.getValue()) > 0) {
                views.setImageViewResource(R.id.state_icon, R.drawable.bulb_on);
            } else {
                views.setImageViewResource(R.id.state_icon, R.drawable.bulb_off);
            }

            views.setTextViewText(R.id.widget_device_name, dw.getName());
        }



        // A widget not set up yet gets the bare layout, with no popup to open.
        if (dw == null) return views;
        Intent fillInIntent = new Intent(this, WidgetPopup.class);
        // WidgetPopup reads this id back under EXTRA_WIDGET_ID and loads the stored widget with
        // it.
        fillInIntent.putExtra(WidgetPopup.EXTRA_WIDGET_ID, dw.getId());
        // CLEAR_TASK together with NEW_TASK opens the popup in its task with any earlier
        // activities there cleared.
        fillInIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fillInIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);


        // Using widgetId as the request code gives each widget its own PendingIntent; a shared
        // code with FLAG_CANCEL_CURRENT would cancel the tap intents of widgets drawn earlier.
        PendingIntent pi = PendingIntent.getActivity(this, widgetId, fillInIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Taps anywhere on the widget's root view open the popup.
        views.setOnClickPendingIntent(R.id.widget_ox91, pi);

        return views;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
