/*
 * Places a phone call when the "com.mag.broadcast.HeadSetCallALARM" broadcast arrives, dialing the
 * number saved under "numberTel", then cancels the alarm PendingIntent with request code alarmId.
 * onReceive stores the Context in a field first, because loadPhoneNumber reads it from there.
 */
package mag.com.control.headsetanswer;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

public class AlarmReceiver extends BroadcastReceiver {
    public static Activity activity = null;
    public static int alarmId = 557;
    Context context;
    String phoneNumber;

    private void loadPhoneNumber() {
        // With no saved number the default "1" is used, so the call URI becomes "tel:1".
        this.phoneNumber = PreferenceManager.getDefaultSharedPreferences(this.context).getString("numberTel", "1");
    }

    /**
     * Rebuilds a PendingIntent with the same action and request code. PendingIntent matching
     * ignores extras, so the AlarmID extra does not change which one is found. Both the
     * PendingIntent and the AlarmManager entry are cancelled.
     */
    public void cancelAlarm(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent("com.mag.broadcast.HeadSetCallALARM");
        intent.putExtra("AlarmID", id);
        PendingIntent broadcast = PendingIntent.getBroadcast(context, id, intent, 0);
        broadcast.cancel();
        alarmManager.cancel(broadcast);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        if (intent.getAction().equals("com.mag.broadcast.HeadSetCallALARM")) {
            loadPhoneNumber();
            try {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver context.
                callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                callIntent.setData(Uri.parse("tel:" + this.phoneNumber));
                // Without the call permission the alarm is left in place
                if (ActivityCompat.checkSelfPermission(this.context, "android.permission.CALL_PHONE") != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
                this.context.startActivity(callIntent);
            } catch (Exception e) {
            }
            // Reached after the call starts or after an exception in the try block, but not after
            // the missing-permission return.
            cancelAlarm(this.context, alarmId);
        }
    }
}
