/*
 * Runs a script in a WebView. onStart reads the "src" and "name" extras, shows the name as the
 * title and loads the bundled index.html page. The page calls Android.run through
 * JavaScriptInterface, which makes runScript() pass the source to the page's render() function.
 * The run menu item repeats this by reloading the page.
 */
package uk.zalvero.generate;

import android.app.ActionBar;
import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GenerateActivity extends Activity {
	private String title;
	private String src;
	protected WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.generate_layout);

		webView = findViewById(R.id.webview);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		// Registered under the name "Android", which is how page scripts reach run().
		webView.addJavascriptInterface(new JavaScriptInterface(), "Android");

		webView.setKeepScreenOn(true);

	}

	@Override
	protected void onStart() {
		super.onStart();
		Bundle extras = getIntent().getExtras();
		src = extras.getString("src");
		title = extras.getString("name");

		if (title != null) {
			ActionBar ab = getActionBar();
			if (ab != null) {
				ab.setDisplayHomeAsUpEnabled(true);
				setTitle(title);
			}
		}
		// Each start reloads the page, so returning to this screen restarts the script.
		reload();

	}

	// hands the script to the page's render() function
	private void runScript() {
		// Interface methods are called off the UI thread, so the WebView call is posted to the
		// view's own thread.
		webView.post(new Runnable() {
			@Override
			public void run() {
				String src = getIntent().getExtras().getString("src");
				// Whitespace becomes spaces so the JavaScript literal stays on one line.
				// Backslashes are doubled before quotes are escaped, so the added backslashes are
				// not doubled again: a'b\c becomes a\'b\\c.
				String escaped = src.replaceAll("\\s", " ").replace("\\", "\\\\").replace("'", "\\'");
				webView.loadUrl("javascript:render('" + escaped + "');");
			}
		});

	}

	public static String cleanScript(String script) {
		return EditScriptActivity.purifyScript(script);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.generate_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_run:
				reload();
				break;
			case android.R.id.home:
				finish();
		}

		return super.onOptionsItemSelected(item);
	}

	private void reload() {
		webView.loadUrl("file:///android_asset/index.html");

	}

	private String prettyDate() {
		Date dateNow = new Date();
		SimpleDateFormat simpleFormate = new SimpleDateFormat(" HH:mm-dd-MMMM-yyyy");

		return simpleFormate.format(dateNow);
	}

	// called from the page once it is ready to render
	public class JavaScriptInterface {
		@JavascriptInterface
		public void run() {
			runScript();
		}
	}

}
