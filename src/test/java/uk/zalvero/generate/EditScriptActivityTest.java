/*
 * Drives the script editor under Robolectric: creating and editing scripts from the list, the save
 * prompt when leaving, unknown actions, sharing, and the source rewriting used before rendering.
 * The helpers open an editor from an intent, turn a list tap into the editor it starts, bring the
 * list back with fresh data, and read the stored source straight from the database. The tests
 * expect the three demo scripts on a fresh start. GenerateActivityTest imports title, src and open
 * from here.
 */
package uk.zalvero.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.zalvero.generate.MainActivityTest.answer;
import static uk.zalvero.generate.MainActivityTest.titles;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.zalvero.generate.db.GenerateDb;

@RunWith(RobolectricTestRunner.class)
public class EditScriptActivityTest {

	static EditText title(EditScriptActivity editor) {
		// The title field sits in the action bar's custom view, not in the content layout.
		return editor.getActionBar().getCustomView().findViewById(R.id.actionbar_title_edittext);
	}

	static EditText src(EditScriptActivity editor) {
		return editor.findViewById(R.id.edit_src);
	}

	static EditScriptActivity open(Intent intent) {
		// setup() takes the activity through create, start and resume, so its views and menu exist
		// before the test touches them.
		return Robolectric.buildActivity(EditScriptActivity.class, intent).setup().get();
	}

	/** Taps a row of the list and opens the editor it asks for. */
	static EditScriptActivity tap(MainActivity list, int row) {
		shadowOf(list.getListView()).performItemClick(row);
		// The click only records the intent the list asked for, so the editor is built separately
		// from that recorded intent.
		return open(shadowOf(list).getNextStartedActivity());
	}

	/** Returns to the list. Robolectric only records managed cursors; Android requeries them on restart. */
	static void back(ActivityController<MainActivity> list) {
		// Robolectric does not requery managed cursors on restart, so requerying them here is what
		// makes the list show rows the editor wrote.
		list.restart().start().resume();
		shadowOf(list.get()).getManagedCursors().forEach(Cursor::requery);
	}

	static String savedSrc(long id) {
		// Opens a new connection on each call, and throws NullPointerException when the row is
		// missing, because fetchScriptObject then returns null.
		return new GenerateDb(RuntimeEnvironment.getApplication()).open().fetchScriptObject(id).src;
	}

	@Test
	public void newScriptIsSavedOnceAndUpdatedAfter() {
		ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(list.get()).clickMenuItem(R.id.menu_new_script);
		Intent insert = shadowOf(list.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT, insert.getAction());
		list.pause().stop();

		EditScriptActivity editor = open(insert);
		// A new script starts with an empty source.
		assertEquals("", src(editor).getText().toString());
		title(editor).setText("Dots");
		src(editor).setText("circle(50, 50, 10)");
		// Saving twice must update the same row rather than insert a second one; the list below
		// has exactly four titles.
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		src(editor).setText("circle(50, 50, 20)");
		shadowOf(editor).clickMenuItem(R.id.menu_save);

		back(list);
		// The new script comes last because the list is ordered by id after the three demos.
		assertEquals(Arrays.asList("Bubbles", "Blocks", "Target", "Dots"), titles(list.get()));
		// Row 3 is the fourth row, the new script, and it must hold the second save.
		assertEquals("circle(50, 50, 20)", src(tap(list.get(), 3)).getText().toString());
	}

	@Test
	public void tapEditsTheRowAndSaveShowsInTheList() {
		ActivityController<MainActivity> list = Robolectric.buildActivity(MainActivity.class).setup();
		EditScriptActivity editor = tap(list.get(), 1);
		// Tapping an existing row sends ACTION_EDIT together with the row id in the "_id" extra.
		assertEquals(Intent.ACTION_EDIT, editor.getIntent().getAction());
		assertEquals("Blocks", title(editor).getText().toString());
		assertTrue(src(editor).getText().toString().startsWith("background(15, 90)\n"));
		list.pause().stop();

		title(editor).setText("Bricks");
		src(editor).setText("rect(0, 0, 50, 50)");
		shadowOf(editor).clickMenuItem(R.id.menu_save);
		back(list);
		assertEquals(Arrays.asList("Bubbles", "Bricks", "Target"), titles(list.get()));
		// The default of 0 applies only if the extra is missing.
		assertEquals("rect(0, 0, 50, 50)", savedSrc(editor.getIntent().getLongExtra("_id", 0)));
	}

