/*
 * Stores queued analytics events in a SQLite table named "event", each row holding the event JSON
 * under an auto-incremented seqnum. add inserts a new event and writes the assigned seqnum back
 * onto it; queryEvents reads a batch in ascending seqnum order; delete removes the listed events
 * by seqnum; count returns the row count. createTable defines the schema that the other methods
 * rely on.
 */
package com.ixtenix.funnetworks.analytics.bigquery.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.ixtenix.funnetworks.analytics.bigquery.BigQueryEvent;

import java.util.LinkedList;
import java.util.List;

import org.springframework.util.Assert;

public class BigQueryEventTable {

    private static final String TAG = "BigQueryEventTable";

    private static final String TABLE_NAME = "event";
    private static final String COLUMN_SEQ_NUM = "seqnum";
    private static final String COLUMN_EVENT_DATA = "data";

    private static final String[] columnNames = {
        COLUMN_SEQ_NUM,
        COLUMN_EVENT_DATA
    };

    /**
     * Shared default batch size; queryEvents takes its own batchSize parameter, which shadows this
     * field inside that method.
     */
    public static int batchSize = 500;

    public void add(SQLiteDatabase db, BigQueryEvent e) {
        Assert.notNull(e, "event must not be null");
        // Only events that were never stored may be added, because the sequence number comes from
        // the insert.
        Assert.isTrue(e.sequenceNumber == null, "event.sequenceNumber must be null");

        ContentValues values = new ContentValues();
        values.put(COLUMN_EVENT_DATA, e.data);

        // insert returns the new row id, or -1 on failure, in which case the event keeps its null
        // sequence number.
        long seqNumber = db.insert(TABLE_NAME, null, values);
        if (seqNumber == -1) {
            new StringBuilder().append("New event cannot be added; ").append(e);
        } else {
            e.sequenceNumber = seqNumber;
            new StringBuilder().append("New event added; ").append(e);
        }
    }

    public static List<BigQueryEvent> queryEvents(int batchSize, SQLiteDatabase db) {
        List<BigQueryEvent> result = null;

        // The limit is passed as text, so a batch of 500 becomes LIMIT "500"; ascending seqnum
        // gives oldest first.
        Cursor c = db.query(TABLE_NAME, columnNames, null, null, null, null, COLUMN_SEQ_NUM + " ASC", batchSize+"");
        if (c != null) {
            try {
                // An empty table yields null rather than an empty list, so callers must check for
                // null.
                if (!c.moveToFirst())
                    return result;

                int idColIndex = c.getColumnIndexOrThrow(COLUMN_SEQ_NUM);
                int dataColIndex = c.getColumnIndexOrThrow(COLUMN_EVENT_DATA);

                result = new LinkedList<BigQueryEvent>();
                do {
                    long eventId = c.getLong(idColIndex);
                    String eventData = c.getString(dataColIndex);
                    result.add(new BigQueryEvent(eventId, eventData));
                } while (c.moveToNext());
            } finally {
                c.close();
            }
        }
        return result;
    }

    public void delete(List<BigQueryEvent> events, SQLiteDatabase db) {
        new StringBuilder().append("Deleting events: count = ").append(events.size());

        int deleteCount = 0;
        for (BigQueryEvent e : events) {
            // Deletes one row per event by its seqnum; an event whose sequence number is null
            // matches no row, since SQL comparison with null is never true.
            int rowsAffected = db.delete(TABLE_NAME, COLUMN_SEQ_NUM + " = " + e.sequenceNumber, null);
            deleteCount += rowsAffected;
        }

        new StringBuilder().append("Events deleted: remaining = ").append(events.size() - deleteCount);
    }

    public void createTable(SQLiteDatabase db){
        // AUTOINCREMENT keeps seqnums from being reused after deletes, so ascending order stays
        // insertion order.
        db.execSQL("CREATE TABLE " + TABLE_NAME + " ("
                                            + COLUMN_SEQ_NUM + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                                            + COLUMN_EVENT_DATA + " TEXT NOT NULL)");
    }
    
    public static long count(SQLiteDatabase db) {
        return DatabaseUtils.queryNumEntries(db, TABLE_NAME);
    }
}
