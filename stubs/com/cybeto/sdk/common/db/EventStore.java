/*
 * Stand-in for the Bee7 SDK's event table: one row per event, holding the event's JSON.
 */
package com.cybeto.sdk.common.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.cybeto.sdk.common.event.Event;

import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

public class EventStore {

    public void insertEvent(SQLiteDatabase db, Event event) {
        ContentValues values = new ContentValues();
        values.put("json", event.toString());
        db.insert("events", null, values);
    }

    public List<Event> loadEvents(SQLiteDatabase db) {
        List<Event> events = new ArrayList<Event>();
        Cursor c = db.query("events", new String[] {"_id", "json"}, null, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                events.add(new Event(c.getLong(0), c.getString(1)));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return events;
    }

    public void deleteEvents(SQLiteDatabase db, List<Event> events) {
        for (Event event : events) {
            db.delete("events", "_id = ?", new String[] {String.valueOf(event.getId())});
        }
    }
}
