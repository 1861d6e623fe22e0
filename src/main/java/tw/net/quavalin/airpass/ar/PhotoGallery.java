/*
 * Builds an AR overlay photo gallery from a trackable JSON object. The top holds a large image
 * switcher with arrow, download and share buttons, plus an optional web-link button, and the
 * bottom holds a horizontal strip of thumbnails. initPhotoGallery reads the JSON and screen size.
 * getBottomLayout then sizes the strip, either at once or after a background image loads, and
 * triggers toplayoutInitialize and setGallery, which shows photo 0. switchImage is the hub:
 * buttons, swipes and thumbnail clicks call it, it loads photos asynchronously into drawableMap
 * and calls itself again when a load finishes. releaseImage trims per-position caches around the
 * strip selection, and much of the layout state is static, so every instance shares it and static
 * getters expose it.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "UseSparseArrays", "DrawAllocation", "HandlerLeak" })
public class PhotoGallery extends AROverlayFrameLayout implements ViewSwitcher.ViewFactory {

	//Manage single image information
	private static ThumbnailGallery photoGallery;
	// Array of photo objects from the trackable's "photos" key; each object is read for url,
	// description, icon_tag, about_url and per-photo sharing overrides.
	private static JSONArray galleryPhotoInfo;
	private static String thumbnailBgImageUrl;
	private static JSONObject thumbnailBgColor;
	private static String thumbnailOverlayUrl;
	private JSONObject trackable = null;
	// Raw icon_map from the trackable; when it is non-null, getTopLayout builds the web-link
	// button and the caches of per-photo link handling apply.
	private static JSONObject icon_map;
	private HashMap<String, String> iconMap = new HashMap<String, String>();
	//filter condition(image bubble)
	private boolean hasBubbleImage;
	private boolean hasBubbleText;
	private String bubbleImageUrl;
	private String bubbleText;
	//filter condition(icon_tag)
	private boolean hasWebLink= false;
	//filter condition(background image、background color、overlay)
	private static boolean hasThumbnailBgImageUrl;
	private static boolean hasThumbnailBgColor;
	private static boolean hasThumbnailOverlayUrl;
	private static boolean hasThumbnailMask;
	//Screen setting
	private static int screen_width;
	private static int screen_height;
	// Orientation codes compared in getPhotoSize; any other value makes it return photoSize
	// unchanged.
	private static final int portrait = 2;
	private static final int landscape = 1;
	// Layout sizes derived in initPhotoGallery and getBottomLayout; topLayoutHeight is always set
	// to screen_height minus bottomLayoutHeight.
	private static int bottomLayoutHeight;
	private static int bgImgScaleWidth;
	private static int bgImgActualWidth;
	private static int bgImgActualHeight;
	private static int topLayoutHeight;
	private static int photoSize;
	private static int arrowBtnWidth;
	private static int functionBtnWidth;
	// Thumbnail side length: on a 720 px screen, (720 - 20*6)/5 = 120 px, leaving room for five
	// thumbnails and six 20 px gaps across the width.
	private int galleryPhotoSize ;
	// Size last computed for the main photo in switchImage; the caption margins and the DrawView
	// rectangle are placed from these values.
	private static int imageScaleWidth;
	private static int imageScaleHeight;
	//Bubble animation Size
	private static int bubbleWidth;
	private static int bubbleHeight;
	//Icon name
	private static final String IC_INFO = "info";
	private static final String IC_CART = "cart";
	//Local material directory
	private static String materialBase;

	private DisplayTarget overlayTarget;
	private ImageView switcherImageView;
	private ImageSwitcher imageSwitcher;
	private ImageView loadingImage;
	private TextView descriptionText;
	private DrawView descriptionBgView;
	private AsyncImageView backgroundImage;
	private ViewGroup topLayout;
	private PhotoGalleryImageAdapter bottomImageAdapter;
	private Activity context;
	// Per-position caches keyed by photo index: layoutParamMap keeps the first size computed for
	// each photo, downloadMap marks a save in progress, drawableMap holds loaded photos,
	// switcherImageMap holds each photo's loader and handlerMap counts switchImage calls per
	// position; releaseImage prunes them.
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, FrameLayout.LayoutParams> layoutParamMap = new HashMap<Integer, FrameLayout.LayoutParams>();
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Boolean> downloadMap = new HashMap<Integer, Boolean>();
	private HashMap<Integer,Drawable> drawableMap = new HashMap<Integer,Drawable>();
	private HashMap<Integer, AsyncImageView> switcherImageMap = new HashMap<Integer, AsyncImageView>();
	private HashMap<Integer, Integer> handlerMap = new HashMap<Integer, Integer>();

	//Set back, next, download, share button image
	private Drawable backBtnImage;
	private Drawable nextBtnImage;
	private Drawable downloadBtnImage;
	private Drawable shareBtnImage;
	//Set WebLink button image
	private Drawable infoBtnImage;
	private Drawable cartBtnImage;
	//Set button
	private Button backButton;
	private Button nextButton;
	private Button downloadButton;
	private Button shareButton;
	private Button webLinkButton;
	//Set position.
	private int imageSwitcherPosition = 0;
	// Guards the one-time creation of the top layout and thumbnail strip inside the
	// background-size handler, which may run more than once.
	private int layoutInitializeCount = 0;
	// Pixel gap between thumbnails, and the number of thumbnails treated as one visible window by
	// switchImage, downloadPhotoTask and releaseImage.
	private final int GALLERYMARGIN = 20;
	private static final int GALLERYPHOTONUMBER = 5;
	// Cleared when leaving for the full-screen view or on release; image-load callbacks do nothing
	// while it is false.
	private boolean isInFront = true;
	private HashMap<Integer, DownloadAllTask> downloadAllTaskMap = new HashMap<Integer, DownloadAllTask>();

	/**
	 * Construct a PhotoGallery with UI views.
	 * 
	 * @param context
	 * @param overlayTarget
	 * @param materialBase
	 */
	public PhotoGallery(Activity context, DisplayTarget overlayTarget, String materialBase) {
		super(context);
		this.context = context;
		this.overlayTarget = overlayTarget;
		PhotoGallery.materialBase = materialBase;
		// Trackable is taken from the target when one is given; otherwise it stays null and no
		// photo data is read.
		if (overlayTarget != null)
			this.trackable = overlayTarget.getTrackable();
		// Runs last because it reads trackable and context, which must be set first.
		initPhotoGallery();
	}
	
	public PhotoGallery(Activity context, DisplayTarget overlayTarget, JSONObject trackable, String materialBase) {
		super(context);
		this.context = context;
		this.overlayTarget = overlayTarget;
		this.trackable = trackable;
		PhotoGallery.materialBase = materialBase;
		initPhotoGallery();
	}
	
	// Expects getTopLayout to have run, since the four button drawables are dereferenced without
	// checks. Clearing the callbacks detaches the drawables from their buttons; setting isInFront
	// false and drawableMap null makes any photo load that finishes later skip caching. The static
	// reset matches releaseRes.
	@Override
	public void release() {
		layoutParamMap = null;
		backBtnImage.setCallback(null);
		backBtnImage = null;
		nextBtnImage.setCallback(null);
		nextBtnImage = null;
		downloadBtnImage.setCallback(null);
		downloadBtnImage = null;
		shareBtnImage.setCallback(null);
		shareBtnImage = null;
		if (infoBtnImage != null) {
			infoBtnImage.setCallback(null);
			infoBtnImage = null;
		}
		if (cartBtnImage != null) {
			cartBtnImage.setCallback(null);
			cartBtnImage = null;
		}
		drawableMap = null;
		isInFront = false;
		photoGallery = null;
		galleryPhotoInfo = null;
		thumbnailBgImageUrl = null;
		thumbnailBgColor = null;
		thumbnailOverlayUrl = null;
		imageScaleWidth = 0;
		imageScaleHeight = 0;
		bgImgActualWidth = 0;
		bgImgActualHeight = 0;
		photoSize = 0;
		hasThumbnailBgImageUrl = false;
		hasThumbnailBgColor = false;
		hasThumbnailOverlayUrl = false;
		hasThumbnailMask = false;
	}
	
	// No dismiss behaviour; this overlay reports itself as never dismissing and never dismissed.
	@Override
	public void dismiss() {
		
	}
	
	@Override
	public void dismiss(Handler finishHandler) {
		
	}
	
	@Override
	public boolean isDismissing() {
		return false;
	}
	
	@Override
	public boolean isDismissed() {
		return false;
	}
	
	@Override
	public DisplayTarget getOverlayTarget() {
		return overlayTarget;
	}

	/**
	 * Set initial PhotoGallery
	 */
	private void initPhotoGallery() {
		// A missing or non-array "photos" key throws before any optional key is read, so a failed
		// parse leaves all bubble, background, overlay and icon settings unset.
		if (trackable!=null){
			try {
				galleryPhotoInfo = trackable.getJSONArray("photos");
				if (trackable.has("bubble_image")) {
					bubbleImageUrl = trackable.getString("bubble_image");
					hasBubbleImage = true;
				}
				if (trackable.has("bubble_text")) {
					bubbleText = trackable.getString("bubble_text");
					hasBubbleText = true;
				}
				if (trackable.has("thumbnail_bg_image")) {
					thumbnailBgImageUrl = trackable.getString("thumbnail_bg_image");
					hasThumbnailBgImageUrl = true;
				}
				if (trackable.has("thumbnail_bg_color")) {
					thumbnailBgColor = trackable.getJSONObject("thumbnail_bg_color");
					hasThumbnailBgColor = true;
				}
				if (trackable.has("thumbnail_overlay")) {
					thumbnailOverlayUrl = trackable.getString("thumbnail_overlay");
					hasThumbnailOverlayUrl = true;
				}
				if (trackable.has("icon_map")) {
					icon_map = trackable.getJSONObject("icon_map");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Screen size drives every derived dimension; a 720 px wide screen, for example, gives 144
		// px arrow buttons and 120 px function buttons.
		DisplayMetrics dm = new DisplayMetrics();
		context.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		//Calculate the size of button base on device.
		arrowBtnWidth = screen_width/5;
		functionBtnWidth = screen_width/6;
		galleryPhotoSize = (screen_width - GALLERYMARGIN*(GALLERYPHOTONUMBER+1)) / GALLERYPHOTONUMBER;
		// Only the bottom layout is added here; the top layout is built from inside
		// getBottomLayout once the heights are known.
		addView(getBottomLayout());
	}
	
	/**
	 * Set top layout
	 */
	private void toplayoutInitialize() {
		// Needs topLayoutHeight already set, since getTopLayout sizes the top frame from it.
		topLayout = getTopLayout();
		addView(topLayout);
		// The bubble is shown only when both an image and a text were given.
		if (hasBubbleImage && hasBubbleText) {
			doBubbleAnimation();
		}
		// The caption added here is removed again at the start of every switchImage and re-added
		// only for photos that have a description.
		descriptionText = new TextView(context);
		descriptionBgView = new DrawView(context);
		descriptionText.setLayoutParams(getLayoutParams("description"));
		descriptionText.setTextColor(Color.parseColor("#ffffff"));
		topLayout.addView(descriptionText);
		// Hourglass centered at one sixth of the screen width, visible only while switchImage
		// waits for a photo to load.
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(screen_width/6, screen_width/6);
        layout.gravity = Gravity.CENTER;
        loadingImage = new ImageView(context);
		loadingImage.setImageDrawable(new BitmapDrawable(loadBitmapFromApk("hourglass.png")));
		loadingImage.setLayoutParams(layout);
		topLayout.addView(loadingImage);
		loadingImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Get bottom layout. The background image and photo gallery lie here.
	 * @return return the bottom layout.
	 */
	@SuppressLint("HandlerLeak")
	private ViewGroup getBottomLayout() {
		final FrameLayout bottomView = new FrameLayout(context);
		// Runs when the background image reports its size and recomputes the strip height so the
		// image fills the full width at its own aspect ratio. On a 720 px screen with 120 px
		// thumbnails it starts at 200 px; a 600x300 image scales to 400 px wide, is widened to
		// 720, and the height becomes 720*300/600 = 360.
		Handler mHandler = new Handler() {
			public void handleMessage(Message m) {
				bgImgActualWidth = backgroundImage.getImageBitmap().getWidth();
				bgImgActualHeight = backgroundImage.getImageBitmap().getHeight();
				bottomLayoutHeight = galleryPhotoSize + 80;
				// A zero dimension skips scaling and keeps the height of thumbnail size plus 80
				// px.
				if (bgImgActualWidth != 0 && bgImgActualHeight != 0) {
					bgImgScaleWidth = bottomLayoutHeight * bgImgActualWidth / bgImgActualHeight;
					if (bgImgScaleWidth < screen_width) {
						bgImgScaleWidth = screen_width;
					}
					bottomLayoutHeight = bgImgScaleWidth * bgImgActualHeight / bgImgActualWidth;
				}
				topLayoutHeight = screen_height - bottomLayoutHeight;
				bottomView.setLayoutParams(getLayoutParams("bottomLayout"));
				backgroundImage.setLayoutParams(getLayoutParams("bgImageLayout"));
				// The parent check lets this handler run again without adding the background
				// twice.
				if(backgroundImage.getParent() == null)
					bottomView.addView(backgroundImage);
				// The top layout and gallery must exist before the first switchImage, and they are
				// created only on the first run.
				if (layoutInitializeCount == 0) {
					toplayoutInitialize();
					setGallery();
					bottomView.addView(photoGallery);
					if (hasThumbnailOverlayUrl) {
						setThumbnailOverlay(bottomView);
					}
					layoutInitializeCount++;
				}
			}
		};
		// Without a background image the layout is built at once, with a fixed height of thumbnail
		// size plus 25 px over a solid colour.
		if (hasThumbnailBgImageUrl && thumbnailBgImageUrl != null) {
			backgroundImage = new AsyncImageView(context);
			backgroundImage.setImage(thumbnailBgImageUrl);
			backgroundImage.setScaleType(ImageView.ScaleType.FIT_END);
			backgroundImage.setAdjustViewBounds(true);
			backgroundImage.setSizeHandler(mHandler);
		} else {
			bottomLayoutHeight = galleryPhotoSize + 25;
			topLayoutHeight = screen_height - bottomLayoutHeight;
			bottomView.setLayoutParams(getLayoutParams("bottomLayout"));
			setThumbnailBackground(bottomView);
			// Order matters: toplayoutInitialize creates the views that setGallery's first
			// switchImage call uses.
			toplayoutInitialize();
			setGallery();
			bottomView.addView(photoGallery);
			if (PhotoGallery.hasThumbnailOverlayUrl()) {
				setThumbnailOverlay(bottomView);
			}
		}
		return bottomView;
	}

	/**
	 * Set PhotoGallery
	 */
	private void setGallery() {
		// A ThumbnailGallery is always created and added, but without photo data it gets no
		// adapter and stays empty.
		photoGallery = new ThumbnailGallery(context);
		if (galleryPhotoInfo != null) {
			photoSize = galleryPhotoSize;
			bottomImageAdapter = new PhotoGalleryImageAdapter(context, galleryPhotoInfo, galleryPhotoInfo.length() ,PhotoGalleryImageAdapter.GalleryType.MiniGallery );
			bottomImageAdapter.setWidth(photoSize);
			bottomImageAdapter.setHeight(photoSize);
			photoGallery.setSpacing(GALLERYMARGIN);
			photoGallery.setAdapter(bottomImageAdapter);
			photoGallery.setUnselectedAlpha(1.0f);
			photoGallery.setOnItemClickListener(miniGalleryOnItemClickListener);
			photoGallery.setLayoutParams(getLayoutParams("galleryParams"));
			photoGallery.setOnItemSelectedListener(miniGalleryOnItemSelectedListener);
			// Shows photo 0 at once; this needs the adapter set above for getCount and for the
			// highlight images.
			switchImage(0, true, 0);
			// Every position starts with no save in progress; downloadPhotoTask reads these flags.
			for (int i = 0; i < photoGallery.getCount(); i++)
				downloadMap.put(i, false);
		}
	}

	/**
	 * Get top layout. The image switcher and buttons lie here.
	 * @return return the top layout.
	 */
	private ViewGroup getTopLayout() {
		// Sized from topLayoutHeight, so getBottomLayout must have set it first.
		FrameLayout topView = new FrameLayout(context);
		topView.setLayoutParams(getLayoutParams("topLayout"));
		imageSwitcher = new ImageSwitcher(context);
		// The factory creates the switcher's child image views through makeView.
		imageSwitcher.setFactory(this);
		imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
		imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_out));
		imageSwitcher.setOnTouchListener(imageSwitcherOnTouchListener);
		topView.addView(imageSwitcher);
		backButton = new Button(context);
		nextButton = new Button(context);
		downloadButton = new Button(context);
		shareButton = new Button(context);
		// Button icons come from the app's assets; release later detaches these drawables.
		backBtnImage = new BitmapDrawable(loadBitmapFromApk("arrow_left.png"));
		nextBtnImage = new BitmapDrawable(loadBitmapFromApk("arrow_right.png"));
		downloadBtnImage = new BitmapDrawable(loadBitmapFromApk("photo_download.png"));
		shareBtnImage = new BitmapDrawable(loadBitmapFromApk("photo_share.png"));
		backButton.setBackgroundDrawable(backBtnImage);
		nextButton.setBackgroundDrawable(nextBtnImage);
		downloadButton.setBackgroundDrawable(downloadBtnImage);
		shareButton.setBackgroundDrawable(shareBtnImage);
		backButton.setLayoutParams(getLayoutParams("backBtnParams"));
		backButton.setOnClickListener(buttonClickListener);
		nextButton.setLayoutParams(getLayoutParams("nextBtnParams"));
		nextButton.setOnClickListener(buttonClickListener);
		downloadButton.setLayoutParams(getLayoutParams("downloadBtnParams"));
		downloadButton.setOnClickListener(buttonClickListener);
		shareButton.setLayoutParams(getLayoutParams("shareBtnParams"));
		shareButton.setOnClickListener(buttonClickListener);
		topView.addView(backButton);
		topView.addView(nextButton);
		topView.addView(downloadButton);
		topView.addView(shareButton);
		// The web-link button exists only when an icon_map was given; switchImage and
		// setButtonLayout check it for null.
		if(icon_map != null) {
			initWebLinkButton();
			topView.addView(webLinkButton);
		}
		return topView;
	}
	
	/**
	 *  Add web link button to gallery top layout.
	 */
	private void initWebLinkButton() {
		// Copies every icon_map entry into iconMap and decodes the info and cart icons from the
		// local material directory.
		if (icon_map != null) {
			for (Iterator<String> iterator = icon_map.keys(); iterator.hasNext();) {
				String key = iterator.next();
				try {
					iconMap.put(key, icon_map.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					if (key.equals(IC_INFO))
						infoBtnImage = new BitmapDrawable(BitmapFactory.decodeFile(getLocalImagePath(icon_map.getString(IC_INFO))));
					if (key.equals(IC_CART))
						cartBtnImage = new BitmapDrawable(BitmapFactory.decodeFile(getLocalImagePath(icon_map.getString(IC_CART))));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// The info icon is the default background and the cart icon the fallback;
			// setButtonLayout swaps them per photo by icon_tag, and the button stays hidden until
			// then.
			webLinkButton = new Button(context);
			if (infoBtnImage != null)
				webLinkButton.setBackgroundDrawable(infoBtnImage);
			else if (cartBtnImage != null)
				webLinkButton.setBackgroundDrawable(cartBtnImage);
			webLinkButton.setLayoutParams(getLayoutParams("webLinkBtnParams"));
			webLinkButton.setOnClickListener(buttonClickListener);
			webLinkButton.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Make views of image switcher.
	 * @return return a view that is from ViewFactory, the image switcher's view.
	 */
	public View makeView() {
		// The switcher's child spans the screen width minus one arrow button; switchImage replaces
		// the fixed 3000 px height with per-photo params through switcherImageView, which holds
		// the view made last.
		int width = screen_width - arrowBtnWidth;
		switcherImageView = new ImageView(context);
		FrameLayout.LayoutParams galleryParams = new FrameLayout.LayoutParams(width, 3000);
		galleryParams.gravity = Gravity.CENTER;
		switcherImageView.setLayoutParams(galleryParams);
		return switcherImageView;
	}

	/**
	 * Switch between each images.
	 * @param position
	 * @param showGalleryFlag
	 * @param direct
	 */
	private void switchImage(final int position, boolean showGalleryFlag, int direct) {
		// Shows a photo from cache or starts loading it. direct 1 means moving backward and 2
		// forward, as sent by the buttons and swipes, while 0 leaves the thumbnail selection
		// alone; showGalleryFlag false, as on thumbnail clicks and load callbacks, also skips
		// scrolling the strip.
		Log.d("show","switchImage, position = " + position);
		if(webLinkButton != null && webLinkButton.isShown())
			webLinkButton.setVisibility(View.INVISIBLE);
		// Counts calls per position; the load callback switches again only while this entry
		// exists, and releaseImage removes it for far positions.
		if (handlerMap.get(position) == null)
			handlerMap.put(position, 0);
		else
			handlerMap.put(position, handlerMap.get(position) + 1);
		// Only the thumbnail for the target position keeps its highlight visible.
		for (int i = 0; i < photoGallery.getCount(); i++) {
			if (bottomImageAdapter.getHighlightImage(i) != null) {
				if (i != position)
					bottomImageAdapter.getHighlightImage(i).setVisibility(View.INVISIBLE);
				else
					bottomImageAdapter.getHighlightImage(i).setVisibility(View.VISIBLE);
			}
		}
		// Caption views are re-added below only for photos that have a description.
		topLayout.removeView(descriptionBgView);
		topLayout.removeView(descriptionText);
		if (showGalleryFlag) {
			// The visible thumbnail window is selection to selection+4. Moving backward past the
			// window puts the target at its right end: with selection 3 and position 2, 2-4 = -2,
			// which is clamped to 0.
			if(direct == 1){
				if(position >= photoGallery.getSelectedItemPosition() + GALLERYPHOTONUMBER){
					photoGallery.setSelection(position);
				}
				if(position < photoGallery.getSelectedItemPosition()){
					if((position-GALLERYPHOTONUMBER+1) < 0)
						photoGallery.setSelection(0);
					else
						photoGallery.setSelection(position-GALLERYPHOTONUMBER+1);
				}
				// Covers the wrap from the first photo to the last: the strip is positioned so the
				// last five thumbnails are visible.
				if(position == photoGallery.getCount()-1 && photoGallery.getSelectedItemPosition() != position){
					photoGallery.setSelection(photoGallery.getCount()-GALLERYPHOTONUMBER);
				}
			}else if(direct == 2){
				if(position >= photoGallery.getSelectedItemPosition() + GALLERYPHOTONUMBER ||
						position < photoGallery.getSelectedItemPosition()){										
					if(position == 0)
						photoGallery.setSelection(0);
					else
						photoGallery.setSelection(position);
				}
			}			
		}
		try {
			Log.d("show", "icon_tag, position = " + position);
			// Without an icon map there is no web-link button, so the photo is laid out as one
			// without a link.
			if (webLinkButton != null && galleryPhotoInfo.getJSONObject(position).has("icon_tag")) {
				hasWebLink = true;
			} else {
				hasWebLink = false;
			}
			setButtonLayout(position);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Drawable drawable = null;
		// On a cache miss a loader is started, and drawable stays null unless the callback has
		// already cached one, so the loading image is shown.
		if (drawableMap.get(position) == null) {
			final AsyncImageView switcherImg = new AsyncImageView(context);
			try {
				switcherImg.setImage(galleryPhotoInfo.getJSONObject(position).getString("url"));
				// When the photo arrives, the callback caches it and, if it is still the current
				// photo, calls switchImage again, which now finds the cached drawable.
				TriggerHandler positionHandler = new TriggerHandler(position) {
					public void handleMessage(Message m) {
						if (isInFront) {
							Bitmap bmp = switcherImg.getImageBitmap();
							if (bmp != null && drawableMap != null) {
								Drawable drawable_select= new BitmapDrawable(bmp);
								drawableMap.put(position, drawable_select);
							}
							if (position == imageSwitcherPosition && handlerMap.get(position) != null) {
								switchImage(position, false, 0);
								Log.d("show", "call switchImage, position = " + position);
							}
						}
					}
				};
				switcherImg.setSizeHandler(positionHandler);
				switcherImageMap.put(position, switcherImg);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			drawable = drawableMap.get(position);
		} else {
			drawable = drawableMap.get(position);
		}
		if (drawable != null) {
			loadingImage.setVisibility(View.INVISIBLE);
			// Fits the photo into the screen width minus one arrow width. On a 720 px screen the
			// width is 576: a 1000x500 photo gets 576x288, a 500x1000 photo in a 900 px top layout
			// gets 450x900, and in a 1400 px top layout it would need 700 px, so it is clamped to
			// 576x1152.
			imageScaleWidth = screen_width - screen_width / 5;
			int actual_width = drawable.getIntrinsicWidth();
			int actual_height = drawable.getIntrinsicHeight();
			FrameLayout.LayoutParams layoutParams;
			if (actual_width*actual_height != 0) {
				if (actual_width > actual_height) {
					imageScaleHeight = imageScaleWidth * actual_height / actual_width;
				} else {
					imageScaleHeight = topLayoutHeight;
					imageScaleWidth = imageScaleHeight * actual_width / actual_height;
					if (imageScaleWidth > screen_width - screen_width / 5) {
						imageScaleWidth = screen_width - screen_width / 5;
						imageScaleHeight = imageScaleWidth * actual_height / actual_width;
					}
				}
				// The first size computed for a position is reused until releaseImage drops it.
				if (layoutParamMap.get(position) == null) {
					layoutParams = new FrameLayout.LayoutParams(imageScaleWidth, imageScaleHeight);
					layoutParams.gravity = Gravity.CENTER;
					layoutParamMap.put(position, layoutParams);
				} else
					layoutParams = layoutParamMap.get(position);
			} else {// Invalid image.
				// A zero dimension keeps the last scaled width and lets the height wrap its
				// content.
				if (layoutParamMap.get(position) == null) {
					layoutParams = new FrameLayout.LayoutParams(imageScaleWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
					layoutParams.gravity = Gravity.CENTER;
					layoutParamMap.put(position, layoutParams);
				} else
					layoutParams = layoutParamMap.get(position);
			}
			switcherImageView.setAdjustViewBounds(true);
			switcherImageView.setLayoutParams(layoutParams);
			imageSwitcher.setImageDrawable(drawable);
			// Set here and also in the loading branch, so the load callback can tell whether its
			// photo is still current.
			imageSwitcherPosition = position;
			try {
				if (galleryPhotoInfo.getJSONObject(position).has("description")) {
					descriptionText.setText(galleryPhotoInfo.getJSONObject(position).getString("description"));
					descriptionText.setLayoutParams(getLayoutParams("description"));
					descriptionText.setTextColor(Color.parseColor("#ffffff"));
					topLayout.addView(descriptionText);
					topLayout.addView(descriptionBgView);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			imageSwitcher.setImageDrawable(drawable);
			loadingImage.setVisibility(View.VISIBLE);
			imageSwitcherPosition = position;
		}
		// Keeps the arrows and the caption above the newly set image.
		backButton.bringToFront();
		nextButton.bringToFront();
		descriptionText.bringToFront();
		// Trims caches after every switch, always keeping the current photo.
		releaseImage();
	}

	// Returns the last path segment of the photo URL, so a URL path of /img/p1.jpg gives p1.jpg;
	// the result is null when the url key is missing or the URL is malformed.
	private String getFileName(int position) {
		String name = null;
		String url = null;
		try {
			url = galleryPhotoInfo.getJSONObject(position).getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (url != null) {
			try {
				String img_file = new URL(url).getFile();
				File file = new File(img_file);
				name = file.getName();
			} catch (MalformedURLException e) {
				e.printStackTrace();
				name = null;
			}
		}
		return name;
	}

	// Saves the current photo into the photo directory. The strip is scrolled first so that the
	// current photo is in the visible window, where its download-finished marker is shown.
	private void downloadPhotoTask() {
		final int photoPosition = imageSwitcherPosition;
		int position = imageSwitcherPosition;
		if(position < photoGallery.getSelectedItemPosition() ||
				position >= photoGallery.getSelectedItemPosition() + GALLERYPHOTONUMBER){
			photoGallery.setSelection(photoPosition);
		}
		Handler downloadHandler = new Handler() {
			public void handleMessage(Message m) {
				// At 100 percent the marker fades in over one second. A background thread then
				// waits one second and posts message 1 to a main-thread handler, which fades the
				// marker out and clears the in-progress flag.
				if (m.what == AsyncImageView.COPY_INPROGRESS) {
					if (m.arg1 == 100) {
						final AlphaAnimation alpha_in = new AlphaAnimation(0, 1);
						final AlphaAnimation alpha_out = new AlphaAnimation(1, 0);
						alpha_in.setDuration(1000);
						alpha_out.setDuration(1000);
						bottomImageAdapter.getDownloadFinishImage(photoPosition).startAnimation(alpha_in);
						bottomImageAdapter.getDownloadFinishImage(photoPosition).setVisibility(View.VISIBLE);
						final Handler handler = new Handler() {
							public void handleMessage(Message m) {
								switch (m.what) {
									case 1:
										bottomImageAdapter.getDownloadFinishImage(photoPosition).startAnimation(alpha_out);
										bottomImageAdapter.getDownloadFinishImage(photoPosition).setVisibility(View.INVISIBLE);
										downloadMap.put(photoPosition, false);
										break;
								}
							}
						};
						Thread thread = new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(1000);
									Message msg = handler.obtainMessage();
									msg.what = 1;
									handler.sendMessage(msg);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						};
						thread.start();
					}
				} else if (m.what == AsyncImageView.COPY_FINISHED) {
					Thread thread = new Thread() {
						@Override
						public void run() {
							@SuppressWarnings("unused")
							SingleMediaScanner scanner = new SingleMediaScanner(context, new File(AiRpassManagement.getPhotoBasePath(), getFileName(photoPosition)));
						}
					};
					thread.start();
				} else if (m.what == AsyncImageView.COPY_FAILED) {
					AlertDialog alertDialog = setDialog("下載失敗", "照片尚未載入完成");
					alertDialog.show();
					downloadMap.put(photoPosition, false);
				} else if (m.what == AsyncImageView.FILE_NOTREADY) {
					AlertDialog alertDialog = setDialog("下載失敗", "請重新下載");
					alertDialog.show();
					downloadMap.put(photoPosition, false);
				}
			}
		};
		// The flag blocks a second save of the same photo while one is running; it relies on
		// setGallery having added an entry for every position.
		if (!downloadMap.get(photoPosition)) {
			switcherImageMap.get(position).copyTo(AiRpassManagement.getPhotoBasePath(), downloadHandler, true, false);
			downloadMap.put(photoPosition, true);
		}
	}

	// Opens the photo's about_url in a viewer; without that key the exception leaves url null and
	// nothing happens. The tap is reported before the intent starts.
	private void doIntentWebLink() {
		int position = imageSwitcherPosition;
		String url = null;
		try {
			url = galleryPhotoInfo.getJSONObject(position).getString("about_url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (url != null) {
			AiRpassFeedback.feedbackWithCurrentTarget("USER_TAP_ON_WEB_URL_GALLERY_OVERLAY", "url", url);
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			context.startActivity(i);
			ARViewActivity.setDismissOverlay(false);
		}
	}

	// Builds a one-button dialog; the button's empty listener only lets the dialog close.
	private AlertDialog setDialog(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		return builder.create();
	}

	// Maps a layout name to new params. bgImageLayout is matched ignoring case and the rest
	// exactly, and an unknown name returns null.
	private FrameLayout.LayoutParams getLayoutParams(String type) {
		FrameLayout.LayoutParams params = null;
		if (type.equals("topLayout")) {
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, topLayoutHeight);
			params.gravity = Gravity.TOP;
			params.topMargin = 10;
			params.bottomMargin = 10;
		} else if (type.equals("bottomLayout")) {
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, bottomLayoutHeight);
			params.gravity = Gravity.BOTTOM;
		} else if (type.equalsIgnoreCase("bgImageLayout")) {
			params = new FrameLayout.LayoutParams(bgImgScaleWidth, bottomLayoutHeight);
			params.gravity = Gravity.BOTTOM;
		} else if (type.equals("backBtnParams")) {
			params = new FrameLayout.LayoutParams(arrowBtnWidth, arrowBtnWidth);
			params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
		} else if (type.equals("nextBtnParams")) {
			params = new FrameLayout.LayoutParams(arrowBtnWidth, arrowBtnWidth);
			params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		} else if (type.equals("downloadBtnParams")) {
			params = new FrameLayout.LayoutParams(functionBtnWidth, functionBtnWidth);
			params.gravity = Gravity.TOP;
			// Function buttons sit in one row: on a 720 px screen with 120 px buttons, download
			// starts at 300, share at 450 and web link at 150, each 30 px apart.
			params.leftMargin = screen_width / 2 - functionBtnWidth / 2;
			params.topMargin = 15;
		} else if (type.equals("shareBtnParams")) {
			params = new FrameLayout.LayoutParams(functionBtnWidth, functionBtnWidth);
			params.gravity = Gravity.TOP;
			params.leftMargin = screen_width / 2 + functionBtnWidth / 2 + 30;
			params.topMargin = 15;
		} else if (type.equals("bubbleImageLayout")) {
			// The bubble spans the space between the arrow buttons; its height keeps the
			// image's aspect ratio, or 130/418 of the width when the image size is unknown.
			int bubble_width = screen_width - arrowBtnWidth * 2 - 30;
			int bubble_height = (bubbleHeight * bubbleWidth != 0) ? bubble_width * bubbleHeight / bubbleWidth : bubble_width * 130 / 418;
			params = new FrameLayout.LayoutParams(bubble_width, bubble_height);
			params.gravity = Gravity.CENTER;
		} else if (type.equals("bubbleTextLayout")) {
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);			
			params.gravity = Gravity.CENTER;
		}else if (type.equals("galleryParams")) {			
			// Thumbnail size here uses three margins: a 720 px screen gives (720-60)/5 = 132,
			// margin 142 and left_margin -558, so the gallery is 1278 px wide and starts 558 px
			// left of the screen. Its centre falls at x = 81, so the centered selection sits at
			// the left edge and the next four thumbnails follow it.
			int photo_size = (screen_width-(GALLERYMARGIN*3)) / GALLERYPHOTONUMBER;
			int margin = photo_size + 10;
			int left_margin = -(margin * (GALLERYPHOTONUMBER-1) - 10);
			FrameLayout.LayoutParams galleryParams = new FrameLayout.LayoutParams(screen_width - left_margin, photo_size);
			galleryParams.gravity = Gravity.BOTTOM;
			// Copying through the MarginLayoutParams constructor keeps the width and height, and
			// gravity is then set again.
			params = new FrameLayout.LayoutParams((ViewGroup.MarginLayoutParams)galleryParams);
			params.gravity = Gravity.BOTTOM;
			params.setMargins(left_margin, 0, 0, 0);
		} else if (type.equals("overlay")) {
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM;
		} else if (type.equals("description")) {
			params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.LEFT | Gravity.BOTTOM;
			// Places the caption inside the photo's scaled box: with a 576x288 photo in a 720x900
			// area, the side margins are 82 and the bottom margin is 316, so the text ends 10 px
			// above the photo's bottom.
			params.leftMargin = ((screen_width - imageScaleWidth) / 2) + 10;
			params.rightMargin = ((screen_width - imageScaleWidth) / 2) + 10;
			params.bottomMargin = ((topLayoutHeight - imageScaleHeight) / 2) + 10;
		} else if (type.equals("webLinkBtnParams")) {
			params = new FrameLayout.LayoutParams(functionBtnWidth, functionBtnWidth);
			params.gravity = Gravity.TOP;
			params.leftMargin = screen_width / 2 - functionBtnWidth / 2 - 30 - functionBtnWidth;
			params.topMargin = 15;
		} else if (type.equals("downloadAllLayout")) {
			params = new FrameLayout.LayoutParams(screen_width, screen_height);
			params.gravity = Gravity.CENTER;
		}
		return params;
	}

	/**
	 * Bubble animation
	 */
	private void doBubbleAnimation() {
		// Loads the bubble image. Once its size is known, the image and text are added to the top
		// layout and fade in over one second, and a thread posts a message after two seconds that
		// fades them out. Both views stay attached but invisible.
		final AsyncImageView fullBubbleImage = new AsyncImageView(context);
		final TextView fullBubbleText = new TextView(context);
		final AlphaAnimation alpha_in = new AlphaAnimation(0, 1);
		alpha_in.setDuration(1000);
		final AlphaAnimation alpha_out = new AlphaAnimation(1, 0);
		alpha_out.setDuration(1000);
		@SuppressLint("HandlerLeak")
		Handler bubbleSizeHandler = new Handler() {
			public void handleMessage(Message m) {
				// The natural size feeds the bubble layout: on a 720 px screen the bubble is
				// 720-288-30 = 402 px wide, so a 418x130 image gets 402*130/418 = 125 px of
				// height.
				bubbleWidth = fullBubbleImage.getImageBitmap().getWidth();
				bubbleHeight = fullBubbleImage.getImageBitmap().getHeight();
				fullBubbleImage.setLayoutParams(getLayoutParams("bubbleImageLayout"));
				fullBubbleText.setLayoutParams(getLayoutParams("bubbleTextLayout"));
				// The parent check keeps a repeated size callback from adding and animating the
				// bubble again.
				if (fullBubbleImage.getParent() == null && fullBubbleText.getParent() == null) {
					topLayout.addView(fullBubbleImage);
					topLayout.addView(fullBubbleText);
					fullBubbleImage.startAnimation(alpha_in);
					fullBubbleText.startAnimation(alpha_in);
					fullBubbleImage.setVisibility(View.VISIBLE);
					fullBubbleText.setVisibility(View.VISIBLE);
					final Handler handler = new Handler() {
						public void handleMessage(Message m) {
							switch (m.what) {
								case 1:
									fullBubbleImage.startAnimation(alpha_out);
									fullBubbleImage.setVisibility(View.INVISIBLE);
									fullBubbleText.startAnimation(alpha_out);
									fullBubbleText.setVisibility(View.INVISIBLE);
									break;
							}
						}
					};
					Thread thread = new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(2000);
								Message msg = handler.obtainMessage();
								msg.what = 1;
								handler.sendMessage(msg);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					};
					thread.start();
				}
			}
		};
		// Nothing loads unless both values exist; toplayoutInitialize calls this only when both
		// flags are set.
		if (bubbleImageUrl != null && bubbleText != null) {
			fullBubbleImage.setImage(bubbleImageUrl);
			fullBubbleImage.setSizeHandler(bubbleSizeHandler);
			fullBubbleText.setText(bubbleText);
			fullBubbleText.setTextColor(Color.parseColor("#ffffff"));
		}
	}

	// Handler that records a position when it is constructed; the callback in switchImage reads
	// its captured position instead of this field.
	public class TriggerHandler extends Handler {
		protected int position;

		public TriggerHandler(int position) {
			this.position = position;
		}
	}

	/**
	 * Set gallery background color
	 */
	public void setThumbnailBackground(FrameLayout layout) {
		// Without a bg color, a semitransparent black is used.
		int def_rgb_r = 0, def_rgb_g = 0, def_rgb_b = 0, def_rgb_a = 90;
		// Any missing r, g, b or a key throws and falls back to the default colour.
		if (hasThumbnailBgColor && thumbnailBgColor != null) {
			try {
				int rgb_r = thumbnailBgColor.getInt("r");
				int rgb_g = thumbnailBgColor.getInt("g");
				int rgb_b = thumbnailBgColor.getInt("b");
				int rgb_a = thumbnailBgColor.getInt("a");
				layout.setBackgroundColor(Color.argb(rgb_a, rgb_r, rgb_g, rgb_b));
			} catch (JSONException e) {
				layout.setBackgroundColor(Color.argb(def_rgb_a, def_rgb_r, def_rgb_g, def_rgb_b));
			}
		} else {
			layout.setBackgroundColor(Color.argb(def_rgb_a, def_rgb_r, def_rgb_g, def_rgb_b));
		}
	}

	/**
	 * Set overlay to an image view
	 * @param layout
	 */
	public void setThumbnailOverlay(FrameLayout layout) {
		// The overlay is laid across the bottom and brought to the front so it draws over the
		// thumbnails.
		if (thumbnailOverlayUrl != null) {
			AsyncImageView overlay = new AsyncImageView(context);
			overlay.setImage(thumbnailOverlayUrl);
			overlay.setScaleType(ImageView.ScaleType.FIT_END);
			overlay.setLayoutParams(getLayoutParams("overlay"));
			layout.addView(overlay);
			overlay.bringToFront();
		}
	}

	// Draws the translucent band behind the caption, spanning the photo's scaled width and ending
	// one pixel below the photo's bottom edge; with a 576x288 photo in a 720x900 area it runs from
	// x 72 to 648 and down to y 595.
	private class DrawView extends View {
		Paint paint = new Paint();

		public DrawView(Context context) {
			super(context);
		}

		@Override
		public void onDraw(Canvas canvas) {
			int left, top, right, bottom;
			bottom = ((topLayoutHeight - imageScaleHeight) / 2) + imageScaleHeight + 1;
			left = (screen_width - imageScaleWidth) / 2;
			// The top edge sits the caption's height plus 20 px above the bottom, so the band
			// follows the text's measured height.
			top = bottom - descriptionText.getHeight() - 20;
			right = screen_width - left;
			paint.setStrokeWidth(0);
			paint.setColor(Color.argb(90, 0, 0, 0));
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}

	// --------------------------------------------------------------------------------
	// Setter and getter
	// --------------------------------------------------------------------------------
	public static JSONArray getGalleryPhotoInfo() {
		return galleryPhotoInfo;
	}

	public static String getThumbnailBgImageUrl() {
		return thumbnailBgImageUrl;
	}

	public static JSONObject getThumbnailBgColor() {
		return thumbnailBgColor;
	}

	public static String getThumbnailOverlayUrl() {
		return thumbnailOverlayUrl;
	}
	
	public static JSONObject getIconMap() {
		return icon_map;
	}
	
	public static String getmaterialBase() {
		return materialBase;
	}

	public static boolean hasThumbnailBgImageUrl() {
		return hasThumbnailBgImageUrl;
	}

	public static boolean hasThumbnailBgColor() {
		return hasThumbnailBgColor;
	}

	public static boolean hasThumbnailOverlayUrl() {
		return hasThumbnailOverlayUrl;
	}

	public static boolean hasThumbnailMask() {
		return hasThumbnailMask;
	}

	public static int getBottomLayoutHeight() {
		return bottomLayoutHeight;
	}

	public static int getBgImgScaleWidth() {
		return bgImgScaleWidth;
	}

	public static int getBgImgActualWidth() {
		return bgImgActualWidth;
	}

	public static int getBgImgActualHeight() {
		return bgImgActualHeight;
	}

	public static int getFunctionBtnWidth() {
		return functionBtnWidth;
	}

	public static int getBubbleWidth() {
		return bubbleWidth;
	}

	public static int getBubbleHeight() {
		return bubbleHeight;
	}

	public static int getTopLayoutHeight() {
		return topLayoutHeight;
	}

	public static int getImageScaleHeight() {
		return imageScaleHeight;
	}

	// Portrait derives the size from the screen height: a 1280 px tall screen gives (1280-100)/9 =
	// 131; landscape and any other value return photoSize.
	public static int getPhotoSize(int screenOrientation) {
		int size = photoSize;
		if (screenOrientation == portrait)// Portrait
			size = (int) ((screen_height - 100) / (1.5 * GALLERYPHOTONUMBER + 1.5));
		else if (screenOrientation == landscape)// Landscape
			size = photoSize;
		return size;
	}

	public static int getArrowBtnWidth() {
		return arrowBtnWidth;
	}

	public static int getGALLERYPHOTONUMBER() {
		return GALLERYPHOTONUMBER;
	}

	// Decodes an image from the app's assets; on an IOException the result is null.
	protected Bitmap loadBitmapFromApk(String imageName) {
		InputStream inputStream;
		Bitmap bitmap = null;
		try {
			inputStream = (context).getAssets().open(imageName, AssetManager.ACCESS_BUFFER);
			BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
			bitmap = BitmapFactory.decodeStream(bufferedStream);
			bufferedStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	// Swipes are measured only by the horizontal distance between touch down and up; returning
	// true on down is needed to receive the up event.
	private View.OnTouchListener imageSwitcherOnTouchListener = new View.OnTouchListener() {
		int downX, upX;

		public boolean onTouch(View v, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				downX = (int) event.getX();
				return true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				upX = (int) event.getX();
				int index;
				// Swipes of more than 50 px move by one photo. A touch with no horizontal movement
				// opens the full-screen gallery at the current photo, and one that drifts less
				// than a swipe stays on it.
				if ((upX - downX) > 50) {
					// A rightward swipe goes back with direct 1, and -1 wraps to the last photo.
					index = imageSwitcherPosition - 1;
					if (index >= 0 && index < photoGallery.getCount()) {
						switchImage(index, true, 1);
					} else if (index < 0) {
						switchImage(photoGallery.getCount() - 1, true, 1);
					} else if (index == photoGallery.getCount()) {
						switchImage(0, true, 1);
					}
				} else if ((downX - upX) > 50) {
					// A leftward swipe goes forward with direct 2, and reaching the count wraps to
					// photo 0.
					index = imageSwitcherPosition + 1;
					if (index >= 0 && index < photoGallery.getCount()) {
						switchImage(index, true, 2);
					} else if (index < 0) {
						switchImage(photoGallery.getCount() - 1, true, 2);
					} else if (index == photoGallery.getCount()) {
						switchImage(0, true, 2);
					}
				} else if ((upX - downX) == 0) {
					// The full-screen view gets the current position and the whole trackable JSON;
					// clearing isInFront stops pending loads from caching or switching again.
					Intent intent = new Intent();
					intent.setClass(getContext(), PhotoGalleryFullScreen.class);
					Bundle bundle = new Bundle();
					bundle.putInt("photoPosition", imageSwitcherPosition);
					intent.putExtra("json", trackable.toString());
					intent.putExtras(bundle);
					isInFront = false;
					context.startActivity(intent);
					ARViewActivity.setDismissOverlay(true);
					releaseImage();
				} else {
					index = imageSwitcherPosition;
					if (index >= 0 && index < photoGallery.getCount()) {
						switchImage(index, true, 0);
					} else if (index < 0) {
						switchImage(photoGallery.getCount() - 1, true, 0);
					} else if (index == photoGallery.getCount()) {
						switchImage(0, true, 0);
					}
				}
				return true;
			} else {
				return false;
			}
		}
	};

	/**
	 * OnItemClickListener of downside gallery.
	 * listen position and run switchImage
	 */
	private AdapterView.OnItemClickListener miniGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
		// Skips the photo already shown and the invalid position -1; showGalleryFlag false leaves
		// the strip where it is.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (imageSwitcherPosition != position && position != -1) {
				switchImage(position, false, 0);
			}
		}
	};

	/**
	 * OnItemSelectedListener of down side gallery.
	 * Listen the selected event and call releaseImage()
	 */
	private AdapterView.OnItemSelectedListener miniGalleryOnItemSelectedListener = new AdapterView.OnItemSelectedListener() {
		// Scrolling the strip changes the selection, so caches outside the new window are freed.
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			releaseImage();
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
	};

	private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// Arrows wrap around: back from 0 goes to the last photo, and next from the last photo
			// goes to 0.
			if (v == backButton) {
				if (imageSwitcherPosition > 0) {
					switchImage(imageSwitcherPosition - 1, true, 1);
				} else {
					switchImage(photoGallery.getCount() - 1, true, 1);
				}
			} else if (v == nextButton) {
				if (imageSwitcherPosition < galleryPhotoInfo.length() - 1) {
					switchImage(imageSwitcherPosition + 1, true, 2);
				} else {
					switchImage(0, true, 2);
				}
			} else if (v == downloadButton) {
				downloadPhotoTask();
				// Save and share taps are reported as feedback events right after the task starts.
				AiRpassFeedback.feedbackWithCurrentTarget("USER_DID_SAVE_PHOTO_TO_ALBUM_OVERLAY");
			} else if (v == shareButton) {
				sharePhotoTask();
				AiRpassFeedback.feedbackWithCurrentTarget("USER_PREPARE_SHARE_GALLERY_OVERLAY");
			} else if (v == webLinkButton) {
				doIntentWebLink();
			}
		}
	};

	/**
	 * Check the photo opening is during the range that should be displayed.
	 * If it isn't, re-handle it. Release the memory resources.
	 */
	private void releaseImage() {
		// Uses two windows around the strip selection s. Thumbnail resources and handlerMap
		// entries outside max(s-5,0) to s+4 are freed, and cached photos, sizes and loaders
		// outside s-1 to current+2 are dropped; the current photo is never released. With s = 10
		// and current 12, thumbnails 5 to 14 and photos 9 to 14 are kept.
		int nowSelect = photoGallery.getSelectedItemPosition();
		int left = nowSelect-GALLERYPHOTONUMBER; 
		if(left < 0)
			left = 0;
		for(int i = 0; i < photoGallery.getCount(); i++){
			if((i >= 0 && i < left) || i >= nowSelect + GALLERYPHOTONUMBER){
				if(i != imageSwitcherPosition){
					bottomImageAdapter.releasePositionResources(i);
					if(handlerMap.get(i) != null)
						handlerMap.remove(i);
				}
			}
			if((i >= 0 && i < nowSelect-1) || i >imageSwitcherPosition+2){
				if(i != imageSwitcherPosition){
					if(layoutParamMap.get(i) != null)
						layoutParamMap.remove(i);
					if(drawableMap.get(i) != null)
						drawableMap.remove(i);
					if(switcherImageMap.get(i) != null)
						switcherImageMap.remove(i);
				}
			}
		}
		// Requests a garbage collection after the references are dropped.
		System.gc();
	}

	// Resets the same static state as release without needing an instance, leaving the
	// screen-derived sizes untouched.
	public static void releaseRes() {
		photoGallery = null;
		galleryPhotoInfo = null;
		thumbnailBgImageUrl = null;
		thumbnailBgColor = null;
		thumbnailOverlayUrl = null;
		imageScaleWidth = 0;
		imageScaleHeight = 0;
		bgImgActualWidth = 0;
		bgImgActualHeight = 0;
		photoSize = 0;
		hasThumbnailBgImageUrl = false;
		hasThumbnailBgColor = false;
		hasThumbnailOverlayUrl = false;
		hasThumbnailMask = false;
	}

	private void sharePhotoTask() {
		// Sharing settings start from the trackable and are overridden by the current photo's own
		// keys; a missing key keeps the earlier value.
		boolean allow_edit_sharing_message = false;
		String sharing_message = null;
		String sharing_tip = null;
		String related_url = null;
		
		try {
			if (trackable.has("allow_edit_sharing_message"))
				allow_edit_sharing_message = trackable.getBoolean("allow_edit_sharing_message");
			if (trackable.has("sharing_message"))
				sharing_message = trackable.getString("sharing_message");
			if (trackable.has("sharing_tip"))
				sharing_tip = trackable.getString("sharing_tip");
			if (trackable.has("related_url"))
				related_url = trackable.getString("related_url");
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// Shares only when the current photo's loader reports the image ready; otherwise it only
		// logs.
		if (switcherImageMap.get(imageSwitcherPosition).isImageReady()) {
			ARLog.d("image ready !!! can share to facebook.");
			
			try {
				if (galleryPhotoInfo.getJSONObject(imageSwitcherPosition).has("allow_edit_sharing_message")) {
					try {
						allow_edit_sharing_message = galleryPhotoInfo.getJSONObject(imageSwitcherPosition).getBoolean("allow_edit_sharing_message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (galleryPhotoInfo.getJSONObject(imageSwitcherPosition).has("sharing_message")) {
					try {
						sharing_message = galleryPhotoInfo.getJSONObject(imageSwitcherPosition).getString("sharing_message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (galleryPhotoInfo.getJSONObject(imageSwitcherPosition).has("sharing_tip")){
					try {
						sharing_tip = galleryPhotoInfo.getJSONObject(imageSwitcherPosition).getString("sharing_tip");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (galleryPhotoInfo.getJSONObject(imageSwitcherPosition).has("related_url")) {
					try {
						related_url = galleryPhotoInfo.getJSONObject(imageSwitcherPosition).getString("related_url");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}			

			try {
				// The local copy path joins the image directory with the URL path, so a URL path
				// of /img/p1.jpg gives the image path followed by /img/p1.jpg.
				String img_file = new URL(galleryPhotoInfo.getJSONObject(imageSwitcherPosition).getString("url")).getFile();
				File file = new File(img_file);
				String name = file.getName();
				String parent = file.getParent();
				String path = AiRpassManagement.getImagePath() + parent + File.separator + name;
				ARLog.d("PhotoGallery, AiRpassManagement.getImagePath()  = " + AiRpassManagement.getImagePath());
             	Intent intent = new Intent();
			    intent.setClass(getContext(), FacebookSharing.class);
			    Bundle bundle = new Bundle();			
			    bundle.putString("local_image_path", path);
			    bundle.putInt("share_type", FacebookSharing.ShareType.Photo_Local.getValue());
			    bundle.putBoolean("allow_edit_sharing_message", allow_edit_sharing_message);
			    if (sharing_message != null)
			    	bundle.putString("sharing_message", sharing_message);
			    if (sharing_tip != null)
			    	bundle.putString("sharing_tip", sharing_tip);
			    if (related_url != null)
			    	bundle.putString("related_url", related_url);
			    intent.putExtras(bundle);
				ARViewActivity.setDismissOverlay(false);
			    context.startActivity(intent);					
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			ARLog.d("image not ready !!! can't share to facebook.");
		}
	}
	
	// Joins the material directory and a file name with the platform separator.
	private String getLocalImagePath(String file_name) {
		return materialBase + File.separator + file_name;
	}
	
	// With a link, the button takes the icon named by icon_tag and becomes visible; a tag other
	// than info or cart keeps the current icon. Without a link, download and share get their
	// default positions back and the link button is hidden.
	private void setButtonLayout(int position) {
		if (hasWebLink) {
			try {
				String webLinkType = galleryPhotoInfo.getJSONObject(position).getString("icon_tag");
				if (webLinkType.equals(IC_INFO))
					webLinkButton.setBackgroundDrawable(infoBtnImage);
				else if (webLinkType.equals(IC_CART))
					webLinkButton.setBackgroundDrawable(cartBtnImage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			webLinkButton.setVisibility(View.VISIBLE);
			Log.d("show", "webLinkButton visible");
		} else {
			downloadButton.setLayoutParams(getLayoutParams("downloadBtnParams"));
			shareButton.setLayoutParams(getLayoutParams("shareBtnParams"));
			if(webLinkButton != null)
				webLinkButton.setVisibility(View.INVISIBLE);
		}
	}

	// True only when an active network exists and reports itself connected.
	private boolean checkNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		return netInfo != null && netInfo.isConnected();
	}

	// Recursively sets enabled on every descendant; the group itself is left unchanged.
	public static void enableDisableViewGroup(ViewGroup viewGroup, boolean enabled) {
		int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View view = viewGroup.getChildAt(i);
			view.setEnabled(enabled);
			if (view instanceof ViewGroup) {
				enableDisableViewGroup((ViewGroup) view, enabled);
			}
		}
	}
}
