/*
 * Lets the user drag a floating overlay view to a screen position and remembers that position.
 * onCreate loads x and y from preferences, reads the screen size and attaches the inflated view as
 * a system overlay window. Each touch then moves the overlay to follow the finger. The overlay is
 * detached on pause and stop, with a null windowManager marking it as not attached. The position
 * is written to preferences on pause, stop, destroy and finish.
 */
package mag.com.control.headsetanswer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

public class WinPosicTest extends Activity {
	
	private LayoutInflater inflater;
	public View overlayView;
	
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	int layoutWidth;

	private int screenWidth;
	private int screenHeight;
	public static int touchState ;
	private int posX = 0;
	private int posY = 0;
	int lastX;
	int lastY ;
	boolean positionSaveEnabled;	
	
    
    @SuppressLint("InflateParams")
	private void showOverlay(String info_msg) {
		inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		overlayView = inflater.inflate(R.layout.win_tts, null);
		try{	
			layoutWidth = WindowManager.LayoutParams.WRAP_CONTENT;
			int layoutHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        
			// A system overlay window drawn over other apps and shown on the lock screen. addView
			// can throw, for example without overlay permission, and the catch absorbs that.
			layoutParams =
				new WindowManager.LayoutParams(layoutWidth, layoutHeight,
							WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
							WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
							PixelFormat.TRANSLUCENT);

			// Starts at the position loaded from preferences or last set by a touch.
			layoutParams.x = posX;
			layoutParams.y = posY;

			windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
			windowManager.addView(overlayView,layoutParams);
		} catch (Exception error){
			// Not attached, so there is nothing to remove or move later.
			windowManager = null;
		} 
	}

    public void updateScreenSize() {   

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        // Kept so that onTouchEvent can turn touch coordinates into overlay offsets.
        screenWidth = displaymetrics.widthPixels;
        screenHeight = displaymetrics.heightPixels;
    }
   
	protected void savePosition(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();	
		// Set in onCreate. commit still runs when nothing was put.
		if(positionSaveEnabled){
			editor.putInt("spintXPosition", posX);
			editor.putInt("spintYPosition", posY);
		}
		editor.commit();		
	}
    
    public void loadPosition(){
    	SharedPreferences prefs_ = PreferenceManager.getDefaultSharedPreferences(this);
    	// Both default to 0 when no position has been saved.
    	posX = prefs_.getInt("spintXPosition", 0);
    	posY = prefs_.getInt("spintYPosition", 0);
    }

    @Override
    public void finish() {
    	// Saves before the superclass finishes the activity.
    	savePosition();
		super.finish();
    }

    
    @Override
    public void finishActivity(int requestCode) {
    	super.finishActivity(requestCode);
    }
    

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		positionSaveEnabled = true;
		this.setContentView(R.layout.posic);
		loadPosition();
		updateScreenSize();
		showOverlay("1234567890");
		
	}


    @Override
    protected void onDestroy() {
    	if (windowManager != null) {
    		windowManager.removeView(overlayView);
    	}
    	windowManager = null;
        overlayView = null;
    	savePosition();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
		// touchState is static, so this reset is seen by every reader of WinPosicTest.touchState.
		touchState = 0;
    	if (windowManager != null) {
    		windowManager.removeView(overlayView);
    	}
    	windowManager = null;
        overlayView = null;
    	savePosition();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// onPause removed the overlay; it is shown again on return.
    	if (windowManager == null) {
    		showOverlay("1234567890");
    	}
    }

    @Override
    protected void onStop() {
		touchState = 0;
    	if (windowManager != null) {
    		windowManager.removeView(overlayView);
    	}
    	windowManager = null;
        overlayView = null;
    	savePosition();
        super.onStop();
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int)event.getX();
        int y = (int)event.getY();
        		
		if (x > lastX) {
			posX = posX + (x-lastX);
		} 
		if (y < lastY) {
			posY = posY - (lastY - y);
		} 
		if (y > lastY) {
			posY = posY + (y-lastY);
		} 
		if (x < lastX) {
			posX = posX - (lastX - x);
		}

		lastX = x;
		lastY = y;
        
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Set only on a press; later moves leave it at 1 until onPause or onStop reset it.
				touchState = 1;
				break;
		}
				
		// centre the overlay on the touch point
        posX = x - (screenWidth/2) + 10;
        // Example: on a 1080 x 1920 screen, a touch at (540, 960) gives posX = 540 - 540 + 10 = 10
        // and posY = 960 - 960 + 10 = 10.
        posY = y - (screenHeight/2) + 10;
		// A fresh parameter set for each event, with the same type, flags and format as the one
		// used to attach the view.
		WindowManager.LayoutParams layoutParamr =
			new WindowManager.LayoutParams( layoutWidth,
					WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
					PixelFormat.TRANSLUCENT);
		
		layoutParamr.x = posX;
		layoutParamr.y = posY;

		// Moves the window only while it is attached.
		if (windowManager != null) {
			windowManager.updateViewLayout(overlayView,layoutParamr);
		}
        
        return super.onTouchEvent(event);
	}    
	
 }
