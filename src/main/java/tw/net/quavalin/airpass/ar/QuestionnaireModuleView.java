/*
 * Builds one questionnaire page as a FrameLayout. The top holds a rounded question panel with an
 * optional number label, image and description, and the bottom holds a scrollable column of choice
 * buttons, all sized from the screen metrics and the activity's settings. The constructor reads
 * the question list and limit from the activity's remote data or from the module JSON.
 * setQuestionText then advances the shared static question counter and builds the choice view for
 * that question's type. A choice click records its id, may open a "more" overlay or a result
 * overlay through the activity, and goNextQuestion receives the recorded answers. The counter and
 * the choice-button map are static, so every instance shares them.
 */
package tw.net.quavalin.airpass.ar;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionnaireModuleView {

    private Activity activity;
    private FrameLayout layout;

    /**
     * Static, so each new instance overwrites them with the current display size; the overlay
     * builders and both slide animations read them.
     */
    private static int screen_width, screen_height;
    /**
     * Shared one-based page counter. setQuestionText increments it before reading a question, so
     * it counts pages built across all instances, not within one.
     */
    private static int question_count = 0;
    /**
     * Choice buttons keyed by their zero-based position in the last multiple-choice list built;
     * keys are reused, so a later question overwrites earlier entries at the same positions.
     */
    private static HashMap<Integer, Button> buttonHashMap = new HashMap<Integer, Button>();

    private ViewGroup choiceResultLayout;
    private FrameLayout choiceLayout;
    private FrameLayout moreLayout;
    private Button choiceResultActionButton;
    private AsyncImageView choiceResultImageView;
    private ScrollView scrollView;
    private QuestionnaireSettings settings;
    private JSONObject questionJSONObject;
    private TextView questionTextView, questionNumberTextView;
    private Drawable question_drawable;
    private ImageView questionImageView;
    /**
     * Answer ids collected from clicks and handed to goNextQuestion; each id is a one-based choice
     * position.
     */
    private JSONArray current_click_question_array;
    private JSONObject question_mode;
    private JSONArray questions;
    private boolean has_remote_questions = false;
    /**
     * image keeps the choice-result image so downloadPhotoTask retries can reread it;
     * more_action_text comes from the current question and labels the vote button of the more
     * overlay.
     */
    private String more_action_text, image, materialBase;

    /**
     * Divisor for the progress bar; stays 0 when neither data source supplies a limit.
     */
    private int limit = 0;

    public QuestionnaireModuleView(Activity activity, JSONObject module,
            SparseArray<Integer> questionSparseArray) {
        this.activity = activity;
        this.layout = new FrameLayout(activity);
        // The casts here and below require the hosting activity to be a QuestionnaireActivity;
        // materialBase is the directory that question images are decoded from.
        this.materialBase = ((QuestionnaireActivity) activity)
                .getMaterialBase();
        this.questionSparseArray = questionSparseArray;
        settings = ((QuestionnaireActivity) activity).getSettings();
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        screen_width = dm.widthPixels;
        screen_height = dm.heightPixels;
        // Spacing between stacked choice buttons, scaled by the settings scale factor.
        choice_margin = (int) (6 * settings.getScale());
        // The question panel starts below the header overlay and the progress bar, plus the fixed
        // margin.
        question_view_top_margin = settings.getHeaderOverlayHeight()
                + settings.getProgressBarHeight() + margin;
        // The remaining height is split 60/40 between question panel and choice area. Example:
        // height 1280, top margin 140, margin 20 and choice_margin 6 leave 1114, giving 668 for
        // the question and 445 for the choices.
        question_view_height = ((screen_height - margin - choice_margin - question_view_top_margin) * 6) / 10;
        choice_view_height = ((screen_height - margin - choice_margin - question_view_top_margin) * 4) / 10;

        try {

            this.has_remote_questions = ( (QuestionnaireActivity) activity)
                    .hasRemoteQuestionnaire();
            if (this.has_remote_questions) {
                // "limit" is optional, as for the screen: without it every question counts.
                this.limit = ( (QuestionnaireActivity) activity)
                        .getQuestionnaireData().optInt("limit", ( (QuestionnaireActivity) activity).getQuestionsArray().length());
                this.questions = ( (QuestionnaireActivity) activity)
                        .getQuestionsArray();
            } else {
                // For a local module, limit and questions come from the module JSON. A missing
                // question_mode or limit leaves limit at 0, and a missing questions key leaves the
                // array null, so no question content is loaded.
                if (module.has("question_mode")) {
                    question_mode = module.getJSONObject("question_mode");
                }

                if (question_mode != null && question_mode.has("limit")) {
                    limit = question_mode.getInt("limit");
                }

                if (module.has("questions")) {
                    questions = module.getJSONArray("questions");
                }

            }

        } catch (JSONException e) {
            // On a JSON error, limit and questions keep whatever was read before the failure.
            e.printStackTrace();
        }

        // The background panel is added first so every later child draws above it.
        DrawView questionView = new DrawView(activity);
        layout.addView(questionView, getLayoutParams("questionView"));

        // Builds the text, number and image views, then fills them for the next page.
        addQuestionView();

    }

    public ViewGroup getView() {
        return layout;
    }

    /**
     * Instance constant. Java runs field initialisers before the constructor body, so the
     * constructor's arithmetic already sees 20.
     */
    private final int margin = 20;

    private int choice_margin, question_view_height, question_view_top_margin, choice_view_height;

    /**
     * Draws the question panel background: a rounded rectangle as wide as the progress bar and
     * question_view_height tall, with 15px corner radii.
     */
    @SuppressLint("DrawAllocation")
    private class DrawView extends View {

        Paint paint = new Paint();

        public DrawView(Context context) {
            super(context);
        }

        @SuppressLint("DrawAllocation")
        @Override
        public void onDraw(Canvas canvas) {
            int left = 0;
            int right = settings.getProgressBarWidth();
            int top = 0;
            int bottom = question_view_height;

            // -100 is treated throughout as "not configured"; here the paint then keeps its
            // default colour.
            if (settings.getQuestionBackgroundColor() != -100) {
                paint.setColor(settings.getQuestionBackgroundColor());
            }

            paint.setStrokeWidth(0);
            RectF rect = new RectF(left, top, right, bottom);
            canvas.drawRoundRect(rect, 15, 15, paint);

        }
    }

    /**
     * Draws a black horizontal line along the view's top edge, spanning five sixths of the screen
     * width.
     */
    public class DrawLine extends View {
        Paint paint = new Paint();

        public DrawLine(Context context) {
            super(context);
            paint.setColor(Color.BLACK);

        }

        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawLine(0, 0, screen_width - (screen_width / 6), 0, paint);
        }
    }

    /**
     * Maps a zero-based page position to an index into questions, so pages can show questions in a
     * chosen order or subset.
     */
    private SparseArray<Integer> questionSparseArray;

    /**
     * Creates the question text, the optional number label and the image view once;
     * setQuestionText then positions and fills them.
     */
    private void addQuestionView() {
        questionTextView = new TextView(activity);
        // Scrolling movement lets a long description scroll inside its fixed-height box.
        questionTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        if (settings.getQuestionTextColor() != -100) {
            questionTextView.setTextColor(settings.getQuestionTextColor());
        }
        layout.addView(questionTextView);

        if (settings.needDisplayQuestionNumber()) {
            questionNumberTextView = new TextView(activity);
            if (settings.getQuestionNumberTemplate() != null) {
                // Placeholder until the counter is known; setQuestionText later replaces %d with
                // the real number.
                questionNumberTextView.setText(settings
                        .getQuestionNumberTemplate().replace("%d", ""));
            } else {
                questionNumberTextView.setText("0");
            }

            // Starting size that reSizeTextView grows upward from.
            questionNumberTextView.setTextSize(10);
            questionNumberTextView.setGravity(Gravity.TOP | Gravity.LEFT);
            if (settings.getQuestionNumberColor() != -100) {
                questionNumberTextView.setTextColor(settings
                        .getQuestionNumberColor());
            }
            layout.addView(questionNumberTextView);
        }

        questionImageView = new ImageView(activity);
        questionImageView.setLayoutParams(getLayoutParams("questionImageView"));
        layout.addView(questionImageView);

        setQuestionText();
    }

    /**
     * Advances the shared counter first, then works only while the counter is within
     * questionSparseArray; past the end nothing is filled or placed.
     */
    public void setQuestionText() {
        question_count++;
        boolean hasImage = false;
        if (question_count <= questionSparseArray.size()) {
            if (questionNumberTextView != null) {
                questionNumberTextView.setLayoutParams(getLayoutParams("questionNumberView"));
                if ( settings.getQuestionNumberTemplate() != null ) {
                    questionNumberTextView.setText(settings
                            .getQuestionNumberTemplate().replace("%d",
                                    Integer.toString(question_count)));
                } else {
                    questionNumberTextView.setText(Integer.toString(question_count));
                }
                // Starts the fit search at 10, the same size set in addQuestionView.
                reSizeTextView(10);
            }
            if (questions != null) {
                try {
                    // question_count is one-based and the sparse array zero-based, hence the minus
                    // one.
                    questionJSONObject = questions.getJSONObject(questionSparseArray
                            .get(question_count - 1));
                    // A missing type makes getString throw a JSONException, caught below, which
                    // also skips the image and description. A type matching none of the three
                    // branches adds no choice view.
                    String type = questionJSONObject.getString("type");
                    if (type != null) {
                        if (type.equals("MULTIPLECHOICE")) {
                            addMultupleChoiceView();
                        } else if (type.equals("MULTIPLECHOICES")) {
                            addMultupleChoicesView();
                        } else if (type.equals("YESNO")) {
                            addYesNoView();
                        }

                        if (!( (QuestionnaireActivity) activity)
                                .isProgressBarHidden()) {
                            // The last question snaps to 100 because integer division drops the
                            // remainder. With limit 3, 100 / 3 is 33, so questions 1 and 2 show 33
                            // and 66, and question 3 shows 100 rather than 99.
                            if (question_count == limit) {
                                ( (QuestionnaireActivity) activity)
                                        .setProgressBarValue(100);
                            } else {
                                ( (QuestionnaireActivity) activity) .setProgressBarValue(100 / limit * question_count);
                            }
                        }

                    }
                    if (questionJSONObject.has("image")) {
                        String image = questionJSONObject.getString("image");
                        hasImage = true;
                        // Question images are local files under materialBase, decoded
                        // synchronously on the calling thread.
                        String path = materialBase + File.separator + image;
                        question_drawable = new BitmapDrawable(BitmapFactory.decodeFile(path));
                        questionImageView.setImageDrawable(question_drawable);
                    }
                    if (questionJSONObject.has("description")) {
                        questionTextView.setText(questionJSONObject.getString("description"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            FrameLayout.LayoutParams text_params;
            // With an image, the text takes the right half of the panel beside the image, using
            // the same width as questionImageView's params. Without one, it is centred across the
            // full width less 40px. Both cases are half the panel tall and start a quarter down.
            // Example: bar width 680 gives 315 with an image and 640 without.
            if (hasImage) {
                questionImageView.setVisibility(View.VISIBLE);
                questionTextView.setTextSize(15);
                int width = (settings.getProgressBarWidth() - 40 - 10) / 2;
                int height = question_view_height / 2;
                text_params = new FrameLayout.LayoutParams(width, height);
                text_params.gravity = Gravity.RIGHT | Gravity.TOP;
                text_params.topMargin = question_view_height / 4;
                text_params.rightMargin = margin;
            } else {
                questionImageView.setVisibility(View.INVISIBLE);
                questionTextView.setTextSize(20);
                int width = settings.getProgressBarWidth() - 40;
                int height = question_view_height / 2;
                text_params = new FrameLayout.LayoutParams(width, height);
                text_params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
                text_params.topMargin = question_view_height / 4;
            }
            questionTextView.setLayoutParams(text_params);
        }
    }

    /**
     * YESNO and MULTIPLECHOICES only add an empty container to the page; no buttons are created
     * for them here.
     */
    private void addYesNoView() {
        choiceLayout = new FrameLayout(activity);
        layout.addView(choiceLayout);
    }

    /**
     * Builds one button per choice inside a vertical column that scrolls within the choice area at
     * the bottom of the page.
     */
    private void addMultupleChoiceView() {
        // The answer array persists across calls on this instance, so it is created only once.
        if (current_click_question_array == null) {
            current_click_question_array = new JSONArray();
        }
        choiceLayout = new FrameLayout(activity);
        choiceLayout.setLayoutParams(getLayoutParams("choiceLayout"));
        scrollView = new ScrollView(activity);
        scrollView.setLayoutParams(getLayoutParams("scrollView"));
        LinearLayout parentLinear = new LinearLayout(activity);
        parentLinear.setOrientation(LinearLayout.VERTICAL);
        parentLinear.setLayoutParams(new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        JSONArray choicesArray;

        try {

            // Captured by each click listener to decide between replacing and appending the
            // answer.
            final String type = questionJSONObject.getString("type");

            choicesArray = questionJSONObject.getJSONArray("choices");

            if (questionJSONObject.has("answer")) {
                questionJSONObject.getJSONArray("answer");
            }

            // Stored on the instance because getMoreView, called later from a click, uses it to
            // label its vote button.
            if ( questionJSONObject.has("more_action_text") ) {
                more_action_text = questionJSONObject.getString("more_action_text");
            }

            for (int i = 0; i < choicesArray.length(); i++) {

                FrameLayout buttonLayout = new FrameLayout(activity);
                buttonLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                // Bottom padding provides the gap between stacked buttons.
                buttonLayout.setPadding(0, 0, 0, choice_margin);
                final Button button = new Button(activity);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.CENTER;
                button.setLayoutParams(params);
                buttonLayout.addView(button);
                // Registered by position so setChoiceButtonsEnabled can toggle this question's
                // buttons.
                buttonHashMap.put(i, button);
                if (settings.getAnswerColor() != -100) {
                    // Unpressed background built from white and the answer colour; the touch
                    // listener swaps white for the pressed colour on touch-down and restores it on
                    // release.
                    button.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.WHITE, settings.getAnswerColor(), (int)(3 * settings.getScale()), 10));
                }
                final JSONObject choiceJSONPbject = choicesArray.getJSONObject(i);
                String text = choiceJSONPbject.getString("text");
                button.setText(text);
                button.setTextSize(15);
                if (settings.getAnswerTextColor() != -100) {
                    button.setTextColor(settings.getAnswerTextColor());
                }
                int choice_num = i + 1;
                // Button ids are one-based choice positions and are what gets recorded as the
                // answer.
                button.setId(choice_num);
                button.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A single-choice question keeps one answer at index 0, replacing any
                        // earlier click, while other types append every clicked id. Example:
                        // tapping choice 2 then 3 gives [3] for MULTIPLECHOICE and [2,3]
                        // otherwise.
                        if (type.equals("MULTIPLECHOICE")) {
                            try {
                                current_click_question_array.put(0, button.getId());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            current_click_question_array.put(button.getId());
                        }

                        // -1 means the choice carries no score; a failed read also leaves -1, and
                        // -1 is never added.
                        int score = -1;
                        if (choiceJSONPbject.has("score")) {
                            try {
                                score = choiceJSONPbject.getInt("score");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        // The result overlay is built and added now but kept hidden, so the
                        // branches below or the more overlay's vote button can reveal it later.
                        if (choiceJSONPbject.has("choice_result")) {
                            try {
                                ( (QuestionnaireActivity) activity)
                                        .addChoiceResultView(getChoiceResultView(choiceJSONPbject
                                                .getJSONObject("choice_result")));
                                choiceResultLayout.setVisibility(View.GONE);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            // A result overlay left by a choice whose "more" view was closed
                            // is not this choice's.
                            choiceResultLayout = null;
                        }

                        // Three outcomes follow. A "more" overlay opens and its vote button
                        // applies the score later. Otherwise a result overlay slides in with the
                        // score added now. With neither, the score is added and the page advances.
                        // disableLayout gets false while an overlay is up and true when one is
                        // closed without advancing.
                        if ( choiceJSONPbject.has("more")) {
                            try {
                                ( (QuestionnaireActivity) activity)
                                        .addMoreView(getMoreView(choiceJSONPbject.getJSONObject("more"), score));
                                ( (QuestionnaireActivity) activity).disableLayout(false, scrollView);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else if ( choiceJSONPbject.has("choice_result") ) {
                            if (score != -1) {
                                ( (QuestionnaireActivity) activity).addJudgementScore(score);
                            }
                            choiceResultLayout.setVisibility(View.VISIBLE);
                            doAnimationIn(choiceResultLayout);
                            ( (QuestionnaireActivity) activity).disableLayout(false, scrollView);
                        } else {
                            if (score != -1) {
                                ( (QuestionnaireActivity) activity).addJudgementScore(score);
                            }

                            ( (QuestionnaireActivity) activity).goNextQuestion(current_click_question_array);
                        }

                    }
                });

                // Swaps the background on press and release; returning false lets the click
                // listener still fire.
                button.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                // The pressed look needs both colours configured, while release
                                // restores the normal look whenever the answer colour alone is
                                // set.
                                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                                    if (settings.getAnswerPressedColor() != -100
                                            && settings.getAnswerColor() != -100) {
                                        button.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(settings.getAnswerPressedColor(),
                                                        settings.getAnswerColor(), (int) (3 * settings.getScale()), 10));
                                    }
                                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP
                                        | motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                                    if (settings.getAnswerColor() != -100) {
                                        button.setBackgroundDrawable(GradientDrawableUtil
                                                .getGradientDrawable(Color.WHITE, settings.getAnswerColor(), (int) (3 * settings.getScale()), 10));
                                    }
                                }
                                return false;
                            }
                        });

                parentLinear.addView(buttonLayout);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Assembly happens after the loop, so a JSON error part-way still shows the buttons built
        // before it.
        scrollView.addView(parentLinear);
        choiceLayout.addView(scrollView);
        layout.addView(choiceLayout);
    }

    private void addMultupleChoicesView() {
        choiceLayout = new FrameLayout(activity);
        layout.addView(choiceLayout);
    }

    /**
     * Returns params for a named element, or null for an unknown name; each name is tested
     * independently.
     */
    private FrameLayout.LayoutParams getLayoutParams(String type) {
        FrameLayout.LayoutParams params = null;
        if (type.equals("questionImageView")) {
            // Half the panel width less 50px, matching the text width used when an image is
            // present, so image and text sit side by side a quarter of the panel down.
            params = new FrameLayout.LayoutParams((settings.getProgressBarWidth() - 40 - 10) / 2, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.topMargin = question_view_height / 4;
            params.leftMargin = margin;
        }

        if (type.equals("questionNumberView")) {
            params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.LEFT | Gravity.TOP;
        }

        if (type.equals("questionView")) {
            params = new FrameLayout.LayoutParams(settings.getProgressBarWidth(),
                    question_view_height);
            params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        }

        // The choice area is as wide as the progress bar, choice_view_height tall, and pinned to
        // the bottom with 10px clearance.
        if (type.equals("choiceLayout")) {
            params = new FrameLayout.LayoutParams(settings.getProgressBarWidth(),
                    choice_view_height);
            params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            params.bottomMargin = 10;
        }

        if (type.equals("scrollView")) {
            params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        }

        return params;
    }

    /**
     * One-based number of the page most recently built, shared by all instances.
     */
    public static int getCurrentQuestionNumber() {
        return question_count;
    }

    /**
     * Because setQuestionText increments before use, setting n makes the next constructed view
     * show question n+1.
     */
    public static void setCurrentQuestionNumber(int number) {
        question_count = number;
    }

    /**
     * Grows the number label one size step at a time while its measured width and height both stay
     * under a quarter of question_view_height, then steps back one. The result is the largest size
     * that fitted. Example: if sizes 10 to 13 fit but 14 does not, the call at 14 sets 13.
     */
    public void reSizeTextView(int textSize) {
        // UNSPECIFIED specs measure the text's natural size, unconstrained by any parent.
        int w = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        questionNumberTextView.measure(w, h);
        int width = questionNumberTextView.getMeasuredWidth();
        int height = questionNumberTextView.getMeasuredHeight();

        if ( width < question_view_height / 4 && height < question_view_height / 4) {
            questionNumberTextView.setTextSize(textSize + 1);
            reSizeTextView(textSize + 1);
        } else {
            questionNumberTextView.setTextSize(textSize - 1);
        }
    }

    /**
     * Builds the full-screen result overlay. A dimmed backdrop carries a centred content box and a
     * close button. The box holds a title band, the result image and, when action_text is set, a
     * save button.
     */
    private ViewGroup getChoiceResultView(JSONObject choiceResultJSONObject) {

        String title = null, action_text = null;
        try {
            // Kept in the field because downloadPhotoTask's retries reread it. A missing image key
            // throws before the title is read, leaving title null.
            this.image = choiceResultJSONObject.getString("image");
            title = choiceResultJSONObject.getString("title");
            if (choiceResultJSONObject.has("action_text")) {
                action_text = choiceResultJSONObject.getString("action_text");
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        choiceResultLayout = new FrameLayout(activity);
        // Alpha 200 dims the page behind the overlay.
        choiceResultLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

        int layout_width, layout_height;
        // The content box is 90% of the screen width wide and the screen height less a fifth of
        // the width tall. Example: 720x1280 gives 648 by 1136.
        layout_width = screen_width - (screen_width / 10);
        layout_height = screen_height - (screen_width / 5);

        FrameLayout contentLayout = new FrameLayout(activity);
        // The white box background is drawn only when there is an action button.
        if (action_text != null) {
            contentLayout.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.WHITE,Color.WHITE,0,0));
        }
        FrameLayout.LayoutParams content_params = new FrameLayout.LayoutParams(
                layout_width, layout_height);
        content_params.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(content_params);
        choiceResultLayout.addView(contentLayout);

        TextView titleTextView = new TextView(activity);
        titleTextView.setText(title);
        titleTextView.setTextSize(20);
        titleTextView.setGravity(Gravity.CENTER);
        if (settings.getAnswerResultTitleTextColor() != -100) {
            titleTextView
                    .setTextColor(settings.getAnswerResultTitleTextColor());
        }
        if (settings.getAnswerResultTitleColor() != -100) {
            titleTextView.setBackgroundColor(settings
                    .getAnswerResultTitleColor());
        }
        // The title band is a sixth of the screen width tall, 120px on a 720-wide screen.
        FrameLayout.LayoutParams title_params = new FrameLayout.LayoutParams(layout_width, screen_width / 6);
        title_params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        contentLayout.addView(titleTextView, title_params);

        int image_height;
        if (action_text != null) {
            // With an action button, room is left for the title and button bands: 1136 - (240 -
            // 20) - 35 = 881 on a 720x1280 screen.
            image_height = layout_height - (screen_width / 3 - margin) - 35;
        } else {
            image_height = layout_height - (screen_width / 6 - margin) - margin;
        }

        if (image != null) {
            choiceResultImageView = new AsyncImageView(activity);
            choiceResultImageView.setImage(image);
            if (action_text != null) {
                // The save button stays disabled until the image view posts any message to this
                // handler.
                Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message m) {
                        choiceResultActionButton.setEnabled(true);
                    }
                };
                choiceResultImageView.setSizeHandler(handler);
            }
            choiceResultImageView.setAdjustViewBounds(true);
            choiceResultImageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

            FrameLayout.LayoutParams image_params;

            if (action_text != null) {
                image_params = new FrameLayout.LayoutParams( LayoutParams.WRAP_CONTENT, image_height);
                image_params.topMargin = screen_width / 6 + 10;

            } else {
                image_params = new FrameLayout.LayoutParams(layout_width, LayoutParams.WRAP_CONTENT);
                image_params.topMargin = screen_width / 6;
            }
            image_params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            contentLayout.addView(choiceResultImageView, image_params);
        }

        final Button closeButton = new Button(activity);
        // Close icon decoded from the app's assets, a tenth of the screen width square, near the
        // backdrop's top-right corner.
        closeButton.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("popover_close_white.png")));
        FrameLayout.LayoutParams close_button_params = new FrameLayout.LayoutParams(screen_width / 10, screen_width / 10);
        close_button_params.gravity = Gravity.RIGHT | Gravity.TOP;
        close_button_params.topMargin = (screen_width / 10) - 15;
        close_button_params.rightMargin = (screen_width / 24) - 15;
        choiceResultLayout.addView(closeButton, close_button_params);
        // Closing reports the not-saved event and slides the overlay out; goNextQuestion runs only
        // when that animation ends.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                AiRpassFeedback.feedbackWithCurrentTarget("USER_DID_NOT_SAVE_QA_CHOICE_RESULT");
                setChoiceResultViewGone();
                ( (QuestionnaireActivity) activity).disableLayout(true, scrollView);
            }

        });
        if (action_text != null) {

            choiceResultActionButton = new Button(activity);
            // Starts disabled and is enabled by the size handler set on the image view above.
            choiceResultActionButton.setEnabled(false);
            choiceResultActionButton.setText(action_text);
            if (settings.getQuestionButtonColor() != -100) {
                choiceResultActionButton
                        .setBackgroundDrawable(GradientDrawableUtil
                                .getGradientDrawable(settings
                                        .getQuestionButtonColor(), Color.WHITE,
                                        0, 10));
            }
            if (settings.getQuestionButtonTextColor() != -100) {
                choiceResultActionButton.setTextColor(settings
                        .getQuestionButtonTextColor());
            } else {
                choiceResultActionButton.setTextColor(Color.DKGRAY);
            }

            choiceResultActionButton.setTextSize(18);
            int button_height = (screen_width / 6) - 20;
            if ( button_height > (screen_width / 6) - 20 ) {
                button_height = (screen_width / 6) - 20;
            }
            FrameLayout.LayoutParams button_params = new FrameLayout.LayoutParams(layout_width - 20, button_height);
            button_params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            button_params.bottomMargin = 15;
            choiceResultActionButton.setLayoutParams(button_params);
            contentLayout.addView(choiceResultActionButton);
            // Saving disables both buttons so the overlay cannot be closed or saved again while
            // the copy runs; downloadPhotoTask ends the page once the copy reports full progress.
            choiceResultActionButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AiRpassFeedback.feedbackWithCurrentTarget("USER_DID_SAVE_QA_CHOICE_RESULT");
                    choiceResultActionButton.setEnabled(false);
                    closeButton.setEnabled(false);
                    downloadPhotoTask(choiceResultImageView, image);
                }
            });
        }

        return choiceResultLayout;
    }

    /**
     * Builds the "more" overlay: a dimmed backdrop, a white content box with an image and a
     * scrolling description, and a vote button when the question set more_action_text. The
     * captured score is applied only through that button.
     */
    private ViewGroup getMoreView(JSONObject moreJSONObject, final int score) {

        String image = null, description = null;
        try {
            image = moreJSONObject.getString("image");
            description = moreJSONObject.getString("description");
        } catch (JSONException e2) {
            e2.printStackTrace();
        }

        moreLayout = new FrameLayout(activity);
        moreLayout.setBackgroundColor(Color.argb(200, 0, 0, 0));

        int layout_width, layout_height;
        layout_width = screen_width - (screen_width / 10);
        layout_height = screen_height - (screen_width / 5);

        FrameLayout contentLayout = new FrameLayout(activity);
        contentLayout.setBackgroundDrawable(GradientDrawableUtil.getGradientDrawable(Color.WHITE,Color.WHITE,0,0));
        FrameLayout.LayoutParams content_params = new FrameLayout.LayoutParams(layout_width, layout_height);
        content_params.gravity = Gravity.CENTER;
        contentLayout.setLayoutParams(content_params);
        moreLayout.addView(contentLayout);

        int image_width = layout_width - 20;
        // The image keeps a 280:266 width-to-height ratio. Example: 628 wide gives 628 * 266 / 280
        // = 596 tall.
        int image_height = (image_width * 266 / 280);

        if (image != null) {
            AsyncImageView moreImageView = new AsyncImageView(activity);
            moreImageView.setImage(image);
            moreImageView.setAdjustViewBounds(true);
            moreImageView.setScaleType(ImageView.ScaleType.CENTER);
            FrameLayout.LayoutParams image_params = new FrameLayout.LayoutParams(image_width, image_height);
            image_params.topMargin = 10;
            image_params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            contentLayout.addView(moreImageView, image_params);
        }

        if (description != null) {

            TextView descriptionTextView = new TextView(activity);
            descriptionTextView.setText(description);
            descriptionTextView.setTextSize(15);
            descriptionTextView.setTextColor(Color.rgb(0, 0, 0));
            descriptionTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
            // The description gets two thirds of the height left under the image, less 5. Example:
            // (1136 - 596 - 30) * 2 / 3 - 5 = 335.
            FrameLayout.LayoutParams text_params = new FrameLayout.LayoutParams( layout_width - 20,
                    ((layout_height - image_height - 30) * 2 / 3) - 5);
            text_params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            text_params.topMargin = image_height + 15;
            contentLayout.addView(descriptionTextView, text_params);

        }

        if (this.more_action_text != null) {

            Button voteButton = new Button(activity);
            voteButton.setText(this.more_action_text);
            if (settings.getQuestionButtonColor() != -100) {
                voteButton
                        .setBackgroundDrawable(GradientDrawableUtil
                                .getGradientDrawable(settings
                                        .getQuestionButtonColor(), Color.WHITE,
                                        0, 10));
            }
            if (settings.getQuestionButtonTextColor() != -100) {
                voteButton.setTextColor(settings.getQuestionButtonTextColor());
            } else {
                voteButton.setTextColor(Color.DKGRAY);
            }
            voteButton.setTextSize(18);
            // The button gets the remaining third, capped near a sixth of the screen width.
            // Example: 510 / 3 - 5 = 165 exceeds 120 on a 720-wide screen, so it becomes 115.
            int button_height = ((layout_height - image_height - 30) / 3) - 5;
            if ( button_height > (screen_width / 6) ) {
                button_height = (screen_width / 6) - 5;
            }
            FrameLayout.LayoutParams button_params = new FrameLayout.LayoutParams(layout_width - 20, button_height);
            button_params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            button_params.bottomMargin = 15;
            voteButton.setLayoutParams(button_params);
            contentLayout.addView(voteButton);

            voteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Applies the deferred score and removes this overlay. It then reveals the
                    // hidden result overlay if the clicked choice built one, and otherwise
                    // advances.
                    if (score != -1) {
                        ( (QuestionnaireActivity) activity).addJudgementScore(score);
                    }
                    setMoreViewGone();
                    if ( choiceResultLayout != null ) {
                        doAnimationIn(choiceResultLayout);
                        choiceResultLayout.setVisibility(View.VISIBLE);
                        ( (QuestionnaireActivity) activity).disableLayout(false, scrollView);
                    } else {
                        ( (QuestionnaireActivity) activity).goNextQuestion(current_click_question_array);
                    }

                }
            });


        }

        final Button closeButton = new Button(activity);
        closeButton.setBackgroundDrawable(new BitmapDrawable(loadBitmapFromApk("popover_close_white.png")));
        FrameLayout.LayoutParams close_button_params = new FrameLayout.LayoutParams( screen_width / 10, screen_width / 10);
        close_button_params.gravity = Gravity.RIGHT | Gravity.TOP;
        close_button_params.topMargin = (screen_width / 10) - 15;
        close_button_params.rightMargin = (screen_width / 24) - 15;
        moreLayout.addView(closeButton, close_button_params);
        // Closing discards the overlay without adding the score or advancing, so another choice
        // can still be picked.
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setMoreViewGone();
                ( (QuestionnaireActivity) activity).disableLayout(true, scrollView);
            }
        });

        return moreLayout;
    }

    /**
     * Decodes an image bundled in the app's assets; returns null when the asset cannot be opened.
     */
    protected Bitmap loadBitmapFromApk(String imageName) {
        Bitmap bitmap = null;
        InputStream is;
        try {
            is = activity.getAssets().open(imageName, AssetManager.ACCESS_BUFFER);
            BufferedInputStream bis = new BufferedInputStream(is);
            bitmap = BitmapFactory.decodeStream(bis);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * True only while the overlay exists and it and all its ancestors are visible.
     */
    public boolean isMoreViewShown() {
        return moreLayout != null && moreLayout.isShown();
    }

    public boolean ischoiceResultViewShown() {
        return choiceResultLayout != null && choiceResultLayout.isShown();
    }

    /**
     * Clearing the field makes isMoreViewShown false and lets the next click build a fresh
     * overlay.
     */
    public void setMoreViewGone() {
        if (moreLayout != null) {
            moreLayout.removeAllViews();
            moreLayout.setVisibility(View.GONE);
            moreLayout = null;
        }
    }

    /**
     * Slides the overlay up by the screen height over 500 ms, and fill-after keeps it off-screen
     * until the end callback. onAnimationEnd removes its children, hides it, drops the reference
     * and advances to the next question. Without an overlay nothing happens, and the page does not
     * advance.
     */
    public void setChoiceResultViewGone() {
        if (choiceResultLayout != null) {
            Animation out_anim = new TranslateAnimation(0, 0, 0 , -screen_height);
            out_anim.setDuration(500);
            out_anim.setRepeatCount(0);
            choiceResultLayout.setAnimation(out_anim);
            out_anim.setFillAfter(true);
            out_anim.startNow();
            out_anim.setAnimationListener(new AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationRepeat(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    choiceResultLayout.clearAnimation();
                    choiceResultLayout.removeAllViews();
                    choiceResultLayout.setVisibility(View.GONE);
                    choiceResultLayout = null;
                    ( (QuestionnaireActivity) activity).goNextQuestion(current_click_question_array);
                }
            });
        }
    }

    public void doAnimationIn(final View view) {
        // Slides the view down into place from one screen height above over 500 ms; clearing the
        // animation at the end leaves it at its plain layout position.
        Animation in_anim = new TranslateAnimation(0, 0, -screen_height, 0);
        in_anim.setDuration(500);
        in_anim.setRepeatCount(0);
        view.setAnimation(in_anim);
        in_anim.setFillAfter(true);
        in_anim.startNow();
        in_anim.setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
                view.clearAnimation();
            }
        });
    }

    /**
     * Copies the result image into the photo directory and reacts to each status. At 100% progress
     * a toast appears and, 1200 ms later, the overlay is removed and the next question loaded. On
     * completion the saved file goes to a media scanner on a worker thread. On failure or a
     * not-ready file the copy starts again.
     */
    private void downloadPhotoTask(final AsyncImageView asyncImageView,
            final String url) {
        // Status messages posted back by copyTo()
        Handler h = new Handler() {
            @Override
            public void handleMessage(Message m) {
                if ( m.what == AsyncImageView.COPY_INPROGRESS ) {
                    if ( m.arg1 == 100 ) {
                        Toast toast = Toast.makeText(activity, "已儲存至相簿", 1200);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        LinearLayout view = (LinearLayout) toast.getView();
                        toast.show();

                        Handler handler = new Handler();
                        Runnable runnable = new Runnable() {
                            @Override
                            public void run() {
                                // The view changes are routed through runOnUiThread so they run on
                                // the main thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        choiceResultLayout.removeAllViews();
                                        choiceResultLayout.setVisibility(View.GONE);
                                        choiceResultLayout = null;
                                        ( (QuestionnaireActivity) activity).goNextQuestion(current_click_question_array);
                                    }
                                });
                            }
                        };
                        handler.postDelayed(runnable, 1200);
                    }
                }
                else if ( m.what == AsyncImageView.COPY_FINISHED ) {
                    Thread thread = new Thread() {
                        @Override
                        public void run() {
                            // The scanned file is the URL's last path segment under the photo base
                            // path, matching where copyTo was told to write.
                            new SingleMediaScanner(activity, new File(AiRpassManagement.getPhotoBasePath(), getFileName(url)));
                        }
                    };
                    thread.start();
                }
                else if ( m.what == AsyncImageView.COPY_FAILED ) {
                    // Retries use the overlay's image view and the image field rather than this
                    // call's arguments.
                    downloadPhotoTask(choiceResultImageView,image);
                }
                else if ( m.what == AsyncImageView.FILE_NOTREADY ) {
                    downloadPhotoTask(choiceResultImageView,image);
                }
            }
        };

        asyncImageView.copyTo(AiRpassManagement.getPhotoBasePath(), h, true, false);

    }

    /**
     * Takes the URL's file part and returns its last segment; for example, a path /a/b/pic.jpg
     * gives pic.jpg. A null or malformed URL returns null.
     */
    private String getFileName(String url) {
        String name = null;
        if (url != null) {
            try {
                URL image = new URL(url);
                String img_file = image.getFile();
                File file = new File(img_file);
                name = file.getName();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * Toggles the buttons stored under keys 0 to size-1. Re-enabling also empties the map, so
     * later calls reach only buttons registered after that.
     */
    public static void setChoiceButtonsEnabled(boolean enabled) {
        for (int i = 0; i < buttonHashMap.size(); i++) {
            buttonHashMap.get(i).setEnabled(enabled);
        }
        if (enabled) {
            buttonHashMap.clear();
        }
    }

}
