/*
 * Checks that DatabaseOpenHelper opens an existing database file, under SQLITE_DB_NAME in the
 * given directory, read-only, and that closing the helper closes that database. It also checks
 * that a directory without the file throws instead of creating one.
 */
package de.ixlavan.sophia.document.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void opensExistingDatabaseReadOnly() {
        File dir = new File(context.getFilesDir(), "doc.sophia");
        dir.mkdirs();
        // Creates the file with the helper's own name in the directory, so the helper finds an
        // existing database to open.
        SQLiteDatabase created = SQLiteDatabase.openOrCreateDatabase(new File(dir, DatabaseOpenHelper.SQLITE_DB_NAME), null);
        created.execSQL("CREATE TABLE t (v TEXT)");
        created.execSQL("INSERT INTO t VALUES ('x')");
        created.close();

        DatabaseOpenHelper helper = new DatabaseOpenHelper(context, dir.getPath());
        SQLiteDatabase db = helper.getReadableDatabase();
        assertTrue(db.isReadOnly());
        try (Cursor cursor = db.rawQuery("SELECT v FROM t", null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals("x", cursor.getString(0));
        }
        helper.close();
        // Closing the helper also closes the database handle it returned.
        assertFalse(db.isOpen());
    }

    @Test
    public void refusesToCreateDatabase() {
        File dir = new File(context.getFilesDir(), "empty.sophia");
        dir.mkdirs();
        // No database file exists here, so getReadableDatabase throws instead of creating one.
        assertThrows(UnsupportedOperationException.class,
                () -> new DatabaseOpenHelper(context, dir.getPath()).getReadableDatabase());
    }
}
