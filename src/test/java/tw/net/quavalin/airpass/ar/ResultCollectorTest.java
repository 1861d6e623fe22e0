/*
 * Tests the result form that opens after the question_form questionnaire. openForm shows the
 * target, taps the view with id 1 and waits for ResultCollectorActivity. fill types every field
 * and sets the birthday through its DatePickerDialog. submit agrees to the terms, fills the
 * fields, sends, confirms and waits for the given condition. lastPost reads the newest body posted
 * to /v1/guests. setUp makes the guests endpoint answer again and turns real draw traversals off.
 * The terms test turns them back on.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import tw.net.quavalin.gaea.feedback.client.FeedbackClient;
import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

/** The result form of question_form: terms, fields, validation, the POST and what its reply shows. */
public class ResultCollectorTest extends ARScreenCase {

	/**
	 * The success text that the server's reply fills in; tests compare it with the latest toast.
	 */
	private static final String SUCCESS = "Mary Lin, your gift is on its way. See you at table 7!";

	@Before
	public void setUp() {
		StubServer.guestsDown = false;
		ShadowView.setUseRealDrawTraversals(false);
	}

	private static Button button(Activity a, String text) {
		// Takes the first match, so it throws when no button has this text.
		return views(a.getWindow().getDecorView(), Button.class, text, false).get(0);
	}

	private static EditText field(Activity a, String hint) {
		return views(a.getWindow().getDecorView(), EditText.class, hint, false).get(0);
	}

	private static boolean marked(Activity a, String hint) {
		// A field counts as marked when its GradientDrawable background has an opaque red stroke.
		// The cast fails if the background is another drawable.
		return shadowOf((GradientDrawable) field(a, hint).getBackground()).getStrokeColor() == 0xFFFF0000;
	}

	/** Shows the form's target and answers its question: the questionnaire opens the form. */
	private static ResultCollectorActivity openForm() {
		ShadowARViewActivity.show("question_form");
		QuestionnaireActivity quiz = Host.idleUntil(QuestionnaireActivity.class, 3000);
		ShadowARViewActivity.hide();
		// Answering the question is what opens the form; nothing else here leads to it.
		quiz.findViewById(1).performClick();
		return Host.idleUntil(ResultCollectorActivity.class, 3000);
	}

	/** Types the visible fields, the birthday through its picker. */
	private static void fill(Activity form, String email) {
		field(form, "Name").setText("Mary Lin");
		field(form, "ID number").setText("A123456789");
		// Focusing the birthday field opens its date picker instead of a keyboard.
		field(form, "Birthday").requestFocus();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 2 is March, and the post carries 1990/3/5.
		picker.updateDate(1990, 2, 5);
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the picker's callback on the main looper, so the date is in the field before the
		// next field is typed.
		shadowOf(Looper.getMainLooper()).idle();
		field(form, "E-mail").setText(email);
		field(form, "Phone").setText("0912345678");
	}

	private static JSONObject lastPost() throws Exception {
		java.util.List<String> posts = StubServer.posted("/v1/guests");
		// Posts build up across tests, so the last one is the one this test sent.
		return new JSONObject(posts.get(posts.size() - 1));
	}

	/** Agrees, fills, sends, confirms and waits for the reply's message or the error overlay. */
	private static void submit(Activity form, String email, BooleanSupplier shown) throws Exception {
		button(form, "Agree").performClick();
		fill(form, email);
		button(form, "Send").performClick();
		button(form, "Confirm").performClick();
		until(shown);	// the form's upload runs in the background
	}

