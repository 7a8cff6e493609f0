package com.newstand.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.newstand.model.UserDetails;

import java.util.List;

/**
 * The app's database: the signed-in user, and the purchases that SyncUserData fetches for that user.
 * Call open() before the other methods.
 */
public class DbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "newstand.db";
    /**
     * onCreate runs only for a new database file. Existing installs see a schema change only
     * through onUpgrade with a higher version.
     */
    private static final int DATABASE_VERSION = 1;

    private SQLiteDatabase db;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Neither table has a key or unique constraint, so nothing stops duplicate rows.
        // savePurchases deletes before inserting to keep one set per user, magazine and type.
        db.execSQL("CREATE TABLE user_details (user_id TEXT, email TEXT, store_id TEXT)");
        db.execSQL("CREATE TABLE purchases (user_id TEXT, mag_id TEXT, type TEXT, item_id TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public DbHelper open() {
        // Creates the tables on first call. Until open() runs, db is null and every other method
        // throws.
        db = getWritableDatabase();
        return this;
    }

    /**
     * The stored user, or a guest (every field empty) when no user is stored.
     */
    public UserDetails getUserDetails() {
        Cursor cursor = db.rawQuery("SELECT user_id, email, store_id FROM user_details LIMIT 1", null);
        try {
            if (cursor.moveToFirst()) {
                // A column stored as NULL comes back as null here, not as "".
                return new UserDetails(cursor.getString(0), cursor.getString(1), cursor.getString(2));
            }
            return new UserDetails("", "", "");
        } finally {
            cursor.close();
        }
    }

    /**
     * Replaces the user's stored purchases of one type ("subscription" or "issue") of one magazine.
     */
    public void savePurchases(String userId, String magId, String type, List<String> itemIds) {
        db.beginTransaction();
        try {
            db.delete("purchases", "user_id = ? AND mag_id = ? AND type = ?", new String[]{userId, magId, type});
            // An empty list leaves no purchases of that type. A null list throws before
            // setTransactionSuccessful, so the delete is rolled back.
            for (String itemId : itemIds) {
                ContentValues values = new ContentValues();
                values.put("user_id", userId);
                values.put("mag_id", magId);
                values.put("type", type);
                values.put("item_id", itemId);
                db.insert("purchases", null, values);
            }
            // Without this, endTransaction rolls back the delete and every insert.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
