/*
 * Builds a modal panel that offers two photo sources for a photo-frame target: the camera button
 * opens the frame directly and the album button launches the system image picker. The constructor
 * sizes the panel from the screen and stacks a dimmed backdrop, both buttons, their labels and a
 * divider line into it. The caller adds getSourceChoosingView to the activity and then calls
 * doAnimation. Each button's action that runs ends in dismissSourceChoosingView, which removes the
 * panel and turns the activity's buttons back on.
 */
package tw.net.quavalin.airpass.ar;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SourceChoosingUtil {

	private ARViewActivity activity;
	private FrameLayout sourceChoosingFrameLayout;
	private FrameLayout sourceChoosingLayout;
	private DrawView sourceChoosingView;
	private Button cameraButton;
	private Drawable cameraBitmap;
	private Button albumButton;
	private Drawable albumBitmap;
	private TextView cameraText;
	private TextView albumText;
	private ImageView lineImage;
	private int sourceChoosingWidth;
	private int sourceChoosingHeight;
	private int screen_width;
	private int screen_height;
	private float scale;
	
	/**
	 * type decides what the camera button does; only "PHOTOFRAME" is handled.
	 */
	public SourceChoosingUtil(ARViewActivity activity, String type, DisplayTarget target) {
		this.activity = activity;
		
		// Density converts dp to pixels for the divider's width.
		scale = activity.getResources().getDisplayMetrics().density;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		
		// Leaves 25 px on each side, and a 14:9 ratio sets the height; for example, a width of
		// 1080 gives a panel of 1030 by 662 (9270/14 rounded down).
		sourceChoosingWidth = screen_width - 50;
		sourceChoosingHeight = sourceChoosingWidth * 9 / 14;
		
		// Full-screen outer frame; the panel is its only child.
		sourceChoosingFrameLayout = new FrameLayout(activity);
		sourceChoosingFrameLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
		sourceChoosingFrameLayout.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                // Swallow touches so views underneath don't receive them
                return true;
            }
        });
		
		sourceChoosingLayout = new FrameLayout(activity);
		sourceChoosingLayout.setLayoutParams(getLayoutParams("sourceChoosingLayout"));
		
		sourceChoosingView = new DrawView(activity);
		
		cameraButton = new Button(activity);
		cameraBitmap = new BitmapDrawable(loadBitmapFromApk("source_choosing_camera.png"));
		cameraButton.setBackgroundDrawable(cameraBitmap);
		cameraButton.setLayoutParams(getLayoutParams("cameraButton"));
		cameraButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	if (type.equals("PHOTOFRAME")) {
		    		// Opens the frame first and then removes the panel; with any other type the
		    		// click does nothing and the panel stays.
		    		activity.displayPhotoFrame(target);
		    		dismissSourceChoosingView();
            	}
            }
		});
		
		albumButton = new Button(activity);
		albumBitmap = new BitmapDrawable(loadBitmapFromApk("source_choosing_album.png"));
		albumButton.setBackgroundDrawable(albumBitmap);
		albumButton.setLayoutParams(getLayoutParams("albumButton"));
		albumButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// ACTION_GET_CONTENT with an image MIME type lets the user pick any image from a
            	// content provider.
            	Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT, null);
                photoPicker.setType("image/*");
                
                // Request code 1 is what the activity's result handler receives with the picked
                // image. It opens the frame of the current detected target, so that is this one.
                AiRpassManagement.setCurrentDetectedTarget(target);
                activity.startActivityForResult(photoPicker, ARViewActivity.CHOOSING_PHOTO_REQUEST_CODE);
		    	// The panel is removed right after the picker is launched, so it is already gone
		    	// when the result comes back.
		    	dismissSourceChoosingView();
            }
		});
		
		cameraText = new TextView(activity);
		// Each label fills the half of the panel under its button and is centred there.
		cameraText.setText("拍照");
		cameraText.setTextColor(Color.rgb(255, 255, 255));
		cameraText.setTextSize(15);
		cameraText.setGravity(Gravity.CENTER);
		cameraText.setLayoutParams(getLayoutParams("cameraText"));
		
		albumText = new TextView(activity);
		albumText.setText("自相簿選取");
		albumText.setTextColor(Color.rgb(255, 255, 255));
		albumText.setTextSize(15);
		albumText.setGravity(Gravity.CENTER);
		albumText.setLayoutParams(getLayoutParams("albumText"));
		
		lineImage = new ImageView(activity);
		// Vertical divider between the two halves of the panel.
		Drawable lineDrawable = new BitmapDrawable(loadBitmapFromApk("source_choosing_line.png"));
		lineImage.setBackgroundDrawable(lineDrawable);
		lineImage.setAdjustViewBounds(true);
		lineImage.setLayoutParams(getLayoutParams("lineImage"));
		
		// Add order is draw order: the backdrop goes first so the buttons, labels and line paint
		// over it.
		sourceChoosingFrameLayout.addView(sourceChoosingLayout);
		sourceChoosingLayout.addView(sourceChoosingView);
		sourceChoosingLayout.addView(cameraButton);
		sourceChoosingLayout.addView(albumButton);
		sourceChoosingLayout.addView(cameraText);		
		sourceChoosingLayout.addView(albumText);
		sourceChoosingLayout.addView(lineImage);
	}
	
    /**
     * Reads an image from the APK's assets; on IOException the error is logged and null is
     * returned.
     */
    protected Bitmap loadBitmapFromApk(String imageName){
        InputStream is;
        Bitmap img = null;
        try {
            is = activity.getAssets().open(imageName,AssetManager.ACCESS_STREAMING);
            BufferedInputStream bis = new BufferedInputStream(is);
            img = BitmapFactory.decodeStream(bis);
            bis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return img;
    }
	
    /**
     * Places each child inside the panel; buttons are squares one sixth of the screen width.
     * Example at 1080 by 1920 with a 1030 by 662 panel: buttons are 180 px, the top margin is 151
     * (331 - 180), labels start at 421 ((662 + 180) / 2) and the panel starts 480 px down. An
     * unknown type returns null.
     */
    private FrameLayout.LayoutParams getLayoutParams(String type) {
    	FrameLayout.LayoutParams params = null;        
        int image_size = (screen_width / 6);
        
        if (type.equals("sourceChoosingLayout")) {
        	params = new FrameLayout.LayoutParams(sourceChoosingWidth, sourceChoosingHeight);
        	params.topMargin = (screen_height / 4);
        	params.gravity = Gravity.CENTER_HORIZONTAL;
        }
        else if (type.equals("cameraButton")) {
        	params = new FrameLayout.LayoutParams(image_size, image_size);
        	params.gravity = Gravity.TOP | Gravity.LEFT;
        	// Centres the button in the left half: (515 - 180) / 2 = 167 at a panel width of 1030,
        	// the same value as the album's right margin, so the two buttons mirror each other.
        	int left_margin = (((sourceChoosingWidth / 2) - image_size) / 2);
        	int top_margin = (sourceChoosingHeight / 2) - image_size;
        	params.setMargins(left_margin, top_margin, 0, 0);
        }        
        else if (type.equals("albumButton")) {
        	params = new FrameLayout.LayoutParams(image_size, image_size);
        	params.gravity = Gravity.TOP | Gravity.RIGHT;
        	int right_margin = (((sourceChoosingWidth / 2) - image_size) / 2);
        	int top_margin = (sourceChoosingHeight / 2) - image_size;
        	params.setMargins(0, top_margin, right_margin, 0);
        }
        else if (type.equals("cameraText")) {
        	params = new FrameLayout.LayoutParams(sourceChoosingWidth / 2, FrameLayout.LayoutParams.WRAP_CONTENT);
        	params.gravity = Gravity.TOP | Gravity.LEFT;
        	params.topMargin = ((sourceChoosingHeight + image_size) / 2);
        }
        else if (type.equals("albumText")) {
        	params = new FrameLayout.LayoutParams(sourceChoosingWidth / 2, FrameLayout.LayoutParams.WRAP_CONTENT);
        	params.gravity = Gravity.TOP | Gravity.RIGHT;
        	params.topMargin = ((sourceChoosingHeight + image_size) / 2);
        }
        else if (type.equals("lineImage")) {
        	// 2 dp wide and 30 px shorter than the panel, centred so that it splits the panel in
        	// half.
        	params = new FrameLayout.LayoutParams(((int) (2 * scale)), sourceChoosingHeight - 30);
        	params.gravity = Gravity.CENTER;
        }        
        return params;
    }
    
    public ViewGroup getSourceChoosingView() {
		return sourceChoosingFrameLayout;
	}
    
    /**
     * Slides the whole overlay up from half a screen below over 500 ms; startNow starts it at
     * once.
     */
    public void doAnimation() {
    	Animation choosing_view_in = new TranslateAnimation(0, 0, screen_height/2, 0);
	    choosing_view_in.setDuration(500);
	    choosing_view_in.setRepeatCount(0);
		sourceChoosingFrameLayout.setAnimation(choosing_view_in);
	    choosing_view_in.setFillAfter(true);
	    choosing_view_in.startNow();
    }
    
    /**
     * The panel must already have a parent, because the parent is used without a check. After the
     * first call the field is null, so later calls only re-enable the activity's buttons.
     */
    public void dismissSourceChoosingView() {
		if (sourceChoosingFrameLayout != null) {
		    ViewGroup parentView = (ViewGroup) sourceChoosingFrameLayout.getParent();
		    parentView.removeView(sourceChoosingFrameLayout);
		    sourceChoosingFrameLayout = null;
		}
		
		activity.setButtonEnabled(true);
	}	

    /**
     * Paints the panel's backdrop as a half-transparent black rectangle the size of the panel.
     */
    private class DrawView extends View {
		Paint paint = new Paint();

		public DrawView(Context context) {
		     super(context);            
		}
		
		public void onDraw(Canvas canvas) {
			int left = 0;
			int top = 0;
			int right = sourceChoosingWidth;
			int bottom = sourceChoosingHeight;
			int LINE_WIDTH = screen_height/4;
			
			paint.setStrokeWidth(0);
			paint.setColor(Color.argb(127,0,0,0));
			canvas.drawRect(left, top, right, bottom, paint);
		}
    }
    
}
