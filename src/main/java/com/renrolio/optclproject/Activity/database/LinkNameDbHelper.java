package com.renrolio.optclproject.Activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrolio.optclproject.Activity.model.FieldTriple;

import java.util.ArrayList;
import java.util.List;

/**
 * Local cache of link names; the FieldTriple name, value and hint map to linkId, blockId and
 * linkName.
 */
public class LinkNameDbHelper extends SQLiteOpenHelper {
    public LinkNameDbHelper(Context c) {
        super(c, "linkNameManager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE linkname(linkId TEXT,blockId TEXT,linkName TEXT)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrading discards all cached links.
        db.execSQL("DROP TABLE IF EXISTS linkname");
        onCreate(db);
    }

    public void clearLinks() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("linkname", null, null);
    }

    public void saveLink(FieldTriple district) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("linkId", district.getName());
        values.put("blockId", district.getValue());
        values.put("linkName", district.getHint());
        db.insert("linkname", null, values);
        // Each save opens and closes the connection again.
        db.close(); // Closing database connection
    }

    public List<FieldTriple> loadLinks(){
        List<FieldTriple> contactList = new ArrayList<>();
        String selectQuery = "SELECT  * FROM linkname";
        SQLiteDatabase db = this.getWritableDatabase();
        // Reads columns by index in table order; an empty table gives an empty list.
        Cursor cursor = db.rawQuery(selectQuery, null);

        if (cursor.moveToFirst()) {
            do {
                FieldTriple contact = new FieldTriple();
                contact.setName(cursor.getString(0));
                contact.setValue(cursor.getString(1));
                contact.setHint(cursor.getString(2));
                contactList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contactList;
    }
}
