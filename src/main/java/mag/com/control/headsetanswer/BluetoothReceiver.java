/*
 * Reacts to three broadcasts. An SCO audio state change refreshes the InfoWidget headset icon from
 * the audio mode. A Bluetooth ACL connect turns on SCO and communication mode. An ACL disconnect
 * turns them off, resets the icon and starts a DelayedCallTask. Each branch first waits briefly
 * with Thread.sleep, and the branches record their outcome in default SharedPreferences keys that
 * InfoWidget reads. The action checks are separate ifs, but an intent carries one action, so at
 * most one branch runs.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

public class BluetoothReceiver extends BroadcastReceiver {
    Context appContext;
    /**
     * Starts true, but every ACL branch assigns it before saveHeadsetStatus() writes it, so the
     * default is never stored.
     */
    boolean headsetConnected = true;

    protected void saveHeadsetStatus() {
        // commit() writes synchronously, so the value is stored before onReceive returns.
        PreferenceManager.getDefaultSharedPreferences(this.appContext).edit().putBoolean("headset_status", this.headsetConnected).commit();
    }

    /**
     * "headset_status1" is true on connect and in communication mode and false otherwise. It is
     * kept apart from "headset_status", which only the ACL branches write.
     */
    protected void saveHeadsetFlag(Context context, boolean connected) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("headset_status1", connected).commit();
    }

    @Override
    @SuppressLint("NewApi")
    public void onReceive(Context context, Intent intent) {
        // Stored so that saveHeadsetStatus(), which takes no parameter, can reach preferences.
        this.appContext = context;
        String action = intent.getAction();
        if (action.equals("android.media.SCO_AUDIO_STATE_CHANGED")) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            ComponentName componentName = new ComponentName(context, InfoWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain);
            // Only MODE_IN_COMMUNICATION shows the "on" icon. For example, once ACL_CONNECTED has
            // set that mode, a later SCO change shows "on", while MODE_NORMAL or MODE_IN_CALL
            // shows "off".
            if (audioManager.getMode() == AudioManager.MODE_IN_COMMUNICATION) {
                remoteViews.setImageViewResource(R.id.imgwidget, R.drawable.headset_widget_on);
                saveHeadsetFlag(context, true);
            } else {
                remoteViews.setImageViewResource(R.id.imgwidget, R.drawable.headset_widget_off);
                // Any mode other than in-communication is reset to normal.
                audioManager.setMode(AudioManager.MODE_NORMAL);
                saveHeadsetFlag(context, false);
            }
            // InfoWidget.updateWidgets(context) runs once per widget id, each time before that
            // widget gets the headset icon; with no widgets placed, nothing is updated.
            for (int appWidgetId : appWidgetIds) {
                try {
                    InfoWidget.updateWidgets(context);
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                } catch (Exception e) {
                }
            }
        }
        if (action.equals("android.bluetooth.device.action.ACL_CONNECTED")) {
            try {
                Thread.sleep(900L);
            } catch (Exception e) {
            }
            // Below SDK 11 nothing in this branch runs, so neither SCO nor the preference keys
            // change.
            if (Build.VERSION.SDK_INT >= 11) {
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                audioManager.setBluetoothScoOn(true);
                audioManager.startBluetoothSco();
                // This is the mode the SCO branch checks before showing the "on" icon.
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                this.headsetConnected = true;
                saveHeadsetStatus();
                saveHeadsetFlag(context, true);
            }
        }
        if (action.equals("android.bluetooth.device.action.ACL_DISCONNECTED")) {
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
            }
            ComponentName componentName = new ComponentName(context, InfoWidget.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(componentName);
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widgetmain);
            for (int appWidgetId : appWidgetIds) {
                try {
                    remoteViews.setImageViewResource(R.id.imgwidget, R.drawable.headset_widget_off);
                    InfoWidget.updateWidgets(context);
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
                } catch (Exception e) {
                }
            }
            this.headsetConnected = false;
            saveHeadsetStatus();
            // SCO is switched off and the mode reset to normal before headset_status1 is cleared,
            // reversing the steps of the connect branch.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setBluetoothScoOn(false);
            audioManager.stopBluetoothSco();
            audioManager.setMode(AudioManager.MODE_NORMAL);
            saveHeadsetFlag(context, false);
            // taskIdle is set to true before DelayedCallTask is constructed with arguments 2000
            // and 0; InfoWidget follows the same order with 1200.
            DelayedCallTask.taskIdle = true;
            new DelayedCallTask(context, 2000, 0);
        }
    }
}
