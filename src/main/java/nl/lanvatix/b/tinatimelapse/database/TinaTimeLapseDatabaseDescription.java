/*
 * Describes the app's SQLite database to the shared database library: its name, schema version 1,
 * and an onCreate step that builds the single timelapses table.
 */
package nl.lanvatix.b.tinatimelapse.database;

import android.database.sqlite.SQLiteDatabase;

import nl.lanvatix.b.library.database.DatabaseDescription;

public class TinaTimeLapseDatabaseDescription extends DatabaseDescription {

	@Override
	protected String getName() {
		return "TinaTime_lapse";
	}

	@Override
	protected int getVersion() {
		return 1;
	}

	@Override
	protected int getType() {
		return INIT_TYPE_CREATE;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// AUTOINCREMENT makes SQLite give each new row a fresh id, which TimeLapse.save() reads
		// back as the inserted id.
		db.execSQL("CREATE TABLE `timelapses` ( `id` INTEGER PRIMARY KEY AUTOINCREMENT, `name` TEXT, `interval` REAL, `limit` INTEGER, `resolution_width` INTEGER, `resolution_height` INTEGER, `white_balance` TEXT, `scene_mode` TEXT, `color_effect` TEXT, `focus_mode` TEXT, `flash_mode` TEXT, `geotagging` INTEGER, `storage_location` INTEGER, `jpeg_quality` INTEGER, `millis` INTEGER )");
	}

	@Override
	public void onUpdate(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
