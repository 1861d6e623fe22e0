/*
 * Tests of the calendar overlay against a content provider that is registered under the calendar
 * authority and records every insert. Each event in the material gets a confirmation dialog.
 * Cancelling reports the event and moves to the next; adding inserts the event and then its
 * reminder and reports it; after the last event the overlay closes. A second test feeds events
 * through displayCalendar directly to check titles with special characters and events that are not
 * added.
 */
package tw.net.quavalin.airpass.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import tw.net.quavalin.stubs.Host;
import tw.net.quavalin.stubs.ShadowARViewActivity;
import tw.net.quavalin.stubs.StubServer;

public class CalendarTest extends ARScreenCase {

	/** The device's calendar provider (Robolectric has none): keeps the inserted rows; its one calendar is row 7. */
	public static class CalendarRows extends ContentProvider {
		/**
		 * Static, so they are shared by every instance and test and must be cleared in setUp.
		 */
		static final List<Uri> uris = new ArrayList<Uri>();
		static final List<ContentValues> rows = new ArrayList<ContentValues>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			uris.add(uri);
			rows.add(new ContentValues(values));
			// The id returned is the row count, so the first insert is given id 1.
			return ContentUris.withAppendedId(uri, rows.size());
		}
		/**
		 * Ignores its arguments and always answers with one calendar, id 7.
		 */
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
			MatrixCursor calendars = new MatrixCursor(new String[] { CalendarContract.Calendars._ID });
			calendars.addRow(new Object[] { 7L });
			return calendars;
		}
		@Override public String getType(Uri uri) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() {
		CalendarRows.uris.clear();
		CalendarRows.rows.clear();
		// Registered before the test shows the calendar, so its inserts land here.
		Robolectric.setupContentProvider(CalendarRows.class, CalendarContract.AUTHORITY);
	}

	static String dialogText(CalendarModule calendar) {
		// The first shown TextView inside the module holds the dialog's question.
		return views(calendar, TextView.class, null, true).get(0).getText().toString();
	}

	@Test
	public void eachEventGetsADialogAndAddPutsItWithItsRemindersInTheCalendar() throws Exception {
		ShadowARViewActivity.show("calendar");
		Host.idle(200);
		ShadowARViewActivity.hide();
		CalendarModule calendar = views(activity, CalendarModule.class).get(0);
		assertEquals("確定要將Wedding Ceremony加入行事曆嗎？", dialogText(calendar));

		find(calendar, "取消").performClick();
		assertTrue(StubServer.feedback("USER_DID_NOT_ADD_EVENT_TO_CALENDAR").getString("message").contains("Wedding Ceremony"));
		assertEquals("確定要將Wedding Banquet加入行事曆嗎？", dialogText(calendar));

		find(calendar, "加入").performClick();
		assertTrue(StubServer.feedback("USER_DID_ADD_EVENT_TO_CALENDAR").getString("message").contains("Wedding Banquet"));
		// The event is inserted before its reminder.
		assertEquals(List.of(Events.CONTENT_URI, Reminders.CONTENT_URI), CalendarRows.uris);
		ContentValues event = CalendarRows.rows.get(0), reminder = CalendarRows.rows.get(1);
		assertEquals("Wedding Banquet", event.getAsString(Events.TITLE));
		// The calendar id comes from the provider's single row.
		assertEquals(7L, (long) event.getAsLong(Events.CALENDAR_ID));
		assertEquals("Grand Hotel Ballroom", event.getAsString(Events.EVENT_LOCATION));
		assertEquals("Dress code: formal", event.getAsString(Events.DESCRIPTION));
		assertEquals(1760781600000L, (long) event.getAsLong(Events.DTSTART)); // 2025-10-18 18:00 +0800
		// 12,600,000 ms after the start, that is three and a half hours.
		assertEquals(1760794200000L, (long) event.getAsLong(Events.DTEND));
		assertEquals(120, (int) reminder.getAsInteger(Reminders.MINUTES));
		// The reminder points at id 1, which insert returned for the first row.
		assertEquals(1L, (long) reminder.getAsLong(Reminders.EVENT_ID));
		assertEquals(Reminders.METHOD_ALERT, (int) reminder.getAsInteger(Reminders.METHOD));

		// the "added" message shows for 2 s (a timer thread), fades out, then the overlay closes
		until(() -> calendar.getParent() == null);
	}

	@Test
	public void titlesShowAsWrittenAndAnEventThatCannotBeReadWholeIsNotAdded() throws Exception {
		// After Java and JSON escaping, the first title reads Toast $1 \ cake. The $1 and the
		// backslash are special in a regex replacement, and the dialog must show them as written.
		activity.displayCalendar(activity.getDisplayTargets().get("calendar"), new JSONObject("{\"events\": ["
				+ "{\"title\": \"Toast $1 \\\\ cake\", \"location\": \"Hall\", \"begin_time\": \"2025-10-18 18:00:00\","
				+ " \"end_time\": \"2025-10-18 19:00:00\", \"remark\": \"Cake\", \"reminders\": [10]},"
				+ "{\"title\": \"Dance\", \"location\": \"Hall\", \"begin_time\": \"2025-10-18 20:00:00+0800\","
				+ " \"end_time\": \"2025-10-18 21:00:00+0800\", \"reminders\": [10]}]}"));
		Host.idle(100);
		CalendarModule calendar = views(activity, CalendarModule.class).get(0);
		assertEquals("確定要將Toast $1 \\ cake加入行事曆嗎？", dialogText(calendar));
		find(calendar, "加入").performClick();
		// Add leaves the dialog on the same event when the event is not added.
		assertEquals("確定要將Toast $1 \\ cake加入行事曆嗎？", dialogText(calendar));

		find(calendar, "取消").performClick();
		assertEquals("確定要將Dance加入行事曆嗎？", dialogText(calendar));
		find(calendar, "加入").performClick();
		assertEquals("確定要將Dance加入行事曆嗎？", dialogText(calendar));
		// Neither event reached the provider.
		assertTrue(CalendarRows.rows.isEmpty());
	}
}
