/*
 * Caches link names in a local SQLite table, linkname, of three text columns filled from the name,
 * value and hint fields of a FieldTriple. saveLink inserts one row per call, loadLinks reads every
 * row back into new FieldTriples with the same mapping, and clearLinks deletes all rows. The table
 * has no key, so duplicates are kept until cleared.
 */
package com.renrolio.optclproject.Activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrolio.optclproject.Activity.model.FieldTriple;

import java.util.ArrayList;
import java.util.List;

public class LinkNameDbHelper extends SQLiteOpenHelper {
    public LinkNameDbHelper(Context c) {
        super(c, "linkNameManager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order must match the positions loadLinks reads.
        db.execSQL("CREATE TABLE linkname(linkId TEXT,blockId TEXT,linkName TEXT)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops all cached links.
        db.execSQL("DROP TABLE IF EXISTS linkname");
        onCreate(db);
    }

    public void clearLinks() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("linkname", null, null);
    }

    public void saveLink(FieldTriple link) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // name holds linkId, value holds blockId and hint holds linkName.
        values.put("linkId", link.getName());
        values.put("blockId", link.getValue());
        values.put("linkName", link.getHint());
        db.insert("linkname", null, values);
        db.close(); // Closing database connection
    }

    public List<FieldTriple> loadLinks(){
        List<FieldTriple> links = new ArrayList<>();
        String selectQuery = "SELECT  * FROM linkname";
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, null);

        // An empty table skips the loop and returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                FieldTriple link = new FieldTriple();
                // Positions 0 to 2 follow the CREATE TABLE column order.
                link.setName(cursor.getString(0));
                link.setValue(cursor.getString(1));
                link.setHint(cursor.getString(2));
                links.add(link);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return links;
    }
}
