/*
 * Stores one chosen app for a file extension in the FA table of FileAssociationDb. It updates the
 * row with the same extension and type, inserts a new one when none was updated, and closes the
 * database afterwards.
 */
package ru.dornezo.zarchiver.activity;

import android.content.ContentValues;
import android.database.sqlite.SQLiteCantOpenDatabaseException;
import android.database.sqlite.SQLiteDatabase;

import app.db.ActivityTarget;
import app.db.FileAssociationDb;

import io.norvania.IoUtils;

import ru.dornezo.zarchiver.ZApp;

public final class SaveAssociationTask implements Runnable
{
	public final ActivityTarget target;

	public SaveAssociationTask(ActivityTarget target) {
		this.target = target;
	}

	@Override
	public final void run()
	{
		final ActivityTarget association = target;

		SQLiteDatabase db = null;
		try {
			// If the database cannot be opened, nothing is saved and no error is raised.
			db = new FileAssociationDb(ZApp.instance).getReadableDatabase();
		} catch (SQLiteCantOpenDatabaseException ignored) {
		}
		if (db != null) {
			try {
				// A type of 1000 is stored as 1.
				if (association.type == 1000)
					association.type = 1;

				final ContentValues values = new ContentValues();

				values.put("EXT", association.extension);
				values.put("PKG", association.packageName);
				values.put("CLS", association.className);
				values.put("SCHEME", association.scheme);
				values.put("TYPE", association.type);

				// Insert only when no row for this extension and type exists yet
				if (db.update("FA", values, "EXT = ? AND TYPE = ?",
						new String[]{association.extension, String.valueOf(association.type)}) == 0) {
					db.insert("FA", null, values);
				}
			}
			finally {
				// Runs even if the update or insert throws, so the database is always closed.
				IoUtils.closeQuietly(db);
			}
		}
	}
}
