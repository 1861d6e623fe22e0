/*
 * Shows a portrait screen that posts a photo or a link to the user's Facebook timeline through the
 * Facebook SDK session, with a login dialog over a dimmed screen whenever no session is open.
 * onCreate reads the share type and message settings from the intent extras, builds the views in
 * code, and loads the preview bitmap from a local file or through AsyncImageView;
 * onWindowFocusChanged then re-lays them out once the action bar height is measured. The share
 * button either opens the login dialog or calls publishStory, which first requests publish_actions
 * if it is missing; onSessionStateChange resumes or abandons that post when the session reopens.
 * Each opened session also fetches the profile into facebookUserObject and fills the message
 * template, and onBackPressed returns that profile as the activity result after a successful
 * share.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.net.quavalin.gaea.feedback.client.FeedbackClient;

public class FacebookSharing extends BaseActivity {


	/**
	 * Callers put the integer value, not the ordinal, in the share_type extra. 0, which is what
	 * getInt gives for a missing extra, matches no constant, and publishStory then does nothing.
	 */
	public static enum ShareType {
		Photo_Local(1),
		Photo_Url(2),
		Link(3);
		private int mValue = 0;
		private ShareType(int value) {
			mValue = value;
		}
		public int getValue() {
			return mValue;
		}
	}


	private String TAG = "facebook log";
	/**
	 * Routes every session state change reported through UiLifecycleHelper to
	 * onSessionStateChange, the one place where the login buttons and dialog follow the session.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};
	private UiLifecycleHelper uiHelper;
	private TextView titleBarText; 
	/**
	 * Shown in the editable box when editing is allowed and neither sharing_message nor
	 * sharing_tip came with the intent.
	 */
	private final String default_sharing_tip = "寫些什麼吧";
	private String sharing_tip;
	private ImageView sharingImageView;
	/**
	 * Stays true until the first touch on the editable box empties the tip text; nothing sets it
	 * back, so later touches keep what the user typed.
	 */
	private boolean clearTip = true;
	private EditText message_edit_text;
	private TextView message_text_view;
	private Button shareBtn;
	private FrameLayout titleBarLayout;
	private ImageView sharePhotoImageView;
	private TextView titleText;
	private TextView contentText;	
	private LoginButton titleBarLogOutBtn;
	private LoginButton titleBarLogInBtn;
	/**
	 * Null until the Graph "me" request completes after a session opens; rebuilt on each
	 * completion and returned by onBackPressed.
	 */
	private JSONObject facebookUserObject;
	/**
	 * Publish permission that publishStory checks for with isSubsetOf before posting anything.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	/**
	 * Bundle key under which onSaveInstanceState stores pendingPublishReauthorization.
	 */
	private static final String PENDING_PUBLISH_KEY = "pendingPublishReauthorization";
	private ActionBar actionBar;
	private String sharing_photo;
	private String sharing_url;
	private String sharing_thumbnail_url;
	private String related_url;
	private boolean allow_edit_sharing_message;
	private String sharing_message;
	private String message_template;
	/**
	 * Zero until onWindowFocusChanged measures the action bar, so every getLayout call made during
	 * onCreate uses 0 here.
	 */
	private int actionbar_height;
	private FrameLayout contentLayout;
	private FrameLayout dialogLayout;
	private FrameLayout overlayLayout;
	/**
	 * Set when publishStory has to ask for publish permission, so that the next opened session
	 * state either resumes the post or unlocks the screen.
	 */
	private boolean pendingPublishReauthorization = false;
	private int thumbnail_photo_width,thumbnail_photo_height=0;
	/**
	 * Static, so the values are shared by all instances and overwritten by each onCreate.
	 */
	private static int screen_width;
	private static int screen_height;
	private int content_height;
	private int btn_width;
	private int btn_height;
	/**
	 * Title bar height in pixels used until onWindowFocusChanged replaces it with the measured
	 * action bar height.
	 */
	private final int titleBarBgHeight = 90;
	private final String titleBar = "分享到facebook";
	int content_text_height;
	private FrameLayout layout;
	private Bitmap thumbnailPhotoBmp;
	private int share_type = 0;
	private String local_image_path;
	/**
	 * True between onResume and onPause; the result toasts and the delayed close after a share
	 * only happen while it is true.
	 */
	private boolean isInFront;
	/**
	 * Set only after a post succeeds, and makes onBackPressed attach the profile JSON to the
	 * result.
	 */
	private boolean isSharing = false;
	/**
	 * Placeholder values that go into a fixed message template until the profile arrives with the
	 * real name and birthday.
	 */
	private final String defaultName = "我";
	private final String defaultBirthday = "生日";
	/**
	 * Set by publishStory and cleared by the request callback or by an abandoned permission
	 * request; while true, onBackPressed ignores back.
	 */
	private boolean isOnBackPressedLocked = false;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//手機長寬
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Worked sizes for a 1080-pixel-wide screen: btn_width = (1080-30)/2 = 525, btn_height =
		// 525*80/225 = 186, and content_height = 525+250+90 = 865.
		screen_width =  dm.widthPixels;
		screen_height = dm.heightPixels;
		btn_width = (screen_width-30)/2;
		btn_height = btn_width*80/225;
		content_height = btn_width+250+titleBarBgHeight;
		
		// Portrait only, so the sizes taken from the display metrics above stay valid.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		//標題bar設定
		actionBar = getActionBar();
		actionBar.setTitle(titleBar);
		actionBar.setDisplayShowHomeEnabled(false);
		ColorDrawable cd = new ColorDrawable();
		cd.setColor(Color.rgb(93, 93, 93));
		actionBar.setBackgroundDrawable(cd);
		
		//縮圖寬
		thumbnail_photo_width = (screen_width - 30)/2;
		
		//intent extras
		try {
			// With no extras the bundle is null and the first getInt throws; the catch below
			// swallows it, every field keeps its default and share_type stays 0.
			Bundle bundle = getIntent().getExtras();
			share_type = bundle.getInt("share_type");
			// The local path is read for every share type and tried first when loading the
			// preview, before any download.
			if (bundle.containsKey("local_image_path")) {
				local_image_path = bundle.getString("local_image_path");
			}
			// The URL extras are read only for Link and sharing_photo only for Photo_Url, so a URL
			// sent with another type is ignored.
			if (share_type == ShareType.Link.getValue()) {
				if (bundle.containsKey("sharing_url")) {
					sharing_url = bundle.getString("sharing_url");
				}
				if (bundle.containsKey("sharing_thumbnail_url")) {
					sharing_thumbnail_url = bundle.getString("sharing_thumbnail_url");
				}
			}
			else if (share_type == ShareType.Photo_Url.getValue()) {
				sharing_photo = bundle.getString("sharing_photo");
			}
			if (bundle.containsKey("allow_edit_sharing_message")) {
				allow_edit_sharing_message = bundle.getBoolean("allow_edit_sharing_message");
			}
			if (bundle.containsKey("sharing_message")) {
				sharing_message = bundle.getString("sharing_message");
				
			}
			if (bundle.containsKey("sharing_tip")) {
				sharing_tip = bundle.getString("sharing_tip");
			}
			if (bundle.containsKey("related_url")) {
				related_url = bundle.getString("related_url");
			}
			// When editing is not allowed, the template replaces any sharing_message extra and
			// gets the default name and birthday at once. message_template itself keeps its
			// placeholders, so setFacebookUserData can later fill in the real profile values.
			if (bundle.containsKey("message_template")) {
				message_template = bundle.getString("message_template");
				if (!allow_edit_sharing_message) {
					sharing_message = message_template;
					sharing_message = sharing_message.replaceAll("#name#", defaultName);
					sharing_message = sharing_message.replaceAll("#birthday#", defaultBirthday);
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}


		
		
		thumbnail_photo_height = (thumbnail_photo_width)*4/3;
		// contentLayout is the root; layout holds the sharing screen and the dimming overlay,
		// while dialogLayout is added to contentLayout by addDialogView.
		contentLayout = new FrameLayout(this);
		setContentView(contentLayout);
		dialogLayout = new FrameLayout(this);
		layout = new FrameLayout(FacebookSharing.this); 
		contentLayout.addView(layout);

		// Needs contentLayout and the button sizes computed above, and creates titleText and
		// contentText, which onWindowFocusChanged measures later.
		addDialogView();
		// Semi-transparent layer over the whole screen, shown together with the login dialog; both
		// start visible and are hidden only by an opened session or the cancel button.
		overlayLayout = new FrameLayout(this);
		FrameLayout.LayoutParams testparams = new FrameLayout.LayoutParams(screen_width, screen_height);
		overlayLayout.setBackgroundColor(Color.argb(127,0,0,0));
		testparams.gravity = Gravity.CENTER;

		overlayLayout.setLayoutParams(testparams);
		layout.addView(overlayLayout);
		overlayLayout.setEnabled(false);
		//設定背景
		contentLayout.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("airpass_background.png")));
		layout.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("airpass_background.png")));

		titleBarLayout = new FrameLayout(FacebookSharing.this);
		titleBarLayout.setBackgroundColor(Color.rgb(38, 38, 38));
		titleBarLayout.setLayoutParams(getLayout("titleBarLayout"));
		layout.addView(titleBarLayout);
		//登出
		titleBarLogOutBtn = new LoginButton(FacebookSharing.this);
		titleBarLogOutBtn.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("fb_logout.png")));
		titleBarLogOutBtn.setTextColor(Color.argb(0, 255, 255, 255));
		titleBarLogOutBtn.setLayoutParams(getLayout("logoutBtn"));
		layout.addView(titleBarLogOutBtn);
		//登入
	    titleBarLogInBtn = new LoginButton(FacebookSharing.this);
	    titleBarLogInBtn.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("fb_login.png")));
	    titleBarLogInBtn.setTextColor(Color.argb(0, 255, 255, 255));
		titleBarLogInBtn.setLayoutParams(getLayout("logoutBtn"));
		layout.addView(titleBarLogInBtn);
		titleBarLogInBtn.setEnabled(false);
		titleBarLogOutBtn.setEnabled(false);
		
		// getLayout("titleBarText") also sets this view's text, size and color, so the view must
		// exist before that call.
		titleBarText = new TextView(this);
		titleBarText.setLayoutParams(getLayout("titleBarText"));
		titleBarLayout.addView(titleBarText);
			
	    sharePhotoImageView = new ImageView(FacebookSharing.this);
	    sharePhotoImageView.setAdjustViewBounds(true);
	    sharePhotoImageView.setScaleType(ScaleType.CENTER_CROP);
	    // Positioned with actionbar_height still 0 here, then moved again by onWindowFocusChanged.
	    sharePhotoImageView.setLayoutParams(getLayout("sharePhotoImageView"));
	    sharePhotoImageView.setBackgroundColor(Color.WHITE);
	    layout.addView(sharePhotoImageView);
	    try {
	    	//local_image
		    if (local_image_path != null) {
			    thumbnailPhotoBmp = BitmapFactory.decodeFile(local_image_path);
			    if (thumbnailPhotoBmp != null) {
			    	sharePhotoImageView.setImageBitmap(thumbnailPhotoBmp);
			    }
		    }
		    //download photo
		    if (thumbnailPhotoBmp == null) {
			    if (share_type == ShareType.Photo_Url.getValue() && sharing_photo != null) {

					// AsyncImageView gets the URL and a handler; the handler reads the loaded
					// bitmap back when its message arrives. The handler is created on the main
					// thread, so it may touch the views directly.
					final AsyncImageView thumbnail_img = new AsyncImageView(FacebookSharing.this);
					@SuppressLint("HandlerLeak")
					Handler handler = new Handler(){
						@Override
						public void handleMessage(Message m) {
							thumbnailPhotoBmp = thumbnail_img.getImageBitmap() ;
							if (thumbnailPhotoBmp != null) {
								sharePhotoImageView.setImageBitmap(thumbnailPhotoBmp);
							}
						}
					};
					thumbnail_img.setImage(sharing_photo);
					thumbnail_img.setSizeHandler(handler);

			    }
			    else if (share_type == ShareType.Link.getValue() && sharing_thumbnail_url != null) {
					final AsyncImageView thumbnail_img = new AsyncImageView(FacebookSharing.this);
					@SuppressLint("HandlerLeak")
					Handler handler = new Handler(){
						@Override
						public void handleMessage(Message m) {
							thumbnailPhotoBmp = thumbnail_img.getImageBitmap();
							if (thumbnailPhotoBmp != null) {
								sharePhotoImageView.setImageBitmap(thumbnailPhotoBmp);
							}
						}
					};
					thumbnail_img.setImage(sharing_thumbnail_url);
					thumbnail_img.setSizeHandler(handler);
			    }
		    }
	    }
	    catch (Exception e) {
	    	e.printStackTrace();
	    }
	    shareBtn = new Button(FacebookSharing.this);
	    shareBtn.setBackgroundColor(Color.rgb(66, 66, 66));
	    shareBtn.setText("分享");
	    shareBtn.setTextColor(Color.rgb(255, 255, 255));
	    shareBtn.setLayoutParams(getLayout("share_btn"));
	    layout.addView(shareBtn);
	    
	    shareBtn.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View view) {
				// For both photo types the bitmap must already be loaded, while Link needs none.
				// With a connection but no bitmap yet, the click does nothing.
				if (checkNetwork() && ((thumbnailPhotoBmp != null && share_type == ShareType.Photo_Local.getValue())
						|| (share_type == ShareType.Link.getValue()) || (share_type == ShareType.Photo_Url.getValue() && thumbnailPhotoBmp != null))) {
					 
					 Log.d(TAG, "Session.getActiveSession().isOpened()?   "+ Session.getActiveSession().isOpened());
	        		 // With an open session the post starts at once; otherwise the login dialog
	        		 // and overlay are shown and the controls behind them are disabled.
	        		 if (Session.getActiveSession().isOpened()) {
	        			 shareBtn.setEnabled(false);
	     				// Records a share attempt event for each click that reaches publishStory.
	     				AiRpassFeedback.feedbackWithCurrentTarget("USER_SHARE_PHOTO");

	        			 publishStory();
	        		 }
	        		 else {
	        			dialogLayout.setVisibility(View.VISIBLE);
	        			overlayLayout.setVisibility(View.VISIBLE);
	        			message_edit_text.setEnabled(false);
	        			titleBarLogInBtn.setEnabled(false);
	        			titleBarLogOutBtn.setEnabled(false);
	        		 }
				}
				// The offline toast is separate from the check above, so it also fires when the
				// click was otherwise valid.
				if (!checkNetwork()) {
					showToast("network_disconnected");
				}
	        }
	    });

		 	// Created after the share button's listener refers to it, which works because that
		 	// listener only runs on a click after onCreate has finished.
		 	message_edit_text = new EditText(FacebookSharing.this);
		    message_edit_text.setLayoutParams(getLayout("editText"));
		    message_edit_text.setTextSize(15);
		    message_edit_text.setGravity(Gravity.TOP);
		    message_edit_text.setBackgroundColor(Color.rgb(255, 255, 255));
		    layout.addView(message_edit_text);
		    // Disabled until an opened session enables it according to allow_edit_sharing_message.
		    message_edit_text.setEnabled(false);

		    message_text_view = new TextView(FacebookSharing.this);
		    // Lets the read-only message view scroll when a long fixed message overflows it.
		    message_text_view.setMovementMethod(ScrollingMovementMethod.getInstance());
		    message_text_view.setLayoutParams(getLayout("textView"));
		    message_text_view.setTextSize(15);
		    layout.addView(message_text_view);
		    
		    
		    message_edit_text.setTextColor(Color.GRAY);
		    message_text_view.setTextColor(Color.GRAY);
		    
		    //設定分享訊息
			 if (sharing_message != null) {
				 message_edit_text.setText(sharing_message);
				 message_text_view.setText(sharing_message);
				 if (!allow_edit_sharing_message) {
			    	 message_edit_text.setEnabled(allow_edit_sharing_message);
			    	 message_edit_text.setVisibility(View.INVISIBLE);
			    	 message_text_view.setVisibility(View.VISIBLE);
			     }
			     else {
			    	 message_edit_text.setVisibility(View.VISIBLE);
			    	 message_text_view.setVisibility(View.INVISIBLE);
			     }
			 }
			 else if (allow_edit_sharing_message) {
				 if (sharing_tip != null) {
					 message_edit_text.setText(sharing_tip);
				 }
				 else {
					  message_edit_text.setText(default_sharing_tip);
				 }
				 // Returns false so the EditText still handles the touch for focus and the cursor
				 // after the tip is cleared.
				 message_edit_text.setOnTouchListener(new OnTouchListener() {
				        @Override
				        public boolean onTouch(View v, MotionEvent event) {
				        	if (clearTip) {
				        		message_edit_text.setText("");
						        clearTip = false;
				        	}
				            return false;
				        }
				 });  
				 message_edit_text.setVisibility(View.VISIBLE);
				 message_text_view.setVisibility(View.INVISIBLE);
			 }
			 else {
		    	 message_edit_text.setVisibility(View.INVISIBLE);
		    	 message_text_view.setVisibility(View.INVISIBLE);
			 }
			 

			//facebook
		    uiHelper = new UiLifecycleHelper(FacebookSharing.this, callback); 
		    uiHelper.onCreate(savedInstanceState);

		    // Loading image shown by publishStory and hidden again by the request callback or an
		    // abandoned permission request.
		    sharingImageView = new ImageView(FacebookSharing.this);
		    sharingImageView.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("fbloading.png")));
		    sharingImageView.setLayoutParams(getLayout("sharingImageView"));
		    layout.addView(sharingImageView);
		    sharingImageView.setVisibility(View.INVISIBLE);
		    // The overlay is raised above the children added to layout after it, and the dialog
		    // above layout inside contentLayout, so the dialog sits over the dimmed screen.
		    overlayLayout.bringToFront();
		    dialogLayout.bringToFront();
	}
	@Override
	public void onResume(){
		isInFront = true;
		super.onResume();
	    Session session = Session.getActiveSession();
	    Log.d(TAG,"session = "+session);
	    // Applies an already opened or closed session to the buttons and dialog on each resume;
	    // other states are left to the callback.
	    if (session != null && (session.isOpened() || session.isClosed())) {
	        onSessionStateChange(session, session.getState(), null);
	    }
	    uiHelper.onResume();
	}	 
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Forwarded so the SDK login and permission screens can complete the session, which then
	    // reaches onSessionStateChange through the callback.
	    uiHelper.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onPause() {
		isInFront = false;
	    super.onPause();
	    uiHelper.onPause();
	    // Clears the background drawables' callbacks so they stop referring to their views.
	    sharingImageView.getBackground().setCallback(null);
	    sharePhotoImageView.getBackground().setCallback(null);
	}
	@Override
	public void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Saved next to the SDK's own session state.
	    outState.putBoolean(PENDING_PUBLISH_KEY, pendingPublishReauthorization);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	/**
	 * True when every element of subset is in superset, and true for an empty subset. For example,
	 * [publish_actions] against granted [public_profile] gives false.
	 */
	private boolean isSubsetOf(Collection<String> subset,
	      Collection<String> superset) {
	    for (String string : subset) {
	      if (!superset.contains(string)) {
	        return false;
	      }
	    }
	    return true;
	}	   
	
	private void publishStory() {

		Log.d(TAG, "PERMISSIONS = "+ PERMISSIONS);
		// A share_type of 0 means the extras were missing, and nothing is posted.
		if (share_type != 0) {
			Log.d(TAG, "share_type != 0");
			// Locks back and disables every control before the request, so a second post cannot
			// start while this one runs.
			isOnBackPressedLocked = true;
			sharingImageView.setVisibility(View.VISIBLE);
		    shareBtn.setEnabled(false);
		    titleBarLogInBtn.setEnabled(false);
		    titleBarLogOutBtn.setEnabled(false);
		    message_edit_text.setEnabled(false);
		    Session session = Session.getActiveSession();
		    if (session != null){
		        // Check for publish permissions    
		        List<String> permissions = session.getPermissions();
		        // Without publish permission, the SDK is asked for it and the post waits; a
		        // granted token reaches onSessionStateChange as OPENED_TOKEN_UPDATED, which calls
		        // this method again, and this time the check passes.
		        if (!isSubsetOf(PERMISSIONS, permissions)) {
		            pendingPublishReauthorization = true;
		            Session.NewPermissionsRequest newPermissionsRequest = new Session
		                    .NewPermissionsRequest(this, PERMISSIONS);
		            Log.d(TAG,"newPermissionsRequest = "+newPermissionsRequest);
		            session.requestNewPublishPermissions(newPermissionsRequest);
		        } else {    
		        	final Request.Callback callback = new Request.Callback() {
		                

						@Override
						public void onCompleted(Response response) {
		                	FacebookRequestError error = response.getError();
		                	Log.d(TAG,"error = "+error);
		                	// Unlocks the screen for both outcomes before checking the error, so
		                	// the user can retry after a failure.
		                	isOnBackPressedLocked = false;
		            	    shareBtn.setEnabled(true);
		            	    titleBarLogInBtn.setEnabled(true);
		            	    titleBarLogOutBtn.setEnabled(true);
		            	    sharingImageView.setVisibility(View.INVISIBLE);
		            	    message_edit_text.setEnabled(allow_edit_sharing_message);
		                	if (error != null) {
		         				AiRpassFeedback.feedbackWithCurrentTarget("USER_SHARE_PHOTO_FAIL");

	        					ARLog.d("FB分享失敗！"+error.getErrorMessage());
		                		// A failure only shows a toast and leaves the screen open for
		                		// another try.
		                		if (isInFront)
		                			showToast("share_fail");
		                	}
		                	else {
		         				AiRpassFeedback.feedbackWithCurrentTarget("USER_SHARE_PHOTO_SUCCESS");
		                		isSharing = true;
		                		
		                		// Both branches wait 1500 ms so the toast can be seen. With
		                		// related_url, the link opens first. Then onBackPressed runs,
		                		// which returns the profile because isSharing is set and the back
		                		// lock was cleared above.
		                		if (related_url != null && isInFront) {
		                			showToast("share_done");
									
									Handler handler = new Handler();
									Runnable runnable = new Runnable(){
									    @Override
									    public void run() {
								       	     	Intent i = new Intent(Intent.ACTION_VIEW);
								    			i.setData(Uri.parse(related_url));
								    			startActivity(i);
										        onBackPressed();
									    }
									};
									handler.postDelayed(runnable, 1500); 
		                		}
								else if (isInFront) {
									showToast("share_done");
									Handler handler = new Handler();
									Runnable runnable = new Runnable(){
									    @Override
									    public void run() {
								       	     onBackPressed();
									    }
									};
									handler.postDelayed(runnable, 1500); 
								}
	        					ARLog.d("FB分享成功");
		                	}
		                }
		             };
		             
		             // Both photo types upload the bitmap held in thumbnailPhotoBmp, the decoded
		             // local file or the downloaded image, with the box text as its message.
		             if (share_type==ShareType.Photo_Local.getValue()) {
			             Request photoRequest = Request.newUploadPhotoRequest(session, thumbnailPhotoBmp, callback);
			             Bundle params = photoRequest.getParameters();
			             if (message_edit_text.getText() != null) {
			                 params.putString("message", message_edit_text.getText().toString());
			             }
			             RequestAsyncTask task = new RequestAsyncTask(photoRequest);
			             task.execute();
		             }
		             else if (share_type==ShareType.Photo_Url.getValue()) {
			             Request photoRequest = Request.newUploadPhotoRequest(session, thumbnailPhotoBmp, callback);
			             Bundle params = photoRequest.getParameters();
			             if (message_edit_text.getText() != null) {
			                 params.putString("message", message_edit_text.getText().toString());
			             }
			             RequestAsyncTask task = new RequestAsyncTask(photoRequest);
			             task.execute();
		             }
		             else if (share_type==ShareType.Link.getValue()){
			    		// A link is posted to the user's feed as a picture URL, a link and the box
			    		// text.
			    		Bundle postParams = new Bundle();
			    		postParams.putString("picture", sharing_thumbnail_url);
			    	    postParams.putString("link", sharing_url);
			            if (message_edit_text.getText()!=null) {
			            	postParams.putString("message", message_edit_text.getText().toString());
			            }
			    	    Request request = new Request(session, "me/feed", postParams, HttpMethod.POST, callback);
			    	    RequestAsyncTask task = new RequestAsyncTask(request);
			    	    task.execute();
		             }
		         }
		    }        
		
		}
	}

	private void onSessionStateChange(Session session, SessionState state,
	         Exception exception) {
	    // An opened state swaps the title bar buttons, hides the login dialog and restores message
	    // editing.
	    if (state.isOpened()) {
	    	Log.i(TAG, "Logged in...");
	    	titleBarLogInBtn.setVisibility(View.INVISIBLE);
	    	titleBarLogInBtn.setEnabled(false);
	    	titleBarLogOutBtn.setVisibility(View.VISIBLE);
	    	titleBarLogOutBtn.setEnabled(true);
	    	dialogLayout.setVisibility(View.INVISIBLE);
	    	overlayLayout.setVisibility(View.INVISIBLE);
		    message_edit_text.setEnabled(allow_edit_sharing_message);
	        // Only a token update during a pending request means the new permission arrived, so
	        // publishStory is called again to finish the post.
	        if (pendingPublishReauthorization && state.equals(SessionState.OPENED_TOKEN_UPDATED)) {
	            pendingPublishReauthorization = false;
	        	publishStory();
	        }
	        // Opened without a token update, the permission request was cancelled or declined:
	        // nothing is posted, and what publishStory locked is unlocked.
	        else if (pendingPublishReauthorization) {
	            pendingPublishReauthorization = false;
	            isOnBackPressedLocked = false;
	            shareBtn.setEnabled(true);
	            sharingImageView.setVisibility(View.INVISIBLE);
	        }
			// Runs on every opened call, including each resume with an open session, so the
			// profile is fetched again and facebookUserObject rebuilt each time.
			Request request = Request.newMeRequest(session, new Request.GraphUserCallback() {

				  // callback after Graph API response with user object
				  @Override
				  public void onCompleted(GraphUser user, Response response) {
					Log.d("facebook","onCompleted");
				    if (user != null) {
				    	
				    	facebookUserObject = new JSONObject();
				  	    setFacebookUserData(user.getInnerJSONObject(),facebookUserObject);
				  	    try {
							// Tags the profile with the feedback client's identifier before it is
							// returned.
							facebookUserObject.put("identifier", FeedbackClient.FEEDBACK_CLIENT_IDENTIFIER);
						} catch (JSONException e) {
							e.printStackTrace();
						}

				    }
				    
				  }
				});
				Request.executeBatchAsync(request);
	    } 
	    else if (state.isClosed()) {
	    	Log.i(TAG, "Logged out...");
	    	// With the login dialog showing, its own login button is the only way in, so both
	    	// title buttons stay disabled; the logout button is never enabled while closed.
	    	if (dialogLayout.getVisibility() == View.VISIBLE) {
		    	titleBarLogInBtn.setEnabled(false);
		    	titleBarLogOutBtn.setEnabled(false);
	    	}
	    	else {
		    	titleBarLogInBtn.setEnabled(true);
		    	titleBarLogOutBtn.setEnabled(false);
	    	}
	    	titleBarLogInBtn.setVisibility(View.VISIBLE);
	    	titleBarLogOutBtn.setVisibility(View.INVISIBLE);
	    	
	    
	    }
	}

	  

	 /**
	  * Builds layout parameters from the current screen, thumbnail and action bar sizes, so
	  * calling it again after those change gives new positions. An unknown type returns null.
	  */
	 private FrameLayout.LayoutParams getLayout(String type){
		 	FrameLayout.LayoutParams layout = null;
		 	if (type.equals("titleBar")) {
		 		layout = new FrameLayout.LayoutParams(screen_width, titleBarBgHeight);
			    layout.gravity = Gravity.TOP;
		 	}
		 	if (type.equals("titleBarText")) {
		 		layout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		 		titleBarText.setText(titleBar);
			    layout.gravity = Gravity.LEFT|Gravity.CENTER_VERTICAL;
			    layout.leftMargin = 25;
			    titleBarText.setTextSize(20);
			    titleBarText.setTextColor(Color.rgb(255, 255, 255));
		 	}
		 	if (type.equals("logoutBtn")) {
		 		int width = 157; 
		 		layout = new FrameLayout.LayoutParams(width, titleBarBgHeight);
			    layout.gravity = Gravity.TOP|Gravity.RIGHT;
		 	}
		 	
		 	if (type.equals("sharePhotoImageView")) {
				layout = new FrameLayout.LayoutParams(thumbnail_photo_width, thumbnail_photo_height);
			    layout.gravity = Gravity.TOP;
			    layout.topMargin = actionbar_height+15;
			    layout.leftMargin = 15;
		 	}
		 	
		 	// Worked example at 1080 pixels with a 525x700 thumbnail and a 168-pixel action bar:
		 	// left = 550, width = 1065-550 = 515, height = 168. With a message the top is 715, so
		 	// the button's bottom at 883 lines up with the photo's bottom; without one it is
		 	// 883-350-84 = 449, centered on the photo's middle at 533.
		 	if (type.equals("share_btn")) {

			    int left = (15+thumbnail_photo_width+10);
			    int right = screen_width - 15;
			    int top = (15+thumbnail_photo_height);
			    int bottom = (top+actionbar_height);
			    int width = (right - left);
			    int height = actionbar_height;
				layout = new FrameLayout.LayoutParams(width, height);
				if (sharing_message != null || allow_edit_sharing_message){
					layout.topMargin = top;
				}
				else {
					layout.topMargin = (bottom - thumbnail_photo_height/2 - actionbar_height/2);
				}
			    layout.leftMargin = left;
				layout.gravity = Gravity.TOP;

		 	}
		 	if (type.equals("editText")) {
		 		// Same example: width 1080-40-525 = 515 and height 700-168-10 = 522 from top 183,
		 		// ending at 705, 10 pixels above the share button at 715.
		 		int with = (screen_width-40-thumbnail_photo_width);
		 		int height = (thumbnail_photo_height-actionbar_height-10);
				layout = new FrameLayout.LayoutParams(with,height);
			    layout.gravity = Gravity.TOP|Gravity.RIGHT;
			    layout.topMargin = actionbar_height+15;
			    layout.rightMargin = 15;
		 	
		 	}
		 	if (type.equals("textView")) {
		 		int height = (thumbnail_photo_height-actionbar_height-5);
				layout = new FrameLayout.LayoutParams(screen_width-40-thumbnail_photo_width-5,height);
			    layout.gravity = Gravity.TOP|Gravity.RIGHT;
			    layout.topMargin = actionbar_height+15;
			    layout.rightMargin = 15;
		 	}
		 	// A square half the screen wide, centered, used for the loading image.
		 	if (type.equals("sharingImageView")) {
				layout = new FrameLayout.LayoutParams(screen_width/2, screen_width/2);
			    layout.gravity = Gravity.CENTER;
		 	}
		 	if (type.equals("titleBarLayout")) {
			 	layout = new FrameLayout.LayoutParams(screen_width, titleBarBgHeight);
			    layout.gravity = Gravity.TOP;
		 	}
			return layout;
	 }

	/**
	 * Reads an image from the app's assets; returns null when opening fails or the data cannot be
	 * decoded.
	 */
	protected Bitmap loadBitmapFromApk(String imageName) {
		InputStream is;
		Bitmap bitmap = null;
		try {
			is = this.getAssets().open(imageName, AssetManager.ACCESS_STREAMING);
	
			final BufferedInputStream bis = new BufferedInputStream(is);
			bitmap = BitmapFactory.decodeStream(bis);
		}
		catch (IOException e) { 
			e.printStackTrace();
		}
		return bitmap;
	}
	private void addDialogView() {
		// Initial size only; onWindowFocusChanged resizes the panel to fit its measured text.
		FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(screen_width-30,content_height);
		dialogLayout.setBackgroundColor(Color.argb(255,66,66,66));
		params.gravity = Gravity.CENTER;
		dialogLayout.setLayoutParams(params);
		contentLayout.addView(dialogLayout);
		
		
		titleText = new TextView(this);
		titleText.setText("上傳照片");
	    titleText.setTextColor(Color.rgb(255, 255, 255));
	    titleText.setTextSize(22);
	    titleText.setBackgroundColor(Color.rgb(66, 66, 66));
        FrameLayout.LayoutParams textParams =  new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
        textParams.gravity = Gravity.TOP | Gravity.LEFT;
        titleText.setPadding(20,10,0,0);
        titleText.setLayoutParams(textParams);
	    dialogLayout.addView(titleText);
	    
	    contentText = new TextView(this);
	    contentText.setText("登入facebook\n上傳相片前，請先登入您的帳號 。");
	    contentText.setTextColor(Color.rgb(0, 0, 0));
	    contentText.setTextSize(18);
	    contentText.setLineSpacing(40, (float) 0.5);
	    contentText.setBackgroundColor(Color.WHITE);
        FrameLayout.LayoutParams contentTextParams =  new FrameLayout.LayoutParams(screen_width-30,LayoutParams.WRAP_CONTENT);
        contentTextParams.gravity = Gravity.TOP | Gravity.LEFT;
        contentTextParams.topMargin = 90;
        contentText.setLayoutParams(contentTextParams);
	    
	    dialogLayout.addView(contentText);
	    Log.d("facebook","setReadPermissions");
	    // The SDK LoginButton performs the login itself, and the result comes back through the
	    // session callback rather than a listener here.
	    LoginButton logInButton = new LoginButton(this);
	    logInButton.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("fb_login_text.png")));
	    logInButton.setTextColor(Color.argb(0, 255, 255, 255));
	    FrameLayout.LayoutParams loginParams =  new FrameLayout.LayoutParams(btn_width, btn_height);
	    loginParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
	    logInButton.setLayoutParams(loginParams);
	    dialogLayout.addView(logInButton);
	    
	    Button cancelBtn = new Button(this);
	    cancelBtn.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("fb_cancel_text.png")));
	    // Closes the dialog without logging in and gives control back to the title bar buttons and
	    // the message box.
	    cancelBtn.setOnClickListener(new OnClickListener(){
	    	@Override
	    	public void onClick(View view) {
	    		dialogLayout.setVisibility(View.INVISIBLE);
	    		titleBarLogInBtn.setEnabled(true);
    		 	titleBarLogOutBtn.setEnabled(true);
	    		overlayLayout.setVisibility(View.INVISIBLE);
				message_edit_text.setEnabled(allow_edit_sharing_message);
   		 }	 	
    });
	    FrameLayout.LayoutParams cancelParams =  new FrameLayout.LayoutParams(btn_width, btn_height);
	    cancelParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
	    cancelBtn.setLayoutParams(cancelParams);
	    dialogLayout.addView(cancelBtn);
	    
	    
	}
	private boolean checkNetwork() {
		ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		// Counts only an active network that reports itself connected; no active network means
		// offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
		return true;
		}
		else{
		return false;
		}
	}	
	@SuppressLint("ShowToast")
	private void showToast(String type) {
		if (type.equals("share_fail")) {
			 Toast toast = Toast.makeText(getApplicationContext(),
				     "  分享失敗，請稍後再試 。 ", 
				     1500);
			 toast.setGravity(Gravity.CENTER, 0, 0);
			 LinearLayout toastView = (LinearLayout) toast.getView();
			 ImageView imageCodeProject = new ImageView(getApplicationContext());
			 imageCodeProject.setImageDrawable(new BitmapDrawable(loadBitmapFromApk("share_fail.png")));
			 toastView.addView(imageCodeProject, 0);
			 toast.show();
		}
		else if (type.equals("share_done")){
			 Toast toast = Toast.makeText(getApplicationContext(),
				     "                分享成功                ", 
				     1500);
			 toast.setGravity(Gravity.CENTER, 0, 0);
			 LinearLayout toastView = (LinearLayout) toast.getView();
			 ImageView imageCodeProject = new ImageView(getApplicationContext());
			 imageCodeProject.setImageDrawable(new BitmapDrawable(loadBitmapFromApk("share_done.png")));
			 toastView.addView(imageCodeProject, 0);
			 toast.show();
		}
		else if (type.equals("network_disconnected")){
			 Toast toast = Toast.makeText(getApplicationContext(),
				     "                     分享失敗\n請確定網路連線品質是否良好 。", 
				     1500);
			 toast.setGravity(Gravity.CENTER, 0, 0);
			 LinearLayout toastView = (LinearLayout) toast.getView();
			 ImageView imageCodeProject = new ImageView(getApplicationContext());
			 imageCodeProject.setImageDrawable(new BitmapDrawable(loadBitmapFromApk("share_connect_fail.png")));
			 toastView.addView(imageCodeProject, 0);
			 toast.show();
		}
	}
	@SuppressLint("ShowToast")
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
	    // Runs on every focus change, gaining or losing, so the layout is recomputed each time
	    // from the measured sizes.
	    super.onWindowFocusChanged(hasFocus);
		    // re-layout once the action bar and dialog text heights are known
		    actionbar_height = actionBar.getHeight();
		    
		    // Captured only once, so the padding set below cannot make the height grow on later
		    // calls.
		    if (content_text_height == 0) {
		    	content_text_height = contentText.getHeight()+20;
		    }
		    // Example: titleText 60 and contentText 150 give content_text_height 170 and a dialog
		    // height of 60+20+170+10+186 = 446 with a 186-pixel button.
		    int height = titleText.getHeight()+20+content_text_height+10+btn_height;
		    // The custom title bar takes the action bar's height, and the action bar is hidden at
		    // the end of this method.
		    FrameLayout.LayoutParams titleBar_params = new FrameLayout.LayoutParams(screen_width, actionbar_height);
		    titleBar_params.gravity =  Gravity.TOP;
		    titleBarLayout.setLayoutParams(titleBar_params);
		    
			FrameLayout.LayoutParams params =  new FrameLayout.LayoutParams(screen_width-30,height);
			dialogLayout.setBackgroundColor(Color.argb(255,66,66,66));
			params.gravity = Gravity.CENTER;
			dialogLayout.setLayoutParams(params);
			

	        FrameLayout.LayoutParams contentTextParams =  new FrameLayout.LayoutParams(screen_width-30,content_text_height+20);
	        contentTextParams.gravity = Gravity.TOP | Gravity.LEFT;
	        contentTextParams.topMargin = titleText.getHeight()+20;
	        contentText.setPadding(20, 10, 0, 10);
	        contentText.setLayoutParams(contentTextParams);
	        contentText.setGravity(Gravity.CENTER_VERTICAL);
	        
		    // Keeps the 215:123 image ratio of the title buttons; with a 168-pixel bar the width
		    // is 168*215/123 = 293.
		    int width = actionbar_height*215/123; 
		 	FrameLayout.LayoutParams btn_params = new FrameLayout.LayoutParams(width,actionbar_height);
		 	btn_params.gravity = Gravity.TOP|Gravity.RIGHT;
	   		titleBarLogOutBtn.setLayoutParams(btn_params);
	   		titleBarLogInBtn.setLayoutParams(btn_params);
	   		// Recomputed now that actionbar_height is known, replacing the positions set during
	   		// onCreate with 0.
	   		sharePhotoImageView.setLayoutParams(getLayout("sharePhotoImageView"));
	   		shareBtn.setLayoutParams(getLayout("share_btn"));
	   		message_edit_text.setLayoutParams(getLayout("editText"));
	   		message_text_view.setLayoutParams(getLayout("textView"));
	   		actionBar.hide();
	}
	/**
	 * Copies the chosen profile fields into facebookUserObject, derives facebook_email and fills a
	 * fixed message template with the real name and birthday.
	 */
	private void setFacebookUserData(JSONObject jsonObject,JSONObject facebookUserObject) {
		String[] dataArray = new String[] { "id", "name","birthday","email","facebook_email","gender","username" };
		String id = null;
		String username = null;
	       for (int i = 0; i < dataArray.length; i++) {
	    	   String type = dataArray[i];
	    	   // The id is stored as facebook_user_id and kept for the email fallback below.
	    	   if (type.equals("id")) {
					try {
						id = jsonObject.getString(type);
						facebookUserObject.put("facebook_user_id", id); 
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
	    	   }
	    	   else if (type.equals("name")) {
					try {
						if (message_template != null && !allow_edit_sharing_message) {
							// The template is changed in place, so once a placeholder is filled,
							// later profile fetches find nothing left to replace.
							message_template = message_template.replaceAll("#name#", jsonObject.getString(type));
							
						}
						facebookUserObject.put(type, jsonObject.getString(type)); 
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
	    	   }
	    	   else if (type.equals("username")) {
					// username is kept only for building facebook_email and is not copied itself.
					try {
						if (jsonObject.has("username")) {
							username = jsonObject.getString("username");
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
	    	   }
	    	   
	    	   else {
	    		   try {
					// Optional fields are copied only when present, so a missing email or gender
					// leaves no key.
					if (jsonObject.has(type)) {
			    		facebookUserObject.put(type, jsonObject.getString(type)); 
			    		if (type.equals("birthday")) {
							if (message_template != null && !allow_edit_sharing_message) {
								message_template = message_template.replaceAll("#birthday#", jsonObject.getString(type));
							}
			    		}
					}
				}
	    		   catch (JSONException e) {
					e.printStackTrace();
				}
	    	   }
	       }
	       if (username != null) {
  			String facebook_email = username+"@facebook.com"; 
  			try {
  				facebookUserObject.put("facebook_email", facebook_email); 
  			}
  			catch (JSONException e) {
  				e.printStackTrace();
  			}
	       }
	       else if (id != null) {
  			String facebook_email = id+"@facebook.com"; 
  			try {
  				facebookUserObject.put("facebook_email", facebook_email); 
  			}
  			catch (JSONException e) {
  				e.printStackTrace();
  			}
	       }

			// Shows the filled template in both message views; the null checks cover a call made
			// before those views exist.
			if (message_template != null && !allow_edit_sharing_message) {
				sharing_message = message_template;
				if (message_edit_text != null) {
					message_edit_text.setText(sharing_message);
				}
				if (message_text_view != null) {
					message_text_view.setText(sharing_message);
				}
			}
		    
	}
	@Override
	public void onBackPressed() {
		// While a share request is in flight, back is ignored. The result is always RESULT_OK, and
		// it carries the profile JSON only after a successful share once the profile has come.
		if (!isOnBackPressedLocked) {
			if (isSharing && facebookUserObject != null) {
			 	setResult(Activity.RESULT_OK,new Intent().putExtra("facebookUserObject",facebookUserObject.toString()));				 
			}
			else {
				setResult(Activity.RESULT_OK);
			}
			super.onBackPressed();
		}
	}
}
