/*
 * Supplies gallery cells for photo frames, building one FrameLayout with one AsyncImageView per
 * position on first request and returning that cached cell afterwards. The image URL comes from
 * the url field of the matching entry in the JSON array. Width and height must be set before a
 * position is first shown, because its layout params are fixed then. When an image view sends its
 * size message, the adapter posts a message to the caller's handler with the position in arg1. The
 * release methods drop cached entries so that getView rebuilds them.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoFrameGalleryAdapter extends BaseAdapter {

	private Context context;

	private JSONArray galleryImageUrl;
	private int galleryImgCount;
	
	private HashMap<Integer, FrameLayout> layoutMap = new HashMap<Integer, FrameLayout>();
	private HashMap<Integer, AsyncImageView> galleryImageMap = new HashMap<Integer, AsyncImageView>();

	private int width;
	private int height;
	
	private Handler handler;
	
	private final String PHOTOFRAME = "PhotoFrame";
	
	/**
	 * Remembers the position it was created for, so the handler subclass in getView can report it.
	 */
	public class SizeHandler extends Handler {
		int position;
		
		public SizeHandler(final int position) {
			this.position = position;
		}
	}
	
	/**
	 * Holds a position in the same way, for a subclass to read.
	 */
	public class TriggerHandler extends Handler {

		protected int position;

		public TriggerHandler(final int position) {
			this.position = position;
		}
	}

	public PhotoFrameGalleryAdapter(Context c, JSONArray postImageUrl, 
		int img_count, Handler handler) {

		this.context = c;
		this.galleryImageUrl = postImageUrl;
		this.galleryImgCount = img_count;

		this.handler = handler;

	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FrameLayout child = null;
		if (layoutMap.get(position) == null) {
			child = new FrameLayout(context);
			layoutMap.put(position, child);
		} else {
			child = layoutMap.get(position);
		}

		AsyncImageView galleryImg = null;
		if (galleryImageMap.get(position) == null) {

			galleryImg = new AsyncImageView(context);
			
			// TODO Maybe use better way not using translucent 
			galleryImg.setBackgroundColor(Color.argb(155, 255, 255, 255));
			
			// The size is read from width and height at this moment; later setWidth/setHeight
			// calls do not resize views already built.
			final FrameLayout.LayoutParams layout = 
					new FrameLayout.LayoutParams(width, height);
			layout.gravity = Gravity.CENTER;

			try {
				galleryImg.setImage(galleryImageUrl.getJSONObject(position)
						.getString("url"));
			
			

				final SizeHandler size_handler = new SizeHandler(position) {
					
					@Override
					public void handleMessage(Message msg) {
						
						// A new Message carries only the position in arg1; nothing from the
						// incoming message is passed on.
						Message positionMsg = new Message();
						positionMsg.arg1 = this.position;
						handler.sendMessage(positionMsg);
					}
				};
				galleryImg.setSizeHandler(size_handler);
				// Cached only after the URL was read; getImageBitmap and isImageReady look up this
				// map.
				galleryImageMap.put(position, galleryImg);
				
				galleryImg.setLayoutParams(layout);
				galleryImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			child.addView(galleryImg);

		} else {
			galleryImg = galleryImageMap.get(position);
		}

		return child;
	}
	
	public Integer getHeight() {
		return height;
	}

	public void setHeight(Integer height) {
		this.height = height;
	}

	public Integer getWidth() {
		return width;
	}

	public void setWidth(Integer width) {
		this.width = width;
	}
	
	public void releaseLayoutMap()
	{
		layoutMap = null;
	}

	@Override
	public int getCount() {
		// Uses the count passed to the constructor, not the JSON array's length.
		return galleryImgCount;
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Clears the cached entries for positions 0 to count-1, so the next getView builds fresh
	 * cells; the logs should then show null for each.
	 */
	public void release()
	{
		for ( int i = 0; i < galleryImgCount; i++)
		{
			if ( layoutMap.get(i) != null ) layoutMap.remove(i);
			if ( galleryImageMap.get(i) != null) galleryImageMap.remove(i);
			
			Log.d("photoframe release", "layoutMap " + i + " = " + 
					layoutMap.get(i) );
			Log.d("photoframe release", "galleryImageMap " + i + " = " + 
					galleryImageMap.get(i) );
		}
	}
	
	public void releasePositionResources(int position)
	{
		// Forgets one position's cell and image view, so getView rebuilds them on its next call.
		if ( layoutMap.get(position) != null ) layoutMap.remove(position);
		if ( galleryImageMap.get(position) != null) galleryImageMap.remove(position);
	}
	
	public Bitmap getImageBitmap( int position )
	{
		// Returns null when no image view is cached for the position or its image is not ready
		// yet.
		Bitmap bmp = null;
		if (galleryImageMap.get(position) != null)
		{
			if (galleryImageMap.get(position).isImageReady())
			{
				bmp = galleryImageMap.get(position).getImageBitmap();
			}
		}else
		{
			Log.d(PHOTOFRAME, "bmp = null");
		}
		
		
		return bmp;
	}
	
	/**
	 * Call for check asyncimage view is ready 
	 * @param position photo frame gallery position
	 * @return whether the image at this position has loaded
	 */
	public boolean isImageReady( int position )
	{
		// Assumes getView has already built and cached the image view for this position.
		boolean isImageReady = false;
		if (galleryImageMap.get(position).isImageReady())
		{
			isImageReady = true;
		}
		
		return isImageReady;
	}
}
