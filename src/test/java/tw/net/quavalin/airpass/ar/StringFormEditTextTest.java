/*
 * Checks StringFormEditText.isValueValid directly. valid builds a fresh field on the Robolectric
 * application, sets optional and the text, then validates against a type name. Each type gets one
 * accepted and one rejected sample, and an empty text is tested with optional on and off.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rule the result form rests on: a field's text checked against its type. */
@RunWith(RobolectricTestRunner.class)
public class StringFormEditTextTest {

	private static boolean valid(String type, String text, boolean optional) {
		StringFormEditText field = new StringFormEditText(RuntimeEnvironment.getApplication());
		field.setOptional(optional);
		field.setText(text);
		return field.isValueValid(type);
	}

	@Test
	public void eachTypeAcceptsItsFormOnly() {
		String[][] cases = {
				// type, valid, invalid
				{ "String", "Mary", "" },
				{ "TWIdentity", "A123456789", "A123456788" },
				{ "Date", "1990/3/5", "1990/2/30" },
				{ "Email", "guest@example.com", "guest@" },
				{ "PhoneNumber", "0912345678", "call me" } };
		for (String[] c : cases) {
			assertEquals(c[0] + " " + c[1], true, valid(c[0], c[1], false));
			assertEquals(c[0] + " " + c[2], false, valid(c[0], c[2], false));
		}
	}

	@Test
	public void anEmptyFieldPassesOnlyWhenOptional() {
		// An empty text passes when optional is set.
		assertEquals(true, valid("Email", "", true));
		// A single space counts as text, so a required e-mail field rejects it.
		assertEquals(false, valid("Email", " ", false));
	}
}
