/*
 * Exercises the script list under Robolectric: seeding the demo scripts once, a help panel whose
 * shown or hidden state is shared with the editor and new activities, long-press Run and Delete,
 * sharing the app, and the store search. start, titles, longPress and answer are imported by the
 * other test classes. The tests assume a fresh database, with the demos Bubbles, Blocks and Target
 * in that order.
 */
package uk.zalvero.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static List<String> titles(MainActivity activity) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			// Column 1 of each row's cursor holds the script title, as the assertions on the demo
			// names confirm.
			titles.add(((Cursor) activity.getListAdapter().getItem(i)).getString(1));
		}
		return titles;
	}

	/** Long presses a row and picks an item of its menu: 0 Run Script, 1 Delete. */
	static void longPress(MainActivity activity, int row, int item) {
		ListView list = activity.getListView();
		// Robolectric shows the context menu as an alert dialog, so the item is clicked through
		// the latest dialog.
		list.showContextMenuForChild(list.getChildAt(row));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idling runs whatever the click posted to the main thread before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks a button of the latest dialog (e.g. AlertDialog.BUTTON_POSITIVE). */
	static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstStartListsTheDemoScriptsOnce() {
		List<String> demos = Arrays.asList("Bubbles", "Blocks", "Target");
		assertEquals(demos, titles(start()));
		// A second start must not seed the demos again, so the list still has exactly three rows.
		assertEquals(demos, titles(start()));
	}

	@Test
	public void helpPanelTogglesAndTheChoiceHoldsInTheEditorAndAfterARestart() {
		MainActivity activity = start();
		View panel = activity.findViewById(R.id.webview_container);
		assertEquals("file:///android_asset/main_help.html",
				shadowOf((WebView) activity.findViewById(R.id.main_webview)).getLastLoadedUrl());
		assertEquals(View.VISIBLE, panel.getVisibility());

		activity.findViewById(R.id.close_button).performClick();
		assertEquals(View.GONE, panel.getVisibility());
		// Closing the panel is remembered, so a new list activity starts with it hidden.
		assertEquals(View.GONE, start().findViewById(R.id.webview_container).getVisibility());

		EditScriptActivity editor = Robolectric
				.buildActivity(EditScriptActivity.class, new Intent(Intent.ACTION_INSERT)).setup().get();
		// The editor follows the same stored choice; its help item shows the panel again, and a
		// new list activity then starts with it shown.
		assertEquals(View.GONE, editor.findViewById(R.id.webview_container).getVisibility());
		shadowOf(editor).clickMenuItem(R.id.menu_help);
		assertEquals(View.VISIBLE, editor.findViewById(R.id.webview_container).getVisibility());

		assertEquals(View.VISIBLE, start().findViewById(R.id.webview_container).getVisibility());
		shadowOf(activity).clickMenuItem(R.id.menu_help);
		// This activity's panel was already hidden, yet its help item leaves it hidden, so the
		// toggle follows the choice stored from the editor.
		assertEquals(View.GONE, panel.getVisibility());
	}

	@Test
	public void deleteAsksAndYesRemovesTheRow() {
		MainActivity activity = start();
		// Row 1 is Blocks and item 1 is Delete; the negative answer leaves all three rows.
		longPress(activity, 1, 1);
		answer(android.app.AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Arrays.asList("Bubbles", "Blocks", "Target"), titles(activity));

		longPress(activity, 1, 1);
		answer(android.app.AlertDialog.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("Bubbles", "Target"), titles(activity));
		// A newly started list also lacks Blocks, so the delete reached the database.
		assertEquals(Arrays.asList("Bubbles", "Target"), titles(start()));
	}

	@Test
	public void runScriptOpensTheViewerWithThePurifiedSource() {
		MainActivity activity = start();
		// Row 2 is Target and item 0 is Run Script. The message argument prints the actual source
		// if the prefix check fails.
		longPress(activity, 2, 0);
		Intent run = shadowOf(activity).getNextStartedActivity();
		assertEquals(GenerateActivity.class.getName(), run.getComponent().getClassName());
		assertEquals("Target", run.getStringExtra("name"));
		// The source arrives already rewritten: parentheses become braces and TOUCH becomes
		// MOUSECLICK.
		assertTrue(run.getStringExtra("src"), run.getStringExtra("src").startsWith("background{0, 0}\nfill{0, 50} circle{MOUSECLICK, 30}\n"));
	}

	@Test
	public void shareRecommendsTheApp() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared text names the app's package.
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("id=uk.zalvero.generate"));
	}

	@Test
	public void moreAppsOpensTheStoreSearch() {
		MainActivity activity = start();
		shadowOf(activity).clickMenuItem(R.id.menu_zalvero);
		Intent market = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		// The market scheme URI asks the store app for a search by publisher.
		assertEquals("market://search?q=pub:ExamplePublisher", market.getDataString());
	}
}
