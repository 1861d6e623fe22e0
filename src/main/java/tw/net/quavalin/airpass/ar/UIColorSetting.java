/*
 * Applies an ARGB color read from a JSON object to one Android UI target as soon as it is
 * constructed. Each constructor stores the JSON, a single target (view, text view, button, paint
 * or edit text) and a type, then calls setColor. setColor reads the integer keys "a", "r", "g" and
 * "b", packs them with Color.argb, and uses the type to choose which property of the stored target
 * to set. The type must match the kind of target passed in, because only that one field is
 * assigned and the others stay null. If a key is missing or not an integer, the JSONException is
 * printed and no color is applied.
 */
package tw.net.quavalin.airpass.ar;

import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class UIColorSetting{
	private JSONObject JSONColorObject;
	private View view;
	private TextView textView;
	private Button button;
	private EditText editText;
	private Paint paint;
	private ViewType type;
	
	public UIColorSetting(JSONObject JSONColorObject,View view,ViewType type){
		this.JSONColorObject=JSONColorObject;
		this.view=view;
		this.type=type;
		setColor();
	}
	
	public UIColorSetting(JSONObject JSONColorObject,TextView textView,ViewType type){
		this.JSONColorObject=JSONColorObject;
		this.textView=textView;
		this.type=type;
		setColor();
	}
	
	public UIColorSetting(JSONObject JSONColorObject,Button button,ViewType type){
		this.JSONColorObject=JSONColorObject;
		this.button=button;
		this.type=type;
		setColor();
	}
	
	public UIColorSetting(JSONObject JSONColorObject,Paint paint,ViewType type){
		this.JSONColorObject=JSONColorObject;
		this.paint=paint;
		this.type=type;
		setColor();
	}
	
	public UIColorSetting(JSONObject JSONColorObject,EditText editText,ViewType type){
		this.JSONColorObject=JSONColorObject;
		this.editText=editText;
		this.type=type;
		setColor();
	}
	
	/**
	 * For example, {"a":255,"r":255,"g":0,"b":0} with ViewType.TextView gives the text view opaque
	 * red text.
	 */
	private void setColor(){
		try {
			int a=JSONColorObject.getInt("a");
			int r=JSONColorObject.getInt("r");
			int g=JSONColorObject.getInt("g");
			int b=JSONColorObject.getInt("b");
			// Each check is separate, but type holds one value, so at most one branch runs.
			if(type==ViewType.Layout){
				view.setBackgroundColor(Color.argb(a, r, g, b)); 
				
			}
			if(type==ViewType.TextView){
				textView.setTextColor(Color.argb(a, r, g, b));
			}
		
			// ButtonText and Button both use the button field: one sets its text color and the
			// other its background.
			if(type==ViewType.ButtonText){
				button.setTextColor(Color.argb(a, r, g, b));
			}
			if(type==ViewType.Button){
				button.setBackgroundColor(Color.argb(a, r, g, b));
			}	
			if(type==ViewType.Paint){
				paint.setColor(Color.argb(a, r, g, b));
			}	
			if(type==ViewType.EditTextBackground){
				editText.setBackgroundColor(Color.argb(a, r, g, b));
			}	
			if(type==ViewType.EditText){
				editText.setTextColor(Color.argb(a, r, g, b));
			}	
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	
		
	}
	
	

	/**
	 * This nested enum is separate from the package-level ViewType and chooses which property
	 * setColor changes.
	 */
	public enum ViewType {
		Layout,TextView,EditTextBackground,EditText,ButtonText,Button,Paint
	}

}
