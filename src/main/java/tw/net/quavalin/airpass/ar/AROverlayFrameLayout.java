/*
 * Abstract FrameLayout base for AROverlay views that keeps a blocking flag, false until a subclass
 * calls setBlocking; showBlockingMessage does nothing here, and subclasses may override it.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class AROverlayFrameLayout extends FrameLayout implements AROverlay {

    private boolean needBlock = false;

    public AROverlayFrameLayout(Context context) {
        super(context);
    }

    protected void setBlocking(boolean b) {
        needBlock = b;
    }

    protected boolean isBlocking() {
        return needBlock;
    }

    protected void showBlockingMessage() {}
}
