/*
 * Resolves the MAIN/LAUNCHER intent limited to this package, builds that activity through its full
 * lifecycle, and prints every visible non-empty text in its view tree. It asserts nothing; the
 * printed screen is its result, and a launcher entry that fails to resolve or create fails the
 * test.
 */
package mag.com.control.headsetanswer;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric creates App from the manifest, the manifest's LAUNCHER activity is
 * started as Android would start it, and what its screen shows is printed.
 * Run with: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// The fake phone providers are registered before the screen is built, as in the other
		// tests.
		TestSupport.registerPhoneProviders();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launcher, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
		System.out.println("Screen: " + screen.getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	private static void print(View view, String indent) {
		// A hidden view is skipped together with its children, so only what the screen shows is
		// printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				// Every child gets the same indent, so the output is a flat list and not a tree.
				print(((ViewGroup) view).getChildAt(i), indent);
			}
		}
	}
}
