/*
 * Shows a portrait splash with a logo and opens ARViewActivity once both the LAUNCH_TIMER delay
 * has passed and AiRpassManagement has reported INIT_COMPLETE. Whichever of the two happens second
 * triggers doIntentTask. Every handler here is created on the main thread, so all flag reads and
 * writes run there one after another. A failure shows a toast and finishes the activity, and so
 * does pausing.
 */
package tw.net.quavalin.marrywed;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Menu;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import tw.net.quavalin.airpass.ar.ARLog;
import tw.net.quavalin.airpass.ar.ARViewActivity;
import tw.net.quavalin.airpass.ar.AiRpassManagement;
import tw.net.quavalin.airpass.ar.BaseActivity;
import tw.net.quavalin.airpass.ar.MaterialNotFoundException;

public class WelcomeActivity extends BaseActivity {
	private static final String FEEDBACK_HOST = "feedback.example";
	private static final String FEEDBACK_APP_ID = "YOUR_FEEDBACK_APP_ID";
	private FrameLayout activity_layout;
	private ImageView logo_image;
	private int screen_width;
	private int screen_height;
	/**
	 * Set by the progress handler and read by the delayed launch runnable.
	 */
	private boolean INIT_COMPLETE = false;
	/**
	 * Stays 0 until the setTimer runnable fires, then equals LAUNCH_TIMER, which tells the
	 * progress handler that the delay has passed.
	 */
	private int timer = 0;
	/**
	 * Cleared by doIntentTask, so the two launch paths start ARViewActivity at most once.
	 */
	private boolean needIntent = true;
	
	private final int LAUNCH_TIMER = 2000;
	private final String album_name = "Marry Wed";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Posted before the launch runnable below with the same delay, so on the main thread timer is
		// already LAUNCH_TIMER when that runnable checks it.
		setTimer();
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
		activity_layout = new FrameLayout(this);
		FrameLayout.LayoutParams activity_params = new FrameLayout.LayoutParams(screen_width, screen_height);
		activity_layout.setLayoutParams(activity_params);
		activity_layout.setBackgroundResource(R.drawable.launch);
		
		logo_image = new ImageView(this);
		logo_image.setImageResource(R.drawable.logo);
		// get image bitmap
		Bitmap logo_bmp = ((BitmapDrawable)getResources().getDrawable(R.drawable.logo)).getBitmap();
		int logo_width = logo_bmp.getWidth();
		int logo_height = logo_bmp.getHeight();
		// compute view size
		int width = screen_width * 100 / 100;
		// Scales the logo to the full screen width while keeping its aspect ratio. For example, a
		// 500x200 bitmap on a 1080-pixel-wide screen gives 200*1080/500 = 432.
		int height = logo_height * width / logo_width;
		FrameLayout.LayoutParams logo_param = new FrameLayout.LayoutParams(width, height);
		logo_param.gravity = Gravity.CENTER | Gravity.TOP;
		// Puts a quarter of the leftover height above the logo. For example, a 1920 screen height
		// with a 432 logo height gives (1920-432)/4 = 372.
		logo_param.topMargin = (screen_height - height) / 4;
		activity_layout.addView(logo_image, logo_param);
		
		setContentView(activity_layout);
		
		// message codes: 10000 progress update, 10001 init failed, 10002 init complete
		Handler progressUpdater = new Handler() {
			public void handleMessage(Message message) {
				if (message.what == AiRpassManagement.INIT_PROGRESS) {
					ARLog.d("Progress, Current Progress: " + message.obj);
				} else if (message.what == AiRpassManagement.INIT_FAILED) {
					ARLog.d("Progress, INIT failed");
					// Without the material the AR screen cannot open: the error is shown and the splash closes.
					Toast.makeText(WelcomeActivity.this, "請確定網路連線品質是否良好", Toast.LENGTH_LONG).show();
					finish();
				} else if (message.what == AiRpassManagement.INIT_COMPLETE) {
					ARLog.d("Progress, INIT_COMPLETE");
					INIT_COMPLETE = true;
					// Handles init finishing after the delay, when the launch runnable has already
					// run and found INIT_COMPLETE false.
					if (timer == LAUNCH_TIMER && needIntent) {
						doIntentTask();
					}
				}
			}
		};
		
		Handler h = new Handler();
		Runnable run = new Runnable () {
			public void run() {
				// Handles init finishing within the delay. If init is still running, this does
				// nothing and the INIT_COMPLETE message launches later.
				if (INIT_COMPLETE && needIntent) {
					doIntentTask();
				}
			}
		};
		h.postDelayed(run, LAUNCH_TIMER);
		
		try {
			// A MaterialNotFoundException thrown by this call is routed into the same INIT_FAILED
			// path that the handler uses.
			AiRpassManagement.prepareAiRpass(progressUpdater);
		} catch (MaterialNotFoundException e) {
			e.printStackTrace();
			ARLog.d("WelcomeActivity, INIT failed");
			progressUpdater.sendEmptyMessage(AiRpassManagement.INIT_FAILED);
		}
		AiRpassManagement.setAlbumName(album_name);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	private void setTimer() {
		Handler h = new Handler();
		Runnable run = new Runnable () {
			public void run() {
				timer = LAUNCH_TIMER;
			}
		};
		h.postDelayed(run, LAUNCH_TIMER);
	}
	
	private void doIntentTask() {
		Intent i = new Intent().setClass(this, ARViewActivity.class);
		startActivity(i);
		needIntent = false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Finishing on pause keeps the splash out of the back stack, so returning from
		// ARViewActivity does not show it again.
		finish();
	}
}
