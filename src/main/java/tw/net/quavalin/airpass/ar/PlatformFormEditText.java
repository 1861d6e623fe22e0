/*
 * A form field whose value is the Android entry of the data object's platform_map; every value
 * passes validation.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class PlatformFormEditText extends FormValueEditText {
	
	final String ANDROID = "Android";
	JSONObject dataObject;
	
	public PlatformFormEditText(Context context, JSONObject dataObject) {
		super(context);
		this.dataObject = dataObject;
	}
	
	@Override
    protected boolean isValueValid(String type) {
		return true;
	}
	
	@Override
	protected String getFormValue() {
		// Stays null when there is no data object or when platform_map or its Android key is
		// missing, since those JSON failures are caught and printed.
		String platform_value = null;
		if (dataObject != null) {
			try {
				JSONObject platform_map = dataObject.getJSONObject("platform_map");
				if ( platform_map != null ) {
					platform_value = platform_map.getString(ANDROID);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return platform_value;
	}
}
