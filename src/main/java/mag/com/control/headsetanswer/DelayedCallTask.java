/*
 * Schedules a one-shot background job that waits, optionally restores the saved ringer mode, then
 * kills this app's own process and asks for its package to be restarted. The static taskIdle flag
 * allows only one pending job: a constructor call while a job is pending does nothing.
 */
package mag.com.control.headsetanswer;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.preference.PreferenceManager;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class DelayedCallTask {
	/**
	 * Shared by all instances. It is cleared when a job starts and set again when its run ends or
	 * its sleep is interrupted.
	 */
	static public boolean taskIdle = true;
	public int ringerAction;
	
	public DelayedCallTask(Context context, int delay, int ringerAction){
		this.ringerAction = ringerAction;
		if(taskIdle) {
			taskIdle = false;
			if(this.ringerAction == 1) { // restore the saved ringer mode
				restoreRingerMode(context);
			}
			new Thread(new ProcessKillTask(context, delay)).start();
		}
		
	}	
	
	
	private void restoreRingerMode(Context context){
		AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);   		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Falls back to RINGER_MODE_NORMAL when no "ringmode" value has been stored.
		am.setRingerMode(prefs.getInt("ringmode", AudioManager.RINGER_MODE_NORMAL));
	}

	public class ProcessKillTask implements Runnable {		
		Context context;
		int delay;
		int retryCount = 0;
		
		public ProcessKillTask(Context context, int delay){
			this.context = context;
			this.delay = delay;
		}
		
		@Override
		public void run() {
			try {
				// delay is in milliseconds.
				Thread.sleep(delay);
		    	ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		        Map<Integer, String> pidMap = new TreeMap<Integer, String>();
		        if(ringerAction == 1) { // restore the saved ringer mode
		        	restoreRingerMode(context);
		        }
		        // kill and restart this app's own process
		        for (ActivityManager.RunningAppProcessInfo p : processes) {
		        	pidMap.put(p.pid, p.processName);
		        	String ProcessName = p.processName;
		        	// Exact name match, so only the process whose name is exactly the package name
		        	// is killed.
		        	if(ProcessName.equals("mag.com.control.headsetanswer")) {
		        		android.os.Process.killProcess(p.pid);
		        		activityManager.restartPackage(ProcessName);
		        	}
		        }
				taskIdle = true;
			} catch (InterruptedException ie){
				taskIdle = true;				
			}
		}
		
	}
	
}
