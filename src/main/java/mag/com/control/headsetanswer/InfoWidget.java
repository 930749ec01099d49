/*
 * Drives a home-screen widget with two images: a tap on imgwidget calls
 * SpeeakSetting.setBluetoothSco with a flipped flag, and a tap on imgspeak flips the "speakPhone"
 * preference. updateWidgets draws the speaker icon and attaches click broadcasts that come back to
 * onReceive as refreshAction or speakToggleAction. State lives in default SharedPreferences:
 * "headset_status" gates the SCO toggle, "headset_status1" holds its current state, and
 * BluetoothReceiver writes both.
 */
package mag.com.control.headsetanswer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class InfoWidget extends AppWidgetProvider {
    /**
     * Cache of "speakPhone", reloaded from preferences before each use, so its starting value of
     * true matters only until the first load.
     */
    static boolean speakOn = true;
    public static String statusText = " ";
    public static String labelText = " ";
    public static String summaryText = " ";
    /**
     * Both click PendingIntents use request code 0, so these two action strings are what tell them
     * apart; PendingIntent matching compares actions, so they stay distinct.
     */
    private static String refreshAction = "ActionReceiverRefresh";
    private static String speakToggleAction = "ActionReceiverRefresh1";

    public static void updateWidgets(Context context) {
        ComponentName componentName = new ComponentName(context, InfoWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain);
        loadSpeakerSetting(context);
        if (speakOn) {
            remoteViews.setImageViewResource(R.id.imgspeak, R.drawable.speak_on);
        } else {
            remoteViews.setImageViewResource(R.id.imgspeak, R.drawable.speak_off);
        }
        // This loop pushes the speaker icon to each widget without click handlers; the final
        // updateAppWidget resends the same views with both handlers set.
        for (int i : appWidgetIds) {
            try {
                appWidgetManager.updateAppWidget(i, remoteViews);
            } catch (Exception e) {
            }
        }
        Intent refreshIntent = new Intent(context, InfoWidget.class);
        refreshIntent.setAction(refreshAction);
        PendingIntent refreshBroadcast = PendingIntent.getBroadcast(context, 0, refreshIntent, 0);
        Intent speakToggleIntent = new Intent(context, InfoWidget.class);
        speakToggleIntent.setAction(speakToggleAction);
        PendingIntent speakToggleBroadcast = PendingIntent.getBroadcast(context, 0, speakToggleIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.imgwidget, refreshBroadcast);
        remoteViews.setOnClickPendingIntent(R.id.imgspeak, speakToggleBroadcast);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    private static void loadSpeakerSetting(Context context) {
        speakOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("speakPhone", true);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // When the first widget is added, SCO is set to match "headset_status", which reads as
        // false if BluetoothReceiver has never written it.
        boolean headsetStatus = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("headset_status", false);
        SpeeakSetting speeakSetting = new SpeeakSetting();
        if (headsetStatus) {
            speeakSetting.setBluetoothSco(context, true);
        } else {
            speeakSetting.setBluetoothSco(context, false);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean headsetStatus = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("headset_status", false);
        boolean scoOn = false;
        // The refresh tap does nothing unless "headset_status" is true, meaning the last ACL event
        // BluetoothReceiver saw was a connect.
        if (intent.getAction().equals(refreshAction) && headsetStatus) {
            boolean scoWasOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("headset_status1", false);
            SpeeakSetting speeakSetting = new SpeeakSetting();
            // scoOn is the flipped flag: false becomes true and true becomes false.
            if (!scoWasOn) {
                scoOn = true;
            }
            // Example: a stored false gives scoOn true and SCO on. A second tap reads true, stores
            // false and turns SCO off, and it starts a DelayedCallTask when
            // PhoneStateBroadcastReceiver.autoAnswer is false.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("headset_status1", scoOn).commit();
            if (scoOn) {
                speeakSetting.setBluetoothSco(context, true);
            } else {
                speeakSetting.setBluetoothSco(context, false);
                if (!PhoneStateBroadcastReceiver.autoAnswer) {
                    DelayedCallTask.taskIdle = true;
                    new DelayedCallTask(context, 1200, 0);
                }
            }
        }
        if (intent.getAction().equals(speakToggleAction)) {
            speakOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("speakPhone", true);
            // The value is reloaded from preferences just before the flip, so the cache cannot
            // send it the wrong way; refreshWidgets is called only after the new value is
            // committed.
            speakOn = !speakOn;
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("speakPhone", speakOn).commit();
            new SpeeakSetting().refreshWidgets(context);
        }
        // Called last so that AppWidgetProvider still dispatches system widget broadcasts to
        // onUpdate and onEnabled.
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        // Each system update goes through updateWidgets, which also reattaches the click
        // broadcasts.
        updateWidgets(context);
    }
}
