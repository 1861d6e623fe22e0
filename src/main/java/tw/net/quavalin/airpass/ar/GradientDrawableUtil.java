package tw.net.quavalin.airpass.ar;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers that build backgrounds without binding them to a view.
 */
public class GradientDrawableUtil {
	/**
	 * Converts a JSON color with "a", "r", "g", "b" keys to an ARGB int.
	 * Returns 0 when the object is null or cannot be parsed.
	 */
	public static int parseToInt(JSONObject JSONColor) {
		int color = 0;
		if(JSONColor != null) {
			try {
				color = Color.argb(
						JSONColor.getInt("a"), 
						JSONColor.getInt("r"), 
						JSONColor.getInt("g"), 
						JSONColor.getInt("b")
				);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// A fallback of 0 is fully transparent, not -1. Passing it to getGradientDrawable
		// therefore gives a transparent fill, not white.
		return color;
	}
	
	public static GradientDrawable getGradientDrawable(
			int bgColor, 
			int strokeColor,
			int strokeWidth,
			int cornerRadius) {
		
		GradientDrawable gd = new GradientDrawable();
		// set the background color
		if (bgColor == -1){
			gd.setColor(Color.WHITE);
		} else {
			gd.setColor(bgColor);
		}

		// set the outline color of the background
		if(strokeWidth != 0 && strokeColor != -1){
			gd.setStroke(strokeWidth, strokeColor);
		}

		// set the rounded corner width
		gd.setCornerRadius(cornerRadius);
		
		return gd;
	}

}
