/*
 * Contract for an overlay bound to a DisplayTarget: dismissal state queries, dismissal (optionally
 * through a Handler) and release.
 */
package tw.net.quavalin.airpass.ar;

import android.os.Handler;

public interface AROverlay {

    public DisplayTarget getOverlayTarget();

    public boolean isDismissed();

    public boolean isDismissing();

    public void dismiss();

    public void dismiss(Handler handler);
    public void release();

}
