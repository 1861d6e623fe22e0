/*
 * Builds a full-screen form from a JSON description passed in the launching intent. It shows a
 * terms-of-use overlay first, checks the entered fields, then posts them as a JSON body to a
 * configured endpoint and shows the reply. onCreate parses the result_collector config into
 * fields, then setBackground, addResultView, showTermsOfUse and addErrorReminder stack views on
 * one root FrameLayout, and onWindowFocusChanged later sizes them from real bitmap and view
 * heights. Each form field lives in itemEditTextMap under a running index, and validation,
 * submission and saved state all walk that map from 0 to size()-1. The back_task field links the
 * terms overlay, the back key and saved state, while ProgressTask sends off the UI thread and
 * hands results back through runOnUiThread.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The whole screen is built in code; every view is created here and added under the root
 * FrameLayout held in layout.
 */
public class ResultCollectorActivity extends BaseActivity{
	/**
	 * Parsed from the result_collector extra; every config field below is read from it in
	 * onCreate.
	 */
	private JSONObject result_collector;
	private JSONObject terms_of_use;
	private JSONObject confirm_reminder;
	private JSONObject response_handler;
	private String background_header;
	private String background_body;
	/**
	 * Share of the scaled header height that the title overlaps. header_overlay_height is
	 * scale_height*(1-ratio), so 0.2 on a 540 px header puts the title 432 px down.
	 */
	private double background_header_overlap_ratio;
	private String title_image;
	private String title_confirm_image;
	private String title;
	private String item_image;
	/**
	 * Holds the config value until onCreate rescales it by density/1.5, so the stroke width grows
	 * on denser screens.
	 */
	private int field_border_width;
	private String field_check_message;
	private int button_color;
	private int button_text_color;
	private int invalid_field_border_width;
	private int field_color;
	private int data_form_background;
	private int text_color;
	private int invalid_field_color;
	private JSONArray data_form;
	private JSONObject endpoint;
	private String button_text;
	/**
	 * Folder that every image name in the config is resolved against, joined with File.separator.
	 */
	private String materialBase;
	private String injectedImagePath;
	/**
	 * These stay 0 until onWindowFocusChanged measures the header bitmap, so the first header
	 * layout in setBackground has height 0.
	 */
	private int header_scale_height;
	private int header_width;
	private int header_height;
	private int header_overlay_height;
    /**
     * Screen size in pixels, static and overwritten by each onCreate; nearly every size in
     * getLayoutParams is derived from it.
     */
    private static int screen_width;
    private static int screen_height;
    /**
     * Bottom edge of the title image or title text, set in onWindowFocusChanged; the scroll view
     * is placed 20 px below it.
     */
    private int title_height;
	private int title_text_color;
    
    private Drawable header_drawable;
    private Bitmap header_bitmap;
    private ImageView headerImageView;
    private Drawable body_drawable;
    private Bitmap body_bitmap;
    private ImageView bodyImageView;
    private Drawable title_image_drawable;
    /**
     * Swapped into titleImageView while the form is locked for final confirmation, and swapped
     * back by modifyButton.
     */
    private Drawable title_confirm_image_drawable;
    private ImageView titleImageView;
    private TextView titleTexttView;
    
    private FrameLayout layout;
    private TextView titleText;
    private TextView contentText;
    private Button confirmButton;
    private Button cancelButton;
    private ScrollView scrollView;
    private Button dataConfirmButton;
    private Button modifyButton;
    private Button finalConfirmButton;
    private Button dialogConfirmButton;
    private Button dialogCancelButton;
    private TextView dialogContentText;
    private Button error_retry_button;
    private Button error_cancel_button;
    private FrameLayout errorReminderLayout;
    private FrameLayout editTextLayout;
    private FrameLayout confirmButtonLayout;
    private FrameLayout finalButtonLayout;
    private FrameLayout termsLayout;
    private JSONObject formDataJSONObject;
    
    private HashMap<Integer,Integer> questionMap = new HashMap<Integer,Integer>();
    /**
     * Form fields keyed 0..n-1 in creation order. Fields without a display_name are stored too, so
     * validation, submission and saved state include them.
     */
    private HashMap<Integer,FormValueEditText> itemEditTextMap = new HashMap<Integer,FormValueEditText>();
    
    /**
     * One listener for every button; it compares the clicked view with each button field. The
     * error-reminder buttons are tested after the main chain, which works since a view matches at
     * most one field.
     */
    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (v == cancelButton){
				// Disabled at once so a second tap cannot restart the slide; it is enabled again
				// only when the terms text slides back in.
				cancelButton.setEnabled(false);
				doTextAnimation(dialogContentText,contentText);
			}else if (v == confirmButton){
				// Accepting the terms removes the overlay, enables every leaf view under the root
				// layout, and sets FINISH so the back key no longer reacts.
				termsLayout.setVisibility(View.GONE);
				termsLayout.removeAllViews();
				termsLayout = null;
				disableEnableControls(true,layout);
				back_task = FINISH;
				AiRpassFeedback.feedbackWithCurrentTarget("USER_AGREE_TERMSOFUSE");
			}else if (v == dataConfirmButton){
				
				// First step of a two-step submit: only when all fields pass are they locked, the
				// confirm title shown and the modify/final pair faded in over the confirm button.
				if(isDataValidate()){
					if (title_confirm_image_drawable != null){
						titleImageView.setImageDrawable(title_confirm_image_drawable);
					}
					showMessageToast(CHECKDATA,null,0);
					
					// The final button pair fades in while the single confirm button fades out and
					// ends up GONE.
					showModifyButton(finalButtonLayout,confirmButtonLayout);

					// The map keys are a running count of the stored fields, so loops over
					// 0..size()-1 reach every one.
					for (int i=0;i<itemEditTextMap.size();i++){
						itemEditTextMap.get(i).setEnabled(false);
					}
					
				}else{
					showMessageToast(FORMERROR,null,0);
				}
				
			}else if (v == dialogCancelButton){
				// Goes to the superclass back behavior directly, skipping this class's
				// onBackPressed, so the activity closes whatever back_task holds.
				ResultCollectorActivity.super.onBackPressed();
				AiRpassFeedback.feedbackWithCurrentTarget("USER_DISAGREE_TERMSOFUSE");
			}else if (v == dialogConfirmButton){
				// Slides the terms text back in and the cancel-confirm message out;
				// doTextAnimation restores the first button pair.
				doTextAnimation(contentText,dialogContentText);
			}else if (v == modifyButton){
				if (title_image_drawable != null){
					titleImageView.setImageDrawable(title_image_drawable);
				}
				// Reverses the data-confirm step: the single confirm button comes back and every
				// stored field can be edited again.
				showModifyButton(confirmButtonLayout,finalButtonLayout);
				for (int i=0;i<itemEditTextMap.size();i++){
					itemEditTextMap.get(i).setEnabled(true);
				}
				
			}else if (v == finalConfirmButton){
				AiRpassFeedback.feedbackWithCurrentTarget("USER_SUBMIT_FORM");
				ProgressTask task = new ProgressTask();
				// endpoint.timeout is in seconds with a default of 30; 15 gives 15000 ms. A value
				// getInt cannot read keeps the default.
				int timeout = 30 * 1000;
				if(endpoint.has("timeout")){
					try {
						timeout = endpoint.getInt("timeout")*1000;
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				// The millisecond value becomes params[0] in doInBackground and is used for both
				// connect and read timeouts.
				task.execute(timeout);
			}


			if(v == error_cancel_button){
				Intent intent = new Intent();
				// FLAG_ACTIVITY_CLEAR_TOP closes the activities above an ARViewActivity already in
				// the task, this one included.
				intent.setClass(ResultCollectorActivity.this, ARViewActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}
			if(v == error_retry_button){
				AiRpassFeedback.feedbackWithCurrentTarget("USER_RETRY_SUBMIT_FORM");
				// Resending needs a new ProgressTask each time, since an AsyncTask instance can
				// execute only once.
				errorReminderLayout.setVisibility(View.INVISIBLE);
				ProgressTask task = new ProgressTask();
				int timeout = 30 * 1000;
				if(endpoint.has("timeout")){
					try {
						timeout = endpoint.getInt("timeout")*1000;
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}
				task.execute(timeout);				
			}
		}
	};
    
	/**
	 * Id passed to showDialog by the birthday field; onCreateDialog builds a dialog only for this
	 * id.
	 */
	static final int DATE_DIALOG_ID = 0;//生日
	private DatePickerDialog datePickerDialog;
	/**
	 * Last picked date; these start at 0 and change only in mDateSetListener.
	 */
	private int mYear;
	private int mMonth;//0-11
	private int mDay;
	/**
	 * Field that receives the picked date; the birthday focus listener sets it before calling
	 * showDialog.
	 */
	private EditText currentEditText;
	/**
	 * Each data_form entry with a max_date overwrites this, so the last one wins; onCreateDialog
	 * parses it as yyyy/MM/dd.
	 */
	private String max_date;
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			// Stores the choice first, since updateDisplay builds the text from these fields.
			updateDisplay();
		}
	};

	
	private DatePicker.OnDateChangedListener mDateChangeListener = new DatePicker.OnDateChangedListener() {    
	    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {    
	    	
	    	// Keeps the dialog title in step with the spinner; year 2000, month index 4, day 9
	    	// gives a 2000年5月9日 title. It is attached only when max_date is set.
	    	datePickerDialog.setTitle(year+"年"+(monthOfYear+1)+"月"+dayOfMonth+"日");
	        }    
	  };      


	
	/**
	 * Shared by every ProgressTask: shown in onPreExecute and dismissed in onPostExecute.
	 */
	private ProgressDialog mProgressDialog;
	
