/*
 * Keeps purchases in a local SQLite database. Table history holds one row per order id, with its
 * state stored as an enum ordinal, and table purchased holds each product's quantity, derived from
 * history. updatePurchase writes the order, recounts the product's purchased orders and stores
 * that count through updatePurchasedItem.
 */
package com.ixtenix.talkingfriends.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The purchases this device knows of: the history of orders, and in table "purchased" each owned
 * product (_id) with its quantity. A product with quantity 0 has no row.
 */
public class PurchaseDatabase {
    /**
     * The columns of table purchased, for queries of it.
     */
    public static final String[] PURCHASED_TABLE_PROJECTION = new String[] {"_id", "quantity"};

    private static final String DATABASE_NAME = "purchase.db";

    public final SQLiteDatabase database;
    private final SQLiteOpenHelper helper;

    public PurchaseDatabase(Context context) {
        // Schema version 1; onCreate makes both tables the first time the file is opened.
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE history (_id TEXT PRIMARY KEY, state INTEGER, productId TEXT, "
                        + "purchaseTime INTEGER, developerPayload TEXT)");
                db.execSQL("CREATE TABLE purchased (_id TEXT PRIMARY KEY, quantity INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        // Opening writable in the constructor creates the tables at once, and the database stays
        // open until close.
        database = helper.getWritableDatabase();
    }

    /** Records the order and returns the product's quantity: the number of its purchased orders. */
    public int updatePurchase(String orderId, String productId, PurchaseManager.PurchaseState state,
            long purchaseTime, String developerPayload) {
        ContentValues values = new ContentValues();
        values.put("_id", orderId);
        // States are stored by ordinal, so reordering PurchaseState would change what stored rows
        // mean.
        values.put("state", state.ordinal());
        values.put("productId", productId);
        values.put("purchaseTime", purchaseTime);
        values.put("developerPayload", developerPayload);
        // replace on the order id overwrites an order seen before, so each order counts at most
        // once.
        database.replace("history", null, values);

        int quantity = 0;
        // The quantity is the count of this product's orders in the PURCHASED state. With orders A
        // and B purchased it is 2; if B comes again in another state, it drops to 1.
        Cursor cursor = database.query("history", new String[] {"_id"}, "productId = ? AND state = ?",
                new String[] {productId, String.valueOf(PurchaseManager.PurchaseState.PURCHASED.ordinal())},
                null, null, null);
        try {
            quantity = cursor.getCount();
        } finally {
            cursor.close();
        }
        updatePurchasedItem(productId, quantity);
        return quantity;
    }

    public void updatePurchasedItem(String productId, int quantity) {
        // A zero quantity removes the row, so no row ever holds 0.
        if (quantity == 0) {
            database.delete("purchased", "_id = ?", new String[] {productId});
            return;
        }
        ContentValues values = new ContentValues();
        values.put("_id", productId);
        values.put("quantity", quantity);
        database.replace("purchased", null, values);
    }

    public void close() {
        helper.close();
    }
}
