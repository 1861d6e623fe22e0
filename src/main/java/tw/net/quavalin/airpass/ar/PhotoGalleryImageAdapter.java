/*
 * Supplies gallery cells built from a JSON array of image entries. Each position gets one cached
 * FrameLayout that stacks a thumbnail loaded from the entry's thumbnail or url, a thin highlight
 * bar along the bottom and a download-finished tag, the last two hidden at first. getView builds
 * each child once per position, later returns the same layout and ignores convertView; callers
 * fetch the highlight and tag views to show them. setHeight and setWidth must be called before
 * views are built, since the child sizes come from them. releasePositionResources drops one
 * position so it is rebuilt, while the release...Map methods null whole caches.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoGalleryImageAdapter extends BaseAdapter {
	
	private Context context;
	// 縮圖陣列
	private JSONArray galleryImageUrl;
	/**
	 * Returned by getCount; it comes from the caller and is not checked against the array's
	 * length.
	 */
	private int galleryImgCount;
	private int width;
	private int height;
	private GalleryType type;
	
	/**
	 * Per-position caches of the cell layout and its three children, keyed by adapter position.
	 */
	private HashMap<Integer, FrameLayout> layoutMap = new HashMap<Integer, FrameLayout>();
	private HashMap<Integer, AsyncImageView> galleryImageMap = new HashMap<Integer, AsyncImageView>();
	private HashMap<Integer, ImageView> highlightImageMap = new HashMap<Integer, ImageView>();
	private HashMap<Integer, ImageView> downloadFinishImgMap = new HashMap<Integer, ImageView>();
	
	
	public PhotoGalleryImageAdapter(Context c, JSONArray postImageUrl, int img_count, GalleryType type) {
		/*取得相片URl*/
		context = c;		
		galleryImageUrl = postImageUrl;
		//取得照片數量
		galleryImgCount = img_count;
		this.type = type;
	}

	public int getCount() {
		return galleryImgCount;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		
		FrameLayout frameLayout = null;
		// Each position keeps one layout until it is released, so repeated getView calls return
		// the same view.
		if(layoutMap.get(position)==null)
		{
			frameLayout = new FrameLayout(context);	
			layoutMap.put(position, frameLayout);
		}else {
			frameLayout = layoutMap.get(position);
		}
		
		if(galleryImageMap.get(position)==null)
		{
			//縮圖格設置規則(譬如說圖像資源，旋轉角度等)
			final AsyncImageView galleryImg = new AsyncImageView(context);
			// 設置圖片 in sample 大小scale
			galleryImg.setSampleSize(2);
			// The placeholder color shows until the image sends its size message.
			preLoadColor(galleryImg,position);
			// 設置layout.
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(this.height, this.height);
			layout.bottomMargin = 10;
			try {
				// 有縮圖時使用縮圖，否則使用原圖
				if(galleryImageUrl.getJSONObject(position).has("thumbnail"))
				{
					galleryImg.setImage(galleryImageUrl.getJSONObject(position).getString("thumbnail"));
				}else {
					galleryImg.setImage(galleryImageUrl.getJSONObject(position).getString("url"));
				}
				
				// Created in getView, so it runs on the thread that builds views; any message from
				// the image view clears the placeholder to a fully transparent background.
				Handler bgHandler = new Handler()
				{
					@Override
					public void handleMessage(Message msg) 
					{
						galleryImg.setBackgroundColor(Color.parseColor("#00ffffff"));			
					}
				};
				
				galleryImg.setSizeHandler(bgHandler);
				galleryImageMap.put(position, galleryImg);
				galleryImg.setLayoutParams(layout);
				// 縮圖比例調整
				galleryImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// 設置套用背景元件
			frameLayout.addView(galleryImg);
		}else {
			@SuppressWarnings("unused")
			AsyncImageView galleryImg = galleryImageMap.get(position);
		}

		if(highlightImageMap.get(position)==null)
		{
			ImageView highlightImage = new ImageView(context);
			highlightImage.setImageBitmap(
					loadBitmapFromApk("highlight.png"));
			highlightImageMap.put(position, highlightImage);
			// 設置layout.
			FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(this.height, 5);
			layout.gravity=Gravity.BOTTOM;
			highlightImage.setLayoutParams(layout);
			highlightImage.setScaleType(ImageView.ScaleType.FIT_XY);
			frameLayout.addView(highlightImage);
			highlightImage.setVisibility(View.INVISIBLE);
		}else {
			@SuppressWarnings("unused")
			ImageView highlightImage = highlightImageMap.get(position);
		}
		
		
		
		if(downloadFinishImgMap.get(position)==null)
		{	
			ImageView finishTag = new ImageView(context);
			Drawable download_finish = new BitmapDrawable(loadBitmapFromApk("downloadfinish.png"));
			finishTag.setImageDrawable(download_finish);
			finishTag.setAdjustViewBounds(true);
			// The tag covers width x height over the thumbnail and stays hidden until a caller
			// shows it through getDownloadFinishImage.
			finishTag.setLayoutParams(new ViewGroup.LayoutParams(this.width,this.height));
			downloadFinishImgMap.put(position, finishTag);
			frameLayout.addView(finishTag);
			finishTag.setVisibility(View.INVISIBLE);
		}else {
			@SuppressWarnings("unused")
			ImageView finishTag = downloadFinishImgMap.get(position);
		}
		
		return frameLayout;
	}
	
	/**
	 * Cycles four placeholder colors by position; for example, position 5 gets the second color,
	 * since 5 % 4 is 1.
	 */
	private void preLoadColor(ImageView postImg, int position)
	{
		/*依位置輪流套用四種預載底色*/
		if(position%4==0)
		{			
			postImg.setBackgroundColor(Color.parseColor("#50f26d5e"));
		}else if(position%4==1)
		{
			postImg.setBackgroundColor(Color.parseColor("#50c6d9e0"));
		}else if(position%4==2)
		{
			postImg.setBackgroundColor(Color.parseColor("#502b3942"));
		}else if(position%4==3)
		{
			postImg.setBackgroundColor(Color.parseColor("#50bdd3de"));
		}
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
	
	/**
	 * Items are identified by position alone, and the item is the position itself.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Null when getView has not built that position yet or the position was released.
	 */
	public ImageView getDownloadFinishImage(int position)
	{
		return downloadFinishImgMap.get(position);
	}
	
	public ImageView getHighlightImage(int position)
	{
		ImageView img = null;
		if(highlightImageMap.get(position)!=null)
		{
			img = highlightImageMap.get(position);
		}		
		return img;
	}

	/**
	 * Each release method nulls a whole cache; after any of them, getView and
	 * releasePositionResources fail on that map, so call them only once the adapter is no longer
	 * used.
	 */
	public void releaseHighlightImageMap() {
		this.highlightImageMap = null;
	}

	public void releaseGalleryImageMap() {
		this.galleryImageMap = null;		
	}
	
	public void releaseDownloadFinishImgMap() {
		this.downloadFinishImgMap = null;
	}
	
	public void releaseLayoutMap() {
		this.layoutMap = null;
	}
	
	/**
	 * Draws a rounded rectangle, then draws the bitmap with SRC_IN so its pixels survive only
	 * inside that shape, leaving transparent corners; roundPX is the corner radius in pixels.
	 */
	public static Bitmap getRoundCornerBitmap(Bitmap bitmap, float roundPX) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		int color = 0xFF424242;
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, width, height);
		RectF rectF = new RectF(rect);

		paint.setColor(color);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		canvas.drawRoundRect(rectF, roundPX, roundPX, paint);

		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}
	
	/**
	 * Decodes an image from the app's assets and returns null when opening or reading fails or
	 * decoding runs out of memory.
	 */
	protected Bitmap loadBitmapFromApk(String imageName) {

		// 資料編碼 資料規範(High speed) 來自於binary 的輸入流
		Bitmap bitmap = null;
		
		try {
			// 一個 inputstream 來取得圖片
			InputStream inputStream = context.getAssets().open(imageName,
					AssetManager.ACCESS_STREAMING);

			// 包成緩衝串流
			BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);

			try {
				// 取得 Bitmap
				bitmap = BitmapFactory.decodeStream(bufferedStream);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
			bufferedStream.close();

		} catch (IOException e) {
			e.printStackTrace();
		}

		
		return bitmap;

	}
	
	/**
	 * Removing a position's entries makes the next getView for it build a new layout and children.
	 */
	public void releasePositionResources(int position) {

		
		//view layer
		if(layoutMap.get(position)!=null)
		{
			layoutMap.remove(Integer.valueOf(position));
		}			
		
		//Image
		if(galleryImageMap.get(position)!=null)
		{	
			galleryImageMap.remove(Integer.valueOf(position));
		}
		
		if(highlightImageMap.get(position)!=null)
		{	
			highlightImageMap.remove(Integer.valueOf(position));
		}
		
		if(downloadFinishImgMap.get(position)!=null)
		{	
			downloadFinishImgMap.remove(Integer.valueOf(position));
		}
		
	
		
	}
	
    public enum GalleryType {
    	FullScreenPhotoGallery,MiniGallery
    }
    
	/**
	 * A Handler that keeps the adapter position it was made for.
	 */
	public class TriggerHandler extends Handler { 
		
		protected int position;
		
		public TriggerHandler(int position) {
			this.position = position;
		}
	};
	
}
