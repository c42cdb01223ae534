package com.garlelor.andronewsapp.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.garlelor.andronewsapp.struct.CategoryStruct;

/**
 * The local store of the category tree that CategoriesFetch fills. Each fetch clears the update
 * flag and sets it again on every category of the response, so only the flagged rows are listed.
 */
public class Categories {
    private static final String DATABASE_NAME = "categories.db";
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE = "categories";
    private static final String UPDATE_FLAG = "update_flag";

    private final SQLiteOpenHelper mHelper;

    public Categories(Context ctx) {
        mHelper = new SQLiteOpenHelper(ctx, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, title TEXT, parent_id INTEGER, "
                        + "new_content_count INTEGER, feed_date TEXT, " + UPDATE_FLAG + " INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS " + TABLE);
                onCreate(db);
            }
        };
    }

    public SQLiteDatabase openCursor() throws SQLException {
        return mHelper.getWritableDatabase();
    }

    public void closeCursor() {
        mHelper.close();
    }

    public void clearCategoriesUpdateFlag() {
        ContentValues cv = new ContentValues();
        cv.put(UPDATE_FLAG, 0);
        mHelper.getWritableDatabase().update(TABLE, cv, null, null);
    }

    public long insertCategories(CategoryStruct category) {
        ContentValues cv = category.getContentValues();
        cv.put(UPDATE_FLAG, 1);
        return mHelper.getWritableDatabase().insertWithOnConflict(TABLE, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The categories under parentId, with the columns _id and title.
     */
    public Cursor getCursorChildCategories(String parentId) {
        return mHelper.getReadableDatabase().query(TABLE, new String[]{"_id", "title"},
                "parent_id = ? AND " + UPDATE_FLAG + " = 1", new String[]{parentId}, null, null, "_id");
    }

    /**
     * The id followed by the ids of every category derived from it, joined with the separator.
     */
    public String getStringAllCategoriesIDDerived(String id, String separator) {
        StringBuilder ids = new StringBuilder(id);
        Cursor c = getCursorChildCategories(id);
        try {
            while (c.moveToNext()) {
                ids.append(separator).append(getStringAllCategoriesIDDerived(c.getString(0), separator));
            }
        } finally {
            c.close();
        }
        return ids.toString();
    }

    /**
     * The title of the category, or null when it is not stored.
     */
    public String getCategoriesName(int catId) {
        Cursor c = mHelper.getReadableDatabase().query(TABLE, new String[]{"title"}, "_id = ?",
                new String[]{String.valueOf(catId)}, null, null, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
