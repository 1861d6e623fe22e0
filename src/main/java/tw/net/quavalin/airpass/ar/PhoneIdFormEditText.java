/*
 * A form field whose value is always the feedback client identifier and that accepts it as valid
 * for any type.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;

import tw.net.quavalin.gaea.feedback.client.FeedbackClient;

class PhoneIdFormEditText extends FormValueEditText {

	public PhoneIdFormEditText(Context context) {
		super(context);
	}

	@Override
	protected boolean isValueValid(String type) {
		return true;
	}

	@Override
	protected String getFormValue() {
		return FeedbackClient.FEEDBACK_CLIENT_IDENTIFIER;
	}
}
