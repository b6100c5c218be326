/*
 * Caches node-name records in a local SQLite table, gpnodename, mapping the five string fields of
 * a FieldRecord onto five text columns. saveGpNode writes one row per call, loadGpNodes reads
 * every row back into new FieldRecords with the same field mapping, and clearGpNodes deletes them
 * all. The table has no key, so rows build up across saves until cleared, and a record saved twice
 * is stored twice.
 */
package com.renrolio.optclproject.Activity.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renrolio.optclproject.Activity.model.FieldRecord;

import java.util.ArrayList;
import java.util.List;

public class GpNodeNameDbHelper extends SQLiteOpenHelper {
    public GpNodeNameDbHelper(Context c) {
        super(c, "gpNodeNameManager", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Column order matters because loadGpNodes reads columns by position.
        db.execSQL("CREATE TABLE gpnodename(districtId TEXT,blockId TEXT,nodeTypeId TEXT,nodeName TEXT,nodeNameId TEXT)");
    }
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every cached row and recreates an empty table.
        db.execSQL("DROP TABLE IF EXISTS gpnodename");
        onCreate(db);
    }

    public void clearGpNodes() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete("gpnodename", null, null);
    }

    public void saveGpNode(FieldRecord gpNode) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The generic FieldRecord fields carry the columns: name is districtId, value blockId,
        // hint nodeTypeId, format nodeName and category nodeNameId; loadGpNodes applies the same
        // mapping back.
        values.put("districtId", gpNode.getName());
        values.put("blockId", gpNode.getValue());
        values.put("nodeTypeId", gpNode.getHint());
        values.put("nodeName", gpNode.getFormat());
        values.put("nodeNameId", gpNode.getCategory());
        db.insert("gpnodename", null, values);
        db.close(); // Closing database connection
    }

    public List<FieldRecord> loadGpNodes(){
        List<FieldRecord> gpNodes = new ArrayList<>();
        String selectQuery = "SELECT  * FROM gpnodename";
        SQLiteDatabase db = this.getWritableDatabase();
        // Columns are read by position, so the order must match the CREATE TABLE statement.
        Cursor cursor = db.rawQuery(selectQuery, null);

        // An empty table skips the loop and returns an empty list.
        if (cursor.moveToFirst()) {
            do {
                FieldRecord gpNode = new FieldRecord();
                gpNode.setName(cursor.getString(0));
                gpNode.setValue(cursor.getString(1));
                gpNode.setHint(cursor.getString(2));
                gpNode.setFormat(cursor.getString(3));
                gpNode.setCategory(cursor.getString(4));
                gpNodes.add(gpNode);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return gpNodes;
    }
}
