/*
 * Binds the name column of a script cursor to the text of the platform's built-in one-line list
 * row.
 */
package uk.zalvero.generate.db;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;

/**
 * Shows one row per script, with its name.
 */
public class ScriptCursorAdapter extends SimpleCursorAdapter {

	public ScriptCursorAdapter(Context context, Cursor cursor) {
		// Flags 0 registers no content observer, so the list changes only when its cursor is
		// requeried or swapped.
		super(context, android.R.layout.simple_list_item_1, cursor, new String[] { GenerateDb.KEY_NAME },
				new int[] { android.R.id.text1 }, 0);
	}
}