	@Test
	public void framedPhotoAndFilledFormArePostedAndTheReplyFillsTheSuccessMessage() throws Exception {
		// The photo frame's next step opens its questionnaire with the framed photo, then the form.
		PhotoFrame frame = PhotoFrameTest.openFrame("frame");
		PhotoFrameTest.buttons(frame, PhotoFrameTest.SHOOT).get(0).performClick();
		PhotoFrameTest.buttons(frame, PhotoFrameTest.NEXT).get(0).performClick();
		QuestionnaireActivity quiz = Host.idleUntil(QuestionnaireActivity.class, 3000);
		// The framed photo is taken as the first file under the photo base path. Its bytes,
		// Base64-encoded, must equal the posted photo.
		File photo = new File(AiRpassManagement.getPhotoBasePath()).listFiles()[0];
		quiz.findViewById(1).performClick();
		ResultCollectorActivity form = Host.idleUntil(ResultCollectorActivity.class, 3000);

		// submit waits for the success toast, because the upload runs in the background.
		submit(form, "mary.lin@example.com", () -> SUCCESS.equals(ShadowToast.getTextOfLatestToast()));
		JSONObject body = lastPost();
		assertEquals("Mary Lin", body.getString("name"));
		assertEquals("A123456789", body.getString("identity"));
		assertEquals("1990/3/5", body.getString("birthday"));
		assertEquals("mary.lin@example.com", body.getString("email"));
		assertEquals("0912345678", body.getString("phone"));
		assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(photo.toPath())), body.getString("photo"));
		assertEquals(FeedbackClient.FEEDBACK_CLIENT_IDENTIFIER, body.getString("device"));
		assertEquals("android", body.getString("platform"));
		assertEquals("MarryWed", body.getString("ARType"));
		// The message stays for dismiss_timeout (3 s), then the form closes.
		Host.idle(3100);
		assertTrue(Host.front() instanceof ARViewActivity);
	}

	@Test
	public void anErrorCodeReplyShowsItsMappedMessage() throws Exception {
		ResultCollectorActivity form = openForm();
		// The stranger's address gets an error code back, which the form maps to its own message
		// instead of the success text.
		submit(form, "stranger@example.com", () -> "Sorry, this e-mail is not on our guest list".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("stranger@example.com", lastPost().getString("email"));
		StubServer.feedback("USER_AGREE_TERMSOFUSE");
		StubServer.feedback("USER_SUBMIT_FORM");
		// The error message also closes the form after the 3 s timeout.
		Host.idle(3100);
		assertTrue(Host.front() instanceof ARViewActivity);
	}

	@Test
	public void serverDownShowsTheErrorOverlayAndRetrySends() throws Exception {
		StubServer.guestsDown = true;
		// Posts are counted before opening, so the check below can see both the failed send and
		// the retry.
		int posts = StubServer.posted("/v1/guests").size();
		ResultCollectorActivity form = openForm();
		// The overlay text is looked up before sending; its grandparent's visibility shows whether
		// the overlay is up.
		TextView overlay = views(form.getWindow().getDecorView(), TextView.class, "The server cannot be reached", false).get(0);
		submit(form, "mary.lin@example.com", () -> ((View) overlay.getParent().getParent()).getVisibility() == View.VISIBLE);
		StubServer.feedback("USER_SUBMIT_FORM_FAIL");

		StubServer.guestsDown = false;
		button(form, "Retry").performClick();
		until(() -> SUCCESS.equals(ShadowToast.getTextOfLatestToast()));
		// Exactly two more posts: the one the down server refused and the retry.
		assertEquals(posts + 2, StubServer.posted("/v1/guests").size());
		StubServer.feedback("USER_RETRY_SUBMIT_FORM");
		StubServer.feedback("USER_SUBMIT_FORM_SUCCESS");
	}

	@Test
	public void cancellingTheTermsAsksThenLeaves() throws Exception {
		ShadowView.setUseRealDrawTraversals(true);	// the terms slide as on the device
		ResultCollectorActivity form = openForm();
		// The fields stay disabled until the terms are agreed to.
		assertFalse(field(form, "Name").isEnabled());
		button(form, "Disagree").performClick();
		// Each 1100 ms wait lets the slide animation finish before the next button is looked up.
		Host.idle(1100);
		button(form, "Stay").performClick();	// back to the terms, whose cancel answers again
		Host.idle(1100);
		assertTrue(button(form, "Disagree").isEnabled());
		button(form, "Disagree").performClick();
		Host.idle(1100);
		// A second Disagree shows the leave question again, and Leave returns to the AR screen.
		assertEquals(View.VISIBLE, views(form.getWindow().getDecorView(), TextView.class, "Leave without your gift?", false).get(0).getVisibility());
		button(form, "Leave").performClick();
		Host.idle(100);
		assertTrue(Host.front() instanceof ARViewActivity);
		StubServer.feedback("USER_DISAGREE_TERMSOFUSE");
	}

	@Test
	public void sendMarksEachInvalidFieldThenConfirmOrModify() throws Exception {
		ResultCollectorActivity form = openForm();
		button(form, "Agree").performClick();
		assertTrue(field(form, "Name").isEnabled());
		// Keyboards by type: text for the ID and the e-mail, none for the date (its picker).
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, field(form, "ID number").getInputType());
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, field(form, "E-mail").getInputType());
		assertEquals(InputType.TYPE_NULL, field(form, "Birthday").getInputType());

		// The ID's check fails, "guest@" is no e-mail, and the name and birthday are empty, so
		// four fields are marked. The phone is valid and stays unmarked.
		field(form, "ID number").setText("A123456788");
		field(form, "E-mail").setText("guest@");
		field(form, "Phone").setText("0912345678");
		button(form, "Send").performClick();
		assertEquals("Please correct the marked fields", ShadowToast.getTextOfLatestToast());
		assertTrue(marked(form, "Name") && marked(form, "ID number") && marked(form, "Birthday") && marked(form, "E-mail"));
		assertFalse(marked(form, "Phone"));

		fill(form, "mary.lin@example.com");
		button(form, "Send").performClick();
		// With valid fields, Send asks for a check instead of posting. Marks are cleared and
		// fields are disabled until Modify.
		assertEquals("Please check your data", ShadowToast.getTextOfLatestToast());
		assertFalse(marked(form, "Name") || marked(form, "ID number") || marked(form, "Birthday") || marked(form, "E-mail"));
		assertFalse(field(form, "Name").isEnabled());
		Host.idle(1100);
		button(form, "Modify").performClick();
		Host.idle(1100);
		assertTrue(field(form, "Name").isEnabled());
		assertEquals(View.VISIBLE, button(form, "Send").getVisibility());
		// Modify brings back Send and hides the container of Confirm.
		assertEquals(View.GONE, ((View) button(form, "Confirm").getParent()).getVisibility());
	}

	@Test
	public void fieldsOfAnyTypeShownOrNotLeaveTheOthersCheckedAndSent() throws Exception {
		JSONObject collector = activity.getDisplayTargets().get("question_form").getTrackable().getJSONObject("result_collector");
		// Two Address fields are put before the fixture's fields: one without a display_name and
		// one shown as Address.
		JSONArray fields = new JSONArray("[{name: note, type: Address}, {name: address, display_name: Address, type: Address}]");
		for (int i = 0; i < collector.getJSONArray("data_form").length(); i++)
			fields.put(collector.getJSONArray("data_form").getJSONObject(i));
		// Index 9 is the fixture's eighth field, shifted by the two added ones; it is given a
		// display name.
		fields.getJSONObject(9).put("display_name", "Platform");
		collector.put("data_form", fields);
		ResultCollectorActivity form = openForm();
		// Saving the state once before sending must not disturb the fields or the post.
		form.onSaveInstanceState(new Bundle());
		submit(form, "mary.lin@example.com", () -> SUCCESS.equals(ShadowToast.getTextOfLatestToast()));
		// platform and ARType are still posted with their fixed values.
		assertEquals("android", lastPost().getString("platform"));
		assertEquals("MarryWed", lastPost().getString("ARType"));
	}
}
