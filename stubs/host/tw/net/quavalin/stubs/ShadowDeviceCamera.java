/*
 * Stand-in for the device's camera: Robolectric's ShadowCamera (cameras from Host, parameters,
 * preview, flash mode) whose takePicture hands the JPEG callback a real JPEG of the parameters'
 * picture size, one flat colour (PHOTO_COLOR), as a sensor delivers it.
 */
package tw.net.quavalin.stubs;

import android.graphics.Bitmap;
import android.hardware.Camera;

import java.io.ByteArrayOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowDeviceCamera extends ShadowCamera {

	/** The colour of every picture taken. */
	public static final int PHOTO_COLOR = 0xFF607D8B;

	@RealObject
	private Camera camera;

	@Implementation
	@Override
	protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
		Camera.Size size = getParameters().getPictureSize();
		Bitmap picture = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(PHOTO_COLOR);
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, data);
		// All three callbacks run at once, in order, before takePicture returns, where Android
		// delivers them later through the camera's event looper.
		if (shutter != null)
			shutter.onShutter();
		if (raw != null)
			raw.onPictureTaken(null, camera);
		if (jpeg != null)
			jpeg.onPictureTaken(data.toByteArray(), camera);
	}
}
