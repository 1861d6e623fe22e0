/*
 * Runs a portrait questionnaire screen. It reads a JSON module from the launching intent and
 * builds a layered FrameLayout of background images, an optional progress bar, a question area and
 * a hidden error overlay, then shows one question view at a time with sliding transitions.
 * Questions come either from the module itself or, when the module holds a question_id, from a
 * remote questionnaire fetched by AsyncquestionnaireData; questionSparseArray maps each page to
 * the question shown there. goNextQuestion and goPreviousQuestion build answerJSONArray, which
 * ProgressTask posts as JSON before the activity finishes. Layout sizes depend on image
 * dimensions, so the first question is added only once both window focus and question data are
 * present, whichever comes last.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tw.net.quavalin.airpass.ar.FacebookSharing.ShareType;
import tw.net.quavalin.airpass.ar.JudgementView.JudgementType;
import tw.net.quavalin.gaea.feedback.client.FeedbackClient;

public class QuestionnaireActivity extends BaseActivity {
	private FrameLayout layout;
	private ImageView bodyImageView;
	private ImageView headerImageView;
	private Drawable header_drawable;
	private Drawable body_drawable;
	private Bitmap header_bitmap;
	private Bitmap body_bitmap;
	/**
	 * Number of pages to show. Locally it comes from question_mode.limit; for a remote
	 * questionnaire it is replaced by the length of its questions array.
	 */
	private int limit = 0;

	/**
	 * Maps a 0-based page index to the index in questionsArray of the question shown on that page.
	 * It is filled by setQuestionNumber and read by isAnswerCorrect, setAnswerObject and
	 * modifyAnswerObject, and its size is the number of pages.
	 */
	@SuppressLint("UseSparseArrays")
	private SparseArray<Integer> questionSparseArray = new SparseArray<Integer>();
	/**
	 * Remote questionnaire object; it is set only in AsyncquestionnaireData.onPostExecute.
	 */
	private JSONObject questionnaires;
	/**
	 * True once the module carries question_id. It switches question numbering and the ids stored
	 * with answers to the remote layout.
	 */
	private boolean has_remote_questions = false;
	/**
	 * onCreate appends question_id to this base to form the fetch address.
	 */
	private String remote_questions_url = "http://quizhub.example/v1/questionnaires/";
	private JSONObject module;
	private JSONObject progress_color;
	private TextView progressText;
	private ProgressBar questionnaireProgressBar;
	private JSONObject question_mode;
	private JSONArray questionsArray;
	private int progressBarHeight;
	private int progressBarWidth;
	/**
	 * Static so that DrawErrorReminderView and the layout math read one shared value; each
	 * onCreate refreshes it.
	 */
	private static int screen_width;
	private static int screen_height;
	private int header_width;
	private int header_height;
	private int header_scale_height;
	/**
	 * Pixels of the scaled header that stay visible above the progress bar, that is, header height
	 * times (1 - background_header_overlap_ratio). It stays 0 until onWindowFocusChanged measures
	 * the header image.
	 */
	private int header_overlay_height;
	/**
	 * Height for the questionView layout type; it is computed in onWindowFocusChanged.
	 */
	private int question_view_height;
	private int question_view_top_margin;
	private float scale;
	private String mode;
	private String answer_rule;
	private boolean revisitable;
	private boolean able_to_leave;
	private double background_header_overlap_ratio;
	private String background_header;
	private String background_body;
	private String materialBase;
	private String title;
	private int background_color;
	private FrameLayout currentQuestionLayout;
	private JudgementView judgement_view;
	private QuestionnaireModuleView question_view;
	private String goal_url;
	private String goal_type;
	private JSONArray judgementsArray;
	private JSONObject retry_from_goal;
	private JSONObject sharing;
	private JSONObject result_collector;
	private JSONObject error_reminder;
	private ImageView errorImage;
	private TextView errorText;
	private DrawErrorReminderView errorView;
	private String injectedImagePath;
	/**
	 * Score summed through addJudgementScore and passed to JudgementView for JUDGEBYSCORE;
	 * resetData clears it.
	 */
	private int judgement_score;
	/**
	 * Answer indices for the latest page, as handed to goNextQuestion or goPreviousQuestion.
	 * onBackPressed passes them on, and they are saved across state loss.
	 */
	private JSONArray user_answer_array;
	/**
	 * Accumulated answers, one {answers, id} object per answered page, posted to the server as the
	 * answers field.
	 */
	private JSONArray answerJSONArray;
	/**
	 * Hidden unless the module sets progress_hidden to false, so setProgressBar runs only on
	 * opt-in.
	 */
	private boolean isProgressHidden = true;
	private int progress_text_color;
	private int question_button_color;
	private int question_button_text_color;
	private QuestionnaireSettings settings;
	private int question_id;
	/**
	 * Request body posted by ProgressTask. Once created it is reused, so a later send keeps any
	 * user object placed there earlier.
	 */
	private JSONObject remoteJSONObject;
	/**
	 * Set when the sharing activity returns a user. ProgressTask then shows the spinner and ends
	 * with showSuccessMessage instead of finishing at once.
	 */
	private boolean isSharing;
	/**
	 * Set on the first focus gain. It lets AsyncquestionnaireData add the first question itself
	 * when focus arrived before the data.
	 */
	private boolean isWindowFocusChanged = false;
	/**
	 * While true, onBackPressed ignores the back key. It is held during network work and during
	 * the success delay.
	 */
	private boolean isOnBackPressedLocked = false;
	/**
	 * onRestoreInstanceState clears this so that onResume does not overwrite the restored page
	 * number with question_num.
	 */
	private boolean needSetQuestionNumber = true;
	/**
	 * Page number captured in onPause and put back in onResume, because the counter lives in
	 * static QuestionnaireModuleView state.
	 */
	private static int question_num;
	    
	private ProgressDialog mProgressDialog;
	
	/**
	 * Constants are compared with the goal_type string through toString, so each name must match
	 * the remote value exactly.
	 */
	private enum GOALType {
		 JUDGEBYPATH, JUDGEBYSCORE, DASHBOARD, WEBVIEW, NONE, RESULTCOLLECTOR;
	}
	
	/**
	 * Parses the module extra into fields and settings, then either starts the remote fetch or
	 * reads the local question_mode, then builds the view stack. Views are added in this order:
	 * body, header, question layer, hidden error overlay, so each later one draws on top. Sizes
	 * computed here are provisional; onWindowFocusChanged recomputes them once the header image
	 * can be measured.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AiRpassFeedback.feedbackWithCurrentTarget("USER_START_QA");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		
		// Resets the shared static page counter so a new run starts before page 1.
		QuestionnaireModuleView.setCurrentQuestionNumber(0);
		settings = new QuestionnaireSettings();
		
		scale = getResources().getDisplayMetrics().density;
		settings.setScale(scale);
		
		Bundle bundle = getIntent().getExtras();
		// Every option is optional except, for local questionnaires, question_mode with all five
		// of its keys. A missing key throws, and the catch skips the rest of this block.
		if (bundle.containsKey("module")) {
			try {
				module = new JSONObject(bundle.getString("module"));
				if (module.has("title")) {
					title = module.getString("title");
					settings.setTitle(title);
				}

				if (module.has("display_question_number")) {
					settings.setDisplayQuestionNumber(module.getBoolean("display_question_number"));
				}
				
				if (module.has("question_number_template")) {
					settings.setQuestionNumberTemplate(module.getString("question_number_template"));
				}
				
				if (module.has("background_header")) {
					background_header = module.getString("background_header");
					settings.setBackgroundHeader(background_header);
				}
				
				if (module.has("background_header_overlap_ratio")) {
					background_header_overlap_ratio = module.getDouble("background_header_overlap_ratio");
					settings.setBackgroundHeaderOverlapRatio(background_header_overlap_ratio);
				}

				if (module.has("background_body")) {
					background_body = module.getString("background_body");
					settings.setBackgroundBody(background_body);
				}
				
				if (module.has("background_color")) {
					// Colour options arrive as JSON objects and are turned into ints by
					// GradientDrawableUtil.parseToInt before going into settings.
					JSONObject background_color_object = module.getJSONObject("background_color");
					background_color = GradientDrawableUtil.parseToInt(background_color_object);
					settings.setBackgroundColor(background_color);
				}
				
				if (module.has("progress_hidden")) {
					isProgressHidden = module.getBoolean("progress_hidden");
					settings.setPregressHidden(isProgressHidden);
				}
				
				if (module.has("progress_color")) {
					// Kept as the raw object; setProgressBar reads its a, r, g and b keys itself.
					progress_color = module.getJSONObject("progress_color");
					settings.setProgressColor(progress_color);
				}
				
				if (module.has("progress_text_color")) {
					JSONObject progress_text_color_object = module.getJSONObject("progress_text_color");
					progress_text_color = GradientDrawableUtil.parseToInt(progress_text_color_object);
					settings.setProgressTextColor(progress_text_color);
				}
				
				if (module.has("question_number_color")) {
					JSONObject question_number_color_object = module.getJSONObject("question_number_color");
					int question_number_color = GradientDrawableUtil.parseToInt(question_number_color_object);
					settings.setQuestionNumberColor(question_number_color);
				}
				
				if (module.has("question_background_color")) {
					JSONObject question_background_color_object = module.getJSONObject("question_background_color");
					int question_background_color = GradientDrawableUtil.parseToInt(question_background_color_object);
					settings.setQuestionBackgroundColor(question_background_color);
				}
				
				if (module.has("question_text_color")) {
					JSONObject question_text_color_object = module.getJSONObject("question_text_color");
					int question_text_color = GradientDrawableUtil.parseToInt(question_text_color_object);
					settings.setQuestionTextColor(question_text_color);
				}
				
				if (module.has("answer_text_color")) {
					JSONObject answer_text_color_object = module.getJSONObject("answer_text_color");
					int answer_text_color = GradientDrawableUtil.parseToInt(answer_text_color_object);
					settings.setAnswerTextColor(answer_text_color);
				}
				
				if (module.has("answer_pressed_color")) {
					JSONObject answer_pressed_color_object = module.getJSONObject("answer_pressed_color");
					int answer_pressed_color = GradientDrawableUtil.parseToInt(answer_pressed_color_object);
					settings.setAnswerPressedColor(answer_pressed_color);
				}
				
				if (module.has("answer_color")) {
					JSONObject answer_color_object = module.getJSONObject("answer_color");
					int answer_color = GradientDrawableUtil.parseToInt(answer_color_object);
					settings.setAnswerColor(answer_color);
				}
				
				if (module.has("answer_result_title_color")) {
					JSONObject answer_result_title_color_object = module.getJSONObject("answer_result_title_color");
					int answer_result_title_color = GradientDrawableUtil.parseToInt(answer_result_title_color_object);
					settings.setAnswerResultTitleColor(answer_result_title_color);
				}
				
				if (module.has("answer_result_title_text_color")) {
					JSONObject answer_result_title_text_color_object = module.getJSONObject("answer_result_title_text_color");
					int answer_result_title_text_color = GradientDrawableUtil.parseToInt(answer_result_title_text_color_object);
					settings.setAnswerResultTitleTextColor(answer_result_title_text_color);
				}
				
				if (module.has("question_button_color")) {
					JSONObject question_button_color_object = module.getJSONObject("question_button_color");
					question_button_color = GradientDrawableUtil.parseToInt(question_button_color_object);
					settings.setQuestionButtonColor(question_button_color);
				}
				
				if (module.has("question_button_text_color")) {
					JSONObject question_button_text_color_object = module.getJSONObject("question_button_text_color");
					question_button_text_color = GradientDrawableUtil.parseToInt(question_button_text_color_object);
					settings.setQuestionButtonTextColor(question_button_text_color);
				}
				
				// result_collector and error_reminder stay as JSON and are not copied into
				// settings. doQuestionnaireFinishTask and addErrorReminder use them.
				if (module.has("result_collector")) {
					result_collector = module.getJSONObject("result_collector");
				}
				
				if (module.has("error_reminder")) {
					error_reminder = module.getJSONObject("error_reminder");
				}
				
				if (module.has("next_question_color")) {
					JSONObject next_question_color_object = module.getJSONObject("next_question_color");
					int next_question_color = GradientDrawableUtil.parseToInt(next_question_color_object);
					settings.setNextQuestionColor(next_question_color);
				}
				
				// Created before the remote fetch because AsyncquestionnaireData.onPreExecute
				// shows it.
				initProgressDialog();
				
				// A question_id switches to remote mode. Mode, limit, answer rule and goal come
				// later from the fetched document, and questionsArray stays null until then.
				if (module.has("question_id")) {
					question_id = module.getInt("question_id");
					has_remote_questions = true;
					remote_questions_url += question_id;
					AsyncquestionnaireData questionaireTask = new AsyncquestionnaireData();
					questionaireTask.execute(remote_questions_url);
				} else {
					question_mode = module.getJSONObject("question_mode");
					mode = question_mode.getString("mode");
					limit = question_mode.getInt("limit");
					answer_rule = question_mode.getString("answer_rule");
					revisitable = question_mode.getBoolean("revisitable");
					able_to_leave = question_mode.getBoolean("able_to_leave");
				}
				
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		// Local mode only. Numbering needs mode and limit from question_mode, so this must follow
		// the block above.
		if (!has_remote_questions) {
			try {
				if (module.has("questions")) {
					questionsArray = module.getJSONArray("questions");
				}
				setQuestionNumber();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		if (bundle.containsKey("materialBase")) {
			materialBase = bundle.getString("materialBase");
		}
		if (bundle.containsKey("InjectedImagePath")) {
			injectedImagePath = bundle.getString("InjectedImagePath");
		}
		
		// Provisional sizes: a 1080 px wide screen gives a header 180 px tall and a bar of 1030 by
		// 67 px. The header height is replaced once its bitmap is measured.
		header_width = screen_height;
		header_scale_height = screen_width / 6;
		progressBarWidth = screen_width - 50;
		progressBarHeight = screen_width / 16;
		
		settings.setProgressBarWidth(progressBarWidth);
		settings.setProgressBarHeight(progressBarHeight);

		layout = new FrameLayout(this);
		layout.setBackgroundColor(Color.rgb(255, 255, 255));
		
		setContentView(layout);
		// Backgrounds go in first so the question layer added next draws above them.
		setQuestionaireLayout();
		currentQuestionLayout = new FrameLayout(this);
		layout.addView(currentQuestionLayout);
		
		// Added after the question layer so the overlay starts above it.
		addErrorReminder();
	}
	
	/**
	 * Spinner dialog shared by the remote fetch and ProgressTask. It is not cancelable, so it
	 * stays up until code dismisses it.
	 */
	private void initProgressDialog() {
		mProgressDialog = new ProgressDialog(this); // Set progress dialog style spinner 
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage("載入中...");
	}
	
	/**
	 * Fills questionSparseArray. Remote questionnaires show every question in order. Local ones
	 * show limit pages, either in order (indices 0..limit-1) or, in RANDOM mode, limit distinct
	 * indices drawn from the whole array; for example, 3 pages from 10 questions might give {0→7,
	 * 1→2, 2→9}.
	 */
	private void setQuestionNumber() {
		// questionsArray must be set before this runs.
		int question_amount = questionsArray.length();
		if (has_remote_questions) {
			for (int i = 0; i < question_amount; i++) {
				questionSparseArray.put(i, i);
			}
		} else {
			if (mode.equals("RANDOM")) {
				for (int i = 0; i < limit; i++) {
					int number = getRandomNumber(i, question_amount);
					questionSparseArray.put(i, number);
				}
			} else {
				for (int i = 0; i < limit; i++) {
					questionSparseArray.put(i, i);
				}
			}
		}
	}
	
	/**
	 * Loads the background images from materialBase. Without a body image, the module's
	 * background_color fills the layout instead. Here the header only gets the provisional
	 * screen_width by header_scale_height box; onWindowFocusChanged sets the real image sizes.
	 */
	private void setQuestionaireLayout() {
		if (background_body != null) {
			String path = materialBase+File.separator+background_body;
			body_drawable = new BitmapDrawable(BitmapFactory.decodeFile(path));
			bodyImageView = new ImageView(this);
			bodyImageView.setImageDrawable(body_drawable);
			bodyImageView.setAdjustViewBounds(true);
			layout.addView(bodyImageView);
		} else {
			layout.setBackgroundColor(background_color);
		}
		if (background_header != null) {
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
	 * Builds FrameLayout params for one named element; an unknown name returns null. The values
	 * are read from fields, so results change after onWindowFocusChanged updates
	 * header_overlay_height and question_view_height.
	 */
	private LayoutParams getLayoutParams(String type) {
		LayoutParams params = null;
		
		if (type.equals("headerImageView")) {
			params = new LayoutParams(screen_width, header_scale_height);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		}

		if (type.equals("progressBar")) {
			params = new LayoutParams(progressBarWidth, progressBarHeight);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			// The bar starts where the visible part of the header ends.
			params.topMargin = header_overlay_height;
		}

		if (type.equals("progressText")) {
			// The label is 20 px narrower than the bar. With right gravity and the 20 px right
			// padding set in setProgressBar, the percentage sits inside the right end of the bar.
			params = new LayoutParams(progressBarWidth - 20, progressBarHeight);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			params.topMargin = header_overlay_height;
		}
		
		if (type.equals("questionLayout")) {
			// Fills the space below header and bar, less 30 px, anchored 10 px above the bottom.
			// For a 1920 px screen with overlay 270 and bar 67: 1920 - 270 - 67 - 30 = 1553 px.
			int question_view_height = screen_height - header_overlay_height - progressBarHeight - 30;
			params = new LayoutParams(progressBarWidth, question_view_height);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			params.bottomMargin = 10;
		}
		
		if (type.equals("questionView")) {
			params = new LayoutParams(progressBarWidth, question_view_height);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		}
		
		// Both error params are placed relative to the square drawn by DrawErrorReminderView,
		// which is 70% of the screen width. On a 1080 by 1920 screen the square is 756 wide with
		// top 582, so the 216 px icon gets topMargin 582 + 378 - 378 + 378 - 216 = 744 and ends at
		// the square's centre, 960.
		if (type.equals("errorImage")) {
			int width = screen_width * 7/10;
			int top = (screen_height - width) / 2;
			params = new LayoutParams(screen_width / 5,	screen_width / 5);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			params.topMargin = top + width/2 - width/2 + width/2 - screen_width / 5;
		}
		
		if (type.equals("errorText")) {
			int width = screen_width * 7/10;
			int top = (screen_height - width) / 2;
			params = new LayoutParams(width - 10, LayoutParams.WRAP_CONTENT);
			params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			// The text starts 25 px below the square's centre: 582 + 756 - 378 + 25 = 985 on the
			// same screen.
			params.topMargin = top + width - width/2 + 25;
		}
		return params;
	}
	
	/**
	 * Runs on every focus gain. A non-null question_view is what keeps the first question from
	 * being added again.
	 */
	@Override 
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus == true) {
			isWindowFocusChanged = true;
			try {
				// Without a header image, header_drawable is null, this call throws into the outer
				// catch, and header_overlay_height stays 0, so the bar and questions start at the
				// top.
				header_bitmap = ((BitmapDrawable) header_drawable).getBitmap();
				if (header_bitmap != null) {
					try {
						header_width = header_bitmap.getWidth();
						header_height = header_bitmap.getHeight();
						// The header is scaled to full screen width, keeping its aspect. A 720 by
						// 240 image on a 1080 px screen gives 1080 * 240 / 720 = 360 px. With
						// overlap ratio 0.25 the visible overlay is 360 * 0.75 = 270 px, so bar
						// and questions cover the bottom quarter of the header.
						header_scale_height = screen_width * header_height / header_width;
						header_overlay_height =  (int)((screen_width * header_height / header_width) * (1 - background_header_overlap_ratio));
						settings.setHeaderOverlayHeight(header_overlay_height);
						
						question_view_top_margin = header_overlay_height + progressBarHeight + 20;
						// The question height is 60% of what remains below the bar, less a 40 px
						// margin. With overlay 270 and bar 67, the top margin is 357 and the
						// height is (1920 - 40 - 357) * 6 / 10 = 913 px.
						question_view_height = (screen_height - 40 - question_view_top_margin) * 6 / 10;
						
						headerImageView.setLayoutParams(getLayoutParams("headerImageView"));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			try {
				body_bitmap = ((BitmapDrawable) body_drawable).getBitmap();
				if (body_bitmap != null) {
					int body_width = body_bitmap.getWidth();
					int body_height = body_bitmap.getHeight();
					int scale_width = screen_width;
					// The body scales to screen width. If that comes out shorter than the screen,
					// it is scaled to screen height instead, so the image always covers the
					// screen. A 720 by 1000 image on 1080 by 1920 gives 1500 < 1920, so it becomes
					// 1382 by 1920, centred and overflowing both sides.
					int scale_height = screen_width * body_height / body_width;
					if (scale_height < screen_height) {
						scale_height = screen_height;
						scale_width = scale_height * body_width / body_height;
					}
					LayoutParams body_params = new LayoutParams(scale_width, scale_height);
					body_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
					bodyImageView.setLayoutParams(body_params);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Built here rather than in onCreate because its topMargin needs
			// header_overlay_height.
			if (!isProgressHidden) {
				setProgressBar();
			}
			
			if (currentQuestionLayout != null) {
				currentQuestionLayout.setLayoutParams(getLayoutParams("questionLayout"));
			}
			
			// Local questions are ready by now. Remote ones may still be loading, and in that case
			// onPostExecute adds the first view.
			if (question_view == null && questionsArray != null) {
				addFirstQuestionView();
			}
			
		}
	}

	/**
	 * Builds a horizontal ProgressBar with a rounded, clipped fill over a white rounded
	 * background. A right-aligned percentage label is laid over it; setProgressBarValue updates
	 * bar and label together.
	 */
	public void setProgressBar() {
		questionnaireProgressBar = new ProgressBar(QuestionnaireActivity.this, null, android.R.attr.progressBarStyleHorizontal);
		questionnaireProgressBar.setLayoutParams(getLayoutParams("progressBar"));
		int progress_color_a = 127;
		int progress_color_r = 0;
		int progress_color_g = 0;
		int progress_color_b = 0;
		if (progress_color != null) {
			try {
				progress_color_a = progress_color.getInt("a");
				progress_color_r = progress_color.getInt("r");
				progress_color_g = progress_color.getInt("g");
				progress_color_b = progress_color.getInt("b");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		float[] roundedCorners = new float[] { 20, 20, 20, 20, 20, 20, 20, 20 };
		int color = Color.argb(progress_color_a, progress_color_r, progress_color_g, progress_color_b);
		// Masks off alpha and formats only the RGB part, so the drawn fill is opaque whatever a
		// holds. The defaults a=127, r=g=b=0 give #000000.
		String progressColor = String.format("#%06X", (0xFFFFFF & color));
		ShapeDrawable pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null, null));
		pgDrawable.getPaint().setColor(Color.parseColor(progressColor));
        
		ShapeDrawable background = new ShapeDrawable(new RoundRectShape(roundedCorners, null, roundedCorners));
		String backgroudColor = "#ffffff";
		background.getPaint().setColor(Color.parseColor(backgroudColor));

		// ClipDrawable reveals a slice from the left in proportion to its level, which ProgressBar
		// sets from the progress value.
		ClipDrawable progress = new ClipDrawable(pgDrawable, Gravity.LEFT,ClipDrawable.HORIZONTAL);
		questionnaireProgressBar.setProgressDrawable(progress);
		
		questionnaireProgressBar.setBackgroundDrawable(background);
		questionnaireProgressBar.setProgress(50);
        
		progressText = new TextView(this);
		progressText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
		progressText.setText("0%");
		progressText.setTextSize(15);
		progressText.setLayoutParams(getLayoutParams("progressText"));
		progressText.setPadding(0, 0, 20, 0);
		progressText.setBackgroundColor(progress_text_color);
		
		layout.addView(questionnaireProgressBar);
		layout.addView(progressText);
	}
	
	/**
	 * Downloads the remote questionnaire on a background thread and merges it into the activity's
	 * fields on the UI thread. The back key is locked and the spinner shown for the whole fetch.
	 */
	class AsyncquestionnaireData extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			isOnBackPressedLocked = true;
			mProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// Only the first URL is used.
			String url = params[0];
			InputStream is = null;
			String result = "";
			
			if (url != null) {
				try {
			        HttpClient client = new DefaultHttpClient();          
			        HttpGet request = new HttpGet(url);
			           
			        HttpResponse res = client.execute(request);
			        HttpEntity entity = res.getEntity();
			        is = entity.getContent();
			       } catch (Exception e) {
		        	Log.e("questionaire", "Error in http connection " + e.toString());
		        }
			} else {
				return result;
			}
			
			// If the connection failed, is is still null and reading throws here, so the method
			// returns null. onPostExecute then finds no questions and closes the screen.
			try {
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Lines are joined with newlines, which the JSON parser treats as whitespace.
					sb.append(line + "\n");
				}
				is.close();
				result = sb.toString();
			} catch(Exception e) {
				Log.e("questionaire", "Error converting result "+e.toString());
				return null;
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			// Unlocked first so the back key works again even when parsing fails.
			isOnBackPressedLocked = false;
			try {
				// result is null when the questionnaire could not be fetched
				QuestionnaireActivity.this.questionnaires = new JSONObject(result != null ? result : "").getJSONObject("questionnaire");
				// mode is the only required key. Without it the catch below skips the rest,
				// leaving questionsArray null.
				QuestionnaireActivity.this.mode = questionnaires.getString("mode");
				if (questionnaires.has("limit")) {
					QuestionnaireActivity.this.limit = questionnaires.getInt("limit");
				}
				if (questionnaires.has("goal_type")) {
					QuestionnaireActivity.this.goal_type = questionnaires.getString("goal_type");
				}
				if (questionnaires.has("goal_url")) {
					QuestionnaireActivity.this.goal_url = questionnaires.getString("goal_url");
				}
				if (questionnaires.has("judgements")) {
					QuestionnaireActivity.this.judgementsArray = questionnaires.getJSONArray("judgements");
				}
				if (questionnaires.has("retry_from_goal")) {
					QuestionnaireActivity.this.retry_from_goal = questionnaires.getJSONObject("retry_from_goal");
				}
				if (questionnaires.has("sharing")) {
					QuestionnaireActivity.this.sharing = questionnaires.getJSONObject("sharing");
				}
				if (questionnaires.has("answer_rule")) {
					QuestionnaireActivity.this.answer_rule = questionnaires.getString("answer_rule");
				}
				if (questionnaires.has("revisitable")) {
					QuestionnaireActivity.this.revisitable = questionnaires.getBoolean("revisitable");
				}
				if (questionnaires.has("able_to_leave")) {
					QuestionnaireActivity.this.able_to_leave = questionnaires.getBoolean("able_to_leave");
				}
				if (questionnaires.has("questions")) {
					QuestionnaireActivity.this.questionsArray = questionnaires.getJSONArray("questions");
					// When questions are present, limit becomes their count, so every remote
					// question gets a page.
					QuestionnaireActivity.this.limit = questionsArray.length();
				}

				// has_remote_questions is already true here, so the map is the identity over all
				// questions.
				setQuestionNumber();
				
				// Adds the first question only if focus came first; otherwise onWindowFocusChanged
				// will add it.
				if (question_view == null && isWindowFocusChanged) {
					addFirstQuestionView();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mProgressDialog.dismiss();
			// Any failure that left no questions shows a toast and closes the screen.
			if (questionsArray == null) {
				Toast.makeText(getApplicationContext(), "請確定網路連線品質是否良好", Toast.LENGTH_LONG).show();
				finish();
			}
		}
	}
	

	/**
	 * Returns a question index in [0, range) that pages 0..count-1 do not already use, drawing
	 * again recursively on a clash. For count 2 with {0→3, 1→1} and range 5, a draw of 3 repeats
	 * and a draw of 4 is returned. A free index exists only while count is below range, so limit
	 * must not exceed the number of questions.
	 */
	private int getRandomNumber(int count, int range) {
		int number = (int)(Math.random()*range);
		boolean isDuplicate = false;
		for (int j = 0; j < count; j++) {
			if (number == questionSparseArray.get(j)) {
				isDuplicate = true;
			}
		}
		if (isDuplicate) {
			number = getRandomNumber(count, range);
		}
		return number;
	}
	
	/**
	 * Builds the hidden overlay from error_reminder: a dark rounded square, the icon loaded from
	 * materialBase, and white text. Both the icon and text keys are read with getString, so a
	 * missing one throws and stops the build, leaving the later views null, which
	 * showErrorReminder checks for.
	 */
	private void addErrorReminder() {
		if (error_reminder != null) {
			try {
				String icon = error_reminder.getString("icon");
				errorView = new DrawErrorReminderView(this);
				layout.addView(errorView);
				errorView.setVisibility(FrameLayout.INVISIBLE);
				String path = materialBase+File.separator+icon;
				if (path != null) {
					errorImage = new ImageView(this);
					Drawable error_drawable = new BitmapDrawable(BitmapFactory.decodeFile(path)); 
					errorImage.setImageDrawable(error_drawable);
					errorImage.setLayoutParams(getLayoutParams("errorImage"));
					layout.addView(errorImage);
					errorImage.setVisibility(FrameLayout.INVISIBLE);
				}
				String text = error_reminder.getString("text");
				if (text != null) {
					errorText = new TextView(this);
					errorText.setTextColor(Color.argb(255, 255, 255, 255));
					errorText.setTextSize(20);
					errorText.setText(text);
					errorText.setGravity(Gravity.CENTER_HORIZONTAL);
					errorText.setLayoutParams(getLayoutParams("errorText"));
					layout.addView(errorText);
					errorText.setVisibility(FrameLayout.INVISIBLE);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Draws a translucent dark rounded square, 70% of the screen width, centred. On 1080 by 1920
	 * it spans 162..918 across and 582..1338 down.
	 */
	private class DrawErrorReminderView extends View {
		Paint paint = new Paint();
		public DrawErrorReminderView(Context context) {
			super(context);
		}
		@Override
		public void onDraw(Canvas canvas) {
			int width = screen_width * 7/10;
			int height = width;
			int left = (screen_width - width) / 2;
			int right = left + width;
			int top = (screen_height - height) / 2;
			int bottom = top + height;
			paint.setColor(Color.argb(200, 0, 0, 0));
			paint.setStrokeWidth(0);
			RectF oval3 = new RectF(left, top, right, bottom);
			canvas.drawRoundRect(oval3, 15, 15, paint);
		}
	}
	
	/**
	 * Fades the error overlay in over 1 s and disables every control. After 2 s it fades the
	 * overlay out and re-enables them. The work is wrapped in runOnUiThread so callers on any
	 * thread can use it.
	 */
	public void showErrorReminder() {
		runOnUiThread(new Runnable() {
			public void run() {
				AlphaAnimation alpha_in = new AlphaAnimation(0.0f, 1.0f);
				alpha_in.setDuration(1000);
				
				AlphaAnimation alpha_out = new AlphaAnimation(1.0f, 0.0f);
				alpha_out.setDuration(1000);
				
				if (errorView != null) {
					errorView.startAnimation(alpha_in);
					errorView.setVisibility(FrameLayout.VISIBLE);
					errorView.bringToFront();
				}
				if (errorImage != null) {
					errorImage.startAnimation(alpha_in);
					errorImage.setVisibility(FrameLayout.VISIBLE);
					errorImage.bringToFront();
				}
				if (errorText != null) {
					errorText.startAnimation(alpha_in);
					errorText.setVisibility(FrameLayout.VISIBLE);
					errorText.bringToFront();
				}
				
				// Blocks further answers while the reminder is up.
				disableEnableControls(false, layout);
				
				// Created inside the UI runnable, so it is bound to the main looper and
				// handleMessage touches views on the UI thread.
				Handler handler = new Handler() {
					public void handleMessage(Message m) {
						switch (m.what) {
							case 1:
								if (errorView != null) {
									errorView.startAnimation(alpha_out);
									errorView.setVisibility(FrameLayout.INVISIBLE);
								}
								if (errorImage != null) {
									errorImage.startAnimation(alpha_out);
									errorImage.setVisibility(FrameLayout.INVISIBLE);
								}
								if (errorText != null) {
									errorText.startAnimation(alpha_out);
									errorText.setVisibility(FrameLayout.INVISIBLE);
								}
								disableEnableControls(true, layout);
								break;
						}
					}
				};
					
				// The delay runs on a plain thread, and only the message goes back to the handler,
				// so the UI thread stays free during the 2 s.
				Thread thread = new Thread() {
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
		});
	}
	
	/**
	 * Public entry to disableEnableControls; enable true turns controls back on.
	 */
	public void disableLayout(boolean enable, ViewGroup vg) {
        disableEnableControls(enable, vg);
	}
	
	/**
	 * Walks the view tree and sets enabled on leaf views only; ViewGroups keep their own state.
	 * Each level posts through runOnUiThread, which runs at once when already on the UI thread, so
	 * ProgressTask can call this from its background thread.
	 */
	private void disableEnableControls(final boolean enable, final ViewGroup vg){
        runOnUiThread(new Runnable() {
            public void run(){
            	for (int i = 0; i < vg.getChildCount(); i++){
            		View child = vg.getChildAt(i);
            		if (child instanceof ViewGroup){
            			disableEnableControls(enable, (ViewGroup)child);
            		} else {
            			child.setEnabled(enable);
            		}
            	}
		   }
        });
	}
	
	/**
	 * Both setters need the bar from setProgressBar, which exists only when progress_hidden is
	 * false. This one adds a percent sign to the label; setQuestionaireProgress below writes the
	 * bare number.
	 */
	public void setProgressBarValue(int progress) {
		progressText.setText(Integer.toString(progress) + "%");
		questionnaireProgressBar.setProgress(progress);
	}
	public void setQuestionaireProgress(int progress) {
		questionnaireProgressBar.setProgress(progress);
		progressText.setText(Integer.toString(progress));
	}

	public String getMaterialBase() {
		return materialBase;
	}
	
	/**
	 * Handles back in priority order: close the more view, then the choice result view, then offer
	 * to leave from a judgement, else step back a page. With revisitable, page 1 offers leaving if
	 * able_to_leave and later pages go back one. Without it, only page 1 can offer leaving and
	 * other pages ignore the key. question_view must already exist.
	 */
	@Override
	public void onBackPressed() {
		if (!isOnBackPressedLocked) {
			if (question_view.isMoreViewShown()) {
				question_view.setMoreViewGone();
				disableEnableControls(true, layout);
			} else if (question_view.ischoiceResultViewShown()) {
				AiRpassFeedback.feedbackWithCurrentTarget("USER_DID_NOT_SAVE_QA_CHOICE_RESULT");
				question_view.setChoiceResultViewGone();
				disableEnableControls(true, layout);
			} else if (judgement_view != null) {
				showLeaveDialog();
			} else {
				if (revisitable) {
					if (QuestionnaireModuleView.getCurrentQuestionNumber() == 1) {
						if (able_to_leave) {
							showLeaveDialog();
						}
					} else {
						goPreviousQuestion(user_answer_array);
					}
				} else {
					if (able_to_leave) {
						if (QuestionnaireModuleView.getCurrentQuestionNumber() == 1) {
							showLeaveDialog();
						}
					}
				}
			}
		}
	}
	
	public boolean isProgressBarHidden() {
		return isProgressHidden;
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    // Captures the static page counter so onResume can put it back.
	    question_num = QuestionnaireModuleView.getCurrentQuestionNumber();
	}
	
	@Override
	public void onResume() {
	    super.onResume();
	    
	    // Skipped after a restore, where onRestoreInstanceState has already set the counter.
	    if (needSetQuestionNumber) {
	    	QuestionnaireModuleView.setCurrentQuestionNumber(question_num);
	    }
	}
		
	/**
	 * Chosen option of each passed page joined with '-', for example "2-0-1" after three pages.
	 * JUDGEBYPATH hands it to JudgementView.
	 */
	private String answer_path = "";
	
	/**
	 * Stores the page number minus one, the answer path, the last answers, the page map, the
	 * questions and the score. Setting needSetQuestionNumber lets the next onResume restore from
	 * question_num unless a restore clears it again.
	 */
	@Override
	protected void onSaveInstanceState (Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("question_num", QuestionnaireModuleView.getCurrentQuestionNumber()-1);
		savedInstanceState.putString("answer_path", answer_path);
		if (user_answer_array != null) {
			savedInstanceState.putString("user_answer_array", user_answer_array.toString());
		}
		
		if (questionSparseArray != null) {
			// One {"page": question index} object per page, as convertToSparseArray reads it
			JSONArray questionMap = new JSONArray();
			for (int i = 0; i < questionSparseArray.size(); i++) {
				try {
					questionMap.put(new JSONObject().put(String.valueOf(questionSparseArray.keyAt(i)), questionSparseArray.valueAt(i)));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			savedInstanceState.putString("questionMap", questionMap.toString());
			savedInstanceState.putInt("questionMapSize", questionSparseArray.size());
		}
		
		if (questionsArray != null) {
			savedInstanceState.putString("questionsArray", questionsArray.toString());
		}
		
		savedInstanceState.putString("answer_rule", answer_rule);
		savedInstanceState.putInt("judgement_score", judgement_score);
		needSetQuestionNumber = true;
	}
	
	/**
	 * Reverses onSaveInstanceState. The restored page number goes straight into the static counter
	 * and stops onResume from overwriting it.
	 */
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		int question_num = 0, questionMapSize = 0;
		if (savedInstanceState.get("question_num") != null) {
			question_num = (Integer) savedInstanceState.get("question_num");
			QuestionnaireModuleView.setCurrentQuestionNumber(question_num);
			needSetQuestionNumber = false;
		}
		
		if (savedInstanceState.getString("answer_path") != null) {
			answer_path = savedInstanceState.getString("answer_path");
		}
		
		// getInt gives 0 for a missing key, so 0 means no saved map.
		if (savedInstanceState.getInt("questionMapSize") != 0) {
			questionMapSize = savedInstanceState.getInt("questionMapSize");
		}
		
		if (savedInstanceState.getString("questionsArray") != null) {
			try {
				questionsArray = new JSONArray(savedInstanceState.getString("questionsArray"));
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		
		if (savedInstanceState.getString("questionMap") != null) {
			questionSparseArray = convertToSparseArray(savedInstanceState.getString("questionMap"));
		}
		
		answer_rule = savedInstanceState.getString("answer_rule");
		
		if (savedInstanceState.getString("user_answer_array") != null) {
			try {
				user_answer_array = new JSONArray(savedInstanceState.getString("user_answer_array"));
				// Replays goNextQuestion only when the saved number equals the last page index,
				// for example 4 for a five-page map.
				if (question_num == questionMapSize - 1) {
					goNextQuestion(user_answer_array);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		judgement_score = savedInstanceState.getInt("judgement_score");
	}
	
	/**
	 * Called with the answers chosen on the current page. question_count is the 1-based page
	 * number; its answers are recorded first, then answer_rule decides. RETRY moves on only when
	 * isAnswerCorrect passes; otherwise it drops the record and shows the reminder. PASSTHROUGH
	 * always moves on and adds the first chosen option to answer_path. On the last page,
	 * doQuestionnaireFinishTask runs. Any other answer_rule only records the answer.
	 */
	public void goNextQuestion(JSONArray user_answer_array) {
		this.user_answer_array = user_answer_array;
		int question_count = QuestionnaireModuleView.getCurrentQuestionNumber();
		setAnswerObject(question_count, user_answer_array);

		if (answer_rule.equals("RETRY")) {
			// isAnswerCorrect takes the 0-based page index, hence question_count - 1.
			if (isAnswerCorrect(user_answer_array, question_count - 1)) {
				if (question_count < questionSparseArray.size()) {
					doNextQuestionAnimation();
					
				} else if (question_count == questionSparseArray.size()) {
					doQuestionnaireFinishTask(user_answer_array);
				}
			} else {
				// A wrong try is no answer: only the one that passes is kept
				modifyAnswerObject(question_count - 1, user_answer_array);
				showErrorReminder();
			}
		} else if (answer_rule.equals("PASSTHROUGH")) {
			if (question_count < questionSparseArray.size()) {
				doNextQuestionAnimation();
				try {
					// Only non-final pages add a trailing '-'; doQuestionnaireFinishTask appends
					// the last choice without one.
					answer_path += (user_answer_array.getInt(0) + "-");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			} else if (question_count == questionSparseArray.size()) {
				doQuestionnaireFinishTask(user_answer_array);
			}
		}
	}

	/**
	 * Steps back one page. On page 3 the counter becomes 1, and the stored answer for page index
	 * 1, the second page, is removed before a new question view slides in from the left.
	 */
	public void goPreviousQuestion(JSONArray user_answer_array) {
		this.user_answer_array = user_answer_array;
		int question_count = QuestionnaireModuleView.getCurrentQuestionNumber() - 2;
		QuestionnaireModuleView.setCurrentQuestionNumber(question_count);
		modifyAnswerObject(question_count, user_answer_array);
		doPreviousQuestionAnimation();
	}
	
	/**
	 * Adds a new layout on top holding a fresh QuestionnaireModuleView. It slides in from the
	 * right while the old one leaves to the left, both in 500 ms. Choice buttons stay disabled
	 * until the swap finishes, so a second tap cannot start another transition mid-way.
	 */
	public void doNextQuestionAnimation() {
		final FrameLayout newQuestionLayout = new FrameLayout(this);
    	layout.addView(newQuestionLayout);
		newQuestionLayout.setLayoutParams(getLayoutParams("questionLayout"));
		
		QuestionnaireModuleView next_question_view = null;
		next_question_view = new QuestionnaireModuleView(this, module, questionSparseArray);
		QuestionnaireModuleView.setChoiceButtonsEnabled(false);
		newQuestionLayout.addView(next_question_view.getView());
		question_view = next_question_view;
		
		Animation view_in = new TranslateAnimation(screen_width, 0, 0, 0);
		view_in.setDuration(500);
		view_in.setRepeatCount(0);
		newQuestionLayout.setAnimation(view_in);
		view_in.setFillAfter(true);
    	view_in.startNow();					
		
		Animation view_out = new TranslateAnimation(0, -screen_width, 0, 0);
		view_out.setDuration(500);
		view_out.setRepeatCount(0);
		currentQuestionLayout.setAnimation(view_out);
		view_out.setFillAfter(true);
		view_out.startNow();
		
		currentQuestionLayout.setBackgroundColor(Color.TRANSPARENT);
		view_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				// Posted so the swap runs on a later pass of the message loop, not inside the
				// animation callback. Afterwards currentQuestionLayout refers to the new layout
				// and the old one is empty.
				new Handler().post(new Runnable() {
				    public void run() {
				    	if (currentQuestionLayout != null) {
				    		currentQuestionLayout.removeAllViews();
				    		currentQuestionLayout = newQuestionLayout;
				    		QuestionnaireModuleView.setChoiceButtonsEnabled(true);
				    	}
				    }
				});
			}
		});
	}
	
	/**
	 * Mirror of doNextQuestionAnimation: the new page enters from the left and the old one leaves
	 * to the right.
	 */
	public void doPreviousQuestionAnimation() {
		final FrameLayout newQuestionLayout = new FrameLayout(this);
    	layout.addView(newQuestionLayout);
		newQuestionLayout.setLayoutParams(getLayoutParams("questionLayout"));
		QuestionnaireModuleView next_question_view = null;
		next_question_view = new QuestionnaireModuleView(this, module, questionSparseArray);
		QuestionnaireModuleView.setChoiceButtonsEnabled(false);
		newQuestionLayout.addView(next_question_view.getView());
		question_view = next_question_view;		
		
		Animation view_in = new TranslateAnimation(-screen_width, 0, 0, 0);
		view_in.setDuration(500);
		view_in.setRepeatCount(0);
		newQuestionLayout.setAnimation(view_in);
		view_in.setFillAfter(true);
    	view_in.startNow();					
		
		Animation view_out = new TranslateAnimation(0, screen_width, 0, 0);
		view_out.setDuration(500);
		view_out.setRepeatCount(0);
		currentQuestionLayout.setAnimation(view_out);
		view_out.setFillAfter(true);
		view_out.startNow();
		
		currentQuestionLayout.setBackgroundColor(Color.TRANSPARENT);
		
		view_out.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}
			public void onAnimationRepeat(Animation animation) {
			}
			public void onAnimationEnd(Animation animation) {
				new Handler().post(new Runnable() {
				    public void run() {
				    	if (currentQuestionLayout != null) {
				    		currentQuestionLayout.removeAllViews();
				    		currentQuestionLayout = newQuestionLayout;
				    		QuestionnaireModuleView.setChoiceButtonsEnabled(true);
				    	}
				    }
				});
			}
		});
	}

	public boolean hasRemoteQuestionnaire() {
		return has_remote_questions;
	}
	
	public JSONObject getQuestionnaireData() {
		return questionnaires;
	}
	
	public JSONArray getQuestionsArray() {
		return questionsArray;
	}
	
	/**
	 * Overlays from the question view are added to the root layout so they cover everything,
	 * including the progress bar.
	 */
	public void addMoreView(ViewGroup moreView) {
		layout.addView(moreView);
	}
	
	public void addChoiceResultView(ViewGroup choiceResultView) {
		layout.addView(choiceResultView);
	}
	
	public JSONObject getRetryFromGoal() {
		return retry_from_goal;
	}
	
	public JSONObject getSharing() {
		return sharing;
	}
	
	/**
	 * Identifies the sharing activity's result in onActivityResult.
	 */
	private final int FACEBOOK_SHARING_REQUEST_CODE = 1001;
	
	/**
	 * Starts the sharing activity with the judgement image URL and title. When found, it also
	 * passes the message_template of the judgementsArray entry picked by
	 * judgement_view.getJudgementResultNumber. judgement_view must exist; the result comes back
	 * through onActivityResult.
	 */
	public void doFacebookSharingTask() {
		Intent intent = new Intent();
		intent.setClass(QuestionnaireActivity.this, FacebookSharing.class);
		Bundle bundle = new Bundle();
		bundle.putString("sharing_photo", judgement_view.getImageUrl());
		bundle.putInt("share_type", ShareType.Photo_Url.getValue());
		bundle.putBoolean("allow_edit_sharing_message", false);
		try {
			String message_template = judgementsArray.getJSONObject(judgement_view.getJudgementResultNumber()).getString("message_template");
			bundle.putString("message_template", message_template);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (judgement_view != null && judgement_view.getTitle() != null) {
			bundle.putString("sharing_message", judgement_view.getTitle());
		}

		intent.putExtras(bundle);
		startActivityForResult(intent, FACEBOOK_SHARING_REQUEST_CODE);
	}
	
	/**
	 * Removes the judgement, clears progress and answers with resetData, and shows the first page
	 * again in the current question layer.
	 */
	public void doRetryTask() {
		if (judgement_view != null) {
			judgement_view.removeView();
			judgement_view = null;
		}
		resetData();
		addFirstQuestionView();
	}
	
	/**
	 * Appends one {"answers": [...], "id": n} entry for the 1-based page question_count. The id is
	 * the question's own id field for remote questionnaires, otherwise its index in
	 * questionsArray: with map {0→3, 1→1}, page 2 records id 1. Nothing checks for an earlier
	 * entry with the same id; modifyAnswerObject is how stale ones are removed.
	 */
	private void setAnswerObject(int question_count, JSONArray user_answer_array) {
		if (answerJSONArray == null) {
			answerJSONArray = new JSONArray();
		}
		int id = -1;
		if (has_remote_questions) {
			try {
				id = questionsArray.getJSONObject(question_count - 1).getInt("id");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
			id = questionSparseArray.get(question_count - 1);
		}

		try {
			JSONObject itemObject = new JSONObject();
			JSONArray answerArray = new JSONArray();
			for (int i = 0; i < user_answer_array.length(); i++) {
				answerArray.put(user_answer_array.getInt(i));
			}
			itemObject.put("answers", answerArray);
			itemObject.put("id", id);
			answerJSONArray.put(itemObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rebuilds answerJSONArray without any entry whose id matches the question on 0-based page
	 * question_count. Unlike setAnswerObject, it takes a page index, not a page number. It does
	 * nothing while no answers exist.
	 */
	private void modifyAnswerObject(int question_count, JSONArray user_answer_array) {
		JSONArray list = new JSONArray();
		int id = -1;
		if (has_remote_questions) {
			try {
				id = questionsArray.getJSONObject(question_count).getInt("id");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} else {
			id = questionSparseArray.get(question_count);
		}
		
		if (answerJSONArray != null) {
			int len = answerJSONArray.length();
			for (int i=0; i<len; i++) {
				try {
					if (answerJSONArray.getJSONObject(i).getInt("id") != id) {
						list.put(answerJSONArray.get(i));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			answerJSONArray = list;
		}
	}
	
	/**
	 * Answers are posted only on a successful return from the sharing activity that carries
	 * facebookUserObject. That object replaces any user already in the request.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case FACEBOOK_SHARING_REQUEST_CODE:
				if (resultCode == RESULT_OK) {
					if (remoteJSONObject == null) {
						remoteJSONObject = new JSONObject();
					}
					
					try {
						remoteJSONObject.put("answers", answerJSONArray);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (data != null) {
						if (data.getExtras().containsKey("facebookUserObject")) {
							try {
								isSharing = true;
								String facebookUserObject = data.getExtras().getString("facebookUserObject");
								remoteJSONObject.put("user", new JSONObject(facebookUserObject));
								ProgressTask task = new ProgressTask();
								String url = "http://quizhub.example/v1/questionnaires/%id/answers";
								url = url.replace("%id", String.valueOf(question_id));
								task.execute(url);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}		
				}
				break;
		}
	}
	
	/**
	 * Posts the collected answers with FeedbackClient.FEEDBACK_CLIENT_IDENTIFIER as the user. The
	 * id in the address is question_id, which stays 0 for local questionnaires.
	 */
	public void sendAnswerData() {
		if (remoteJSONObject == null) {
			remoteJSONObject = new JSONObject();
		}
		try {
			remoteJSONObject.put("answers", answerJSONArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		JSONObject user = new JSONObject();
		try {
			user.put("identifier", FeedbackClient.FEEDBACK_CLIENT_IDENTIFIER);
			remoteJSONObject.put("user", user);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		ProgressTask task = new ProgressTask();
		String url = "http://quizhub.example/v1/questionnaires/%id/answers";
		url = url.replace("%id", String.valueOf(question_id));
		task.execute(url);
	}
	
	/**
	 * Posts remoteJSONObject as UTF-8 JSON to the answers address, then either shows the share
	 * success message or resets and finishes. Failures schedule a retry through sendJSONToRemote.
	 * The back key stays locked until onPostExecute.
	 */
	class ProgressTask extends AsyncTask<String, Void, Fragment> {
		@Override
		protected void onPreExecute() {
			// The spinner is shown only for sharing; plain submits just disable the controls.
			if (!mProgressDialog.isShowing() && isSharing) {
				mProgressDialog.show();
			}
			disableEnableControls(false, layout);
			isOnBackPressedLocked = true;
		}
		
		@Override
		protected Fragment doInBackground(String... params) {
			String url = params[0];
			
			// Fallback payload when no caller prepared one.
			if (remoteJSONObject == null) {
				remoteJSONObject = new JSONObject();
				try {
					remoteJSONObject.put("answers", answerJSONArray);
				} catch (JSONException e) {
					e.printStackTrace();
				}		
				JSONObject user = new JSONObject();
				try {
					user.put("identifier", FeedbackClient.FEEDBACK_CLIENT_IDENTIFIER);
					remoteJSONObject.put("user", user);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			if (remoteJSONObject != null) {
				HttpPost request = new HttpPost(url);
	            try {
	                StringEntity se = new StringEntity(remoteJSONObject.toString(), HTTP.UTF_8);
	                request.setEntity(se);
	                // Success means execute returned without throwing; the response is not read.
	                new DefaultHttpClient().execute(request);
	                mProgressDialog.dismiss();
	        		disableEnableControls(true, layout);
	                if (isSharing) {
	                	showSuccessMessage();
	                } else {
	                	// A plain submit ends the screen here. For sharing, showSuccessMessage
	                	// finishes it after its delay.
	                	resetData();
	                	finish();
	                	release();
	                }
	            } catch(UnsupportedEncodingException e) {
	                // Each failure type logs, retries through sendJSONToRemote and reports
	                // USER_SUBMIT_FORM_FAIL.
	                e.printStackTrace();
	                sendJSONToRemote();
	                AiRpassFeedback.feedbackWithCurrentTarget("USER_SUBMIT_FORM_FAIL");
	            } catch(ClientProtocolException e) {
	                e.printStackTrace();
	                sendJSONToRemote();
	                AiRpassFeedback.feedbackWithCurrentTarget("USER_SUBMIT_FORM_FAIL");
	            } catch(IOException e) {
	                e.printStackTrace();
	                sendJSONToRemote();
	                AiRpassFeedback.feedbackWithCurrentTarget("USER_SUBMIT_FORM_FAIL");
	            } catch (Exception e) {
	            	AiRpassFeedback.feedbackWithCurrentTarget("USER_SUBMIT_FORM_FAIL");
	            	e.printStackTrace();
	            	sendJSONToRemote();
	            }
			} else {
				mProgressDialog.dismiss();
			}
			
			return null;
		}
		@Override
		protected void onPostExecute(Fragment result) {
			isOnBackPressedLocked = false;
		}
	}
	
	/**
	 * Retries made for the current submit; it is reset only when retries run out.
	 */
	private int error_count = 0;
	/**
	 * While fewer than five retries have run, schedules a new ProgressTask 1 s later and counts it
	 * as it starts. After the first failure the count is 0; retries raise it to 5, and the sixth
	 * failure dismisses the spinner, resets the count and shows a toast, which makes six attempts
	 * in all.
	 */
	private void sendJSONToRemote() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (error_count < 5) {
					Handler mHandler = new Handler();
					Runnable mRunnable = new Runnable() {
						public void run() {
							ProgressTask task = new ProgressTask();
							String url = "http://quizhub.example/v1/questionnaires/%id/answers";
							url = url.replace("%id", String.valueOf(question_id));
							task.execute(url);
							error_count++;
						}
					};
					mHandler.postDelayed(mRunnable, 1000);
				} else {
					mProgressDialog.dismiss();
					error_count = 0;
					Toast toast = Toast.makeText(getApplicationContext(), "請確定網路連線品質是否良好", 1000);
					toast.setGravity(Gravity.CENTER, 0, 0);
					// Casts the toast's default view to LinearLayout and puts an empty ImageView
					// at its top.
					LinearLayout toastView = (LinearLayout) toast.getView();
					ImageView imageCodeProject = new ImageView(getApplicationContext());
					toastView.addView(imageCodeProject,0);
					toast.show();
				}
			}
		});
	}
	
	/**
	 * Looks up the question on 0-based page question_count through questionSparseArray. For
	 * MULTIPLECHOICE, only the first chosen option is compared with the first answer. For any
	 * other type, every listed answer must be among the chosen options and extra choices are
	 * allowed: answer [1, 3] accepts [3, 1, 2] but not [1]. Any JSON error counts as wrong.
	 */
	private boolean isAnswerCorrect(JSONArray user_answer_array, int question_count) {
		boolean isCorrect = false;
		try {
			JSONArray answer_array = questionsArray.getJSONObject(questionSparseArray.get(question_count)).getJSONArray("answer");
			if (questionsArray.getJSONObject(questionSparseArray.get(question_count)).getString("type").equals("MULTIPLECHOICE")) {
				if (user_answer_array.getInt(0) == answer_array.getInt(0)) {
					isCorrect = true;
				} else {
					isCorrect = false;
				}
			} else {
				boolean[] correct = new boolean[answer_array.length()];
				for (int i = 0; i < answer_array.length(); i++) {
					int answer = answer_array.getInt(i);
					correct[i] = false;
					for (int j = 0; j < user_answer_array.length(); j++) {
						if (user_answer_array.getInt(j) == answer) {
							correct[i] = true;
							break;
						}
					}
				}
				for (int k = 0; k < correct.length; k++) {
					if (!correct[k]) {
						return false;
					}
				}
				return true;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return isCorrect;
	}

	/**
	 * Read from sharing when the success message is shown.
	 */
	private String success_message;
	private String success_url;
	
	/**
	 * Runs after a successful share post, from ProgressTask's background thread, so the UI work is
	 * posted. It shows success_message and disables the judgement buttons. One second later it
	 * resets data, opens success_url if given, and finishes. The back key stays locked until then.
	 */
	private void showSuccessMessage() {
		AiRpassFeedback.feedbackWithCurrentTarget("USER_SHARE_QA_RESULT_SUCCESS");
		isOnBackPressedLocked = true;
		runOnUiThread(new Runnable() {
			public void run() {
				if (sharing != null) {
					try {
						if (sharing.has("success_message")) {
							success_message = sharing.getString("success_message");
						}
						if (sharing.has("success_url")) {
							success_url = sharing.getString("success_url");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				Toast toast = Toast.makeText(getApplicationContext(), success_message, 1000);
				toast.setGravity(Gravity.CENTER, 0, 0);
				LinearLayout toastView = (LinearLayout) toast.getView();
				ImageView imageCodeProject = new ImageView(getApplicationContext());
				toastView.addView(imageCodeProject,0);
				toast.show();
				judgement_view.setButtonEnabled(false);
				Handler h = new Handler() {
					public void handleMessage(Message m) {
						switch (m.what) {
							case 1:
								resetData();
								if (success_url != null) {
									Intent intent = new Intent(Intent.ACTION_VIEW);
									intent.setData(Uri.parse(success_url));
									startActivity(intent);
									finish();
									release();
									isOnBackPressedLocked = false;
								} else {
									finish();
									release();
									isOnBackPressedLocked = false;
								}
								break;
						}
					}
				};
					
				Thread thread = new Thread() {
					public void run() {
						try {
							Thread.sleep(1000);
							Message msg = h.obtainMessage();
							msg.what = 1;
							h.sendMessage(msg);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();
			}
		});
	}

	/**
	 * Turns the saved list of one-key objects back into a map: [{"0":3},{"1":1}] gives {0→3, 1→1}.
	 * Parsing stops at the first bad entry and keeps what was read so far.
	 */
	public SparseArray<Integer> convertToSparseArray(String jsonString)
	{
		SparseArray<Integer> mySparseArray = new SparseArray<Integer>();
		try {
			JSONArray jArray = new JSONArray(jsonString);
			for(int i = 0; i < jArray.length(); i++)
			{
			    JSONObject jObject = jArray.getJSONObject(i);
			    String keyString = (String)jObject.names().get(0);
			    mySparseArray.put(Integer.parseInt(keyString), jObject.getInt(keyString));
			}
			return mySparseArray;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return mySparseArray;
	}
	
	/**
	 * Fills the current question layer with a new QuestionnaireModuleView and slides it in from
	 * the right. It runs once questions and window focus are both present, and again from
	 * doRetryTask after resetData.
	 */
	private void addFirstQuestionView() {
		question_view = new QuestionnaireModuleView(this, module, questionSparseArray);
		currentQuestionLayout.addView(question_view.getView());
		Animation view_in = new TranslateAnimation(screen_width, 0, 0, 0);
		view_in.setDuration(500);
		view_in.setRepeatCount(0);
		currentQuestionLayout.setAnimation(view_in);
		view_in.setFillAfter(true);
    	view_in.startNow();
	}
	
	public QuestionnaireSettings getSettings() {
		return settings;
	}
	
	/**
	 * Total used by JUDGEBYSCORE; resetData clears it.
	 */
	public void addJudgementScore(int score) {
		judgement_score += score;
	}
	
	/**
	 * Clears run progress: page counter, score, path and collected answers. remoteJSONObject and
	 * the page map are left as they are.
	 */
	public void resetData() {
		QuestionnaireModuleView.setCurrentQuestionNumber(0);
		judgement_score = 0;
		answer_path = "";
		answerJSONArray = null;
	}
	
	/**
	 * Asks before leaving. Confirming posts the answers collected so far, and for a plain submit
	 * ProgressTask finishes the screen once the post goes through. Cancel and the back key just
	 * close the dialog.
	 */
	private void showLeaveDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("您確定要離開嗎？");
		builder.setPositiveButton("確定",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (remoteJSONObject == null) {
							remoteJSONObject = new JSONObject();
						}
						// A payload that already has a user is sent as it stands, without
						// refreshing its answers.
						if (!remoteJSONObject.has("user")) {
							JSONObject user = new JSONObject();
							try {
								remoteJSONObject.put("answers", answerJSONArray);
								user.put("identifier", FeedbackClient.FEEDBACK_CLIENT_IDENTIFIER);
								remoteJSONObject.put("user", user);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						AiRpassFeedback.feedbackWithCurrentTarget("USER_LEAVE_QA_RESULT");
						ProgressTask task = new ProgressTask();
						String url = "http://quizhub.example/v1/questionnaires/%id/answers";
						url = url.replace("%id", String.valueOf(question_id));
						task.execute(url);
					}
				});

		builder.setNegativeButton("取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		AlertDialog dialog = builder.create();
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				// Acts only on key release and ignores cancelled events, so one back press closes
				// the dialog once.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
					dialog.dismiss();
					return true;
				}
				return false;
			};
		});
		dialog.show();
	}
	
	/**
	 * Ends the run: appends the last choice to answer_path, then acts on goal_type. JUDGEBYPATH
	 * and JUDGEBYSCORE build a JudgementView from the path or the score, shown in place for NATIVE
	 * or opened as a URL for WEBVIEW. RESULTCOLLECTOR opens ResultCollectorActivity, WEBVIEW opens
	 * goal_url, NONE just submits and DASHBOARD does nothing. goal_type is set only from a remote
	 * questionnaire, so local ones take the result_collector branch.
	 */
	private void doQuestionnaireFinishTask(JSONArray user_answer_array) {
		try {
			answer_path += (user_answer_array.getInt(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		AiRpassFeedback.feedbackWithCurrentTarget("USER_FINISH_QA");
		
		if (goal_type != null) {
			if (goal_type.equals(GOALType.JUDGEBYPATH.toString())) {
				if (judgementsArray != null) {
					if (currentQuestionLayout != null) {
						currentQuestionLayout.removeAllViews();
					}
					// Only builds a judgement while none exists, so a repeated finish cannot add a
					// second one.
					if (judgement_view == null) {
						judgement_view = new JudgementView(this, judgementsArray, answer_path);
						JudgementType type = judgement_view.getJudgementType();
						if (type == JudgementType.NATIVE) {
							layout.addView(judgement_view.getJudgementView());
						} else if (type == JudgementType.WEBVIEW) {
							String url = judgement_view.getUrl();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							// Answers are posted before leaving; the activity finishes at once
							// while ProgressTask carries on in the background.
							sendAnswerData();
							startActivity(intent);
							finish();
							release();
							resetData();
						} 
					}
				}
			} else if (goal_type.equals(GOALType.RESULTCOLLECTOR.toString())) {
				Intent intent = new Intent();
				intent.setClass(QuestionnaireActivity.this, ResultCollectorActivity.class);
				Bundle bundle = new Bundle();
				// result_collector must be present for this goal type.
				bundle.putString("result_collector", result_collector.toString());
				bundle.putString("materialBase", materialBase);
				if (injectedImagePath != null) {
					bundle.putString("InjectedImagePath", injectedImagePath);
				}
				intent.putExtras(bundle);
				sendAnswerData();
				startActivity(intent);
				finish();
				release();
				resetData();
			} else if (goal_type.equals(GOALType.WEBVIEW.toString())) {
				if (goal_url != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(goal_url));
					sendAnswerData();
					startActivity(intent);
					finish();
					release();
					resetData();
				} else {
					sendAnswerData();
					finish();
					release();
					resetData();
				}
			} else if (goal_type.equals(GOALType.NONE.toString())) {
				sendAnswerData();
				finish();
				release();
				resetData();
			} else if (goal_type.equals(GOALType.DASHBOARD.toString())) {
				
			} else if (goal_type.equals(GOALType.JUDGEBYSCORE.toString())) {
				if (judgementsArray != null) {
					if (currentQuestionLayout != null) {
						currentQuestionLayout.removeAllViews();
					}
					if (judgement_view == null) {
						judgement_view = new JudgementView(this, judgementsArray, judgement_score);
						JudgementType type = judgement_view.getJudgementType();
						if (type == JudgementType.NATIVE) {
							layout.addView(judgement_view.getJudgementView());
						} else if (type == JudgementType.WEBVIEW) {
							String url = judgement_view.getUrl();
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setData(Uri.parse(url));
							sendAnswerData();
							startActivity(intent);
							finish();
							release();
							resetData();
						} 
					}
				}
			}  
		} else {
			// Without goal_type, nothing happens here unless result_collector is set.
			if (result_collector != null) {
				Intent intent = new Intent();
				intent.setClass(QuestionnaireActivity.this, ResultCollectorActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("result_collector", result_collector.toString());
				bundle.putString("materialBase", materialBase);
				if (injectedImagePath != null) {
					bundle.putString("InjectedImagePath", injectedImagePath);
				}
				intent.putExtras(bundle);
				sendAnswerData();
				startActivity(intent);
				finish();
				release();
				resetData();
			} 
		}
	}
	
	/**
	 * Detaches the background drawables from their views and drops the drawable and bitmap
	 * references. Each step checks for null, so a second call changes nothing.
	 */
	public void release() {
		if (body_drawable != null) {
			body_drawable.setCallback(null);
			body_drawable = null;
		}
		if (header_drawable != null) {
			header_drawable.setCallback(null);
			header_drawable = null;
		}
		if (body_bitmap != null) {
			body_bitmap = null;
		}
		if (header_bitmap != null) {
			header_bitmap = null;
		}
	}
	
}
