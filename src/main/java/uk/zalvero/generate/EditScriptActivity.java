/*
 * Edits one stored script, chosen by the launching intent's action. ACTION_EDIT loads the row
 * whose id arrives in the "_id" extra, ACTION_INSERT starts blank, and any other action cancels
 * and finishes. The title is edited in a custom action-bar field and the source in the main text
 * box, and save() writes both through GenerateDb. savedCache holds the last source loaded or
 * written, so confirm() can ask about unsaved changes on back or up. Run, full-screen and share
 * pass the source through purifyScript() first, and a help panel's visibility follows the shared
 * "help_on" preference.
 */
package uk.zalvero.generate;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import uk.zalvero.generate.db.GenerateDb;
import uk.zalvero.generate.db.Script;

public class EditScriptActivity extends Activity {

	private static final int REQUEST_RUN = 1;

	/**
	 * Opened in onCreate, reopened and closed around each save(), and closed in onDestroy if it
	 * exists.
	 */
	private GenerateDb itemsDb;
	/**
	 * Row id of the script being edited; it only has meaning in STATE_EDIT, and it is set by the
	 * first successful insert.
	 */
	private long rowId;
	/**
	 * Holds STATE_EDIT or STATE_INSERT and decides whether save() updates rowId or creates a new
	 * row.
	 */
	private int state;

	private final static int STATE_EDIT = 0;
	private final static int STATE_INSERT = 1;
	private EditText titleEditText;

