/*
 * Runs a full-screen photo viewer: one gallery photo fills the screen in an ImageSwitcher, with a
 * thumbnail strip along the bottom, download and share buttons at the top and an optional web-link
 * button. The photo list and the strip's styling come from static getters on PhotoGallery, and an
 * intent "json" extra is parsed into trackable for sharing and web links. switchImage is the
 * central path. It highlights and scrolls the strip, then shows the cached full-size drawable, or
 * an hourglass while an AsyncImageView loads it, prefetches the neighbours and calls releaseImage
 * to drop entries far from the selection. Loader callbacks arrive through Handlers, fill
 * drawableMap and, for the photo still on screen, call switchImage again.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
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

import tw.net.quavalin.airpass.ar.PhotoGalleryImageAdapter.GalleryType;

/**
 * Implements ViewSwitcher.ViewFactory so the ImageSwitcher built in layoutInitialize calls
 * makeView for its child image views.
 */
@SuppressLint("UseSparseArrays")
public class PhotoGalleryFullScreen extends BaseActivity implements ViewSwitcher.ViewFactory {
    /**
     * Portrait count of thumbnails treated as one visible window when deciding whether to scroll
     * the strip and which thumbnails to release; landscape code uses 8 in the same places.
     */
    private static final int GALLERYPHOTONUMBER = 5;
    /**
     * Keys looked up in the icon map, and values compared with a photo's "icon_tag" to pick the
     * web-link button image.
     */
    private static final String IC_INFO = "info";
    private static final String IC_CART = "cart";
    /**
     * Values returned by getScreenOrientation, and also passed to PhotoGallery.getPhotoSize.
     */
    private static final int potrait_mode = 1;
    private static final int landscape_mode = 2;
    /**
     * -1 marks "not yet read", so layoutInitialize takes the position from the intent only on the
     * first build; a rebuild after rotation keeps the photo being viewed.
     */
    private int photoPosition = -1;
    /**
     * Index of the photo currently in the switcher; both branches of switchImage set it, and
     * download, share and web-link actions read it.
     */
    private int imageSwitcherPosition = 0;
    /**
     * Counts chrome toggles: an even value means the strip and buttons are visible, and
     * showMiniGallery hides them when it is even and shows them when it is odd, with callers
     * incrementing it afterwards.
     */
    private int click = 0;
    /**
     * Shared 500 ms fades (durations set in layoutInitialize) used to show and hide the strip and
     * buttons.
     */
    private AlphaAnimation alpha_in = new AlphaAnimation(0.0f, 1.0f);
    private AlphaAnimation alpha_out = new AlphaAnimation(1.0f, 0.0f);
 
    private ViewGroup bottomLayout;
    private ImageView downloadImage;
    /**
     * Static, so the photo list and strip outlive a single activity instance; onBackPressed sets
     * both back to null.
     */
    private static JSONArray galleryPhotoInfo;
    private static ThumbnailGallery photoGallery;
    private FrameLayout photoGalleryLayout;
    private FrameLayout.LayoutParams galleryParams;
    private ImageSwitcher imageSwitcher;
    private ImageView switcherImageView;
    private Button downloadButton,shareButton;
    private ImageView loadingImage;
    private PhotoGalleryImageAdapter bottomImageAdapter;
    
    /**
     * Per position, true while a copy to the photo folder is under way; downloadPhotoTask refuses
     * a second copy until a callback resets it to false.
     */
    private HashMap<Integer,Boolean> downloadMap = new HashMap<Integer,Boolean>();
    /**
     * Cache of decoded full-size photos keyed by position; switchImage shows from it and
     * releaseImage trims it.
     */
    @SuppressLint("UseSparseArrays")
	private HashMap<Integer,Drawable> drawableMap = new HashMap<Integer,Drawable>();
    /**
     * Loader views keyed by position; download copies from them and share checks isImageReady on
     * them, so each needs an entry for the current position.
     */
    private HashMap<Integer,AsyncImageView> switcherImageMap = new HashMap<Integer,AsyncImageView>();
    /**
     * Counts switchImage calls per position; the loader callback re-displays a photo only while
     * its entry exists, and releaseImage removing the entry cancels that redisplay.
     */
    private HashMap<Integer,Integer> handlerMap = new HashMap<Integer,Integer>();
    /**
     * Set in onResume and cleared in onPause; every loader callback drops its result while this is
     * false.
     */
    private boolean isInFront = false;
    
