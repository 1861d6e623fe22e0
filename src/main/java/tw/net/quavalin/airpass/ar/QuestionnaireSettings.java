/*
 * Holds the display settings for a questionnaire screen as plain mutable state: each accessor pair
 * stores the argument as given and returns it unchanged, with no validation, conversion or
 * required order between calls. Defaults come only from the field initializers, so a getter called
 * before its setter returns white for the background colour, 1 for the scale, -100 for most colour
 * ints, and Java's zero, false or null for the rest.
 */
package tw.net.quavalin.airpass.ar;

import android.graphics.Color;

import org.json.JSONObject;

public class QuestionnaireSettings {

	private String title;
	private String background_header;
	private String background_body;
	/**
	 * Starts as the platform's opaque white constant, unlike the other colour ints, so a screen
	 * gets a white background even if setBackgroundColor is never called.
	 */
	private int background_color = Color.WHITE;
	private boolean isProgressHidden;
	private int progressBarWidth;
	private int progressHeight;
	/**
	 * Kept as a JSONObject rather than an int; setProgressColor stores the caller's reference and
	 * getProgressColor hands back that same object, so changes made to it on either side are seen
	 * by both.
	 */
	private JSONObject progress_color;
	/**
	 * Has no initializer, so it reads 0 until set, unlike the -100 start of the neighbouring
	 * colour fields; a check for -100 written for those fields would not match this one.
	 */
	private int progress_text_color;
	/**
	 * Holds -100 until setQuestionButtonColor runs; because the setter accepts any int, an
	 * explicit -100 cannot be told apart from the initial value, and the same holds for every
	 * colour field initialised this way.
	 */
	private int question_button_color = -100;
	private int question_button_text_color = -100;
	private boolean display_question_number;
	private String question_number_template;
	private int question_number_color = -100;
	private int question_background_color = -100;
	private int question_text_color = -100;
	private int answer_text_color = -100;
	private int answer_pressed_color = -100;
	private int answer_color = -100;
	private int answer_result_title_color = -100;
	private int answer_result_title_text_color = -100;
	/**
	 * No range is enforced here; any double, including negative values or NaN, is stored as passed
	 * to setBackgroundHeaderOverlapRatio.
	 */
	private double background_header_overlap_ratio;
	private int header_overlay_height;
	private double question_number_height_ratio;
	private int next_question_color = -100;
	/**
	 * Starts at 1f, so a caller multiplying sizes by it leaves them unchanged until setScale runs;
	 * for example a width of 200 stays 200, while after setScale(1.5f) it becomes 300.
	 */
	private float scale = 1f;

	public QuestionnaireSettings() {}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setBackgroundHeader(String background_header) {
		this.background_header = background_header;
	}

	public String getBackgroundHeader() {
		return background_header;
	}

	public void setBackgroundHeaderOverlapRatio(double background_header_overlap_ratio) {
		this.background_header_overlap_ratio = background_header_overlap_ratio;
	}

	public double getBackgroundHeaderOverlapRatio() {
		return this.background_header_overlap_ratio;
	}

	public void setBackgroundBody(String background_body) {
		this.background_body = background_body;
	}

	public String getBackgroundBody() {
		return background_body;
	}

	public void setBackgroundColor(int background_color) {
		this.background_color = background_color;
	}

	public int getBackgroundColor() {
		return background_color;
	}

	public void setPregressHidden(boolean isProgressHidden) {
		this.isProgressHidden = isProgressHidden;
	}

	public boolean isPregressHidden() {
		return this.isProgressHidden;
	}

	public void setProgressColor(JSONObject progress_color) {
		this.progress_color = progress_color;
	}

	public JSONObject getProgressColor() {
		return progress_color;
	}

	public void setProgressTextColor(int progress_text_color) {
		this.progress_text_color = progress_text_color;
	}

	public int getProgressTextColor() {
		return progress_text_color;
	}

	public void setQuestionButtonColor(int question_button_color) {
		this.question_button_color = question_button_color;
	}

	public int getQuestionButtonColor() {
		return this.question_button_color;
	}

	public void setQuestionButtonTextColor(int question_button_text_color) {
		this.question_button_text_color = question_button_text_color;
	}

	public int getQuestionButtonTextColor() {
		return this.question_button_text_color;
	}

	public void setDisplayQuestionNumber(boolean display_question_number) {
		this.display_question_number = display_question_number;
	}

	/**
	 * Returns display_question_number, which is false until setDisplayQuestionNumber(true) is
	 * called, so question numbering is off by default.
	 */
	public boolean needDisplayQuestionNumber() {
		return this.display_question_number;
	}

	public void setQuestionNumberTemplate(String question_number_template) {
		this.question_number_template = question_number_template;
	}

	public String getQuestionNumberTemplate() {
		return question_number_template;
	}

	public void setQuestionNumberColor(int question_number_color) {
		this.question_number_color = question_number_color;
	}

	public int getQuestionNumberColor() {
		return this.question_number_color;
	}

	public void setQuestionBackgroundColor(int question_background_color) {
		this.question_background_color = question_background_color;
	}

	public int getQuestionBackgroundColor() {
		return this.question_background_color;
	}

	public void setQuestionTextColor(int question_text_color) {
		this.question_text_color = question_text_color;
	}

	public int getQuestionTextColor() {
		return this.question_text_color;
	}

	public void setAnswerTextColor(int answer_text_color) {
		this.answer_text_color = answer_text_color;
	}

	public int getAnswerTextColor() {
		return this.answer_text_color;
	}

	public void setAnswerPressedColor(int answer_pressed_color) {
		this.answer_pressed_color = answer_pressed_color;
	}

	public int getAnswerPressedColor() {
		return this.answer_pressed_color;
	}

	public void setAnswerColor(int answer_color) {
		this.answer_color = answer_color;
	}

	public int getAnswerColor() {
		return this.answer_color;
	}

	public void setAnswerResultTitleColor(int answer_result_title_color) {
		this.answer_result_title_color = answer_result_title_color;
	}

	public int getAnswerResultTitleColor() {
		return answer_result_title_color;
	}

	public void setAnswerResultTitleTextColor(int answer_result_title_text_color) {
		this.answer_result_title_text_color =  answer_result_title_text_color;
	}

	public int getAnswerResultTitleTextColor() {
		return answer_result_title_text_color;
	}

	public void setNextQuestionColor(int next_question_color) {
		this.next_question_color = next_question_color;
	}

	public int getNextQuestionColor() {
		return next_question_color;
	}

	public void setHeaderOverlayHeight(int header_overlay_height) {
		this.header_overlay_height = header_overlay_height;
	}

	public int getHeaderOverlayHeight() {
		return this.header_overlay_height;
	}

	public void setProgressBarWidth(int progressBarWidth) {
		this.progressBarWidth = progressBarWidth;
	}

	public int getProgressBarWidth() {
		return progressBarWidth;
	}

	/**
	 * Writes the field progressHeight, which getProgressBarHeight reads; the method and field
	 * names differ, so search for both when tracing where the height is used.
	 */
	public void setProgressBarHeight(int progressHeight) {
		this.progressHeight = progressHeight;
	}

	public int getProgressBarHeight() {
		return progressHeight;
	}

	public void setScale(float scale) {
		this.scale = scale;
	}

	public float getScale() {
		return scale;
	}
}
