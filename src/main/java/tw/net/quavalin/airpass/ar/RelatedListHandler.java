/*
 * Handler that, on any message, lays a new full-screen RelatedList overlay over the activity
 * unless one is already showing, records it as the current overlay and releases the overlay
 * transition lock.
 */
package tw.net.quavalin.airpass.ar;

import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

class RelatedListHandler  extends Handler {
	
	private ARViewActivity activity;
	private DisplayTarget target;
	
	public RelatedListHandler(ARViewActivity activity, DisplayTarget target) {
		this.activity = activity;
		this.target = target;
	}

	public void handleMessage(Message m) {
		// A message that arrives while an overlay exists is ignored, and the lock is left
		// unchanged.
		if (activity.currentOverlay == null) {
			
			RelatedList relatedListView = new RelatedList(activity, target);
			activity.addContentView(relatedListView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			activity.currentOverlay = relatedListView;
			activity.overlayExists = true;
			activity.overlayTransitionLock = false;
			ARLog.d("INTER overlay transition lock is OFF.");
		}
	}
	
}
