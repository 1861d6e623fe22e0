/*
 * Builds a full-screen explanation overlay for a detected AR target from the target's trackable
 * JSON, shown before its content is launched. The constructor reads the "prelaunch_explanation"
 * object and the "source_choosing" flag and records the screen size. getPrelaunchExplanationView
 * then builds a FrameLayout with a title, an HTML content WebView and launch/cancel buttons, all
 * sized by getLayoutParams from that screen size. The shared click listener either opens a
 * source-choosing view or asks the activity to show a photo frame, and cancel tears the overlay
 * down through doCancelStep, which needs the view to have been built first.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lint is silenced for the whole class because the content WebView below runs with JavaScript
 * enabled.
 */
@SuppressLint("SetJavaScriptEnabled")
public class PrelaunchExplanation {
    /**
     * Host activity, used to create views, read display metrics and assets, and for the callbacks
     * that toggle its buttons or show a photo frame.
     */
    private ARViewActivity activity;

    /**
     * Kept after construction because the launch click reads its "type" again.
     */
    private JSONObject trackableShortcut;
    /**
     * Stays null when the target is null or the key is missing, in which case the built view has
     * no title, content or buttons.
     */
    private JSONObject prelaunch_explanation;

    /**
     * Root overlay, replaced by each getPrelaunchExplanationView call and set to null by
     * doCancelStep.
     */
    private FrameLayout layout;
    /**
     * Created only when hasSourceChoosing is true and "type" can be read; otherwise it stays null.
     */
    private SourceChoosingUtil sourceChoosing;

    /**
     * The click listener tells the two buttons apart by comparing view references against these
     * fields.
     */
    private Button launchButton;
    private Button cancelButton;

    private DisplayTarget target;
    private String target_name;

    /**
     * Captured once in the constructor; every size in getLayoutParams is derived from these pixel
     * values.
     */
    private int screen_width;
    private int screen_height;

    /**
     * False unless the trackable carries a "source_choosing" boolean set to true.
     */
    private boolean hasSourceChoosing = false;

