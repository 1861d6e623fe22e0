/*
 * Abstract base for form input fields that carry an optional flag, a type string and a name key;
 * subclasses supply the value and its validation, and setKeyboardType maps the type string to an
 * input configuration.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.widget.EditText;

public abstract class FormValueEditText extends EditText {

    protected boolean optional = false;
    private String type;
    private String name;
    protected Context context;

    protected abstract String getFormValue();

    /**
     * Validity is judged against the type passed in, which need not be the stored one.
     */
    protected abstract boolean isValueValid(String type);

    public FormValueEditText(Context context) {
        super(context);
        this.context= context;
    }

    protected void setOptional(boolean optional){
        this.optional = optional;
    }

    protected void setType(String type) {
        this.type = type;
    }

    protected String getType() {
        return this.type;
    }

    protected void setNameKey(String name) {
        this.name = name;
    }

    protected String getNameKey() {
        return this.name;
    }

    /**
     * Configures the EditText passed in, not necessarily this one, from this field's type; a null
     * or unrecognised type leaves it unchanged.
     */
    protected void setKeyboardType(EditText itemNameEditText) {
        if (this.type != null) {
            if (this.type.equals("String")) {
                itemNameEditText.setInputType(InputType.TYPE_CLASS_TEXT);
            } else if (this.type.equals("TWIdentity")) {
                itemNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
            } else if (this.type.equals("Date")) {
                // Hide keyboard
                itemNameEditText.setInputType(InputType.TYPE_NULL);
            } else if (this.type.equals("Email")) {
                itemNameEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
            } else if (this.type.equals("PhoneNumber")) {
                // Only numbers and punctuation keyboard
                itemNameEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                // The listener accepts digits and a decimal point but no sign.
                itemNameEditText.setKeyListener(new DigitsKeyListener(false, true));
            }
        }
    }

}
