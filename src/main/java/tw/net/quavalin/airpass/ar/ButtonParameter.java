/*
 * Turns a position name and a pixel size into FrameLayout layout params for a button. The
 * constructor maps the position string onto one of the seven positionType constants by exact,
 * case-sensitive comparison with the constant names. getButtonParams later turns that constant
 * into a gravity combination on params sized width by height. The activity is kept only to read
 * display metrics when params are built.
 */
package tw.net.quavalin.airpass.ar;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;

public class ButtonParameter {
	private Activity activity;
	private int width, height;
	private positionType type;
	/**
	 * Seven positions are defined; there is no center or bottom-center value.
	 */
	public static enum positionType {TOPLEFT, TOPCENTER, TOPRIGHT, CENTERLEFT, CENTERRIGHT, BOTTOMLEFT, BOTTOMRIGHT};

	public ButtonParameter(Activity activity, String position, int width, int height) {
		this.activity = activity;
		this.width = width;
		this.height = height;
		Log.d("size", "position = "+position+" , width = "+width+" , height = "+height);

		// A string matching none of the names, such as a lower-case "topleft", leaves type null. A
		// null position throws NullPointerException on this call.
		if (position.equals(positionType.TOPLEFT.toString())) {
			type = positionType.TOPLEFT;
		} else if (position.equals(positionType.TOPCENTER.toString())) {
			type = positionType.TOPCENTER;
		} else if (position.equals(positionType.TOPRIGHT.toString())) {
			type = positionType.TOPRIGHT;
		} else if (position.equals(positionType.CENTERLEFT.toString())) {
			type = positionType.CENTERLEFT;
		} else if (position.equals(positionType.CENTERRIGHT.toString())) {
			type = positionType.CENTERRIGHT;
		} else if (position.equals(positionType.BOTTOMLEFT.toString())) {
			type = positionType.BOTTOMLEFT;
		} else if (position.equals(positionType.BOTTOMRIGHT.toString())) {
			type = positionType.BOTTOMRIGHT;
		}
	}

	/**
	 * return layout params
	 * @return button layout params
	 */
	public FrameLayout.LayoutParams getButtonParams() {

		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		int widthPixels = metrics.widthPixels; 

		// place the button according to the requested position
		FrameLayout.LayoutParams parameter = new FrameLayout.LayoutParams(width, height);

		// When type is null no branch matches, and the params keep their default gravity.
		if (type == positionType.TOPLEFT) {
			parameter.gravity = Gravity.LEFT | Gravity.TOP;
		} else if (type == positionType.TOPCENTER) {
			parameter.gravity = Gravity.CENTER | Gravity.TOP;
		} else if (type == positionType.TOPRIGHT) {
			parameter.gravity = Gravity.RIGHT | Gravity.TOP;
		} else if (type == positionType.CENTERLEFT) {
			parameter.gravity = Gravity.LEFT | Gravity.CENTER;
		} else if (type == positionType.CENTERRIGHT) {
			parameter.gravity = Gravity.RIGHT | Gravity.CENTER;
		} else if (type == positionType.BOTTOMLEFT) {
			parameter.gravity = Gravity.BOTTOM | Gravity.LEFT;
		} else if (type == positionType.BOTTOMRIGHT) {
			parameter.gravity = Gravity.BOTTOM | Gravity.RIGHT;
		}
		return parameter;
	}
}
