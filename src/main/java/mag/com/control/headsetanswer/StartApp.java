/*
 * Activity with one button that walks the user through the system screens this app relies on.
 * These are notification listener access, notification policy access and drawing over other apps,
 * followed by a runtime request for contacts, phone, SMS and Bluetooth permissions. The action
 * bar's home button closes the activity.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class StartApp extends Activity implements View.OnClickListener {
	
	public static int defaultCode = 1234;
	/**
	 * 1234 + 64 = 1298. The result callback below is empty, so this code is never checked.
	 */
	public final int permissionRequestCode = 1234 + 64;
    
	public final int spareCode = 567;
	
	public StartApp(){
	}
	
    @TargetApi(Build.VERSION_CODES.M)
    public void openPermissionSettings(){
    	// The notification listener screen opens only above KITKAT_WATCH; the policy access and
    	// overlay screens and the runtime request only above LOLLIPOP_MR1, where they exist.
    	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
            // The screens are started back to back, so they stack with the last one started on
            // top, and the user returns through them in turn.
            startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1){
                startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
                // The package: URI scopes the overlay settings screen to this app.
                startActivity(new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION",
                        Uri.parse("package:" + getPackageName())));

				// The grant results come back through onRequestPermissionsResult with
				// permissionRequestCode.
				requestPermissions(new String[] {
                        "android.permission.READ_CONTACTS",
						"android.permission.CALL_PHONE",
                        "android.permission.READ_SMS",
						"android.permission.BLUETOOTH",
						"android.permission.BLUETOOTH_ADMIN"
                }, permissionRequestCode);
			}
        }
    }
    
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {}
    
    @Override
	public void onClick(View v) {
		// Only the start button is handled; clicks from other views fall through.
		switch (v.getId()){		
		case R.id.btstart_app:	
			openPermissionSettings();
			break;
		}
	}	    
    
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The action bar exists only from API 11, the first level above GINGERBREAD_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			ActionBar actionBar = getActionBar();
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
		this.setContentView(R.layout.start_app);	
		((Button) findViewById(R.id.btstart_app)).setOnClickListener(this);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
}
