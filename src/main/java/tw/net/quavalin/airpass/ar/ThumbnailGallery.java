/*
 * Overrides Gallery's single-tap handling so that a tap fires an item click without moving the
 * selection or scrolling the strip.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;

/**
 * The thumbnail strip under the photo views. Its users lay it out so that the selected item is
 * the first of the visible thumbnails, and they move that window themselves with setSelection
 * when they switch photos. A plain Gallery would scroll a tapped thumbnail into the selected
 * place, moving the whole strip; here a tap only reports the tapped item to the
 * OnItemClickListener, which shows and highlights that photo while the strip stays where it is.
 * Dragging and flinging scroll the strip as usual.
 */
public class ThumbnailGallery extends Gallery {

	public ThumbnailGallery(Context context) {
		super(context);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int position = pointToPosition((int) e.getX(), (int) e.getY());

		if (position != INVALID_POSITION && getAdapter() != null) {
			// Children are indexed from the first visible item: with item 3 first on screen, a tap
			// on item 5 is child 2.
			View child = getChildAt(position - getFirstVisiblePosition());
			performItemClick(child, position, getAdapter().getItemId(position));
		}
		// Not calling Gallery's own onSingleTapUp is what keeps the strip still; true reports the
		// tap as handled, even one that hit no item.
		return true;
	}
}