    // Thumbnail image variables
    private int screen_width, screen_height;
    /**
     * Zero means "not yet fetched from PhotoGallery"; the getters run on first use and the values
     * are then reused.
     */
    private int photoSize, bottomLayoutHeight, bgImgScaleWidth;
    private int bgImgActualHeight, bgImgActualWidth, backgroundImgHeight, imageScaleHeight;
    private boolean hasThumbnailOverlayUrl, hasThumbnailBgImageUrl, hasThumbnailBgColor;
    private String thumbnailBgImageUrl;
    private String thumbnailOverlayUrl;    
    private String materialBase;
    private JSONObject thumbnailBgColor, trackable;
    private JSONObject icon_map = null;
    private Drawable infoBtnImage = null;
    private Drawable cartBtnImage = null;
    private Button webLinkButton = null;
    private boolean hasWebLink = false;
    private TextView descriptionText;
    private DrawView descriptionBgView;
    /**
     * String copy of every entry of icon_map, filled by initWebLinkButton.
     */
    private HashMap<String,String> iconMap = new HashMap<String,String>();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        layoutInitialize();
    }
    
    /**
     * Builds the whole view tree in an order the code depends on: screen size first, because
     * orientation and every layout size derive from it, then the switcher (whose factory creates
     * switcherImageView), the buttons, hourglass and description views, and last the bottom strip,
     * whose setGallery calls switchImage and needs all of those to exist.
     */
    private void layoutInitialize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;
        try{
            Bundle bundle = this.getIntent().getExtras();
            if (bundle != null) {
                String json = bundle.getString("json");
                if (json != null) {
                    try {
                        trackable = new JSONObject(json);
                    } catch (JSONException e) {
                        ARLog.d("JSONObject trackable ERROR");
                    }
                }
                // Bundle.getInt returns 0 when the key is absent, so a missing extra opens the
                // first photo; an intent without extras or any exception also falls back to 0.
                if (photoPosition < 0) {
                    photoPosition = bundle.getInt("photoPosition");
                }
            }
            else {
                photoPosition = 0;
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            photoPosition = 0;
        }
        
        imageSwitcherPosition = photoPosition;
        // Each value is fetched once; the static photo list survives into later instances until
        // onBackPressed clears it.
        if (galleryPhotoInfo == null) {
            galleryPhotoInfo = PhotoGallery.getGalleryPhotoInfo();
        }
        if (thumbnailBgImageUrl == null)
            thumbnailBgImageUrl = PhotoGallery.getThumbnailBgImageUrl();
        if (thumbnailBgColor == null)
            thumbnailBgColor = PhotoGallery.getThumbnailBgColor();
        if (thumbnailOverlayUrl == null)
            thumbnailOverlayUrl = PhotoGallery.getThumbnailOverlayUrl();
        if (icon_map == null)
            icon_map = PhotoGallery.getIconMap();
        if (materialBase == null)
            materialBase = PhotoGallery.getmaterialBase();
        
        hasThumbnailBgImageUrl = PhotoGallery.hasThumbnailBgImageUrl();
        hasThumbnailBgColor = PhotoGallery.hasThumbnailBgColor();
        // The background image size is read only when a background URL exists, leaving both at 0
        // otherwise so the scaled height below is skipped.
        if (bgImgActualHeight == 0 && hasThumbnailBgImageUrl && thumbnailBgImageUrl != null)
            bgImgActualHeight = PhotoGallery.getBgImgActualHeight();
        if (bgImgActualWidth == 0 && hasThumbnailBgImageUrl && thumbnailBgImageUrl != null)
            bgImgActualWidth = PhotoGallery.getBgImgActualWidth();
        // Scales the background image to screen width keeping its aspect: screen 720 wide, image
        // 1080x300 gives 720*300/1080 = 200 px high.
        if(bgImgActualHeight != 0 && bgImgActualWidth != 0)
            backgroundImgHeight = screen_width * bgImgActualHeight/bgImgActualWidth;
        
        
        // On the first build the black root frame is added to the content view; on a rebuild the
        // same frame is reused, emptied beforehand by onConfigurationChanged.
        if (photoGalleryLayout == null) {
            photoGalleryLayout= new FrameLayout(this);
            photoGalleryLayout.setBackgroundColor(Color.BLACK);
            addContentView(photoGalleryLayout, getLayoutParams("layout"));
        }
        else {
            photoGalleryLayout.setLayoutParams(getLayoutParams("layout"));
        }
        
        
        // A new switcher each build; setFactory makes it call makeView right away, which assigns
        // switcherImageView before switchImage uses it.
        imageSwitcher = new ImageSwitcher(this);
        imageSwitcher.setVisibility(View.INVISIBLE);
        imageSwitcher.setFactory(this);
        imageSwitcher.setInAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_in));
        imageSwitcher.setOutAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        imageSwitcher.setOnTouchListener(imageSwitcherOnTouchListener);
        imageSwitcher.setLayoutParams(getLayoutParams("layout"));
        photoGalleryLayout.addView(imageSwitcher);
        
        
        // Button images are decoded from the APK assets by loadBitmapFromApk; both buttons share
        // one click listener that tells them apart by identity.
        downloadButton = new Button(this);
        shareButton = new Button(this);
        
        downloadButton.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("photo_download.png")));
        shareButton.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("photo_share.png")));
        
        downloadButton.setLayoutParams(getLayoutParams("downloadBtnParams"));
        downloadButton.setOnClickListener(buttonClickListener);
        
        shareButton.setLayoutParams(getLayoutParams("shareBtnParams"));
        shareButton.setOnClickListener(buttonClickListener);
        
        photoGalleryLayout.addView(downloadButton);
        photoGalleryLayout.addView(shareButton);
        
        
        // The web-link button exists only when an icon map was supplied. Everything else that
        // touches webLinkButton checks it for null, or hasWebLink, which is set only with it.
        if (icon_map != null) {
            initWebLinkButton();
            photoGalleryLayout.addView(webLinkButton);
        }
        
        
        // The hourglass is a square one sixth of the shorter screen side: 720x1280 portrait gives
        // 120 px.
        FrameLayout.LayoutParams layout;
        if(getScreenOrientation() == potrait_mode)
            layout = new FrameLayout.LayoutParams(screen_width/6, screen_width/6);
        else
            layout = new FrameLayout.LayoutParams(screen_height/6, screen_height/6);
            
        layout.gravity = Gravity.CENTER;
        loadingImage = new ImageView(PhotoGalleryFullScreen.this);
        loadingImage.setImageDrawable(new BitmapDrawable(loadBitmapFromApk("hourglass.png")));
        loadingImage.setLayoutParams(layout);
        photoGalleryLayout.addView(loadingImage);
        loadingImage.setVisibility(View.INVISIBLE);
        
        descriptionText = new TextView(this);
        descriptionBgView = new DrawView(this);
        
        alpha_in.setDuration(500);
        alpha_out.setDuration(500);
        // Fades the photo area in over 500 ms as it becomes visible.
        imageSwitcher.startAnimation(alpha_in);
        imageSwitcher.setVisibility(View.VISIBLE);
        
        descriptionText.setLayoutParams(getLayoutParams("description"));
        descriptionText.setTextColor(Color.parseColor("#ffffff"));
        photoGalleryLayout.addView(descriptionText);
        descriptionText.bringToFront();
        
        
        // Built last because setGallery inside it calls switchImage, which touches loadingImage,
        // descriptionText and switcherImageView created above.
        bottomLayout = getBottomLayout();
        photoGalleryLayout.addView(bottomLayout);
    }
    
  
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
        // remove all Views in photoGalleryLayout.
        photoGalleryLayout.removeAllViews();
    
        // initialize again.
        layoutInitialize();
    }
    
    /**
     * Returns FrameLayout params for a named element, sized from screen_width and screen_height
     * for the current orientation; a name not listed here yields null.
     */
    private FrameLayout.LayoutParams getLayoutParams(String type) {
        FrameLayout.LayoutParams params = null;
         
        if (type.equals("layout")) {
            params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
            params.gravity = Gravity.CENTER;
        }
        else if (type.equals("bottomLayout")) {
            // Strip height comes from PhotoGallery once and is then reused by this branch and the
            // two below.
            if (bottomLayoutHeight == 0)
                bottomLayoutHeight = PhotoGallery.getBottomLayoutHeight();
            params = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT,bottomLayoutHeight);
            params.gravity = Gravity.BOTTOM;
        }
        else if (type.equals("bgImageLayout")) {
            if(getScreenOrientation() == potrait_mode) {
                if (bgImgScaleWidth == 0)
                    bgImgScaleWidth = PhotoGallery.getBgImgScaleWidth();
                if (bottomLayoutHeight == 0)
                    bottomLayoutHeight = PhotoGallery.getBottomLayoutHeight();
                params = new FrameLayout.LayoutParams(bgImgScaleWidth, bottomLayoutHeight);
            }
            else {
                // In landscape the background keeps its full scaled height and a negative bottom
                // margin pushes it below the screen edge: height 200, strip 120 gives
                // -(200-120-30) = -50, so 150 px stay visible.
                params = new FrameLayout.LayoutParams(screen_width, backgroundImgHeight);
                if (bottomLayoutHeight == 0)
                    bottomLayoutHeight = PhotoGallery.getBottomLayoutHeight();
                params.bottomMargin = -(backgroundImgHeight-bottomLayoutHeight-30);
            }
            params.gravity = Gravity.BOTTOM; 
        }
        else if (type.equals("downloadBtnParams")) {
            // Centres the download button horizontally: portrait 720 wide gives a 120 px button at
            // left 360-60 = 300, top 15.
            if(getScreenOrientation() == potrait_mode) {
                params = new FrameLayout.LayoutParams(screen_width/6,screen_width/6);
                params.gravity = Gravity.TOP;
                params.leftMargin = screen_width/2-screen_width/6/2;
                params.topMargin = 15;
            }
            else {
                params = new FrameLayout.LayoutParams(screen_height/6,screen_height/6);
                params.gravity = Gravity.TOP;
                params.leftMargin = (screen_width/2-screen_height/6/2);
                params.topMargin = 10;
            }
        }
        else if(type.equals("shareBtnParams")) {
            // Places share to the right of download with a 30 px gap (40 in landscape): portrait
            // 720 wide gives left 360+60+30 = 450.
            if(getScreenOrientation() == potrait_mode) {
                params = new FrameLayout.LayoutParams(screen_width/6,screen_width/6);
                params.gravity = Gravity.TOP;
                params.leftMargin = screen_width/2+screen_width/6/2+30;
                params.topMargin = 15;
            }
            else {
                params = new FrameLayout.LayoutParams(screen_height/6,screen_height/6);
                params.gravity = Gravity.TOP;
                params.leftMargin = (screen_width/2+screen_height/6/2+40);
                params.topMargin = 10;
            }
        }
        else if (type.equals("galleryParams")) {
            // Portrait thumbnail cell w = (720-60)/5 = 132, step 142; the strip is widened by four
            // steps minus 10 (720+558 = 1278) and shifted left by the same 558 px through a
            // negative left margin.
            if(getScreenOrientation() == potrait_mode) {
                Integer w = Integer.valueOf((screen_width-60)/5);
                Integer margin = Integer.valueOf(w+10);
                FrameLayout.LayoutParams galleryParams = 
                    new FrameLayout.LayoutParams(screen_width+((margin)*4-10),w);  // <--modify the gallery length when portrait mode model
                galleryParams.gravity = Gravity.BOTTOM;
                
                // The copy takes width, height and margins from galleryParams; gravity is set
                // again on the copy before the margins are replaced.
                params = new FrameLayout.LayoutParams(
                        (ViewGroup.MarginLayoutParams) galleryParams);
                params.gravity = Gravity.BOTTOM;  // <--modify the gallery position when portrait mode model
                params.setMargins(-((margin)*4-10), 0,0,0);
            }
            else {
                // Landscape uses seven cells: 1280 wide gives w = (1280-80)/7 = 171 and step 181,
                // width 1280+1086 = 2366, left margin -1086, height photoSize+10.
                Integer w = Integer.valueOf((screen_width-80)/7);
                Integer margin = Integer.valueOf(w+10);
                FrameLayout.LayoutParams galleryParams = 
                        new FrameLayout.LayoutParams(screen_width+(margin*6), photoSize+10);  // <--modify the gallery length when landscape mode model
                galleryParams.gravity = Gravity.BOTTOM;
                
                params = new FrameLayout.LayoutParams(
                        (ViewGroup.MarginLayoutParams) galleryParams);
                params.gravity = Gravity.BOTTOM;  // <--modify the gallery position when landscape mode model
                params.setMargins(-(margin*6), 0,0,0);
            }       
        }
        else if (type.equals("overly")) {
            if(getScreenOrientation() == potrait_mode) {
                params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            }
            else {
                params = new FrameLayout.LayoutParams(screen_height, LayoutParams.WRAP_CONTENT);
            }
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            
        }
        else if (type.equals("description")) {
            // Height of the displayed photo, capped at the screen height; set by switchImage.
            int height;
            if(imageScaleHeight > screen_height)
                height = screen_height;
            else
                height = imageScaleHeight;
            
            params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.BOTTOM | Gravity.LEFT;
            params.leftMargin = 20;
            params.rightMargin = 20;
            // Puts the text just above the lower edge of the vertically centred photo: screen
            // 1280, photo 540 high gives (1280-540)/2+10 = 380; landscape uses a fixed 13.
            if(getScreenOrientation() == potrait_mode)
                params.bottomMargin = ((screen_height-height)/2+10) ;
            else
                params.bottomMargin = 13;
        }
        else if (type.equals("webLinkBtnParams")) {
            // Places the web-link button left of download with the same gap: portrait 720 wide
            // gives 360-60-30-120 = 150, so the three buttons sit at 150, 300 and 450.
            if(getScreenOrientation() == potrait_mode) {
                int functionBtnWidth = (screen_width)/6;
                params = new FrameLayout.LayoutParams(functionBtnWidth,functionBtnWidth);
                params.gravity = Gravity.TOP;
                params.leftMargin = ((screen_width)/2-functionBtnWidth/2-30-functionBtnWidth);
                params.topMargin = 15;
            }
            else {
                int functionBtnWidth = (screen_height)/6;
                params = new FrameLayout.LayoutParams(functionBtnWidth, functionBtnWidth);
                params.gravity = Gravity.TOP;
                params.leftMargin = ((screen_width)/2-functionBtnWidth/2-40-functionBtnWidth);
                params.topMargin = 10;
            }
        }
        
        return params;
    }
    
    /**
     * Stacks, in drawing order, the background, the thumbnail strip and, when PhotoGallery reports
     * one, the overlay on top.
     */
    private ViewGroup getBottomLayout() {
        FrameLayout bottomLayout = new FrameLayout(this);
        
        // Set Thumbnail background
        setThumbnailBackground(bottomLayout);
        
        // Set mini thumbnail gallery
        setGallery(bottomLayout);
        
        // Set thumbnail overly
        hasThumbnailOverlayUrl = PhotoGallery.hasThumbnailOverlayUrl(); 
        if(hasThumbnailOverlayUrl)
            setThumbnailOverlay(bottomLayout);
        
        return bottomLayout;
    }
    
    /**
     * Picks one of three backgrounds: a remote image when a URL exists, else a JSON colour, else
     * translucent black (alpha 90 of 255). Only the last two give bottomLayout the bottom-anchored
     * strip params; with an image the image view carries its own bottom gravity.
     */
    public void setThumbnailBackground(FrameLayout bottomLayout) {
        int def_rgb_r = 0;
        int def_rgb_g = 0;
        int def_rgb_b = 0;
        int def_rgb_a = 90;
        
        if (hasThumbnailBgImageUrl && thumbnailBgImageUrl != null) {
            AsyncImageView background = new AsyncImageView(this);
                
            background.setImage(thumbnailBgImageUrl);
            background.setScaleType(ScaleType.FIT_END);
            background.setAdjustViewBounds(true);
            background.setLayoutParams(getLayoutParams("bgImageLayout"));
                
            bottomLayout.addView(background);
            
        }
        else if (hasThumbnailBgColor && thumbnailBgColor != null) {
        
            bottomLayout.setLayoutParams(getLayoutParams("bottomLayout"));
            
            // Set default transparency
            int rgb_a = def_rgb_a;
            int rgb_r = def_rgb_r;
            int rgb_g = def_rgb_g;
            int rgb_b = def_rgb_b;
                
            // The four channels are read in sequence; if any key is missing or not an int, getInt
            // throws and all four fall back to the defaults, including channels already read.
            try {
                rgb_r = thumbnailBgColor.getInt("r");
                rgb_g = thumbnailBgColor.getInt("g");
                rgb_b = thumbnailBgColor.getInt("b");
                rgb_a = thumbnailBgColor.getInt("a");
                
                bottomLayout.setBackgroundColor(Color.argb(rgb_a, rgb_r, rgb_g, rgb_b));
            }
            catch(JSONException e) {
                bottomLayout.setBackgroundColor(Color.argb(def_rgb_a, def_rgb_r, def_rgb_g, def_rgb_b));
            }
        }
        else {
            bottomLayout.setLayoutParams(getLayoutParams("bottomLayout"));
            bottomLayout.setBackgroundColor(Color.argb(def_rgb_a, def_rgb_r, def_rgb_g, def_rgb_b));
        }
    }
    
    /**
     * Builds the strip with one adapter item per photo, selects photoPosition before calling
     * switchImage so its scroll checks start from that selection, and marks every position as not
     * downloading.
     */
    private void setGallery(FrameLayout bottomLayout) {
        photoGallery = new ThumbnailGallery(this);
        bottomImageAdapter = new PhotoGalleryImageAdapter(this, galleryPhotoInfo, galleryPhotoInfo.length(), GalleryType.MiniGallery);

        // photoSize is requested for the orientation of the first build and reused afterwards
        // while non-zero.
        if (getScreenOrientation() == potrait_mode) {
            if (photoSize == 0)
                photoSize = PhotoGallery.getPhotoSize(potrait_mode);
        }
        else {
            if (photoSize == 0)
                photoSize = PhotoGallery.getPhotoSize(landscape_mode);
        }
         
        bottomImageAdapter.setWidth(photoSize);
        bottomImageAdapter.setHeight(photoSize);
        photoGallery.setSpacing(20);
        photoGallery.setAdapter(bottomImageAdapter);
        photoGallery.setUnselectedAlpha(1.0f);
        photoGallery.setOnItemClickListener(miniGalleryOnItemClickListener);
        
        photoGallery.setLayoutParams(getLayoutParams("galleryParams"));
        // Selection is set before the selected-item listener is attached.
        photoGallery.setSelection(photoPosition);
        photoGallery.setOnItemSelectedListener(miniGalleryOnItemSelectedListener);
        // Displays the opening photo without scrolling the strip again (direction 0).
        switchImage(imageSwitcherPosition, true, 0);
        
        // downloadPhotoTask unboxes these entries, so each position needs one; a rebuild resets
        // all of them to false.
        for(int i =0; i<photoGallery.getCount(); i++) {
            downloadMap.put(i, false);
        }
        bottomLayout.addView(photoGallery);
    }
    
    /**
     * Adds the overlay image above everything else in the strip when a URL is available.
     */
    public void setThumbnailOverlay(FrameLayout bottomLayout) {
        if(thumbnailOverlayUrl != null) {
            AsyncImageView overlay = new AsyncImageView(this);
    
            overlay.setImage(thumbnailOverlayUrl);
            overlay.setAdjustViewBounds(true);
            overlay.setScaleType(ScaleType.FIT_XY);
            
            overlay.setLayoutParams(getLayoutParams("overly"));

            bottomLayout.addView(overlay);
            overlay.bringToFront();
        }
    }
    
    /**
     * A thumbnail tap switches the main photo without scrolling the strip, then shows the web-link
     * button when the photo now shown has an "icon_tag" and hides it otherwise.
     */
    private OnItemClickListener miniGalleryOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                long id) {
            // Skips re-displaying the photo already shown; -1 is the invalid position AdapterView
            // uses.
            if (imageSwitcherPosition != position && position != -1) {
                switchImage(position, false, 0);
            }
            
            try {
                if(webLinkButton != null && galleryPhotoInfo.getJSONObject(imageSwitcherPosition).has("icon_tag")) { 
                    hasWebLink = true;
                    webLinkButton.setVisibility(View.VISIBLE);
                } 
                else {
                    if (webLinkButton != null) {
                        hasWebLink = false;
                        webLinkButton.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };
    
    
    /**
     * Any change of strip selection, including scrolling, trims caches around the new selection.
     */
    private OnItemSelectedListener miniGalleryOnItemSelectedListener = new AdapterView.OnItemSelectedListener(){
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position,
                long id) {
            releaseImage();
        }
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
        
    };
    
    /**
     * Detects horizontal swipes on the main photo: returning true on ACTION_DOWN is needed to
     * receive the matching ACTION_UP, and the distance between the two decides the action.
     */
    private OnTouchListener imageSwitcherOnTouchListener = new OnTouchListener(){
        int downX;
        int upX;
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                downX = (int)(event.getX());
                return true;
            }
            else if(event.getAction() == MotionEvent.ACTION_UP) {
                upX = (int)(event.getX());
                
                int j = 0;
                // Finger moved right by more than 50 px: step back one photo, wrapping from 0 to
                // the last one, with direction 1 for the strip scroll logic.
                if(upX - downX > 50) {              // to left
                    j = imageSwitcherPosition - 1;
                    if (j < 0)
                        switchImage(photoGallery.getCount() - 1, true, 1);
                    else
                        switchImage(j, true, 1);
                    // A swipe hides the strip and buttons if they are showing (click even) and
                    // leaves them hidden otherwise.
                    if (click % 2 == 0) {
                        showMiniGallery();
                        click++;
                    }
                }
                else if(downX - upX > 50) {         // to right
                    j = imageSwitcherPosition + 1;
                    if (j >= photoGallery.getCount())
                        switchImage(0, true, 2);
                    else
                        switchImage(j, true, 2);
                    if (click % 2 == 0) {
                        showMiniGallery();
                        click++;
                    }
                }
                else if(upX - downX ==0) {          // click
                    showMiniGallery();
                    click++;
                }
                
                return true;
            }
            return false;
        }
    };
    
    /**
     * Shows photo position. showGalleryFlag lets it scroll the strip to keep the thumbnail in
     * view; direct is 1 for a backward step, 2 for forward and 0 for no scrolling. Each call also
     * prefetches both neighbours and ends by trimming caches.
     */
    public void switchImage(int position, boolean showGalleryFlag, int direct) {   
        int i =0;
        
        // Only acts on a button that is currently shown: kept visible while click is still 0,
        // hidden once the chrome has been toggled.
        if (webLinkButton != null && webLinkButton.isShown()) {
            if (click == 0)
                webLinkButton.setVisibility(View.VISIBLE);
            else
                webLinkButton.setVisibility(View.INVISIBLE);
        }

        // Recording the call creates the handlerMap entry that the loader callback below checks
        // before re-displaying.
        if (handlerMap.get(position) == null)
            handlerMap.put(position, 0);
        else
            handlerMap.put(position, handlerMap.get(position)+1);
            
        // Highlights only the target thumbnail; the adapter returns null for positions whose views
        // do not exist, so those are skipped.
        while(i < photoGallery.getCount())
        {
            if (bottomImageAdapter.getHighlightImage(i) != null) {
                if(i != position)
                    bottomImageAdapter.getHighlightImage(i).setVisibility(View.INVISIBLE);
                else
                    bottomImageAdapter.getHighlightImage(i).setVisibility(View.VISIBLE);
            }
            i++;
        }
        // Description views are removed on every switch and added back below only when the new
        // photo has a "description", so a photo without one shows no text.
        photoGalleryLayout.removeView(descriptionBgView);
        photoGalleryLayout.removeView(descriptionText);
        Drawable drawable;
        if (showGalleryFlag) {
            // Backward step with a five-thumbnail window starting at the selected item: past the
            // window selects position; before it selects position-4 (not below 0) so it lands at
            // the window's right end, e.g. selected 10, position 9 selects 5. For the last photo
            // not yet selected, count-5 is selected.
            if (direct == 1) {                  // direction to left
                if(position >= photoGallery.getSelectedItemPosition()+GALLERYPHOTONUMBER)
                    photoGallery.setSelection(position);
                if(position < photoGallery.getSelectedItemPosition()) {
                    if(position-4 < 0)
                        photoGallery.setSelection(0);
                    else
                        photoGallery.setSelection(position-4); 
                }
                if(position == photoGallery.getCount()-1 && photoGallery.getSelectedItemPosition() != position)
                    photoGallery.setSelection(photoGallery.getCount()-GALLERYPHOTONUMBER);
            }
            else if (direct == 2) {             // direction to right
                // Forward step: a target outside the window [selected, selected+5) becomes the new
                // selection.
                if(position >= photoGallery.getSelectedItemPosition()+GALLERYPHOTONUMBER || position < photoGallery.getSelectedItemPosition()) {
                    if(position == 0)
                        photoGallery.setSelection(0);
                    else
                        photoGallery.setSelection(position);
                }
            }
        }
        
        // Cache miss: start a loader for the photo URL. Its callback caches the bitmap and, if
        // this position is still on screen and its handlerMap entry survives, calls switchImage
        // again, which then finds the drawable.
        if (drawableMap.get(position) == null) {
            AsyncImageView switcherImg_select = new AsyncImageView(this);
            try {
                switcherImg_select.setImage(galleryPhotoInfo.getJSONObject(position).getString("url"));
                // Inside the anonymous handler, position resolves to the TriggerHandler field set
                // from the constructor, which equals this call's position.
                TriggerHandler positionHandler = new TriggerHandler(position) {
                    public void handleMessage(Message m) {
                        if (isInFront) {
                            Bitmap bmp = switcherImg_select.getImageBitmap();
                            if (bmp != null) {
                                Drawable drawable_select = new BitmapDrawable(bmp);
                                drawableMap.put(position, drawable_select);
                            }
                            if (position == imageSwitcherPosition) {
                                if (handlerMap.get(position) != null)
                                    switchImage(position, false, 0);
                            }
                        }
                    }
                };
                switcherImg_select.setSizeHandler(positionHandler);

                switcherImageMap.put(position, switcherImg_select);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        
            // Right after creating the loader the cache is normally still empty, so this leads to
            // the hourglass branch below.
            drawable = drawableMap.get(position);
        }
        else {
            drawable = drawableMap.get(position);
        }   
        
        // Sizes the photo view to fit the screen keeping aspect ratio; a zero width or height
        // falls back to full width with wrap-content height.
        if (drawable != null) {
            loadingImage.setVisibility(View.INVISIBLE);
            
            int actual_width = drawable.getIntrinsicWidth();
            int actual_height = drawable.getIntrinsicHeight();
            FrameLayout.LayoutParams params;
            
            if(getScreenOrientation() == potrait_mode) {
                if (actual_width * actual_height == 0)  {
                    params = new FrameLayout.LayoutParams(screen_width, LayoutParams.WRAP_CONTENT);
                }
                else {
                    int p_width, p_height;
                    
                    // Portrait 720x1280 examples: 1600x1200 gives 720x540; 900x1600 gives w =
                    // 1280*900/1600 = 720, not over 720, so 720x1280; a square gives 720x720.
                    if (actual_width > actual_height) {
                        p_width = screen_width;
                        p_height = (screen_width * actual_height/ actual_width);
                        
                    }
                    else if (actual_width < actual_height) {
                        int w = (screen_height * actual_width / actual_height);
                        if (w > screen_width) {
                            p_width = screen_width;
                            p_height = (screen_width * actual_height / actual_width);
                        }
                        else {
                            p_width = w;
                            p_height = screen_height;
                        }
                    }
                    else {
                        p_width = screen_width;
                        p_height = screen_width;
                    }
                    
                    // Saved for the description text and DrawView, which place themselves at the
                    // photo's lower edge.
                    imageScaleHeight = p_height;
                    params = new FrameLayout.LayoutParams(p_width, p_height);
                }
            }
            else {
                if(actual_width * actual_height == 0) {
                    params = new FrameLayout.LayoutParams(screen_width, LayoutParams.WRAP_CONTENT);
                }
                else {
                    int l_width, l_height;
                    // Landscape 1280x720: 1600x900 gives 1280x720; 1200x1000 gives 1280x1066, over
                    // 720, so it becomes 864x720; a square gives 720x720.
                    if (actual_width > actual_height) {
                        l_width = screen_width;
                        l_height = (screen_width * actual_height/ actual_width);
                        if (l_height > screen_height) {
                            l_height = screen_height;
                            l_width = (screen_height * actual_width / actual_height);
                        }
                    }
                    else if (actual_width < actual_height) {
                        int w = (screen_height * actual_width / actual_height);
                        if (w > screen_width) {
                            l_width = screen_width;
                            l_height = (screen_width * actual_height / actual_width);
                        }
                        else {
                            l_width = w;
                            l_height = screen_height;
                        }
                    }
                    else {
                        l_width = screen_height;
                        l_height = screen_height;      
                    }
                    
                    imageScaleHeight = l_height;
                    params = new FrameLayout.LayoutParams(l_width, l_height);
                }
            }
            
            // Adds the caption and its translucent backing only for photos with a "description";
            // any exception just leaves them off.
            try {
                if(galleryPhotoInfo.getJSONObject(position).has("description")) {
                    descriptionText.setText(galleryPhotoInfo.getJSONObject(position).getString("description"));
                    descriptionText.setLayoutParams(getLayoutParams("description"));
                    descriptionText.setTextColor(Color.parseColor("#ffffff"));
                    photoGalleryLayout.addView(descriptionText);
                    photoGalleryLayout.addView(descriptionBgView);
                }
                
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            // Raises the caption, then the strip, so the strip is drawn above the caption and
            // photo.
            descriptionText.bringToFront();
            bottomLayout.bringToFront();
            params.gravity = Gravity.CENTER;
            switcherImageView.setAdjustViewBounds(true);
            switcherImageView.setLayoutParams(params);
            imageSwitcher.setImageDrawable(drawable);
            
            // Position recorded only after the new photo is in place; the web-link state below
            // reads it through setButtonLayout.
            imageSwitcherPosition = position;
            
            try {
                if (webLinkButton != null && galleryPhotoInfo.getJSONObject(position).has("icon_tag"))
                    hasWebLink = true;
                else
                    hasWebLink = false;
                
                setButtonLayout();
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            // Nothing cached yet: clear the switcher and show the hourglass; recording the
            // position lets the loader callback recognise it as still current.
            imageSwitcher.setImageDrawable(drawable);
            loadingImage.setVisibility(View.VISIBLE);
            imageSwitcherPosition = position;
        }
        
        // Prefetches the previous photo into drawableMap; neighbour callbacks only cache and do
        // not re-display.
        if(position - 1 >= 0) {
            if (drawableMap.get(position-1) == null) {
                final int p = position - 1;
                final AsyncImageView switcherImg_before = new AsyncImageView(this);
                Handler handler = new Handler() {
                    public void handleMessage(Message m) { 
                        if (isInFront) {
                            Bitmap bmp = switcherImg_before.getImageBitmap();
                            if (bmp != null) {
                                Drawable drawable_before = new BitmapDrawable(bmp);
                                drawableMap.put(p, drawable_before);
                            }
                        } 
                    }
                };
                 
                try {
                    switcherImg_before.setImage(galleryPhotoInfo.getJSONObject(position-1).getString("url"));
                    switcherImg_before.setSizeHandler(handler);
                    switcherImageMap.put(p, switcherImg_before);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        
        // Prefetches the next photo; past the last photo getJSONObject throws JSONException, which
        // is caught and leaves no loader stored.
        if (drawableMap.get(position+1) == null) {
            final int p = position + 1;
            final AsyncImageView switcherImg_after = new AsyncImageView(this);
            Handler handler = new Handler() {
                public void handleMessage(Message m) {
                    if (isInFront) {
                        Bitmap bmp = switcherImg_after.getImageBitmap();
                        if (bmp != null) {
                            Drawable drawable_after = new BitmapDrawable(bmp);
                            drawableMap.put(p, drawable_after);
                        }
                    }
                }
            };
            try {
                switcherImg_after.setImage(galleryPhotoInfo.getJSONObject(position+1).getString("url"));
                switcherImg_after.setSizeHandler(handler);
                switcherImageMap.put(p, switcherImg_after);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        // Remembers the position for onPause and onSaveInstanceState, then drops cache entries far
        // from the current selection.
        photoPosition = position;
        releaseImage();
    }
    
    @Override
    public View makeView() {
        switcherImageView = new ImageView(this); 
        if(getScreenOrientation() == potrait_mode) {
            if (galleryParams == null)
                galleryParams = new FrameLayout.LayoutParams(screen_width, 2000);
        }
        else {
            if (galleryParams == null)
                galleryParams = new FrameLayout.LayoutParams(2000, screen_height);
        }
        galleryParams.gravity = Gravity.CENTER;
        switcherImageView.setLayoutParams(galleryParams);
        return switcherImageView;
    }
    
    /**
     * Derives orientation from the stored screen size rather than the system configuration; equal
     * width and height counts as landscape.
     */
    private int getScreenOrientation() {
        int orientation;
         
        if(screen_width<screen_height) {
            orientation = potrait_mode;
        }
        else {
            orientation = landscape_mode;
        }
        
        return orientation;
    }
    
    /**
     * Decodes an image bundled in the app's assets; returns null if the asset cannot be opened or
     * decoded.
     */
    protected Bitmap loadBitmapFromApk(String imageName) {
        Bitmap bitmap = null;  
        InputStream inputStream = null;  

        try {
            inputStream = getAssets().open(imageName, AssetManager.ACCESS_BUFFER);
            BufferedInputStream bufferedStream = new BufferedInputStream(inputStream);
            bitmap = BitmapFactory.decodeStream(bufferedStream);
        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return bitmap;
    }
    
    /**
     * Dispatches by comparing the clicked view with each button; download and share also log a
     * feedback event after starting their task.
     */
    private OnClickListener buttonClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if(v == downloadButton) {
                downloadPhotoTask();
                AiRpassFeedback.feedbackWithCurrentTarget("USER_DID_SAVE_PHOTO_TO_ALBUM_FULLSCREEN");
            }
            else if(v == shareButton) {
                sharePhotoTask();
                AiRpassFeedback.feedbackWithCurrentTarget("USER_PREPARE_SHARE_GALLERY_FULLSCREEN");
            }
            else if(v == webLinkButton) {
                doIntentWebLink();
            }
        }
    };
    
    /**
     * Copies the shown photo to the device photo folder. The position is captured now so later
     * swipes do not redirect the callbacks, and the strip scrolls to show its thumbnail (window 5
     * in portrait, 8 in landscape), where the finish indicator appears.
     */
    private void downloadPhotoTask() {
        final int position = imageSwitcherPosition;
        
        int offset = 0;
        if(getScreenOrientation() == potrait_mode)
            offset = GALLERYPHOTONUMBER;
        else if(getScreenOrientation() == landscape_mode)
            offset = 8;
           
        if(position < photoGallery.getSelectedItemPosition() || position >= photoGallery.getSelectedItemPosition() + offset) {
            photoGallery.setSelection(position);
        }
            
        Handler h = new Handler() {
            public void handleMessage(Message m) {
                // At 100 percent the thumbnail's finish image fades in over 1 s; a background
                // thread waits 1 s and posts what=1 to the inner handler, which fades it out and
                // clears the download flag.
                if (m.what == AsyncImageView.COPY_INPROGRESS) {
                    downloadImage = bottomImageAdapter.getDownloadFinishImage(position);           
                    if(m.arg1 == 100) {
                        AlphaAnimation alpha_in = new AlphaAnimation(0.0f, 1.0f);
                        AlphaAnimation alpha_out = new AlphaAnimation(1.0f, 0.0f);
                        alpha_in.setDuration(1000);
                        alpha_out.setDuration(1000);
                        if(downloadImage != null) {
                            downloadImage.startAnimation(alpha_in);
                            downloadImage.setVisibility(View.VISIBLE);
                        }
                        Handler handler = new Handler() {
                            public void handleMessage(Message m) {
                                switch(m.what) {
                                case 1:
                                    if(downloadImage != null) {
                                        downloadImage.startAnimation(alpha_out);
                                        downloadImage.setVisibility(View.INVISIBLE);
                                            
                                        downloadMap.put(position,false);
                                    }
                                break;
                                }
                            }
                        };
                        Thread thread = new Thread() {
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
                }
                else if (m.what == AsyncImageView.COPY_FINISHED) {
                    Thread thread = new Thread() {
                        public void run() {     
                            new SingleMediaScanner(PhotoGalleryFullScreen.this, new File(AiRpassManagement.getPhotoBasePath(),getFileName(position)));  
                        }  
                    };
                    thread.start();
                }
                else if (m.what == AsyncImageView.COPY_FAILED) {
                    setDialog("下載失敗","照片尚未載入完成").show();
                    downloadMap.put(position,false);
                    ARLog.d("PhotoGallery, 下載失敗，照片尚未載入完成。");
                }
                else if (m.what == AsyncImageView.FILE_NOTREADY) {
                    setDialog("下載失敗","請重新下載").show();
                    downloadMap.put(position,false);
                    ARLog.d("PhotoGallery, 下載失敗。");
                }
            }
        };
        // Starts a copy only when none is running for this position; requires a loader for the
        // position in switcherImageMap.
        if (!downloadMap.get(position)) {
            switcherImageMap.get(position).copyTo(AiRpassManagement.getPhotoBasePath(), h, true, false);
            downloadMap.put(position, true);
        }   
    }
      
    /**
     * Builds an alert with one positive button; its empty handler leaves the default dismiss on
     * click as the only effect.
     */
    private AlertDialog setDialog(String title, String msg) {
        AlertDialog.Builder builder;
        
        builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                
            }
        });
        
        return builder.create();
    }
    
    /**
     * Returns the last path segment of the photo URL: file part "/a/b/pic.jpg" gives "pic.jpg";
     * URL.getFile keeps any query, so "?x=1" stays attached. Returns null when the URL is missing
     * or malformed.
     */
    private String getFileName(int position) {
        String name = null;
        String url = null;
        
        try {
            url = galleryPhotoInfo.getJSONObject(position).getString("url");
        } catch (JSONException e1) {
            e1.printStackTrace();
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
    
    /**
     * Acts on the parity of click before the caller increments it: even fades out and hides the
     * strip and buttons, odd fades them back in; the web-link button reappears only when the shown
     * photo has a link.
     */
    private void showMiniGallery() {
        if(click%2 == 0) {
            bottomLayout.startAnimation(alpha_out);
            downloadButton.startAnimation(alpha_out);
            shareButton.startAnimation(alpha_out);
            bottomLayout.setVisibility(View.INVISIBLE);
            downloadButton.setVisibility(View.INVISIBLE);
            shareButton.setVisibility(View.INVISIBLE);
            if (webLinkButton != null) {
                if (hasWebLink) {
                    webLinkButton.startAnimation(alpha_out);
                    webLinkButton.setVisibility(View.INVISIBLE); 
                }
                else {
                    webLinkButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        else {
            bottomLayout.startAnimation(alpha_in);
            downloadButton.startAnimation(alpha_in);
            shareButton.startAnimation(alpha_in);
            bottomLayout.setVisibility(View.VISIBLE);
            downloadButton.setVisibility(View.VISIBLE);
            shareButton.setVisibility(View.VISIBLE);
            if (hasWebLink) {
                webLinkButton.startAnimation(alpha_in);
                webLinkButton.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * A Handler that carries the position it was created for, so its handleMessage knows which
     * photo finished loading.
     */
    public class TriggerHandler extends Handler
    {
        protected int position;
        
        public TriggerHandler(int position) {
            this.position = position;
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Keeps the viewed position for later use and makes pending loader callbacks discard their
        // results while the screen is not in front.
        photoPosition = imageSwitcherPosition;
        isInFront = false;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        isInFront = true;
    }
    
    /**
     * Trims caches around the strip selection s and the shown photo c, never releasing c itself.
     * Portrait keeps thumbnails in [s-5, s+5) and full-size drawables from s-1 to c+2: s=10, c=12
     * keeps thumbnails 5 to 14 and drawables 9 to 14.
     */
    private void releaseImage() {
        int nowSelect = photoGallery.getSelectedItemPosition();

        for(int i=0; i<photoGallery.getCount(); i++) {
            
            if(getScreenOrientation() == potrait_mode) {                     // < when porotrait mode model
                int left = nowSelect-GALLERYPHOTONUMBER;
                if(left < 0)
                    left = 0;
                
                if((i>=0 && i<left || i>=nowSelect+GALLERYPHOTONUMBER) && i != imageSwitcherPosition) {
                    bottomImageAdapter.releasePositionResources(i);
                    // Dropping the entry also cancels the redisplay a pending loader callback for
                    // this position would make.
                    if (handlerMap.get(i) != null)
                        handlerMap.remove(i);
                }
                if((i>=0 && i<nowSelect-1 || i>imageSwitcherPosition+2) && i != imageSwitcherPosition) {
                    if (drawableMap.get(i) != null) {
                        drawableMap.remove(i);
                    }
                    if (switcherImageMap.get(i) != null) {
                        switcherImageMap.remove(i);
                    }
                }
            }
            else if(getScreenOrientation() == landscape_mode) {                 // < when landscape mode model
                // Landscape keeps thumbnails in [s-8, s+8], both ends inclusive, and drawables
                // from s-1 to c+4.
                int left = nowSelect-8;
                
                if(left < 0)
                    left = 0;

                if((i>=0 && i<left || i>nowSelect+8) && i != imageSwitcherPosition) {
                    bottomImageAdapter.releasePositionResources(i);
                    if (handlerMap.get(i) != null)
                        handlerMap.remove(i);
                }
                
                if((i>=0 && i<nowSelect-1 || i>imageSwitcherPosition+4) && i != imageSwitcherPosition) {
                    if (drawableMap.get(i) != null) {
                        drawableMap.remove(i);
                    }
                    if (switcherImageMap.get(i) != null) {
                        switcherImageMap.remove(i);
                    }
                }
            }
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        
        savedInstanceState.putInt("photoPosition", photoPosition);
        
        savedInstanceState.putInt("bgImgActualHeight", bgImgActualHeight);
        savedInstanceState.putInt("bgImgActualWidth", bgImgActualWidth);
        savedInstanceState.putBoolean("hasThumbnailOverlayUrl", hasThumbnailOverlayUrl);
        savedInstanceState.putBoolean("hasThumbnailBgImageUrl", hasThumbnailBgImageUrl);
        savedInstanceState.putBoolean("hasThumbnailBgColor", hasThumbnailBgColor);
        savedInstanceState.putInt("bgImgScaleWidth", bgImgScaleWidth);
        savedInstanceState.putInt("bottomLayoutHeight", bottomLayoutHeight);
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
     
        if(savedInstanceState.get("photoPosition") != null) {
            photoPosition = (Integer)savedInstanceState.get("photoPosition");
            
            bgImgActualHeight = (Integer)savedInstanceState.get("bgImgActualHeight");
            bgImgActualWidth = (Integer)savedInstanceState.get("bgImgActualWidth");
            hasThumbnailOverlayUrl = (Boolean)savedInstanceState.get("hasThumbnailOverlayUrl");
            hasThumbnailBgImageUrl = (Boolean)savedInstanceState.get("hasThumbnailBgImageUrl");
            hasThumbnailBgColor = (Boolean)savedInstanceState.get("hasThumbnailBgColor");
            bgImgScaleWidth = (Integer)savedInstanceState.get("bgImgScaleWidth");
            bottomLayoutHeight = (Integer)savedInstanceState.get("bottomLayoutHeight");
            
            photoGallery.setSelection(photoPosition);
            switchImage(photoPosition, true, 0);
        }
    }
    
    @Override
    public void onBackPressed() {
        for(int i=0; i<photoGallery.getCount(); i++) {
            downloadMap.remove(i);
            drawableMap.remove(i);
            switcherImageMap.remove(i);
            handlerMap.remove(i);
        }
        
        galleryPhotoInfo = null;
        photoGallery = null;
        PhotoGallery.releaseRes();
        finish();
        System.gc();
    }
    
    /**
     * Shares the shown photo through FacebookSharing. Settings start from defaults, are overridden
     * by trackable's top-level values and then by the current photo's own values; optional strings
     * go into the bundle only when set.
     */
    private void sharePhotoTask() {
        boolean allow_edit_sharing_message = false;
        String sharing_message = null, sharing_tip = null, related_url = null;
        // Read from trackable, else the static list of the same name that it shadows.
        JSONArray galleryPhotoInfo = PhotoGalleryFullScreen.galleryPhotoInfo;

        if (trackable != null) {
            try {
                galleryPhotoInfo = trackable.getJSONArray("photos");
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
        }

        // Proceeds only once the loader for the shown photo reports its image ready; otherwise it
        // just logs.
        if(switcherImageMap.get(imageSwitcherPosition).isImageReady()) {
            ARLog.d("image ready !!! can share to facebook.");
            
            if (galleryPhotoInfo != null) {
                try {
                    // Override current settings by each photo 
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
                    
                    if (galleryPhotoInfo.getJSONObject(imageSwitcherPosition).has("sharing_tip")) {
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
            }
            
            try {
                // Builds the local path from the image root plus the URL's directory and file
                // name: file part "/a/b/pic.jpg" gives getImagePath() + "/a/b" + "/" + "pic.jpg".
                String img_file = new URL(galleryPhotoInfo.getJSONObject(imageSwitcherPosition).getString("url")).getFile();
                File file = new File(img_file);
                String name = file.getName();
                String parent = file.getParent();
                String path = AiRpassManagement.getImagePath() + parent + File.separator + name;
                
                ARLog.d("PhotoGallery, AiRpassManagement.getImagePath()  = " + AiRpassManagement.getImagePath());
                
                Intent intent = new Intent();
                intent.setClass(this, FacebookSharing.class);
                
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
                startActivity(intent);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            ARLog.d("image not ready !!! can't share to facebook.");
        }
    }
    
    /**
     * Opens the current photo's "about_url" in a viewer chosen by the system after logging a
     * feedback event; without trackable or that key nothing happens.
     */
    private void doIntentWebLink() {
        if (trackable != null) {
            try {
                JSONArray galleryPhotoInfo = trackable.getJSONArray("photos");               
                if (galleryPhotoInfo.getJSONObject(imageSwitcherPosition).has("about_url")) {
                    try {
                        String url = galleryPhotoInfo.getJSONObject(imageSwitcherPosition).getString("about_url");
                        if (url != null) {
                            AiRpassFeedback.feedbackWithCurrentTarget("USER_TAP_ON_WEB_URL_GALLERY_FULLSCREEN", "url",url);
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        } 
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    }
    
    /**
     * Loads the info and cart icons from files under materialBase, creates the button and sets its
     * image from the current photo's "icon_tag"; a photo without a tag gets an empty, hidden
     * button.
     */
    private void initWebLinkButton() {
        if (icon_map != null) {
            Iterator<String> it = icon_map.keys();
            while(it.hasNext()) {
                String key = it.next();
                try {
                    iconMap.put(key, icon_map.getString(key));
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
                try {
                    if(key.equals(IC_INFO))
                        infoBtnImage = new BitmapDrawable(BitmapFactory.decodeFile(getLocalImagePath(icon_map.getString(IC_INFO))));
                    if(key.equals(IC_CART))
                        cartBtnImage = new BitmapDrawable(BitmapFactory.decodeFile(getLocalImagePath(icon_map.getString(IC_CART))));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            try {
                webLinkButton= new Button(this);
                // The photo list comes from trackable when present, otherwise from the static
                // list.
                JSONArray galleryPhotoInfo = trackable != null ? trackable.getJSONArray("photos") : PhotoGalleryFullScreen.galleryPhotoInfo;
                if(galleryPhotoInfo != null) {
                    if(galleryPhotoInfo.getJSONObject(imageSwitcherPosition).has("icon_tag")) {
                        String icon_type = galleryPhotoInfo.getJSONObject(imageSwitcherPosition).getString("icon_tag");
                        if(icon_type.equals(IC_CART)) {
                            if (cartBtnImage != null)
                                webLinkButton.setBackgroundDrawable(cartBtnImage);
                        } else if(icon_type.equals(IC_INFO)) {
                            if (infoBtnImage != null)
                                webLinkButton.setBackgroundDrawable(infoBtnImage);
                        } else if(icon_type.equals(null)) {
                            webLinkButton.setBackgroundDrawable(null);
                            webLinkButton.setVisibility(View.INVISIBLE);
                        }
                    } 
                    else {
                        webLinkButton.setBackgroundDrawable(null);
                        webLinkButton.setVisibility(View.INVISIBLE);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            // Params and listener are set whatever the photo's tag, so the button can be shown
            // later by a tap or setButtonLayout.
            webLinkButton.setLayoutParams(getLayoutParams("webLinkBtnParams"));
            webLinkButton.setOnClickListener(buttonClickListener);
        }
    }
    
    /**
     * Joins the material folder and a file name with the platform separator, e.g. "icons" and
     * "cart.png" give "icons/cart.png".
     */
    private String getLocalImagePath(String file_name) {
        String path = materialBase + File.separator + file_name;

        return path;
    }
    
    /**
     * With a link, swaps the web-link button image to match the shown photo's "icon_tag"; without
     * one, reapplies the download and share positions.
     */
    private void setButtonLayout() {
        if(hasWebLink) {
            try {
                String webLinkType = galleryPhotoInfo.getJSONObject(imageSwitcherPosition).getString("icon_tag");
                if(webLinkType.equals(IC_INFO))
                    webLinkButton.setBackgroundDrawable(infoBtnImage);
                else if(webLinkType.equals(IC_CART))
                    webLinkButton.setBackgroundDrawable(cartBtnImage);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            if (getScreenOrientation() == potrait_mode) {
                ;
            }
            else {
                ;
            }
        }
        else {
            downloadButton.setLayoutParams(getLayoutParams("downloadBtnParams"));
            shareButton.setLayoutParams(getLayoutParams("shareBtnParams"));
        }
    }
    
    /**
     * Draws the translucent black band behind the caption, matching the strip's default colour
     * (alpha 90).
     */
    private class DrawView extends View {
        Paint paint = new Paint();

        public DrawView(Context context) {
           super(context);
        }

        public void onDraw(Canvas canvas) {
            int left = 0, top=0, right=0, bottom=0;
            
            int height;
            if(imageScaleHeight > screen_height)
                height = screen_height;
            else
                height = imageScaleHeight;
            
            // Portrait band ends 1 px below the centred photo and starts 20 px above the caption's
            // top: screen 1280, photo 540 and caption 60 give bottom 370+540+1 = 911, top 831.
            // Landscape runs to the screen bottom.
            if(getScreenOrientation() == potrait_mode) {
                bottom = (screen_height-height)/2+height+1;
                top = (bottom-descriptionText.getHeight())-20;
                right = screen_width;
            }
            else {
                bottom = screen_height;
                top = (bottom-descriptionText.getHeight())-20;
                right = screen_width;
            }
            
            paint.setStrokeWidth(0);
            paint.setColor(Color.argb(90, 0, 0, 0));
            canvas.drawRect(left, top, right, bottom, paint);
        }
    }
}
