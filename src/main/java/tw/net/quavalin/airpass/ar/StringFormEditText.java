/*
 * Validates a text form value by type name. getFormValue reads the text of editText, and
 * isValueValid first settles empty input from the optional flag, then hands non-empty text to the
 * check for its type. Unknown type names fall through and accept any text.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.util.Patterns;
import android.widget.EditText;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * A typed form field: its value is the text in the field. isValueValid checks that text against
 * the field type. An optional field left empty always passes; a required one must be filled in.
 */
class StringFormEditText extends FormValueEditText {

	/**
	 * Numbers of the Taiwan ID's leading letter (the issuing area), A to Z, as used in the
	 * checksum.
	 */
	private static final int[] TW_ID_LETTER_CODES = {
		10, 11, 12, 13, 14, 15, 16, 17, 34, 18, 19, 20, 21,	// A - M
		22, 35, 23, 24, 25, 26, 27, 28, 29, 32, 30, 31, 33	// N - Z
	};

	/**
	 * The form's date picker writes "year/month/day" without zero padding, e.g. "1990/3/5".
	 * Padded months and days are read too.
	 */
	private static final String DATE_FORMAT = "yyyy/M/d";

	// The field whose text is the value. It is this field unless setEditText says otherwise.
	private EditText editText;

	public StringFormEditText(Context context) {
		super(context);
		// A subclass that keeps its text in another field points this at that field with
		// setEditText.
		this.editText = this;
	}

	/**
	 * Sets the field whose text is this form value.
	 */
	protected void setEditText(EditText editText) {
		this.editText = editText;
	}

	@Override
	protected String getFormValue() {
		return editText.getText().toString();
	}

	/**
	 * Checks the text for the given type: String needs any text; TWIdentity a Taiwan national ID
	 * with a correct check digit; Date a real date written year/month/day; Email an e-mail
	 * address; PhoneNumber a phone number.
	 */
	@Override
	protected boolean isValueValid(String type) {
		String value = getFormValue();

		// Text made only of spaces counts as empty.
		if (value.trim().length() == 0) {
			return optional;
		}

		if ("TWIdentity".equals(type)) {
			return isTaiwanIdentity(value);
		} else if ("Date".equals(type)) {
			return isDate(value);
		} else if ("Email".equals(type)) {
			return Patterns.EMAIL_ADDRESS.matcher(value).matches();
		} else if ("PhoneNumber".equals(type)) {
			return Patterns.PHONE.matcher(value).matches();
		}

		// "String": any text will do
		return true;
	}

	/**
	 * One letter, then 1 or 2 (the sex), then 8 digits, the last of them a check digit. The
	 * letter's two-digit code and the nine digits are weighted 1, 9, 8, 7, 6, 5, 4, 3, 2, 1, 1,
	 * and the weighted sum must be a multiple of 10. A lower-case letter counts as its capital.
	 */
	private static boolean isTaiwanIdentity(String value) {
		// The pattern guarantees an ASCII letter first, so the table index below stays within 0 to
		// 25.
		if (!value.matches("[A-Za-z][12][0-9]{8}")) {
			return false;
		}

		int letterCode = TW_ID_LETTER_CODES[Character.toUpperCase(value.charAt(0)) - 'A'];
		// The letter's code splits into two digits weighted 1 and 9: 'A' (10) gives 1 + 0 * 9 = 1,
		// and 'I' (34) gives 3 + 4 * 9 = 39.
		int sum = (letterCode / 10) + (letterCode % 10) * 9;

		for (int i = 1; i <= 8; i++) {
			// Positions 1 to 8 get weights 8 down to 1: the sex digit is multiplied by 8, and the
			// digit at position 8 by 1.
			sum += (value.charAt(i) - '0') * (9 - i);
		}
		// The check digit itself is added with weight 1.
		sum += value.charAt(9) - '0';

		return sum % 10 == 0;
	}

	/**
	 * A four-digit year, then month and day, each separated by '/', naming a day that exists
	 * ("1990/2/30" does not).
	 */
	private static boolean isDate(String value) {
		// This check comes first because the parser alone would also accept years of other
		// lengths; the pattern also rules out any text around the date.
		if (!value.matches("[0-9]{4}/[0-9]{1,2}/[0-9]{1,2}")) {
			return false;
		}

		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		format.setLenient(false);
		ParsePosition position = new ParsePosition(0);

		// Non-lenient parsing returns null for a month or day out of range, such as 1990/13/1 or
		// 1990/2/30. The index check makes sure the whole text was consumed.
		return format.parse(value, position) != null && position.getIndex() == value.length();
	}
}
