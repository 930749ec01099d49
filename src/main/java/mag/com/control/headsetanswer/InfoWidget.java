package mag.com.control.headsetanswer;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class InfoWidget extends AppWidgetProvider {
    /**
     * Cached copy of "speakPhone", default true. It is reloaded from preferences before each use.
     */
    static boolean speakOn = true;
    public static String statusText = " ";
    public static String labelText = " ";
    public static String summaryText = " ";
    /**
     * Click actions for the two widget images. onReceive matches on these strings, so they must
     * stay distinct.
     */
    private static String refreshAction = "ActionReceiverRefresh";
    private static String speakToggleAction = "ActionReceiverRefresh1";

    /**
     * Redraws every widget: the speaker icon from preferences, then click intents on both images,
     * then one batch update. With no widget ids nothing is updated.
     */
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
        // These per-id updates carry no click intents. The batch update below repeats them with
        // the intents attached.
        for (int i : appWidgetIds) {
            try {
                appWidgetManager.updateAppWidget(i, remoteViews);
            } catch (Exception e) {
            }
        }
        Intent intent = new Intent(context, InfoWidget.class);
        intent.setAction(refreshAction);
        // Both PendingIntents use request code 0 but their actions differ, so the system keeps
        // them separate.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, 0, intent, 0);
        Intent intent2 = new Intent(context, InfoWidget.class);
        intent2.setAction(speakToggleAction);
        PendingIntent broadcast2 = PendingIntent.getBroadcast(context, 0, intent2, 0);
        remoteViews.setOnClickPendingIntent(R.id.imgwidget, broadcast);
        remoteViews.setOnClickPendingIntent(R.id.imgspeak, broadcast2);
        appWidgetManager.updateAppWidget(appWidgetIds, remoteViews);
    }

    private static void loadSpeakerSetting(Context context) {
        speakOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("speakPhone", true);
    }

    @Override // android.appwidget.AppWidgetProvider
    public void onEnabled(Context context) {
        super.onEnabled(context);
        // When the first widget is placed, SCO routing is set to match the last saved connection
        // state.
        boolean z = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("headset_status", false);
        SpeeakSetting speeakSetting = new SpeeakSetting();
        if (z) {
            speeakSetting.setBluetoothSco(context, true);
        } else {
            speeakSetting.setBluetoothSco(context, false);
        }
    }

    @Override // android.appwidget.AppWidgetProvider, android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        boolean z = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("headset_status", false);
        boolean z2 = false;
        // A headset-icon tap toggles "headset_status1" only while "headset_status" is true.
        // Otherwise the tap changes nothing.
        if (intent.getAction().equals(refreshAction) && z) {
            boolean z3 = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("headset_status1", false);
            SpeeakSetting speeakSetting2 = new SpeeakSetting();
            // z2 is the flipped flag: false becomes true and true becomes false.
            if (!z3) {
                z2 = true;
            }
            SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit = defaultSharedPreferences.edit();
            edit.putBoolean("headset_status1", z2);
            // The flag is saved before routing is changed.
            edit.commit();
            if (z2) {
                speeakSetting2.setBluetoothSco(context, true);
            } else {
                speeakSetting2.setBluetoothSco(context, false);
                // Turning routing off schedules the delayed task only when autoAnswer is off.
                if (!PhoneStateBroadcastReceiver.autoAnswer) {
                    DelayedCallTask.taskIdle = true;
                    new DelayedCallTask(context, 1200, 0);
                }
            }
        }
        if (intent.getAction().equals(speakToggleAction)) {
            // Reads the stored value rather than the static, then flips and saves it.
            // refreshWidgets redraws the icon.
            speakOn = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("speakPhone", true);
            speakOn = !speakOn;
            SharedPreferences defaultSharedPreferences2 = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit2 = defaultSharedPreferences2.edit();
            edit2.putBoolean("speakPhone", speakOn);
            edit2.commit();
            new SpeeakSetting().refreshWidgets(context);
        }
        // super dispatches the standard widget broadcasts, so onUpdate and onEnabled only fire
        // while this call stays.
        super.onReceive(context, intent);
    }

    @Override // android.appwidget.AppWidgetProvider
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] iArr) {
        super.onUpdate(context, appWidgetManager, iArr);
        updateWidgets(context);
    }
}
