/*
 * Opens the app's SQLite database at schema version 3. Table FA holds rows that pair a file
 * extension with a package, class, scheme and type.
 */
package app.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.dornezo.zarchiver.ZApp;

public final class FileAssociationDb extends SQLiteOpenHelper {

    public FileAssociationDb(ZApp paramEnvironment) {
        super(paramEnvironment, "za.db", null, 3);
    }

    @Override public final void onCreate(final SQLiteDatabase database) {
        database.execSQL("CREATE TABLE FA (ID INTEGER PRIMARY KEY,EXT TEXT,PKG TEXT,CLS TEXT,SCHEME INTEGER, TYPE INTEGER)");
    }

    /**
     * The empty body stops SQLiteOpenHelper's default downgrade exception.
     */
    @Override public final void onDowngrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
    }

    @Override public final void onUpgrade(final SQLiteDatabase database, final int oldVersion, final int newVersion) {
        // Upgrading from version 2 or lower drops FA and recreates it, so stored rows are lost.
        if (oldVersion <= 2 && newVersion > 2) {
            database.execSQL("DROP TABLE FA");
            database.execSQL("CREATE TABLE FA (ID INTEGER PRIMARY KEY,EXT TEXT,PKG TEXT,CLS TEXT,SCHEME INTEGER, TYPE INTEGER)");
        }
    }

}
