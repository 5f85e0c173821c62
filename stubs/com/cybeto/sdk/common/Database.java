/*
 * Stand-in for the Bee7 SDK's database com.cybeto.sdk.common.Database: a SQLite file with the event table;
 * each task runs in one transaction.
 */
package com.cybeto.sdk.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cybeto.sdk.common.db.DatabaseTask;
import com.cybeto.sdk.common.db.EventStore;

public class Database extends SQLiteOpenHelper {
    private final EventStore eventStore = new EventStore();

    public Database(Context context) {
        super(context, "bee7.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public synchronized <T> T runTask(DatabaseTask<T> task) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            T result = task.execute(db);
            db.setTransactionSuccessful();
            return result;
        } finally {
            db.endTransaction();
        }
    }

    public EventStore getEventStore() {
        return eventStore;
    }
}
