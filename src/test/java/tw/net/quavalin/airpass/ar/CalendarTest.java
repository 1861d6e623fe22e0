package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	/** The device's calendar provider (Robolectric has none): keeps the inserted rows. */
	public static class CalendarRows extends ContentProvider {
		static final List<Uri> uris = new ArrayList<Uri>();
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			uris.add(uri);
			rows.add(new ContentValues(values));
			return ContentUris.withAppendedId(uri, rows.size());
		}
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	private ARViewActivity activity;

	@BeforeClass
	public static void startServer() throws Exception {
		StubServer.start();
	}

	@Before
	public void setUp() throws Exception {
		Host.install();
		CalendarRows.uris.clear();
		CalendarRows.rows.clear();
		Robolectric.setupContentProvider(CalendarRows.class, CalendarContract.AUTHORITY);
		activity = Host.startARScreen();
		activity.getInfoButton().showExplanation(false);
	}

	/** The visible view of this class (with this text, if given) under the view, or null. */
	static <T extends View> T find(View v, Class<T> type, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())))
			return type.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type, text);
			if (found != null)
				return found;
		}
		return null;
	}

	static String dialogText(CalendarModule calendar) {
		return find(calendar, TextView.class, null).getText().toString();
	}

	@Test
	public void eachEventGetsADialogAndAddPutsItWithItsRemindersInTheCalendar() throws Exception {
		ShadowARViewActivity.show("calendar");
		Host.idle(200);
		ShadowARViewActivity.hide();
		View content = activity.findViewById(android.R.id.content);
		CalendarModule calendar = find(content, CalendarModule.class, null);
		assertEquals("確定要將Wedding Ceremony加入行事曆嗎？", dialogText(calendar));

		find(calendar, TextView.class, "取消").performClick();
		assertTrue(StubServer.feedback("USER_DID_NOT_ADD_EVENT_TO_CALENDAR").getString("message").contains("Wedding Ceremony"));
		assertEquals("確定要將Wedding Banquet加入行事曆嗎？", dialogText(calendar));

		find(calendar, TextView.class, "加入").performClick();
		assertTrue(StubServer.feedback("USER_DID_ADD_EVENT_TO_CALENDAR").getString("message").contains("Wedding Banquet"));
		assertEquals(List.of(Events.CONTENT_URI, Reminders.CONTENT_URI), CalendarRows.uris);
		ContentValues event = CalendarRows.rows.get(0), reminder = CalendarRows.rows.get(1);
		assertEquals("Wedding Banquet", event.getAsString(Events.TITLE));
		assertEquals("Grand Hotel Ballroom", event.getAsString(Events.EVENT_LOCATION));
		assertEquals("Dress code: formal", event.getAsString(Events.DESCRIPTION));
		assertEquals(1760781600000L, (long) event.getAsLong(Events.DTSTART)); // 2025-10-18 18:00 +0800
		assertEquals(1760794200000L, (long) event.getAsLong(Events.DTEND));
		assertEquals(120, (int) reminder.getAsInteger(Reminders.MINUTES));
		assertEquals(1L, (long) reminder.getAsLong(Reminders.EVENT_ID));
		assertEquals(Reminders.METHOD_ALERT, (int) reminder.getAsInteger(Reminders.METHOD));

		// the "added" message shows for 2 s (a timer thread), fades out, then the overlay closes
		for (int i = 0; i < 40 && calendar.getParent() != null; i++) {
			Thread.sleep(100);
			Host.idle(100);
		}
		assertNull(calendar.getParent());
	}
}
