/*
 * Lists stored scripts from GenerateDb and routes to the other screens. Tapping a row opens
 * EditScriptActivity with ACTION_EDIT and the row id, and the new-script menu item opens it with
 * ACTION_INSERT. The context menu runs a script in GenerateActivity or deletes it after
 * confirmation. The database is opened on creation and stays open until onDestroy, and when it
 * holds no scripts, demo scripts parsed from an asset file are inserted. A help panel and its
 * toggle share the "help_on" preference with the editor.
 */
package uk.zalvero.generate;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import uk.zalvero.generate.db.GenerateDb;
import uk.zalvero.generate.db.Script;
import uk.zalvero.generate.db.ScriptCursorAdapter;

public class MainActivity extends ListActivity {
	public static final int REQUEST_ADD = 1;
	public static final int REQUEST_EDIT = 2;
	public static final int REQUEST_VIEW = 3;
	public static final int MENU_DELETE = Menu.FIRST;
	public static final int MENU_ADD = Menu.FIRST;
	public static final int MENU_EDIT = Menu.FIRST + 1;
	public static final int MENU_VIEW = Menu.FIRST + 2;

	private GenerateDb itemsDb;
	/**
	 * Managed cursor over all scripts that backs the list; it is requeried after the import and
	 * after deletes.
	 */
	private Cursor itemsCursor;

	public static final String DISPLAY_HELP = "help_on";

	private SharedPreferences prefs;
	private SharedPreferences.Editor prefEd;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.script_list_layout);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefEd = prefs.edit();

		// Runs after setContentView so that the help container can be found.
		updateHelp();

		WebView webView = findViewById(R.id.main_webview);
		webView.loadUrl("file:///android_asset/main_help.html");

		Button closeHelp = findViewById(R.id.close_button);
		if (closeHelp != null)
			closeHelp.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					toggleHelp();
				}
			});

		itemsDb = new GenerateDb(this);
		itemsDb.open();

		fillData();
		registerForContextMenu(getListView());
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// id is the row id supplied by the list adapter and is used as the database key.
		editItem(id);
	}

	private void editItem(long id) {
		Intent i = new Intent(this, EditScriptActivity.class);
		// EditScriptActivity reads this "_id" extra when the action is ACTION_EDIT.
		i.putExtra("_id", id);
		i.setAction(Intent.ACTION_EDIT);
		startActivityForResult(i, 0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		itemsDb.close();
	}

	private void fillData() {
		itemsCursor = itemsDb.fetchAllScripts();
		// The activity deactivates and requeries a managed cursor across stop and restart, so
		// changes made in the editor show on return.
		startManagingCursor(itemsCursor);

		// The adapter holds this same cursor, so the requery below refreshes the list without a
		// new adapter.
		setAdapter();
		// first start: fill the empty list with the bundled demo scripts
		if (itemsCursor.getCount() == 0) {
			importDemoScripts();
			// The requery picks up the rows just inserted.
			itemsCursor.requery();
		}
	}

	private void setAdapter() {
		ScriptCursorAdapter itemsCursorAdapter = new ScriptCursorAdapter(this, itemsCursor);
		setListAdapter(itemsCursorAdapter);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// info.id is the row id of the long-pressed item, and the delete listener captures it.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
			case MENU_DELETE:
				new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle("Confirm Delete")
						.setMessage("Are you sure you wish to delete this?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletion happens only on Yes, and requerying the managed cursor
								// refreshes the list.
								itemsDb.deleteScript(info.id);
								itemsCursor.requery();
							}

						}).setNegativeButton("No", null).show();
				// a null listener just dismisses the dialog
				return true;
			case MENU_VIEW:
				viewItem(info.id);
				return true;
		}
		return super.onContextItemSelected(item);
	}

	private void viewItem(long id) {

		Intent runActivity = new Intent(getApplicationContext(), GenerateActivity.class);
		Script script = itemsDb.fetchScriptObject(id);
		// This is the same purification the editor applies before running, so a script behaves
		// alike from either screen.
		runActivity.putExtra("src", EditScriptActivity.purifyScript(script.src));
		runActivity.putExtra("name", script.name);
		startActivityForResult(runActivity, REQUEST_VIEW);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(0, MENU_VIEW, 0, "Run Script");
		menu.add(0, MENU_DELETE, 0, "Delete");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_help:
				toggleHelp();
				break;
			case R.id.menu_zalvero:

				Intent goToMarket = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:ExamplePublisher"));
				startActivity(goToMarket);
				break;
			case R.id.menu_share:
				shareGenerate();
				break;
			case R.id.menu_new_script:
				addItem();
				break;
		}

		// Unlike the editor, this passes every selection on to the superclass.
		return super.onOptionsItemSelected(item);
	}

	private void updateHelp() {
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
			// commit() stores the new value synchronously.
			prefEd.putBoolean("help_on", false).commit();
			webviewContainer.setVisibility(View.GONE);
		} else {
			prefEd.putBoolean("help_on", true).commit();
			webviewContainer.setVisibility(View.VISIBLE);

		}
	}

	private void shareGenerate() {
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		String message = "Try this free Android Applicaion for easily creating beautiful, dynamic graphics \"Generate\" see:"
				+"\n\nhttps://play.google.com/store/apps/details?id=uk.zalvero.generate\n\nfor details.";
		sendIntent.putExtra(Intent.EXTRA_TEXT,message);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, "Try (Free) Android App: Generate");
		sendIntent.setType("text/plain");
		startActivity(Intent.createChooser(sendIntent, "Recommend Generate..."));
	}

	/**
	 * Opens the editor for a new script
	 */

	protected void addItem() {
		Intent i = new Intent(this, EditScriptActivity.class);
		i.setAction(Intent.ACTION_INSERT);
		startActivityForResult(i, REQUEST_ADD);
	}

	/**
	 * Parses demo scripts from asset file and adds them to database.
	 * @return always true; read errors are only logged
	 */
	private boolean importDemoScripts() {
		// Reads the asset line by line. A line starting with !!!! begins a new script whose title
		// is that line with every !!!! removed. The lines after it, each with a newline appended,
		// form its body until the next such line or the end. For example "!!!!Spiral", "a", "b"
		// adds a script titled Spiral with body "a\nb\n". A script is inserted only when the next
		// title or the end is reached, so on a read error the script being built is lost while
		// earlier ones stay.
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(getAssets().open("demo_scripts.txt")));

			String currentTitle = null;
			String currentScript = null;
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.matches("!!!!.*")) {
					// new title, add last script and reset
					if (currentScript != null) {
						addScript(currentTitle, currentScript);
					}
					currentTitle = line.replace("!!!!", "");
					currentScript = "";
				} else {
					currentScript += line + "\n";
				}
			}
			if (currentScript != null) {
				addScript(currentTitle, currentScript);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return true;
		} finally {
			// Closing in finally releases the asset stream on both the normal and the error path.
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	private void addScript(String currentTitle, String currentScript) {
		// Each demo script gets the current time as its creation time.
		itemsDb.createScript(currentTitle, currentScript, System.currentTimeMillis());
	}
}
