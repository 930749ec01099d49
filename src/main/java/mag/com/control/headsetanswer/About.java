/*
 * Inflates the about layout and does nothing else; it reads and keeps no state.
 */
package mag.com.control.headsetanswer;

import android.app.Activity;
import android.os.Bundle;

/**
 * Shows a short text on what the app does.
 */
public class About extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
