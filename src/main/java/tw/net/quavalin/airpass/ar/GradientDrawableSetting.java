package tw.net.quavalin.airpass.ar;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds a GradientDrawable and applies it to the view during construction. Nothing is kept for
 * later updates.
 */
class GradientDrawableSetting {
	/**
	 * -1 means "not set". It is also the ARGB value of opaque white, so passing Color.WHITE as
	 * strokeColor gives no stroke.
	 */
	private int bgColor = -1;
	private int strokeColor = -1;
	private JSONObject bgJSONColor , strokeJSONColor;
	private int strokeWidth, cornerRadius;
	private View view;

	/**
	 * @param view the view which should set the gradient drawable
	 * @param bgColor the color of the drawable
	 * @param strokeColor the outline color of the drawable 
	 * @param strokeWidth the outline width of the drawable
	 * @param cornerRadius the rounded corner width of the drawable
	 */
	public GradientDrawableSetting(View view, int bgColor, int strokeColor, int strokeWidth, int cornerRadius){
		this.view = view;
		this.bgColor = bgColor;
		this.strokeColor = strokeColor;
		this.strokeWidth = strokeWidth;
		this.cornerRadius = cornerRadius;
		setBackgroundColor();
	}

	/**
	 * @param view the view which should set the gradient drawable
	 * @param bgColor json type color, parse to “a”,”r”,”g”,”b” 
	 * @param strokeColor json type color, parse to “a”,”r”,”g”,”b”
	 * @param strokeWidth the outline width of the drawable
	 * @param cornerRadius the rounded corner width of the drawable
	 */
	public GradientDrawableSetting(View view, JSONObject bgColor, JSONObject strokeColor, int strokeWidth, int cornerRadius){
		this.view = view;
		this.bgJSONColor = bgColor;
		this.strokeJSONColor = strokeColor;
		this.strokeWidth = strokeWidth;
		this.cornerRadius = cornerRadius;
		setBackgroundColor();
	}


	/**
	 * Set the background color of the view with a GradientDrawable
	 */
	private void setBackgroundColor(){
		GradientDrawable gd = new GradientDrawable();
		// set the background color
		if (bgColor == -1 && bgJSONColor == null){
			gd.setColor(Color.WHITE);
		} else if (bgJSONColor != null) {
			try {
				gd.setColor(
						Color.argb(
								bgJSONColor.getInt("a"),
								bgJSONColor.getInt("r"),
								bgJSONColor.getInt("g"),
								bgJSONColor.getInt("b")
						)
				);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (bgColor != -1) {
			gd.setColor(bgColor);
		}

		// set the outline color of the background
		if(strokeWidth != 0 && strokeColor == -1 && strokeJSONColor != null) {
			try {
				gd.setStroke(
						strokeWidth,
						Color.argb(
								strokeJSONColor.getInt("a"),
								strokeJSONColor.getInt("r"),
								strokeJSONColor.getInt("g"),
								strokeJSONColor.getInt("b")
						)
				);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if(strokeWidth != 0 && strokeColor != -1 && strokeJSONColor == null){
			gd.setStroke(strokeWidth, strokeColor);
		}

		// set the rounded corner width
		gd.setCornerRadius(cornerRadius);

		view.setBackgroundDrawable(gd);

	}
}
