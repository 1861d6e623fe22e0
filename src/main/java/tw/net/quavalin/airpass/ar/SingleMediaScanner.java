/*
 * Requests a media store scan of one file and logs when it completes; onScanCompleted receives the
 * path and the content URI the scanner assigned.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Asks the media scanner to add one file to the media store, so a saved photo shows up in the
 * gallery apps. Constructing it starts the scan, which finishes in the background.
 *
 * Callers build it on plain worker threads. MediaScannerConnection.scanFile manages its own
 * connection and needs no Looper on the calling thread, and the application context keeps the
 * scan from being tied to an activity that may be gone by the time it ends.
 */
public class SingleMediaScanner implements MediaScannerConnection.OnScanCompletedListener {

	public SingleMediaScanner(Context context, File file) {
		Context appContext = context.getApplicationContext();
		// Falls back to the given context when no application context is available.
		if (appContext == null) {
			appContext = context;
		}

		ARLog.d("Scan : " + file.getAbsolutePath());
		// With a null MIME type list, the scanner works out the type from the file's extension.
		MediaScannerConnection.scanFile(appContext, new String[] { file.getAbsolutePath() }, null, this);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		ARLog.d("Scan : " + path + " done, uri " + uri);
	}
}
