package mag.com.control.headsetanswer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

public class AlarmReceiver extends BroadcastReceiver {
    public static Activity activity = null;
    /**
     * Request code and AlarmID extra for the alarm's PendingIntent. Cancelling only matches if
     * scheduling used the same code and action.
     */
    public static int alarmId = 557;
    Context context;
    String phoneNumber;

    private void loadPhoneNumber() {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this.context);
        // With no stored number the default "1" is dialled.
        this.phoneNumber = defaultSharedPreferences.getString("numberTel", "1");
    }

    public void cancelAlarm(Context context, int i) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");
        Intent intent = new Intent("com.mag.broadcast.HeadSetCallALARM");
        intent.putExtra("AlarmID", i);
        // The same action and request code rebuild a matching PendingIntent. Cancelling both it
        // and the alarm stops later firings.
        PendingIntent broadcast = PendingIntent.getBroadcast(context, i, intent, 0);
        broadcast.cancel();
        alarmManager.cancel(broadcast);
    }

    @Override // android.content.BroadcastReceiver
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent.getAction().equals("com.mag.broadcast.HeadSetCallALARM")) {
            loadPhoneNumber();
            try {
                String concatenate = "tel:" + this.phoneNumber;
                Intent intent2 = new Intent("android.intent.action.CALL");
                // 268435456 is FLAG_ACTIVITY_NEW_TASK, which is required to start an activity from
                // a receiver context.
                intent2.addFlags(268435456);
                intent2.setData(Uri.parse(concatenate));
                // Without the call permission the alarm is left in place
                if (ActivityCompat.checkSelfPermission(this.context, "android.permission.CALL_PHONE") != 0) {
                    return;
                }
                this.context.startActivity(intent2);
            } catch (Exception e) {
            }
            // Reached after a placed call or a swallowed exception. Every outcome except the
            // missing permission cancels the alarm.
            cancelAlarm(this.context, alarmId);
        }
    }
}
