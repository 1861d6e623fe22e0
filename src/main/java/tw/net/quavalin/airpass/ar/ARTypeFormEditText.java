/*
 * Form field whose value is read from its JSON object and not from edited text: getFormValue
 * returns the string under "default", or null when that key is absent or unreadable, and
 * validation accepts any value.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

class ARTypeFormEditText extends FormValueEditText {

    JSONObject dataObject;

    public ARTypeFormEditText(Context context, JSONObject dataObject) {
        super(context);
        this.dataObject = dataObject;
    }

    @Override
    protected String getFormValue() {

        String ARType = null;

        if (dataObject.has("default")) {
            try {
                ARType = dataObject.getString("default");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return ARType;
    }

    @Override
    protected boolean isValueValid(String type) {
        return true;
    }
}