	private EditText scriptEditText;
	/**
	 * Source text as last loaded or saved; confirm() compares the editor against it to spot
	 * unsaved changes, and title edits are not tracked here.
	 */
	private String savedCache;
	private SharedPreferences prefs;
	private SharedPreferences.Editor prefEd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.edit_script_layout);

		ActionBar ab = getActionBar();
		// The inflated bar holds the title EditText, so the title is edited in the action bar
		// rather than in the main layout.
		RelativeLayout actionBarLayout = (RelativeLayout) this.getLayoutInflater().inflate(R.layout.edit_script_actionbar_layout, null);
		titleEditText = actionBarLayout.findViewById(R.id.actionbar_title_edittext);

		scriptEditText = findViewById(R.id.edit_src);

		ab.setCustomView(actionBarLayout);
		ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefEd = prefs.edit();

		// Runs after setContentView so that the help container exists and can be hidden.
		updateHelp();
		Button closeHelp = findViewById(R.id.close_button);
		if (closeHelp != null)
			closeHelp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleHelp();
				}
			});

		WebView webView = findViewById(R.id.edit_webview);
		webView.loadUrl("file:///android_asset/edit_help.html");

		itemsDb = new GenerateDb(this);
		itemsDb.open();

		Intent intent = getIntent();
		String action = intent.getAction();

		if (Intent.ACTION_EDIT.equals(action)) {
			state = STATE_EDIT;
			// The "_id" key matches what MainActivity.editItem puts in the intent.
			rowId = intent.getExtras().getLong("_id");
			Script script = itemsDb.fetchScriptObject(rowId);
			scriptEditText.setText(script.src);
			titleEditText.setText(script.name);

			// Starting from the loaded source means an unchanged script closes without a prompt.
			savedCache = script.src;

		} else if (Intent.ACTION_INSERT.equals(action)) {
			state = STATE_INSERT;
			savedCache = "";
		} else {
			// unsupported action
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		if (itemsDb != null) {
			itemsDb.close();
		}

		super.onDestroy();
	}

	/**
	 * Save script to persistent memory
	 */
	protected boolean save() {

		String errorMessage = "";
		boolean validates = true;

		String name = titleEditText.getText().toString();
		String src = scriptEditText.getText().toString();
		long creationTime = System.currentTimeMillis();

		boolean saved = false;

		if (validates) {

			itemsDb.open();
			if (state == STATE_EDIT) {

				// updateScript returns a row count, and any positive count is taken as success.
				saved = itemsDb.updateScript(rowId, name, src) > 0;
			} else if (state == STATE_INSERT) {

				long savedId = itemsDb.createScript(name, src, creationTime);
				saved = (savedId > 0);

				// Switching to edit with the new id makes later saves update this row instead of
				// inserting another copy.
				if (saved) {
					// a saved new script is edited from now on
					state = STATE_EDIT;
					rowId = savedId;
				}
			}

			// Closed again after the write; the next save() reopens it.
			itemsDb.close();

			// updated cache
			savedCache = src;
		} else {
			Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
		}
		return saved;
	}

	/* Creates the menu items */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.edit_activity_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				confirm();
				break;
			case R.id.menu_help:
				toggleHelp();
				break;
			case R.id.menu_run:
				Intent runActivity = new Intent(getApplicationContext(), GenerateActivity.class);
				// Run and full-screen both send the purified source and the raw title as the "src"
				// and "name" extras, which GenerateActivity reads in onStart.
				runActivity.putExtra("src", purifyScript(scriptEditText.getText().toString()));
				runActivity.putExtra("name", titleEditText.getText().toString());
				startActivityForResult(runActivity, REQUEST_RUN);
				break;
			case R.id.menu_fullscreen:
				Intent fullScreenActivity = new Intent(getApplicationContext(), FullScreenGenerateActivity.class);
				fullScreenActivity.putExtra("src", purifyScript(scriptEditText.getText().toString()));
				fullScreenActivity.putExtra("name", titleEditText.getText().toString());
				startActivityForResult(fullScreenActivity, REQUEST_RUN);

				break;
			case R.id.menu_save:
				save();
				break;
			case R.id.menu_share:
				shareGenerateScript();
				break;
		}

		// Returning true for every id, unknown ones included, marks each selection as handled
		// here.
		return true;
	}

	@Override
	public void onBackPressed() {
		confirm();
	}

	private void confirm() {
		// Prompts only when the editor is non-empty and its source differs from savedCache; an
		// empty editor or an unchanged source finishes at once, even if only the title was edited.
		if (scriptEditText.getText().toString().length() > 0 && !savedCache.equals(scriptEditText.getText().toString())) {
			// Confirm Save?
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Confirm")
					.setMessage("Would you like to save this script?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							save();
							finish();
						}
					}).setNeutralButton("No", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();

						}
					}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// No action required
						}
					}).show();
		} else {
			finish();
		}
	}

	private void updateHelp() {
		// Defaults to true, so help shows until the user closes it; MainActivity uses the same
		// key, so the choice applies to both screens.
		boolean displayHelp = prefs.getBoolean("help_on", true);

		if (!displayHelp) {
			LinearLayout webviewContainer = findViewById(R.id.webview_container);
			webviewContainer.setVisibility(View.GONE);
		}
	}

	private void toggleHelp() {
		boolean displayHelp = prefs.getBoolean("help_on", true);

		LinearLayout webviewContainer = findViewById(R.id.webview_container);

		if (displayHelp) {
			// commit() writes the flipped value synchronously before the panel is hidden.
			prefEd.putBoolean("help_on", false).commit();
			webviewContainer.setVisibility(View.GONE);
		} else {
			prefEd.putBoolean("help_on", true).commit();
			webviewContainer.setVisibility(View.VISIBLE);

		}
	}

	private void shareGenerateScript() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);

		sendIntent.putExtra(Intent.EXTRA_TEXT, purifyScript(scriptEditText.getText().toString()));
		String title = titleEditText.getText().toString();
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		sendIntent.putExtra(Intent.EXTRA_TITLE, title);
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Share " + title));
	}

	/**
	 * Rewrites editor text into the form the run screens receive: each round bracket becomes a
	 * curly one, each TOUCH (even inside a longer word) becomes MOUSECLICK, and text from // to
	 * each line end is dropped, with multiline mode making $ match at every line end. For example
	 * "box(1) // c" becomes "box{1} " and "TOUCHED" becomes "MOUSECLICKED".
	 */
	public static String purifyScript(String src) {
		src = src.replaceAll("\\(", "{");
		src = src.replaceAll("\\)", "}");
		src = src.replaceAll("TOUCH", "MOUSECLICK");
		return src.replaceAll("(?m)//.*$", "");
	}
}
