/*
 * Picks one judgement entry from a JSON array and builds a full-screen overlay that shows it. Each
 * constructor stores either an answer score or an answer path, then calls init. init reads the
 * screen size, runs the selection and reads the chosen entry's "type". getJudgementView then adds
 * the title, the text, the sharing and retry buttons, and an image that is only sized and shown
 * once its bitmap dimensions arrive through a Handler message. removeView detaches the overlay and
 * drops the layout.
 */
package tw.net.quavalin.airpass.ar;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JudgementView{
	
	/**
	 * Static, so every instance shares one screen size; init overwrites it and getJudgementView
	 * and the image Handler read it.
	 */
	private static int screen_width;
	private static int screen_height;
	private QuestionnaireActivity activity;
	private FrameLayout layout;
	
	private QuestionnaireSettings settings;
	
	private TextView titleTextView;
	private Button sharing_button ,retry_from_goal_button;
	
	private int title_text_height;	
	private JSONObject judgementJSONObject;
	private JSONArray judgementsArray,pathArray;
	private String answer_path;
	/**
	 * -1 means no score was given; setJudgementResultNumber uses this together with a null
	 * answer_path to choose between score matching and path matching.
	 */
	private int answer_score = -1;
	private String title, text, image, type;
	/**
	 * Index of the last entry without "path" whose "default_judgement" is true; used only when no
	 * path matches.
	 */
	private int default_number = -1;
	private int img_scale_width, img_scale_height;
	/**
	 * Index into judgementsArray of the chosen entry, or -1 when nothing matched; with -1,
	 * getJudgementView returns an empty dimmed layout.
	 */
	private int judgement_number = -1;
	
	public enum JudgementType{
		NATIVE,WEBVIEW
	}
	
	/**
	 * Score mode: answer_path stays null, so selection uses each entry's "score" range.
	 */
	public JudgementView (QuestionnaireActivity activity, JSONArray judgementsArray, int answer_score){
		this.activity = activity;		
		this.judgementsArray = judgementsArray;
		this.answer_score = answer_score;
		init();		
	}
	
	/**
	 * Path mode: answer_score stays -1, so selection compares the answer path with each entry's
	 * "path" array.
	 */
	public JudgementView (QuestionnaireActivity activity, JSONArray judgementsArray, String answer_path){
		this.activity = activity;		
		this.judgementsArray = judgementsArray;
		this.answer_path = answer_path;	
		init();		
	}
	
	/**
	 * Selection must run before the entry is read; if reading it throws, type stays null.
	 */
	private void init(){
		settings = activity.getSettings();
		layout = new FrameLayout(activity);
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels; // 螢幕的寬
		screen_height = dm.heightPixels; // 螢幕的高
		setJudgementResultNumber();
		try {
			if (judgement_number != -1){
				judgementJSONObject = judgementsArray.getJSONObject(judgement_number);
				type = judgementJSONObject.getString("type");
			}
			
		} catch (JSONException e2) {
			e2.printStackTrace();
		}
			
	}
	

	/**
	 * Any "type" string other than the two enum names, or no type, yields null.
	 */
	public JudgementType getJudgementType() {
		JudgementType judgement_type = null;
		if (JudgementType.NATIVE.toString().equals(type)){
			judgement_type = JudgementType.NATIVE;
		}else
		if (JudgementType.WEBVIEW.toString().equals(type)){
			judgement_type = JudgementType.WEBVIEW;			
		}
		return judgement_type;
	}
	
	/**
	 * Reads the chosen entry's "url" on each call; returns null when the key is absent.
	 */
	public String getUrl(){
		String url = null;
		try {
			url = judgementJSONObject.getString("url");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return url;
	}
	
	/**
	 * Fills the layout on each call with new child views, so a second call adds a second set; only
	 * NATIVE entries get children here.
	 */
	public ViewGroup getJudgementView(){
		//涉及到社群分享功能與重啟問答的功能
		final JSONObject sharing = activity.getSharing();
		JSONObject retry_from_goal = activity.getRetryFromGoal();
		layout.setLayoutParams(new FrameLayout.LayoutParams(screen_width,screen_height));
		layout.setBackgroundColor(Color.argb(200, 0, 0, 0));				
		// Button height is one seventh of the screen width, e.g. 1080 px wide gives 154 px; the
		// image Handler also uses it to reserve space at the bottom.
		final int button_height = screen_width/7;
		if (judgement_number != -1){
			//判斷結果view
			final TextView contentTextView = new TextView(activity);			
			try {
				// getString throws on the first missing key, so later fields keep their earlier
				// values, which are null on a first call.
				if (type.equals(JudgementType.NATIVE.toString())){
					title = judgementJSONObject.getString("title");
					text = judgementJSONObject.getString("text");
					image = judgementJSONObject.getString("image");
				}
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
			if (type.equals(JudgementType.NATIVE.toString())){
				if (title != null){
					titleTextView = new TextView(activity);															
					titleTextView.setTextColor(Color.argb(255, 255, 255, 255));			
					titleTextView.setTextSize(20);
					titleTextView.setText(title);
					titleTextView.setLines(1);
					// Measured after the text is set, so the image and text offsets below include
					// one line of the title.
					title_text_height = getTextViewSize(20);
					titleTextView.setEllipsize(TextUtils.TruncateAt.END);
					titleTextView.setPadding(20, 0, 20, 0);
					FrameLayout.LayoutParams title_params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,
							FrameLayout.LayoutParams.WRAP_CONTENT);
					title_params.topMargin = screen_width/12;												
					layout.addView(titleTextView,title_params);
					} 
					if (image != null){
						final AsyncImageView judgementImageView = new AsyncImageView(activity);
						// Runs after AsyncImageView reports a loaded bitmap; sizes the image to
						// two thirds of the free height, keeps its aspect ratio, then narrows it
						// if too wide.
						Handler handler = new Handler(){
							@Override
							public void handleMessage(Message msg) {
								// Example on 1080x1920 with a 60 px title: 1920-180-80-154-60 =
								// 1446 free; image height 964; a 400x300 bitmap gives width 1285 >
								// 1060, so width 1060, height 795, top margin 260+(964-795)/2 =
								// 344.
								int remaining_height = (screen_height - screen_width/6 - 80 - button_height - title_text_height);
								Bitmap bmp = judgementImageView.getImageBitmap();
								int width = bmp.getWidth();
								int height = bmp.getHeight();
								img_scale_height = remaining_height * 2/3;
								img_scale_width = img_scale_height*width/height;					
								int topMargin = screen_width/6 + title_text_height+ 20;
								if (img_scale_width > (screen_width-20)){
								img_scale_width = screen_width-20;
								img_scale_height = img_scale_width*height/width;
								topMargin = screen_width/6 + title_text_height+ 20 + (remaining_height * 2/3 - img_scale_height)/2;
								}
								FrameLayout.LayoutParams image_params = new FrameLayout.LayoutParams(
										img_scale_width,img_scale_height);
								image_params.gravity = Gravity.TOP | Gravity.CENTER;
								image_params.topMargin = topMargin;
								judgementImageView.setLayoutParams(image_params);
								judgementImageView.setVisibility(View.VISIBLE);
								// Moves the text below the now-known image height and gives it one
								// third of the free height.
								if (text != null){
									FrameLayout.LayoutParams text_params = new FrameLayout.LayoutParams(
											FrameLayout.LayoutParams.FILL_PARENT,
											remaining_height/3);
									text_params.gravity = Gravity.TOP | Gravity.LEFT;
									text_params.leftMargin = 20;
									text_params.rightMargin = 20;
									text_params.topMargin = screen_width/6 + title_text_height + 20  + img_scale_height + 20;
									contentTextView.setLayoutParams(text_params);
								}
								
							}
						};
						judgementImageView.setImage(image);
						judgementImageView.setSizeHandler(handler);
						judgementImageView.setAdjustViewBounds(true);
					// Kept hidden until the Handler has set its real size and position.
					judgementImageView.setVisibility(View.INVISIBLE);
									
					layout.addView(judgementImageView);
				}								
				if (text !=null){
					
					contentTextView.setTextColor(Color.argb(255, 255, 255, 255));
					contentTextView.setTextSize(15);
					contentTextView.setText(text);					
					contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());								
					
					FrameLayout.LayoutParams text_params;
					text_params = new FrameLayout.LayoutParams(
							FrameLayout.LayoutParams.WRAP_CONTENT,  
							screen_width/6 + 20);
					text_params.gravity = Gravity.TOP | Gravity.LEFT;	
					text_params.leftMargin = 20;
					text_params.rightMargin = 20;
					// img_scale_height is still 0 on a first build, so the text first sits just
					// under the title until the Handler moves it.
					text_params.topMargin = screen_width/6 + title_text_height + 20 + img_scale_height +  20;
					layout.addView(contentTextView,text_params);
				}
				int button_width;
				// With both buttons each gets half of the width minus three 20 px margins, e.g.
				// (1080-60)/2 = 510; with one it spans 1080-40 = 1040.
				if (sharing != null && retry_from_goal != null){
					button_width = (screen_width-60)/2;
				}else{
					button_width = screen_width - 40;
				}
				if (sharing != null){
					// Stays null if "message" is missing, leaving the button without text.
					String message = null;
					try {
						message = sharing.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					sharing_button = new Button(activity);
					sharing_button.setText(message);
					sharing_button.setTextColor(Color.WHITE);								
					sharing_button.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.rgb(60,86,170), Color.WHITE, Color.WHITE, 10));		
					
					FrameLayout.LayoutParams sharing_params = new FrameLayout.LayoutParams(
							button_width,
							button_height);
					sharing_params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
					sharing_params.setMargins(0, 0, 20, 20);										
					layout.addView(sharing_button,sharing_params);																	
					sharing_button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {	
							// Reports the share event first, then hands the sharing to the
							// activity.
							AiRpassFeedback.feedbackWithCurrentTarget("USER_SHARE_QA_RESULT");
							activity.doFacebookSharingTask();
							
						}
					});
				}
				//重啟問答
				if (retry_from_goal != null){
					String message = null;
					try {
						message = retry_from_goal.getString("message");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					retry_from_goal_button = new Button(activity);
					retry_from_goal_button.setText(message);
					retry_from_goal_button.setTextColor(settings.getQuestionButtonTextColor());								
					retry_from_goal_button.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(settings.getQuestionButtonColor(), Color.WHITE, Color.WHITE, 10));
					FrameLayout.LayoutParams retry_params = new FrameLayout.LayoutParams(
							button_width,
							button_height);
					retry_params.gravity = Gravity.BOTTOM | Gravity.LEFT;
					retry_params.setMargins(20, 0, 0, 20);
					layout.addView(retry_from_goal_button,retry_params);
					
					retry_from_goal_button.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {	
							// Reports the retry event first, then asks the activity to restart the
							// questionnaire.
							AiRpassFeedback.feedbackWithCurrentTarget("USER_RETRY_QA");
							activity.doRetryTask();
							
						}
					});
					
				}			
			}
		}
		return layout;
	}
	
	
	/**
	 * Measures titleTextView with no size limits and returns its height; the argument is not read,
	 * and titleTextView must already exist.
	 */
	public int getTextViewSize(int textSize){
		int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		titleTextView.measure(w, h);
		titleTextView.getMeasuredWidth();
		titleTextView.getMeasuredHeight();			
		return titleTextView.getMeasuredHeight();
	}
			
	/**
	 * Path mode takes the first entry whose joined "path" equals the answer; score mode takes the
	 * first entry whose range contains the score. If both or neither of the inputs are set,
	 * judgement_number stays -1.
	 */
	private void setJudgementResultNumber(){
		if (answer_path != null && answer_score == -1){
			JSONObject judgement = null;
			for(int i=0;i<judgementsArray.length();i++){
				// Entries without "path" keep "" here, so an answer path that is empty after
				// dashes are removed matches the first such entry.
				String judgements_path = "";
				try {
					judgement = judgementsArray.getJSONObject(i);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				if (judgement.has("path")){																		
					try {
						pathArray = judgement.getJSONArray("path");
						for (int j=0;j<pathArray.length();j++){
							// Elements are joined with no separator, e.g. ["1","3","2"] gives
							// "132", which matches an answer path "1-3-2" once its dashes are
							// removed.
							judgements_path += pathArray.get(j);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
				}else
				if (judgement.has("default_judgement")){
					try {
						if (judgement.getBoolean("default_judgement")){
							default_number = i;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (answer_path.replaceAll("-", "").equals(judgements_path)){	
					judgement_number = i;						
					break;
				}
			}
			// The default entry is used only when the loop ran to the end without a path match.
			if (judgement_number == -1 && default_number != -1){
				judgement_number = default_number;
			}
		}else if (answer_path == null && answer_score != -1){
			JSONObject judgement = null;
			for(int i=0;i<judgementsArray.length();i++){		
				try {
					judgement = judgementsArray.getJSONObject(i);
				} catch (JSONException e2) {
					e2.printStackTrace();
				}
				if (judgement.has("score")){
					try {
						JSONObject scoreObject = judgement.getJSONObject("score");
						int min = scoreObject.getInt("min");
						int max = scoreObject.getInt("max");
						if (min != -1 && max != -1){
							if (answer_score >= min && answer_score <= max){
								judgement_number = i;
								break;
							}
						}else
						if (max == -1 && min == -1){ //default
							judgement_number = i;
							break;
						}else
						if(min == -1){
							if (answer_score <= max){
								judgement_number = i;
								break;
							}
						}else
						if (max == -1){
							if (answer_score >= min){
								judgement_number = i;
								break;
							}
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
				}
				
			}
		
		}
		
	}
	
	public String getTitle() {
		return title;
	}
	
	public String getImageUrl(){
		return image;
	}
	
	/**
	 * Only buttons that getJudgementView has created are changed; the others are still null.
	 */
	public void setButtonEnabled(boolean enabled){
		if (sharing_button != null){
			sharing_button.setEnabled(enabled);
		}
		if (retry_from_goal_button != null){
			retry_from_goal_button.setEnabled(enabled);
		}		
	}
	
	public int getJudgementResultNumber(){
		return judgement_number; 
	}
	
	/**
	 * The layout must have a parent, since that parent is cast and used; afterwards layout is null
	 * and further calls do nothing.
	 */
	public void removeView(){
		if (layout != null){
			layout.removeAllViews();
			ViewGroup parentView = (ViewGroup) layout.getParent();
			parentView.removeView(layout);
			layout = null;
		}
	}

}
