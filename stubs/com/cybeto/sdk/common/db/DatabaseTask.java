/*
 * Stand-in for the Bee7 SDK's database task com.cybeto.sdk.common.db.DatabaseTask: work run on the SDK's
 * open database.
 */
package com.cybeto.sdk.common.db;

import android.database.sqlite.SQLiteDatabase;

public interface DatabaseTask<T> {
    T execute(SQLiteDatabase db);
}