	/**
	 * Height of the terms title text, read in onWindowFocusChanged and used in the contentText and
	 * dialogContentText height math.
	 */
	int title_text_height;
	
	/**
	 * Mode codes for showMessageToast.
	 */
	private int FORMERROR = 10001;
	private int CHECKDATA = 10002;
	private int HTTPSUCCESS = 10003;
    
	/**
	 * Success or error text for the reply; kept in a field so the runnable posted to the UI thread
	 * can read it.
	 */
	String message = null;


	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// One try covers every read, so a missing key leaves all later fields unset. With no
		// terms_of_use key, for example, the colors, data_form and endpoint stay null or 0.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null){
			try {
				materialBase = bundle.getString("materialBase");
				result_collector = new JSONObject(bundle.getString("result_collector"));
				//background
				terms_of_use = result_collector.getJSONObject("terms_of_use");
				background_header = result_collector.getString("background_header");
				background_header_overlap_ratio = result_collector.getDouble("background_header_overlap_ratio");
				background_body = result_collector.getString("background_body");
				//endpoint
				endpoint = result_collector.getJSONObject("endpoint");
				response_handler = endpoint.getJSONObject("response_handler");
				
				title_image = result_collector.getString("title_image");
				title_confirm_image = result_collector.getString("title_confirm_image");
				title = result_collector.getString("title");
				title_text_color = GradientDrawableUtil.parseToInt(result_collector.getJSONObject("title_text_color"));
				item_image = result_collector.getString("item_image");
				button_text= result_collector.getString("button_text");
				confirm_reminder = result_collector.getJSONObject("confirm_reminder");
				
				field_border_width = result_collector.getInt("field_border_width");
				invalid_field_border_width = result_collector.getInt("invalid_field_border_width");
				field_check_message = result_collector.getString("field_check_message");
				text_color = GradientDrawableUtil.parseToInt(result_collector.getJSONObject("text_color"));
				field_color = GradientDrawableUtil.parseToInt(result_collector.getJSONObject("field_color"));
				button_color = GradientDrawableUtil.parseToInt(result_collector.getJSONObject("button_color"));
				
				
				button_text_color = GradientDrawableUtil.parseToInt(result_collector.getJSONObject("button_text_color"));
				invalid_field_color = GradientDrawableUtil.parseToInt(result_collector.getJSONObject("invalid_field_color"));
				data_form_background = GradientDrawableUtil.parseToInt(result_collector.getJSONObject("data_form_background"));
				
				data_form = result_collector.getJSONArray("data_form");
				
				if (bundle.containsKey("InjectedImagePath")){
					injectedImagePath = bundle.getString("InjectedImagePath");
				}	
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Portrait is forced because every size below comes from width and height read once here.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;
		float density = getResources().getDisplayMetrics().density;
		// Border widths are scaled against density 1.5; width 3 at density 2.0 becomes
		// (int)(3*1.333) = 4.
		float scale = (float) (density/1.5);
		field_border_width = (int) (field_border_width*scale);
		invalid_field_border_width = (int) (invalid_field_border_width*scale);
		
		
		// Not cancelable, so the back key cannot dismiss it while a request is running.
		mProgressDialog = new ProgressDialog(ResultCollectorActivity.this);
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("傳送中...");

		layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.rgb(255, 225, 255));		
		setContentView(layout);
		
		

		// FrameLayout draws children in the order they are added, so background, form, terms
		// overlay and error reminder stack from bottom to top.
		setBackground();
		
		addResultView();
		
		if (terms_of_use != null){
			// onRestoreInstanceState runs after onCreate, so back_task still holds its initial
			// CANCELCONFIRM here; a saved FINISH is handled there by removing the overlay.
			if (back_task != FINISH){
				// Only leaf views under the scroll view are disabled, so the form cannot be used
				// behind the overlay until confirmButton enables them again.
				disableEnableControls(false,scrollView);
				showTermsOfUse();
			}
		}
		