    public PrelaunchExplanation(ARViewActivity activity, DisplayTarget target) {
        super();
        this.activity = activity;
        this.target = target;

        if (this.target != null) {
            try {
                this.trackableShortcut = this.target.getTrackable();
                // If this key is missing, the exception skips the "source_choosing" read, so
                // hasSourceChoosing stays false even when that flag is present.
                this.prelaunch_explanation = trackableShortcut.getJSONObject("prelaunch_explanation");
                if (trackableShortcut.has("source_choosing")) {
                    hasSourceChoosing = trackableShortcut.getBoolean("source_choosing");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        this.screen_width = dm.widthPixels;
        this.screen_height = dm.heightPixels;
    }

    public ViewGroup getPrelaunchExplanationView() {
        // prelaunch explanation parameters
        String title = null;
        String content = null;
        String launch_text = null;
        int launch_text_color = 0;
        String cancel_text = null;
        JSONObject background_color = null;
        JSONObject text_color = null;
        JSONObject launch_button_color = null;

        layout = new FrameLayout(activity);

        LinearLayout textLinearLayout = new LinearLayout(activity);

        // A touch that reaches the overlay hides an open source-choosing view and re-enables the
        // activity's buttons, undoing the launch step; returning false leaves the event
        // unconsumed.
        layout.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (sourceChoosing != null && sourceChoosing.getSourceChoosingView() != null && sourceChoosing.getSourceChoosingView().isShown()) {
                    sourceChoosing.getSourceChoosingView().setVisibility(View.GONE);
                    activity.setButtonEnabled(true);
                }
                return false;
            }
        });

        textLinearLayout.setLayoutParams(getLayoutParams("linearLayout"));
        textLinearLayout.setOrientation(LinearLayout.VERTICAL);
        // Padding values are raw pixels, not density-scaled.
        textLinearLayout.setPadding(15, 20, 15, 20);

        if (hasSourceChoosing) {
            try {
                sourceChoosing = new SourceChoosingUtil(activity, trackableShortcut.getString("type"), target);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Keys are read in this order, and the first missing one aborts the rest. For example, a
        // missing launch_text_color also leaves cancel_text and all three colour objects null, so
        // no cancel button is built. Without a prelaunch_explanation object the view stays empty.
        if (prelaunch_explanation != null)
        try {
            title = prelaunch_explanation.getString("title");
            content = prelaunch_explanation.getString("content");
            launch_text = prelaunch_explanation.getString("launch_text");
            launch_text_color = GradientDrawableUtil.parseToInt(prelaunch_explanation.getJSONObject("launch_text_color"));
            cancel_text = prelaunch_explanation.getString("cancel_text");
            background_color = prelaunch_explanation.getJSONObject("background_color");
            text_color = prelaunch_explanation.getJSONObject("text_color");
            launch_button_color = prelaunch_explanation.getJSONObject("launch_button_color");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // With no text_color object these zeros give a fully transparent title; if only some
        // channels are missing, the catch resets every channel to opaque white, for example
        // {"a":255,"r":0} yields white.
        int text_color_a = 0;
        int text_color_r = 0;
        int text_color_g = 0;
        int text_color_b = 0;
        if (text_color != null) {
            try {
                text_color_a = text_color.getInt("a");
                text_color_r = text_color.getInt("r");
                text_color_g = text_color.getInt("g");
                text_color_b = text_color.getInt("b");
            } catch (JSONException e) {
                e.printStackTrace();
                text_color_a = 255;
                text_color_r = 255;
                text_color_g = 255;
                text_color_b = 255;
            }
        }

        if (title != null) {
            TextView titleText = new TextView(activity);
            titleText.setText(title);
            titleText.setTextSize(35);
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
            titleText.setTextColor(Color.argb(text_color_a, text_color_r, text_color_g, text_color_b));
            textLinearLayout.addView(titleText, getLayoutParams("title"));
        }

        if (content != null) {
            WebView webView = new WebView(activity);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);
            // Zero is fully transparent, so the overlay's own background colour shows through the
            // HTML.
            webView.setBackgroundColor(0);

            // software layer on API 11+ so the transparent background is kept
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
            }

            textLinearLayout.addView(webView, getLayoutParams("content"));
        }

        // Channels read before a failing key keep their values and the rest stay zero, so a
        // missing "a" leaves the background fully transparent.
        if (background_color != null) {
            int bg_color_a = 0;
            int bg_color_r = 0;
            int bg_color_g = 0;
            int bg_color_b = 0;
            try {
                bg_color_a = background_color.getInt("a");
                bg_color_r = background_color.getInt("r");
                bg_color_g = background_color.getInt("g");
                bg_color_b = background_color.getInt("b");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            layout.setBackgroundColor(Color.argb(bg_color_a, bg_color_r, bg_color_g, bg_color_b));
        }

        // Added before textLinearLayout, so the FrameLayout draws it beneath the text column,
        // which is added last.
        FrameLayout buttonLayout = new FrameLayout(activity);
        buttonLayout.setLayoutParams(getLayoutParams("buttonLayout"));
        layout.addView(buttonLayout);

        if (launch_text != null) {
            launchButton = new Button(activity);
            launchButton.setText(launch_text);
            launchButton.setTextSize(15);
            launchButton.setGravity(Gravity.CENTER);
            launchButton.setLayoutParams(getLayoutParams("launchButton"));
            // If parsing stopped at launch_text_color, this is still 0 and the launch text is
            // transparent.
            launchButton.setTextColor(launch_text_color);
            if (launch_button_color != null) {
                int launch_button_int_color = GradientDrawableUtil.parseToInt(launch_button_color);
                launchButton.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(launch_button_int_color, Color.WHITE, 0, 10));
            }
            launchButton.setOnClickListener(buttonClickListener);
            buttonLayout.addView(launchButton);
        }

        if (cancel_text != null) {
            cancelButton = new Button(activity);
            cancelButton.setText(cancel_text);
            cancelButton.setTextSize(15);
            cancelButton.setLayoutParams(getLayoutParams("cancelButton"));
            cancelButton.setTextColor(Color.rgb(255, 255, 255));
            cancelButton.setGravity(Gravity.CENTER);
            // Cancel always uses white text on a grey background regardless of the JSON colours.
            cancelButton.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.GRAY, Color.WHITE, 0, 10));
            cancelButton.setOnClickListener(buttonClickListener);
            buttonLayout.addView(cancelButton);
        }

        layout.addView(textLinearLayout);

