/*
 * Stand-in for the device's text toasts: for an app targeting an SDK below 30 (this one targets
 * 22), Toast.makeText gives a toast whose view is a LinearLayout holding the text, which the app
 * decorates through getView(). Robolectric's own makeText gives a toast without a view.
 */
package tw.net.quavalin.stubs;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {

	@Implementation
	protected static Toast makeText(Context context, CharSequence text, int duration) {
		Toast toast = ShadowToast.makeText(context, text, duration);
		// Unlike the framework's inflated toast layout, the TextView here carries no id and no
		// style, only the text.
		LinearLayout view = new LinearLayout(context);
		TextView message = new TextView(context);
		message.setText(text);
		view.addView(message);
		toast.setView(view);
		return toast;
	}
}
