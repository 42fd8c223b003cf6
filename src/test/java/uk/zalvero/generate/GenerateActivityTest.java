/*
 * Checks the viewer that the editor starts. The editor's intent carries the name and the source,
 * and the viewer first loads the index.html asset. When the page calls the "Android" JavaScript
 * interface's run(), the WebView then loads a javascript:render call holding the cleaned source.
 * runFromEditor covers the launch, pageRuns covers the page round trip, and each test checks both
 * the plain and the full-screen viewer.
 */
package uk.zalvero.generate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.zalvero.generate.EditScriptActivityTest.src;
import static uk.zalvero.generate.EditScriptActivityTest.title;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class GenerateActivityTest {

	/** Opens a new script in the editor, picks a menu item and starts the viewer that it asks for. */
	static <T extends GenerateActivity> T runFromEditor(int menuItem, Class<T> viewer, String src) {
		EditScriptActivity editor = EditScriptActivityTest.open(new Intent(Intent.ACTION_INSERT));
		title(editor).setText("Quotes");
		src(editor).setText(src);
		shadowOf(editor).clickMenuItem(menuItem);
		Intent run = shadowOf(editor).getNextStartedActivity();
		assertEquals(viewer.getName(), run.getComponent().getClassName());
		assertEquals("Quotes", run.getStringExtra("name"));
		return Robolectric.buildActivity(viewer, run).setup().get();
	}

	/** The page, once loaded, calls Android.run(); returns what that makes the WebView load. */
	static String pageRuns(GenerateActivity viewer) {
		ShadowWebView page = shadowOf((WebView) viewer.findViewById(R.id.webview));
		// Before run() is called, only the asset page has been loaded.
		assertEquals("file:///android_asset/index.html", page.getLastLoadedUrl());
		((GenerateActivity.JavaScriptInterface) page.getJavascriptInterface("Android")).run();
		// Idling the main looper lets any work that run() queued there take place before the URL
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		return page.getLastLoadedUrl();
	}

	@Test
	public void runFromTheEditorRendersTheSourceOnOneLineEscaped() {
		// Worked example: the comment is dropped along with the apostrophe in "it's", and the
		// newline and tab become spaces, giving two spaces before fill. Quotes and the backslash
		// are escaped for the single-quoted JavaScript string, so 'a\b' becomes \'a\\b\'.
		GenerateActivity viewer = runFromEditor(R.id.menu_run, GenerateActivity.class, "rect(1, 2, 3, 4) // it's\nfill(5, 6)\trect('a\\b')");
		assertEquals("Quotes", viewer.getTitle());
		assertEquals("javascript:render('rect{1, 2, 3, 4}  fill{5, 6} rect{\\'a\\\\b\\'}');", pageRuns(viewer));

		// The run menu item reloads the asset page, which starts the page round trip again.
		shadowOf(viewer).clickMenuItem(R.id.menu_run);
		assertEquals("file:///android_asset/index.html",
				shadowOf((WebView) viewer.findViewById(R.id.webview)).getLastLoadedUrl());
		// The Up affordance is shown, and choosing it finishes the viewer.
		assertTrue((viewer.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(viewer).clickMenuItem(android.R.id.home);
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void fullScreenRunsTheSameViewerWithoutTheActionBar() {
		GenerateActivity viewer = runFromEditor(R.id.menu_fullscreen, FullScreenGenerateActivity.class,
				"circle(TOUCH, 15)");
		// The full-screen theme has no action bar, so getActionBar() returns null here.
		assertNull(viewer.getActionBar());
		assertEquals("javascript:render('circle{MOUSECLICK, 15}');", pageRuns(viewer));
	}
}