        return layout;
    }

    private OnClickListener buttonClickListener = new OnClickListener() {
        public void onClick(View v) {
            // Only the launch button leads to this branch, and only a "PHOTOFRAME" type does
            // anything; for any other type the overlay simply stays up.
            if (v == launchButton) {
                try {
                    if (trackableShortcut.getString("type").equals("PHOTOFRAME")) {
                        if (hasSourceChoosing) {
                            // The explanation content is replaced in place by the source-choosing
                            // view on a transparent background, and the activity's buttons stay
                            // disabled until the touch listener above hides that view.
                            layout.removeAllViews();
                            layout.setBackgroundColor(Color.argb(0, 0, 0, 0));
                            layout.addView(sourceChoosing.getSourceChoosingView());
                            sourceChoosing.doAnimation();
                            activity.setButtonEnabled(false);
                        } else {
                            activity.displayPhotoFrame(target);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            if (v == cancelButton) {
                // After the overlay is torn down, the renderer resumes target detection.
                doCancelStep();
                activity.getViewRenderer().setTargetDetection(true);
            }
        }
    };

    /**
     * For a 1080x1920 screen: layout_width 1030 and button_height 180; "linearLayout" is 1030x1920
     * with top margin 90; "content" is 1010 wide and 1920-(180+40+20+270)=1410 high;
     * "buttonLayout" is 1030x200 with bottom margin 60; each button is (1030-10)/2=510 wide. An
     * unknown type returns null.
     */
    private FrameLayout.LayoutParams getLayoutParams(String type) {
        FrameLayout.LayoutParams params = null;
        int layout_width = screen_width - 50;
        int button_height = screen_width / 6;

        if (type.equals("linearLayout")) {
            params = new FrameLayout.LayoutParams(layout_width, screen_height);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.topMargin = button_height / 2;
        }
        if (type.equals("title")) {
            params = new FrameLayout.LayoutParams(layout_width, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        } else if (type.equals("content")) {
            // The height subtracted covers the button strip, the fixed 40 and 20 pixel gaps, and a
            // quarter of the width reserved for the title area.
            int content_height = screen_height - (button_height + 40 + 20 + screen_width / 4);
            params = new FrameLayout.LayoutParams(layout_width - 20, content_height);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            params.bottomMargin = 20;
        } else if (type.equals("buttonLayout")) {
            params = new FrameLayout.LayoutParams(layout_width, button_height + 20);
            params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
            // Integer division means this margin goes negative on screens narrower than 360
            // pixels, for example 300/12-30 = -5.
            params.bottomMargin = screen_width / 12 - 30;
        } else if (type.equals("launchButton")) {
            // one button is padding with 5
            int button_width = (layout_width - 10) / 2;
            params = new FrameLayout.LayoutParams(button_width, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Launch sits right and cancel left inside the shared button strip, leaving a 10 pixel
            // gap between them.
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
        } else if (type.equals("cancelButton")) {
            // one button is padding with 5
            int button_width = (layout_width - 10) / 2;
            params = new FrameLayout.LayoutParams(button_width, FrameLayout.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        }

        return params;
    }

    /**
     * Returns null when the asset cannot be opened or read; closing the buffered stream also
     * closes the asset stream it wraps.
     */
    protected Bitmap loadBitmapFromApk(String imageName) {
        Bitmap bitmap;
        try {
            InputStream input = activity.getAssets().open(imageName, AssetManager.ACCESS_BUFFER);
            InputStream buffer = new BufferedInputStream(input);
            try {
                bitmap = BitmapFactory.decodeStream(buffer);
            } finally {
                buffer.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Must run only after getPrelaunchExplanationView and only once per build, because it clears
     * the layout field it dereferences first.
     */
    public void doCancelStep() {
        layout.setVisibility(View.GONE);
        layout.removeAllViews();
        layout = null;
        activity.setButtonEnabled(true);
        // Tells the info button to drop its explanation state so it matches the removed overlay.
        activity.getInfoButton().showExplanation(false);
    }

    /**
     * False both before the view is built and after doCancelStep has cleared it.
     */
    public boolean isPrelaunchExplanationViewShown() {
        boolean isShown = false;
        if (layout != null) {
            isShown = layout.isShown();
        }
        return isShown;
    }

    public JSONObject getTrackable() {
        return trackableShortcut;
    }

    /**
     * False whenever source choosing was never enabled or its view has not been created.
     */
    public boolean isSourceChoosingLayoutShown() {
        boolean isShown = false;
        if (sourceChoosing != null && sourceChoosing.getSourceChoosingView() != null) {
            isShown = sourceChoosing.getSourceChoosingView().isShown();
        }
        return isShown;
    }
}