	@Test
	public void leavingWithChangedSourceAsksYesNoOrCancel() {
		MainActivity list = MainActivityTest.start();
		EditScriptActivity editor = tap(list, 0);
		long id = editor.getIntent().getLongExtra("_id", 0);
		String original = src(editor).getText().toString();

		src(editor).setText("circle(1, 2, 3)");
		editor.onBackPressed();
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertFalse(editor.isFinishing());
		shadowOf(editor).clickMenuItem(android.R.id.home);
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(editor.isFinishing());
		// The neutral answer discarded the edit, so the stored source is still the demo's.
		assertEquals(original, savedSrc(id));

		editor = tap(list, 0);
		src(editor).setText("circle(1, 2, 3)");
		editor.onBackPressed();
		answer(AlertDialog.BUTTON_POSITIVE);
		assertTrue(editor.isFinishing());
		assertEquals("circle(1, 2, 3)", savedSrc(id));
	}

	@Test
	public void leavingUnchangedOrEmptiedSourceClosesAtOnce() {
		MainActivity list = MainActivityTest.start();
		EditScriptActivity editor = tap(list, 0);
		title(editor).setText("Renamed");
		shadowOf(editor).clickMenuItem(android.R.id.home);
		assertTrue(editor.isFinishing());

		editor = tap(list, 0);
		src(editor).setText("");
		editor.onBackPressed();
		assertTrue(editor.isFinishing());
		// No dialog was shown at any point in this test.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void anyOtherActionIsCancelled() {
		// VIEW is neither INSERT nor EDIT, so the editor finishes immediately and reports
		// RESULT_CANCELED.
		EditScriptActivity editor = open(new Intent(Intent.ACTION_VIEW));
		assertTrue(editor.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
	}

	@Test
	public void shareSendsThePurifiedSourceUnderItsTitle() {
		EditScriptActivity editor = open(new Intent(Intent.ACTION_INSERT));
		title(editor).setText("Spot");
		// Worked example: the source fill(TOUCH) // white, a newline, then circle(TOUCH, 15) is
		// shared as fill{MOUSECLICK}, a space, a newline, then circle{MOUSECLICK, 15}. The comment
		// is cut but the space before it stays, parentheses become braces, and TOUCH becomes
		// MOUSECLICK.
		src(editor).setText("fill(TOUCH) // white\ncircle(TOUCH, 15)");
		shadowOf(editor).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(editor).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The title appears in the chooser heading and again as the subject and title extras.
		assertEquals("Share Spot", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("fill{MOUSECLICK} \ncircle{MOUSECLICK, 15}", send.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Spot", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Spot", send.getStringExtra(Intent.EXTRA_TITLE));
	}

	@Test
	public void purifyScriptAndCleanScriptGiveTheRendererForm() {
		String typed = "// a comment runs to the end of its line\nbackground(60, 10)\n"
				+ "repeat(30, fill(RANDOM, 60) circle(RANDOM, RANDOM, 8))\nfill(TOUCH) circle(TOUCH, 15)";
		// A line that is only a comment becomes an empty line, but its newline is kept; otherwise
		// the lines keep their breaks.
		String purified = "\nbackground{60, 10}\nrepeat{30, fill{RANDOM, 60} circle{RANDOM, RANDOM, 8}}\n"
				+ "fill{MOUSECLICK} circle{MOUSECLICK, 15}";
		assertEquals(purified, EditScriptActivity.purifyScript(typed));
		// The editor's purifyScript and the viewer's cleanScript must give identical results.
		assertEquals(purified, GenerateActivity.cleanScript(typed));
	}
}