		addErrorReminder();
		
	}
	/**
	 * The body image is added before the header so the header draws over it. The header first gets
	 * a height of 0, and onWindowFocusChanged sets its real size.
	 */
	private void setBackground(){
		if (background_body != null){
			String path = materialBase+File.separator+background_body;
			body_drawable = new BitmapDrawable(BitmapFactory.decodeFile(path));
			bodyImageView = new ImageView(this);
			bodyImageView.setImageDrawable(body_drawable);
			bodyImageView.setAdjustViewBounds(true);
			layout.addView(bodyImageView);
		}
		if (background_header != null){
			String path = materialBase+File.separator+background_header;
			header_drawable = new BitmapDrawable(BitmapFactory.decodeFile(path));
			headerImageView = new ImageView(this);
			headerImageView.setImageDrawable(header_drawable);
			headerImageView.setAdjustViewBounds(true);
			headerImageView.setLayoutParams(getLayoutParams("headerImageView"));
			layout.addView(headerImageView);
		}
		
	}
	/**
	 * Maps a view name to FrameLayout params, and unknown names return null. The content width is
	 * five sixths of the screen (900 px on a 1080 px screen), and the fixed margins are raw
	 * pixels, not scaled by density.
	 */
	private FrameLayout.LayoutParams getLayoutParams(String type){
		FrameLayout.LayoutParams params = null;
    	
	
		int layoutWidth = screen_width - screen_width/6;
	
		if (type.equals("headerImageView")){

			params = new FrameLayout.LayoutParams(screen_width, header_scale_height);
			params.gravity =Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			
		}
		if (type.equals("titleText")){

			params = new FrameLayout.LayoutParams(layoutWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity =Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			params.topMargin = 35;
		}
		if (type.equals("contentText")){

			// Fills the space between the title and the buttons: on 1080x1920 with a 100 px title,
			// 1920-35-100-20-40-180 = 1545 px tall, starting 155 px down.
			int height = screen_height - 35 - title_text_height - 20 - 40 - screen_width/6;
			params = new FrameLayout.LayoutParams(layoutWidth, height);
			params.gravity =Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			params.topMargin = 35+ title_text_height + 20;
		}
		if (type.equals("dialogContentText")){

			// Same height as contentText but centered, so the cancel-confirm message takes the
			// same space in the middle of the overlay.
			int height = screen_height - 35 - title_text_height - 20 - 40 - screen_width/6;
			params = new FrameLayout.LayoutParams(layoutWidth, height);
			params.gravity =Gravity.CENTER;
		}
		if (type.equals("confirmButton")){

			// Two buttons share the content width with a gap: (900-20)/2 = 440 px each, raised
			// screen_width/12 = 90 px from the bottom.
			params = new FrameLayout.LayoutParams((layoutWidth-20)/2, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity =Gravity.RIGHT|Gravity.BOTTOM;
			params.bottomMargin = screen_width/12;
			params.rightMargin = 25;
		}
		if (type.equals("cancelButton")){

			params = new FrameLayout.LayoutParams((layoutWidth-20)/2, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity =Gravity.LEFT|Gravity.BOTTOM;
			params.bottomMargin = screen_width/12;
			params.leftMargin = 25;
		}

		if (type.equals("scrollView")){
			// Height leaves 20 px above and below: top at title_height+20 and bottom edge at
			// screen_height-20.
			int height = screen_height - title_height-40;
			params = new FrameLayout.LayoutParams(layoutWidth, height);
			params.gravity =Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			params.topMargin = title_height + 20;
		}


		if (type.equals("itemImageView")){
			params = new FrameLayout.LayoutParams(screen_width/15, screen_width/15);
			params.gravity =Gravity.LEFT |Gravity.CENTER_VERTICAL;
		}

		if (type.equals("editTextLayout")){
			// Row width minus the item icon (screen_width/15) and 60 px: 900-72-60 = 768 px wide
			// and 1080/8 = 135 px tall; the field inside is 10 px smaller each way.
			params = new FrameLayout.LayoutParams(layoutWidth - screen_width/15 - 60, screen_width/8);
			params.gravity =Gravity.CENTER_VERTICAL;
		}
		if (type.equals("itemNameEditText")){
			params = new FrameLayout.LayoutParams(layoutWidth - screen_width/15 - 70, screen_width/8-10);
			params.gravity =Gravity.CENTER_VERTICAL;
		}
		
		if (type.equals("dataConfirmButton")){
			int width = layoutWidth-40;
			params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
			
		}		
		if (type.equals("modifyButton")){
			// Modify and final buttons each take (900-70)/2 = 415 px, one pinned left and one
			// right.
			int width = (layoutWidth-70)/2;
			params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM|Gravity.LEFT;
			
		}
		if (type.equals("finalConfirmButton")){
			int width = (layoutWidth-70)/2;
			params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.BOTTOM|Gravity.RIGHT;
			
		}

		return params;
	}	
    /**
     * Runs on every focus gain, so the layout is worked out again each time the window comes back.
     * By then the views have been laid out and getHeight returns real values.
     */
    @Override
	public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus){
	        try{
	
	    		// A null header_drawable fails the cast call and lands in the outer catch, so the
	    		// body and title sizing still run.
	    		header_bitmap = ((BitmapDrawable)header_drawable).getBitmap();
	    		if (header_bitmap != null){
	    			try{
		    			header_width = header_bitmap.getWidth();
		    			header_height = header_bitmap.getHeight();
		    			// Scales the header to full width and keeps its aspect: a 1000x500 bitmap
		    			// on a 1080 px screen becomes 540 px tall, and ratio 0.2 gives an overlay
		    			// height of 432.
		    			header_scale_height = screen_width*header_height/header_width;
		    			header_overlay_height = (int) (header_scale_height*(1-background_header_overlap_ratio));
		    			headerImageView.setLayoutParams(getLayoutParams("headerImageView"));
	    			}catch (Exception e){
	    				e.printStackTrace();
	    			}
	    		}
	        }catch(Exception e){
	        	e.printStackTrace();
	        }
    		try{
    			body_bitmap = ((BitmapDrawable)body_drawable).getBitmap();
        		if (body_bitmap != null){
        			
        			int body_width = body_bitmap.getWidth();
        			int body_height = body_bitmap.getHeight();
        			int scale_width = screen_width;
        			// Cover fit: scale to full width, and if that is shorter than the screen,
        			// scale to full height and let the width overflow. For 1000x1500 on 1080x1920,
        			// 1620 < 1920 gives 1920 high by 1280 wide.
        			int scale_height = screen_width*body_height/body_width;
        			if (scale_height < screen_height){
        				scale_height = screen_height;
        				scale_width = scale_height*body_width/body_height;
        			}

        			FrameLayout.LayoutParams body_params = new FrameLayout.LayoutParams(scale_width, scale_height);
        			body_params.gravity =Gravity.CENTER_HORIZONTAL|Gravity.TOP;
        			bodyImageView.setLayoutParams(body_params);
        		}
        		
    		}catch (Exception e){
    			e.printStackTrace();
    		}

    		if(title_image_drawable != null){
	    		Bitmap title_image_bitmap = ((BitmapDrawable)title_image_drawable).getBitmap();
	    		if (title_image_bitmap != null){
	    			
	    			int title_image_width = title_image_bitmap.getWidth();
	    			int title_image_height = title_image_bitmap.getHeight();
	    			// Title image is a third of the screen wide, keeps its aspect, and sits 10 px
	    			// from the left at the header overlay line.
	    			int scale_width = screen_width/3;
	    			int scale_height = scale_width*title_image_height/title_image_width;

	    			FrameLayout.LayoutParams title_image_params = new FrameLayout.LayoutParams(scale_width, scale_height);
	    			title_image_params.gravity = Gravity.LEFT|Gravity.TOP;
	    			title_image_params.topMargin = header_overlay_height;
	    			title_image_params.leftMargin = 10;
	    			title_height = header_overlay_height+scale_height;
	    			titleImageView.setLayoutParams(title_image_params);
	    		}
    		}
    		if (titleTexttView != null){
    			// This local shadows the field title_text_height. The field holds only the terms
    			// title height, set below.
    			int title_text_height = titleTexttView.getHeight();
    			FrameLayout.LayoutParams title_text_params = new FrameLayout.LayoutParams(screen_width, title_text_height);
    			title_text_params.gravity =Gravity.LEFT|Gravity.TOP;
    			title_text_params.topMargin = header_overlay_height;
    			title_text_params.leftMargin = 10;
    			title_height = header_overlay_height+title_text_height;
    			titleTexttView.setLayoutParams(title_text_params);
    		}

    		// The scroll view can only be placed once title_height is known. title_text_height
    		// must be read before contentText is laid out, because that height math uses it.
    		scrollView.setLayoutParams(getLayoutParams("scrollView"));
    		title_text_height = titleText.getHeight();
    		contentText.setLayoutParams(getLayoutParams("contentText"));
    		
	            
        }
    }  	
    
    
	/**
	 * Builds a full-screen layer with a translucent box holding an icon and message, plus cancel
	 * and retry buttons, all read from response_handler.error_reminder. It starts GONE and
	 * showErrorReminder reveals it. Reading stops at the first missing key, so later texts stay
	 * null and their views are skipped.
	 */
	public void addErrorReminder(){
		JSONObject error_reminder = null;
		String message = null;
		String icon = null;
		String cancel_text = null;
		String retry_text = null;
		
		int layoutWidth = screen_width - screen_width/6;
		try {
			error_reminder = response_handler.getJSONObject("error_reminder");
			message = error_reminder.getString("message");
			icon = error_reminder.getString("icon");
			cancel_text = error_reminder.getString("cancel_text");
			retry_text = error_reminder.getString("retry_text");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		errorReminderLayout = new FrameLayout(this);
		layout.addView(errorReminderLayout,new FrameLayout.LayoutParams(screen_width,screen_height));
		
		FrameLayout errorMessageLayout = new FrameLayout(this);
		// Background is black at alpha 200 out of 255, with no stroke and a 10 px corner radius.
		errorMessageLayout.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.argb(200,0,0,0), -1, 0, 10));
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutWidth,screen_height/2);
		params.gravity = Gravity.CENTER;
		
		errorReminderLayout.addView(errorMessageLayout,params);
		
		if (message != null){
			TextView errorMessageTextView = new TextView(this);
			errorMessageTextView.setText(message);
			errorMessageTextView.setGravity(Gravity.CENTER);
			errorMessageTextView.setTextColor(Color.argb(255,255,255,255));
			errorMessageTextView.setTextSize(20);
			FrameLayout.LayoutParams errorMessageParams = new FrameLayout.LayoutParams(layoutWidth, FrameLayout.LayoutParams.WRAP_CONTENT);
			errorMessageParams.gravity =Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
			// The same inset is used below the message and above the icon: (900-450-20)/3 = 143 px
			// when the content is 900 px wide.
			errorMessageParams.bottomMargin = (layoutWidth-layoutWidth/2-20)/3;
			errorMessageLayout.addView(errorMessageTextView,errorMessageParams);
		}
		if (icon != null){
			ImageView iconImageView = new ImageView(this);
			String path = materialBase+File.separator+icon;
			Drawable icon_drawable = new BitmapDrawable(BitmapFactory.decodeFile(path));
			iconImageView = new ImageView(this);
			iconImageView.setImageDrawable(icon_drawable);
			iconImageView.setAdjustViewBounds(true);
				    		
			FrameLayout.LayoutParams iconImageParams = new FrameLayout.LayoutParams(layoutWidth/3, layoutWidth/3);
			iconImageParams.gravity =Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			iconImageParams.topMargin = (layoutWidth-layoutWidth/2-20)/3;
			errorMessageLayout.addView(iconImageView,iconImageParams);
		}
		

		if (cancel_text != null){
			error_cancel_button = new Button(this);
			error_cancel_button.setText(cancel_text);
			error_cancel_button.setTextSize(18);
			error_cancel_button.setGravity(Gravity.CENTER);
			error_cancel_button.setPadding(0, 10, 0, 10);
			error_cancel_button.setTextColor(button_text_color);
			error_cancel_button.setOnClickListener(buttonClickListener);
			error_cancel_button.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(button_color, Color.WHITE,0,10));

			// Each button is (1080-90-20)/2 = 485 px on a 1080 px screen, set 45 px in from its
			// side and 180 px up.
			int width = (screen_width - screen_width/12-20)/2;
			FrameLayout.LayoutParams error_cancel_button_params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
			error_cancel_button_params.gravity =Gravity.LEFT|Gravity.BOTTOM;
			error_cancel_button_params.bottomMargin = screen_width/6;
			error_cancel_button_params.leftMargin = screen_width/24;
			errorReminderLayout.addView(error_cancel_button, error_cancel_button_params);

		}
		if (retry_text != null){
			error_retry_button = new Button(this);
			error_retry_button.setText(retry_text);
			error_retry_button.setTextSize(18);
			error_retry_button.setGravity(Gravity.CENTER);
			error_retry_button.setPadding(0, 10, 0, 10);
			error_retry_button.setTextColor(button_text_color);
			error_retry_button.setOnClickListener(buttonClickListener);
			error_retry_button.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(button_color, Color.WHITE,0,10));

			int width = (screen_width - screen_width/12-20)/2;
			FrameLayout.LayoutParams error_retry_button_params = new FrameLayout.LayoutParams(width, FrameLayout.LayoutParams.WRAP_CONTENT);
			error_retry_button_params.gravity =Gravity.RIGHT|Gravity.BOTTOM;
			error_retry_button_params.bottomMargin = screen_width/6;
			error_retry_button_params.rightMargin = screen_width/24;
			errorReminderLayout.addView(error_retry_button,error_retry_button_params);
		}
		errorReminderLayout.setVisibility(View.GONE);

	}
	
	/**
	 * Adds the title (an image when title_image is set, text otherwise), a bordered scroll view,
	 * and one row per data_form entry that has a display_name. Entries without one still get a
	 * field that is stored but never attached, so their value is sent without being shown. Then it
	 * adds the confirm button and the hidden final button pair.
	 */
	private void addResultView(){
		
		if (title_image != null){
			String path = materialBase+File.separator+title_image;
			title_image_drawable = new BitmapDrawable(BitmapFactory.decodeFile(path));
			titleImageView = new ImageView(this);
			titleImageView.setImageDrawable(title_image_drawable);
			titleImageView.setAdjustViewBounds(true);

			layout.addView(titleImageView);
			
		}else if (title != null){
			titleTexttView = new TextView(this);
			titleTexttView.setText(title);
			titleTexttView.setTextSize(23);
			titleTexttView.setTextColor(Color.argb(255,255,255,255));
			titleTexttView.setGravity(Gravity.LEFT);
			titleTexttView.setTextColor(title_text_color);
			layout.addView(titleTexttView);
			
		}
		if (title_confirm_image != null){
			String path = materialBase+File.separator+title_confirm_image;
			title_confirm_image_drawable = new BitmapDrawable(BitmapFactory.decodeFile(path));	
		}
		
		scrollView = new ScrollView(this);
		scrollView.setPadding(20, 20, 20, 20);
		layout.addView(scrollView);

		scrollView.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(data_form_background, field_color, field_border_width, 10));
		
		LinearLayout parentLinear = new LinearLayout(this);
		parentLinear.setOrientation(LinearLayout.VERTICAL);
		parentLinear.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
		scrollView.addView(parentLinear);
		
		JSONObject dataObject;
		
		// When data_form is null no fields and no buttons exist, so the map stays empty.
		if (data_form != null ){
			
			Drawable item_drawable = null;
			// One decoded icon drawable is shared by every row.
			if (item_image != null){
				String path = materialBase+File.separator+item_image;
				item_drawable = new BitmapDrawable(BitmapFactory.decodeFile(path));	
			}
			
			ARLog.d("Farm, data_form = "+ data_form);
			for (int i=0;i<data_form.length();i++){
				try {
					dataObject = data_form.getJSONObject(i);
					ARLog.d("Farm, dataObject = "+ dataObject);
					
					if (dataObject != null){
						
						String display_name = null;
						
						
						// display_name is optional, but name and type are required; a missing one
						// throws, and the catch inside the loop skips only that entry.
						if (dataObject.has("display_name")){
							display_name = dataObject.getString("display_name");

						}
						String name = dataObject.getString("name");
						String type = dataObject.getString("type");
						if (dataObject.has("max_date")){
							max_date = dataObject.getString("max_date");
						}
						
						if (display_name != null){
							
							LinearLayout dataLinear = new LinearLayout(this);
							dataLinear.setOrientation(LinearLayout.HORIZONTAL);
							dataLinear.setPadding(5, 5, 5, 5);
							dataLinear.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));


							if (item_drawable != null){
								ImageView itemImageView = new ImageView(this);
								itemImageView.setImageDrawable(item_drawable);
								itemImageView.setAdjustViewBounds(true);

								itemImageView.setLayoutParams(getLayoutParams("itemImageView"));
								dataLinear.addView(itemImageView);
								
							}

							ARLog.d("Farm, name = " + name);
							// getFormView returns null for an unknown type; then no field is
							// stored and the row is never added to the list.
							FormValueEditText itemNameEditText = getFormView(name,type,dataObject);
							ARLog.d("Farm, itemNameEditText = " + itemNameEditText);
							if (itemNameEditText instanceof StringFormEditText){
								((StringFormEditText)itemNameEditText).setEditText(itemNameEditText);
							}
							if(itemNameEditText != null){
								itemNameEditText.setType(type);
								itemNameEditText.setNameKey(name);
								itemNameEditText.setHint(display_name);
								itemNameEditText.setTextSize(13);
								// LengthFilter caps the input, so with limit 10 an 11th character
								// is refused.
								if(dataObject.has("limit")){
									int max_length = dataObject.getInt("limit");
									InputFilter[] filters = new InputFilter[1];
									filters[0] = new InputFilter.LengthFilter(max_length);
									itemNameEditText.setFilters(filters);
								}
								if(dataObject.has("optional")){
									itemNameEditText.setOptional(dataObject.getBoolean("optional"));
								}
								
								itemNameEditText.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.WHITE, field_color, field_border_width,0));
								itemNameEditText.setLines(1);
								itemNameEditText.setKeyboardType(itemNameEditText);
								itemNameEditText.setTextColor(text_color);
								itemNameEditText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
								editTextLayout = new FrameLayout(this);
								editTextLayout.setLayoutParams(getLayoutParams("editTextLayout"));
								editTextLayout.setPadding(10, 0, 0, 0);
								dataLinear.addView(editTextLayout);

								itemNameEditText.setLayoutParams(getLayoutParams("itemNameEditText"));
								// On focus loss the field is checked and its border set to match.
								// For the field named birthday, gaining focus points
								// currentEditText here and opens the date dialog; updateDisplay
								// then clears focus, which runs this check on the picked date.
								itemNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
									
									@Override
									public void onFocusChange(View v, boolean hasFocus) {
										if(!hasFocus){
									    	if(!((FormValueEditText)v).isValueValid(type)){
								    			itemNameEditText.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.WHITE, invalid_field_color, invalid_field_border_width,0));
									    	}else{
								    			itemNameEditText.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.WHITE, field_color, field_border_width,0));
									    	}
										}
										if (hasFocus  && name.equals("birthday")){
											
											currentEditText = itemNameEditText;
												showDialog(DATE_DIALOG_ID);
										}
										if (name.equals("birthday")){
										}
										
										
									}
									
								});
								
								editTextLayout.addView(itemNameEditText);
								// The key is a running count, not the data_form position i, so a
								// field left out leaves no gap. Visible and hidden fields share one
								// key sequence.
								itemEditTextMap.put(itemEditTextMap.size(), itemNameEditText);
		
								parentLinear.addView(dataLinear);	
							}
							
							
						}else{
							FormValueEditText itemNameEditText = getFormView(name,type,dataObject);
							if (itemNameEditText != null){
								itemNameEditText.setType(type);
								itemNameEditText.setNameKey(name);
								// When getFormView does not know the type, nothing is stored.
								itemEditTextMap.put(itemEditTextMap.size(), itemNameEditText);
							}
							
							
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			
			// Only built when button_text is set; its holder is screen_width/6 tall, 180 px on a
			// 1080 px screen.
			if( (button_text != null)){
				confirmButtonLayout = new FrameLayout(this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, screen_width/6);
				confirmButtonLayout.setLayoutParams(params);
				parentLinear.addView(confirmButtonLayout);
	
				dataConfirmButton = new Button(this);
				dataConfirmButton.setText(button_text);
				dataConfirmButton.setTextSize(18);
				dataConfirmButton.setGravity(Gravity.CENTER);
				dataConfirmButton.setPadding(0, 10, 0, 10);
				dataConfirmButton.setOnClickListener(buttonClickListener);
				dataConfirmButton.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(button_color, Color.WHITE,0,10));
				dataConfirmButton.setTextColor(button_text_color);
				confirmButtonLayout.addView(dataConfirmButton,getLayoutParams("dataConfirmButton"));

			}
			
			
			// The modify/final pair stays GONE until dataConfirmButton passes validation. A
			// missing modify_text or confirm_text leaves that button without a label.
			if (confirm_reminder != null){
				
				String modify_text = null;
				String confirm_text = null;
				
				try {
					modify_text = confirm_reminder.getString("modify_text");
					confirm_text = confirm_reminder.getString("confirm_text");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				finalButtonLayout = new FrameLayout(this);
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, screen_width/6);
				finalButtonLayout.setLayoutParams(params);
				parentLinear.addView(finalButtonLayout);

				modifyButton = new Button(this);
				if(modify_text!=null)
				modifyButton.setText(modify_text);
				modifyButton.setTextSize(18);
				modifyButton.setGravity(Gravity.CENTER);
				modifyButton.setPadding(0, 10, 0, 10);
				modifyButton.setOnClickListener(buttonClickListener);
				modifyButton.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(button_color, Color.WHITE,0,10));
				modifyButton.setTextColor(button_text_color);
				finalButtonLayout.addView(modifyButton,getLayoutParams("modifyButton"));
				
				finalConfirmButton = new Button(this);
				if (confirm_text!=null)
				finalConfirmButton.setText(confirm_text);
				finalConfirmButton.setTextSize(18);
				finalConfirmButton.setGravity(Gravity.CENTER);
				finalConfirmButton.setPadding(0, 10, 0, 10);
				finalConfirmButton.setOnClickListener(buttonClickListener);
				finalConfirmButton.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(button_color, Color.WHITE,0,10));
				finalConfirmButton.setTextColor(button_text_color);
				finalButtonLayout.addView(finalConfirmButton,getLayoutParams("finalConfirmButton"));
				
				finalButtonLayout.setVisibility(View.GONE);
			}
		}
		
	}
	
	/**
	 * Covers the screen with a translucent layer showing the title, scrollable terms text and
	 * confirm/cancel buttons. It also adds a hidden cancel-confirm message with its own two
	 * buttons in the same places, which doTextAnimation swaps in. The button colors here are
	 * locals read from terms_of_use and hide the form's fields of the same name.
	 */
	private void showTermsOfUse(){
		
		
		termsLayout = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screen_width, screen_height);
		termsLayout.setLayoutParams(params);
		layout.addView(termsLayout);
		termsLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));
		
		//correspond to JSON format
		String title = null;
   		String content = null;
		JSONObject cancel_confirm_dialog = null;
   		String confirm_text = null;
   		String cancel_text = null;
	   	int button_color = 0;
	   	int button_text_color = 0;
		
   		// Reading stops at the first missing key; without cancel_confirm_dialog, for example,
   		// confirm_text and cancel_text stay null and neither button is built.
   		try {
			title = terms_of_use.getString("title");
			content = terms_of_use.getString("content");
			cancel_confirm_dialog = terms_of_use.getJSONObject("cancel_confirm_dialog");
			confirm_text = terms_of_use.getString("confirm_text");
			cancel_text = terms_of_use.getString("cancel_text");
			button_color = GradientDrawableUtil.parseToInt(terms_of_use.getJSONObject("button_color"));
			button_text_color = GradientDrawableUtil.parseToInt(terms_of_use.getJSONObject("button_text_color"));
			
	
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
   	
   		
		if (title != null){
			titleText = new TextView(this);
			titleText.setText(title);
			titleText.setTextSize(35);
			titleText.setTextColor(Color.argb(255,255,255,255));
			titleText.setGravity(Gravity.CENTER_HORIZONTAL);
			
			termsLayout.addView(titleText,getLayoutParams("titleText"));
			
		}
		if (content != null){
			contentText = new TextView(this);
			contentText.setText(content);
			contentText.setTextSize(16);
			contentText.setTextColor(Color.argb(255,255,255,255));
			contentText.setMovementMethod(ScrollingMovementMethod.getInstance());
			
			termsLayout.addView(contentText,getLayoutParams("contentText"));
		}
		if(confirm_text != null){
			confirmButton = new Button(this);

			confirmButton.setText(confirm_text);
			confirmButton.setTextSize(15);
			confirmButton.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(button_color, Color.WHITE,0,10));
			confirmButton.setTextColor(button_text_color);
			confirmButton.setLayoutParams(getLayoutParams("confirmButton"));
			termsLayout.addView(confirmButton);
			confirmButton.setOnClickListener(buttonClickListener);
	
		}
		if(cancel_text != null){
			cancelButton = new Button(this);

			cancelButton.setText(cancel_text);
			cancelButton.setTextSize(15);
			cancelButton.setTextColor(Color.rgb(255, 255, 255));
			cancelButton.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.GRAY, Color.WHITE,0,10));
			confirmButton.setTextColor(button_text_color);
			cancelButton.setLayoutParams(getLayoutParams("cancelButton"));
			termsLayout.addView(cancelButton);
			cancelButton.setOnClickListener(buttonClickListener);
			
		}

		String dialog_message = null;
   		String dialog_cancel_text = null;
   		String dialog_confirm_text = null;
   		
   		// The dialog views start INVISIBLE and share the positions of contentText and the two
   		// terms buttons.
   		if (cancel_confirm_dialog != null){
   			try {

   				dialog_message = cancel_confirm_dialog.getString("message");
				dialog_cancel_text = cancel_confirm_dialog.getString("cancel_text");
				dialog_confirm_text = cancel_confirm_dialog.getString("confirm_text");

			} catch (JSONException e1) {
				e1.printStackTrace();
			}
   			if(dialog_message != null){
   				dialogContentText = new TextView(this);
   				dialogContentText.setText(dialog_message);
   				dialogContentText.setTextSize(20);
   				dialogContentText.setGravity(Gravity.CENTER);
   				dialogContentText.setTextColor(Color.argb(255,255,255,255));
   				dialogContentText.setMovementMethod(ScrollingMovementMethod.getInstance());
   				
   				termsLayout.addView(dialogContentText,getLayoutParams("dialogContentText"));
   				dialogContentText.setVisibility(View.INVISIBLE);
   			}
			if(dialog_cancel_text != null){
				dialogCancelButton = new Button(this);
				dialogCancelButton.setTextSize(15);
				dialogCancelButton.setText(dialog_cancel_text);
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(Color.GRAY);
				gd.setCornerRadius(10);
				dialogCancelButton.setBackgroundDrawable(gd);
				dialogCancelButton.setTextColor(button_text_color);
				dialogCancelButton.setLayoutParams(getLayoutParams("cancelButton"));
				termsLayout.addView(dialogCancelButton);
				dialogCancelButton.setVisibility(View.INVISIBLE);
				dialogCancelButton.setOnClickListener(buttonClickListener);
			}
			if(confirm_text != null){
				dialogConfirmButton = new Button(this);
				dialogConfirmButton.setText(dialog_confirm_text);
				dialogConfirmButton.setTextSize(15);
				dialogConfirmButton.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(button_color, Color.WHITE,0,10));
				dialogConfirmButton.setTextColor(button_text_color);
				dialogConfirmButton.setLayoutParams(getLayoutParams("confirmButton"));
				termsLayout.addView(dialogConfirmButton);
				dialogConfirmButton.setVisibility(View.INVISIBLE);
				dialogConfirmButton.setOnClickListener(buttonClickListener);
			}

		}
		
		// Slides the terms text up from one screen height below over 500 ms; setFillAfter keeps it
		// at the end position.
		Animation view_in = new TranslateAnimation(0, 0, screen_height, 0);
		view_in.setDuration(500);
		view_in.setRepeatCount(0);
		view_in.setFillAfter(true);
		contentText.setAnimation(view_in);
		view_in.startNow();

	}
	/**
	 * Slides view_in up from below while view_out slides down off screen, both over 1000 ms. When
	 * view_out finishes it is hidden and the button pair for view_in is shown. Either direction
	 * leaves back_task at CANCEL, so after the first swap the back key closes the activity.
	 */
	private void doTextAnimation(final View view_in,final View view_out){
		Animation view_in_anim = new TranslateAnimation(0, 0, screen_height, 0);
		view_in_anim.setDuration(1000);
		view_in_anim.setRepeatCount(0);
		view_in_anim.setFillAfter(true);
		view_in.setAnimation(view_in_anim);
		view_in_anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// clearAnimation drops the kept end state, and bringToFront makes the terms text
				// the last child of termsLayout so it draws over the others.
				if(view_in == contentText){
					contentText.clearAnimation();
					contentText.bringToFront();
				}
			}
		});
		
		Animation view_out_anim = new TranslateAnimation(0, 0, 0,screen_height);
		view_out_anim.setDuration(1000);
		view_out_anim.setRepeatCount(0);
		view_out_anim.setFillAfter(true);
		view_out.setAnimation(view_out_anim);
		view_out_anim.startNow();
		view_out_anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {

			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Without this, fill-after would keep the finished view parked below the screen
				// but still laid out.
				view_out.setVisibility(View.INVISIBLE);
				if(view_in == dialogContentText){
					dialogCancelButton.setVisibility(View.VISIBLE);
					dialogConfirmButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.GONE);
					confirmButton.setVisibility(View.GONE);
					cancelButton.setEnabled(false);
				}else if(view_in == contentText){
					cancelButton.setEnabled(true);
					cancelButton.setVisibility(View.VISIBLE);
					confirmButton.setVisibility(View.VISIBLE);
					dialogCancelButton.setVisibility(View.GONE);
					dialogConfirmButton.setVisibility(View.GONE);
				}
				// Set for both directions, so the back key's cancel-confirm step happens only
				// once.
				back_task = CANCEL;
			}
		});
		// dialogContentText starts INVISIBLE, so it must be shown before the slide starts or the
		// slide would not be seen.
		view_in.setVisibility(View.VISIBLE);
		view_in_anim.startNow();
	}
	/**
	 * Recursively sets the enabled state on leaf views only; ViewGroups keep their own state. On
	 * the root layout it reaches form fields, buttons and overlays alike, so onPostExecute also
	 * enables fields that the data-confirm step had locked.
	 */
	private void disableEnableControls(boolean enable, ViewGroup vg){
	    for (int i = 0; i < vg.getChildCount(); i++){
	        View child = vg.getChildAt(i);
	        if (child instanceof ViewGroup){
	            disableEnableControls(enable, (ViewGroup)child);
	        } else {
	        	child.setEnabled(enable);
	        }
	    }
	}    

	/**
	 * String, TWIdentity, Date, Email and PhoneNumber all use StringFormEditText, except a field
	 * named ARType. InjectedImage, DeviceIdentifier and Platform each have their own class, and
	 * any other type gives null.
	 */
	private FormValueEditText getFormView(String name,String type,JSONObject dataObject){
		FormValueEditText formView = null;
		
		if (type.equals("String")||type.equals("TWIdentity")||type.equals("Date")||type.equals("Email")||type.equals("PhoneNumber")){
			if (name.equals("ARType")){
				formView = new ARTypeFormEditText(this,dataObject);
			}else{
				formView = new StringFormEditText(this);
			}
		}else if (type.equals("InjectedImage")){
			formView = new ImageFormEditText(this,dataObject);
		}else if (type.equals("DeviceIdentifier")){
			formView = new PhoneIdFormEditText(this);
		}else if (type.equals("Platform")){
			formView = new PlatformFormEditText(this, dataObject);
		}
		return formView;
	}
	
	/**
	 * Month is made 1-based for display: 2000, 4, 9 is written as 2000/5/9. Clearing focus makes
	 * the field's focus listener check the new text.
	 */
	private void updateDisplay() {
    	
		currentEditText.setText(
			new StringBuilder()
             .append(mYear).append("/")
             .append(mMonth + 1).append("/")
             .append(mDay));
		currentEditText.clearFocus();
	}

	
	/**
	 * Reached through showDialog. The picker is built once and cached in datePickerDialog, so its
	 * limits and start date come from max_date as it was on the first call.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null; 
	
		switch (id) {
	
			case DATE_DIALOG_ID:
			if (datePickerDialog == null){
				datePickerDialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			    datePickerDialog.setButton(DatePickerDialog.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener(){    
			
			    	@Override
					public void onClick(DialogInterface dialog, int which) {
			
			    		if (which == DialogInterface.BUTTON_NEGATIVE){
			    			currentEditText.clearFocus();
			    		}
					}
			    });
			    // DatePickerDialog is itself a DialogInterface.OnClickListener, and its positive
			    // click passes the spinner date to mDateSetListener.
			    datePickerDialog.setButton(DatePickerDialog.BUTTON_POSITIVE, "設定", datePickerDialog);
			    DatePicker datePicker = datePickerDialog.getDatePicker();
			    datePicker.setBackgroundDrawable(null);
			    
			    // Lower limit is 1 January 1900, parsed in the device's default time zone.
			    String minDt = "01/01/1900";
		    	SimpleDateFormat minDf = new SimpleDateFormat("MM/dd/yyyy");
				try {
					Date dt_min = minDf.parse(minDt);
					long lTime = dt_min.getTime();
					datePicker.setMinDate (lTime);
				} catch (ParseException e4) {
					e4.printStackTrace();
				}
			    
			    if (max_date != null){
			    	SimpleDateFormat maxDf = new SimpleDateFormat("yyyy/MM/dd");
					try {
						Date dt_max = maxDf.parse(max_date);
						java.sql.Date init_date = new java.sql.Date(dt_max.getTime());
						// java.sql.Date is used only for its year, month and day getters; getYear
						// counts from 1900, so 2000/05/09 gives 100+1900, month index 4 and day 9.
						// init also attaches mDateChangeListener.
						datePicker.init(init_date.getYear() + 1900, init_date.getMonth(), init_date.getDate(), mDateChangeListener);
						long lTime = dt_max.getTime();
						datePicker.setMaxDate (lTime);
					} catch (ParseException e4) {
						e4.printStackTrace();
					}
			    }
			}
			    // Outside the null check, so later calls return the cached dialog.
			    dialog = datePickerDialog;
		}
	
		return dialog;
	}
	/**
	 * Checks every stored field without stopping at the first failure, so all bad fields get the
	 * invalid border in one pass. It returns true only if none fail, and true for an empty map.
	 */
	private boolean isDataValidate(){
		boolean isValidate = true;
		for (int i=0;i<itemEditTextMap.size();i++){
			FormValueEditText editText = itemEditTextMap.get(i);
			String type = editText.getType();
			if (editText != null && type != null){

		    	if(!editText.isValueValid(type)){
		    		isValidate = false;
		    			editText.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.WHITE, invalid_field_color, invalid_field_border_width,0));
		    	}else{
	    			editText.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.WHITE, field_color, field_border_width,0));
		    	}
		    }
		
		}
		return isValidate;
	}
	/**
	 * FORMERROR and CHECKDATA show centered toasts. HTTPSUCCESS hides the form and title image,
	 * shows message on a dark rounded toast, and after timeout ms runs the superclass back
	 * behavior, which ends this screen.
	 */
	private void showMessageToast(int type,String message,int timeout){
		if  (type == FORMERROR){

			Toast toast = Toast.makeText(getApplicationContext(), field_check_message, 1500);
			toast.setGravity(Gravity.CENTER, 0, 0);
			LinearLayout toastView = (LinearLayout) toast.getView();
			ImageView imageCodeProject = new ImageView(getApplicationContext());
			toastView.addView(imageCodeProject, 0);
			toast.show();
		}else if (type == CHECKDATA){
			// CHECKDATA shows nothing when confirm_reminder has no message.
			String text = null;
			
			if (confirm_reminder != null){
				try {
					text = confirm_reminder.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			if (text != null){
				Toast toast = Toast.makeText(getApplicationContext(), text, 1500);
				toast.setGravity(Gravity.CENTER, 0, 0);
				LinearLayout toastView = (LinearLayout) toast.getView();
				ImageView imageCodeProject = new ImageView(getApplicationContext());
				toastView.addView(imageCodeProject, 0);
				toast.show();
			}
		}else if (type == HTTPSUCCESS){
			scrollView.setVisibility(View.INVISIBLE);
			titleImageView.setVisibility(View.INVISIBLE);
			Toast toast = Toast.makeText(getApplicationContext(), message, timeout);
			toast.setGravity(Gravity.CENTER, 0, 0);
			LinearLayout toastView = (LinearLayout) toast.getView();

			toastView.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.argb(200,0,0,0), Color.WHITE,0,10));

			FrameLayout.LayoutParams toastParams = new FrameLayout.LayoutParams(screen_width - screen_width/6,screen_width - screen_width/6);
			toastParams.gravity = Gravity.CENTER;
			toastView.setLayoutParams(toastParams);
			ImageView imageCodeProject = new ImageView(getApplicationContext());
			toastView.addView(imageCodeProject, 0);
			// The Handler binds to the calling thread's looper; both callers reach this from
			// runOnUiThread, so the close runs on the UI thread.
			Handler handler = new Handler();
			Runnable runnable = new Runnable() {
                @SuppressWarnings("deprecation")
				public void run() {
                	ResultCollectorActivity.super.onBackPressed();
                }
            };
            
            handler.postDelayed(runnable, timeout);
			toast.show();
		}
	}

	/**
	 * Cross-fade over 1000 ms. hided_view fades out and goes GONE when it ends, and showed_view is
	 * made VISIBLE before its fade-in so the fade can be seen.
	 */
	private void showModifyButton(final View showed_view,final View hided_view){

		AlphaAnimation alpha_in = new AlphaAnimation(0.0f,1.0f);
	    alpha_in.setDuration(1000);//Animation time   
	    AlphaAnimation alpha_out = new AlphaAnimation(1.0f,0.0f);
	    alpha_out.setDuration(1000);//Animation time 
	    
	    alpha_out.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				hided_view.setVisibility(View.GONE);

			}
		});
	    
	    alpha_in.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {

				showed_view.setVisibility(View.VISIBLE);

			}
		});
	    hided_view.setAnimation(alpha_out);
	    alpha_out.start();
	    
	    showed_view.setVisibility(View.VISIBLE);
	    showed_view.setAnimation(alpha_in);
	    alpha_in.start();
	}
	public String getInjectedImagePath(){
		// Null when the launching intent had no InjectedImagePath extra.
		return injectedImagePath;
	}
	
	
	/**
	 * Builds the request body as a flat name-to-value object from each field's name key and form
	 * value. A repeated name keeps the later value because put overwrites it, and a null value
	 * leaves the key out.
	 */
	private JSONObject getDataJSONObject(){
		JSONObject dataJSONObject = new JSONObject();
		for (int i=0;i<itemEditTextMap.size();i++){
			FormValueEditText editText = itemEditTextMap.get(i); 
			if(editText != null){
				String name = editText.getNameKey();
				String value = editText.getFormValue();
				try {
					dataJSONObject.put(name, value);
				} catch (JSONException e) {
					ARLog.e("add form data to JSONObject failed.");
				}
			}

		}
		return dataJSONObject;
	}
	/**
	 * Takes the timeout in milliseconds and always returns null. The spinner and disabled controls
	 * span the send, and results reach the screen only through showHTTPResponse and
	 * showErrorReminder, which post to the UI thread.
	 */
	class ProgressTask extends AsyncTask<Integer, Void, Fragment>
	{
		@Override
		protected void onPreExecute() {
		
			//以顯示ProgressDialog器方式顯示進度
			mProgressDialog.show();	
			// Disabling leaf views under layout stops the buttons from starting a second send
			// while this one runs.
			disableEnableControls(false, layout);
		}
		@Override
		protected Fragment doInBackground(Integer... params) {
			
			int timeout = params[0];
			
			formDataJSONObject = getDataJSONObject();
			if (formDataJSONObject != null && endpoint != null){
				try {
					String baseUrl = endpoint.getString("baseurl");
					String path = endpoint.getString("path");
					ARLog.d("ENDPOINT, baseUrl = " + baseUrl);
					ARLog.d("ENDPOINT, path = " + path);
					
					// File.separator is '/' on Android, so base x and path y give the URL x/y.
					HttpPost request = new HttpPost(baseUrl+File.separator+path);
					ARLog.d("ENDPOINT, request = " + request);
					
					HttpParams httpParams = request.getParams();
					// The same millisecond value limits both connecting and waiting for data.
					HttpConnectionParams.setConnectionTimeout(httpParams, timeout);//setting the connection timeout
					HttpConnectionParams.setSoTimeout(httpParams, timeout);
					
					try {
						StringEntity se = new StringEntity(formDataJSONObject.toString(),"UTF-8");
						ARLog.d("ENDPOINT, formDataJSONObject.toString() = " + formDataJSONObject.toString());
						request.setEntity(se);
						HttpResponse httpResponse = new DefaultHttpClient().execute(request);
						ARLog.d("ENDPOINT, httpResponse.getStatus" + httpResponse.getStatusLine().getStatusCode());
						ARLog.d("ENDPOINT, httpResponse = " + httpResponse);
						ARLog.d("ENDPOINT, httpResponse.getEntity() = " + httpResponse.getEntity());
						
						// The status code is only logged; any body that parses as JSON goes to
						// showHTTPResponse, while a body that does not parse falls to the generic
						// catch and shows the error reminder, like a network failure.
						String retSrc = EntityUtils.toString(httpResponse.getEntity());
						ARLog.d("ENDPOINT, retSrc = " + retSrc);
						JSONObject result = new JSONObject(retSrc);
						showHTTPResponse(result);
						
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						showErrorReminder();
						AiRpassFeedback.feedbackWithCurrentTarget("USER_SUBMIT_FORM_FAIL");
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						showErrorReminder();
						AiRpassFeedback.feedbackWithCurrentTarget("USER_SUBMIT_FORM_FAIL");
					} catch (IOException e) {
						e.printStackTrace();
						showErrorReminder();
						AiRpassFeedback.feedbackWithCurrentTarget("USER_SUBMIT_FORM_FAIL");
					} catch (Exception e){
						AiRpassFeedback.feedbackWithCurrentTarget("USER_SUBMIT_FORM_FAIL");
						e.printStackTrace();
						showErrorReminder();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return null;
		}
	
		/**
		 * Runs on the UI thread after doInBackground returns, whichever path it took.
		 */
		@Override
		protected void onPostExecute(Fragment result) {
			//將顯示的ProgressDialog器關閉
			mProgressDialog.dismiss();
			disableEnableControls(true, layout);
		}
	
	
	}
	/**
	 * attribute in response_handler.success is a dotted path into the reply, and success_code is
	 * the expected string: 'data.status' on {data:{status:'0'}} gives '0'. On a match, #name#
	 * placeholders in success_response.message are filled from attribute_map paths; otherwise
	 * error_code_map gives the text for that code. Either text is shown through HTTPSUCCESS, which
	 * closes the screen after dismiss_timeout.
	 */
	private void showHTTPResponse(JSONObject response){
		JSONObject success = null;
		String attribute = null;
		String success_code = null;
		String[] success_attribute_array = null;
		JSONArray success_response_array = null;
		
		if(response != null){
			try {
				
				response_handler = endpoint.getJSONObject("response_handler");
				success = response_handler.getJSONObject("success");
				
				if (success.has("attribute")){
					attribute = success.getString("attribute");
					// The dot is escaped because split takes a regex.
					success_attribute_array = attribute.split("\\.");

				}
				
				if (success.has("success_code")){
					success_code = success.getString("success_code");

				}

			} catch (JSONException e2) {
				e2.printStackTrace();
			}
			
			
			
			if(attribute != null && success_code != null){
				
				String response_code = null;
				try {
					if (success_attribute_array != null){
						JSONObject responseJSONObject = response;
						for (int i=0;i<success_attribute_array.length;i++){
							if (i != success_attribute_array.length -1){
								responseJSONObject = responseJSONObject.getJSONObject(success_attribute_array[i]);
							}else{
								response_code = responseJSONObject.getString(success_attribute_array[i]);

							}
						}
						ARLog.d("attribute_array, response_code : " + response_code);
					}

					JSONObject success_response = response_handler.getJSONObject("success_response");
					// Config value is in seconds; 3 becomes a 3000 ms toast and close delay.
					final int dismiss_timeout = success_response.getInt("dismiss_timeout") *1000;
					
					
					if(response_code.equals(success_code)){
						AiRpassFeedback.feedbackWithCurrentTarget("USER_SUBMIT_FORM_SUCCESS");
						JSONObject attribute_map = success_response.getJSONObject("attribute_map");
						if (attribute_map != null){
							for(int i=0;i<attribute_map.length();i++){
								success_response_array = attribute_map.names();
								ARLog.d("attribute_array, success_response_array : " + success_response_array);
							}
						}
						ARLog.d("attribute_array, token : " + response);
						message = success_response.getString("message");
						// With attribute_map {token:'data.token'}, message 'Code #token#' and
						// reply {data:{token:'A1'}}, the text becomes 'Code A1'. replaceFirst
						// changes only the first occurrence of each placeholder.
						for(int i=0;i<success_response_array.length();i++){
							ARLog.d("attribute_array, success_response_array.getString(i) : " + success_response_array.getString(i));
							String key = attribute_map.getString(success_response_array.getString(i));
							String[] key_array = key.split("\\.");
							ARLog.d("attribute_array, key_array : " + key_array.toString());
							String value = null;
							JSONObject valueJSONObject = response;
							// walk the dotted path down to the value
							for(int j=0;j<key_array.length;j++){
								if (j != key_array.length-1){
									valueJSONObject = valueJSONObject.getJSONObject(key_array[j]);
									ARLog.d("attribute_array, valueJSONObject : " + valueJSONObject);
								}else{
									value = valueJSONObject.getString(key_array[j]);
									ARLog.d("attribute_array, value : " + value);
								}
							}
							message = message.
									replaceFirst("#" + success_response_array.getString(i) + "#", value);
							
						}
						ARLog.d("attribute_array, message : " + message);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showMessageToast(HTTPSUCCESS,message,dismiss_timeout);
							}
						});

					}else{
						// A code missing from error_code_map throws, the catch below only logs it,
						// and no message is shown.
						final JSONObject error_code_map = response_handler.getJSONObject("error_code_map");
						if(error_code_map != null){
							final String message = error_code_map.getString(response_code);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									
									showMessageToast(HTTPSUCCESS,message,dismiss_timeout);
								}
							});
							
							
						}
						
					
					}
				
					
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		
	}
	/**
	 * Starts at CANCELCONFIRM, so the first back press shows the cancel-confirm message; CANCEL
	 * makes back close the activity, and FINISH (terms accepted) makes back do nothing.
	 */
	private int back_task = 1001;
	private final int CANCELCONFIRM = 1001;
	private final int CANCEL = 1002;
	private final int FINISH = 1003;
	
	@Override
	public void onBackPressed() {
		
		if (back_task == CANCELCONFIRM){
			
			doTextAnimation(dialogContentText,contentText);
			
		}else if (back_task == CANCEL){

			super.onBackPressed();
			AiRpassFeedback.feedbackWithCurrentTarget("USER_DISAGREE_TERMSOFUSE");
		}
	}
	/**
	 * Called from doInBackground, so the view changes are posted to the UI thread. The form and
	 * title image are hidden while the reminder is shown.
	 */
	private void showErrorReminder(){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				scrollView.setVisibility(View.INVISIBLE);
				titleImageView.setVisibility(View.INVISIBLE);
				errorReminderLayout.setVisibility(View.VISIBLE);
			}
		});
	}
	
    /**
     * A JSON background color, when given, overrides bgColor; otherwise bgColor is used, white
     * included. A stroke is drawn only with a non-zero width and one color source: a JSON color
     * with strokeColor WHITE, or a non-WHITE strokeColor with no JSON. Any other mix gives no
     * stroke, and JSON colors need a, r, g and b keys.
     */
    public GradientDrawable getGradientDrawable(int bgColor,JSONObject bgJSONColor,int strokeColor,int strokeWidth,JSONObject strokeJSONColor,int cornerRadius){
    	GradientDrawable gd = new GradientDrawable();
    	if (bgColor == Color.WHITE && bgJSONColor == null){

    		gd.setColor(Color.WHITE);
		}else if(bgJSONColor!=null){
	 		try {
				gd.setColor(Color.argb(bgJSONColor.getInt("a"), bgJSONColor.getInt("r"), bgJSONColor.getInt("g"), bgJSONColor.getInt("b")));
			} catch (JSONException e) {
				e.printStackTrace();
			}	
			
		}else if(bgColor != Color.WHITE){
			gd.setColor(bgColor);
		}
		
		if (strokeWidth != 0 && strokeColor == Color.WHITE && strokeJSONColor !=null){

			try {
				gd.setStroke(strokeWidth,
					Color.argb(strokeJSONColor.getInt("a"), 
					strokeJSONColor.getInt("r"), 
					strokeJSONColor.getInt("g"), 
					strokeJSONColor.getInt("b")));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}else if(strokeWidth !=0 && strokeColor != Color.WHITE && strokeJSONColor==null){

			gd.setStroke(strokeWidth,strokeColor);
		}
		gd.setCornerRadius(cornerRadius);
		return gd;
    }
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
       super.onSaveInstanceState(savedInstanceState);
       // Save UI state changes to the savedInstanceState.
       // This bundle will be passed to onCreate if the process is
       // killed and restarted.
       for (int i=0;i<itemEditTextMap.size();i++){
           // Keys follow the map index, item_0, item_1 and so on, so they line up only when the
           // form is rebuilt in the same order.
           savedInstanceState.putString("item_"+i,itemEditTextMap.get(i).getText().toString());

       }
       // Saved so that an accepted terms overlay is not shown again after the activity is
       // recreated.
       savedInstanceState.putInt("back_task",back_task);

    }
    /**
     * Runs after onCreate has rebuilt the fields in data_form order, so item_i matches the same
     * field. Blank saved text is not written back. Fields with saved text and the three form
     * buttons are enabled, and a saved FINISH removes the terms overlay that onCreate added again.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
       super.onRestoreInstanceState(savedInstanceState);
       // Restore UI state from the savedInstanceState.
       // This bundle has also been passed to onCreate.
       for (int i=0;i<itemEditTextMap.size();i++){

    	   if (savedInstanceState.get("item_"+i) != null){
    		   itemEditTextMap.get(i).setEnabled(true);
           String content = savedInstanceState.getString("item_"+i);
           if(!"".equals(content.trim())){
               itemEditTextMap.get(i).setText(content);
           }
    	   }

       }
       dataConfirmButton.setEnabled(true);
       finalConfirmButton.setEnabled(true);
       modifyButton.setEnabled(true);
       back_task = savedInstanceState.getInt("back_task");
       if (back_task == FINISH){
    	   layout.removeView(termsLayout);
       }
    }


	
}
