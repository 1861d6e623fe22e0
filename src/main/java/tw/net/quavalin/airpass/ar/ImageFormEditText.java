/*
 * Supplies a form field value built from a photo file rather than from typed text. getFormValue
 * asks the hosting ResultCollectorActivity for the injected image path, reads the whole file and
 * returns it as a single Base64 string.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * The "InjectedImage" form field: the photo taken in the photo frame, whose path reaches the
 * ResultCollectorActivity as its InjectedImagePath extra. The form is posted as JSON, so the
 * value is the photo file's bytes in Base64 (one line, no wrapping). Nothing is typed here, and
 * isValueValid always accepts.
 */
class ImageFormEditText extends FormValueEditText {

	/**
	 * dataObject is the field's data_form entry; the value does not depend on it.
	 */
	public ImageFormEditText(Context context, JSONObject dataObject) {
		super(context);
	}

	@Override
	protected boolean isValueValid(String type) {
		return true;
	}

	/**
	 * Returns null when there is no injected photo or it cannot be read; the form then leaves the
	 * field out.
	 */
	@Override
	protected String getFormValue() {
		// The field only works inside a ResultCollectorActivity, because context is cast to it.
		String path = ((ResultCollectorActivity) context).getInjectedImagePath();
		if (path == null) {
			return null;
		}

		InputStream in = null;
		try {
			in = new FileInputStream(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			// read returns -1 at end of file; only the bytes actually read each time are copied,
			// so the last partial buffer adds nothing extra.
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (IOException e) {
			ARLog.e("Injected image " + path + " could not be read: " + e.getMessage());
			return null;
		} finally {
			// in stays null when the file could not be opened, and then there is nothing to close.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					ARLog.d("[Ignore] Closing injected image failed: " + e.getMessage());
				}
			}
		}
	}
}
