/*
 * The SQLite event store. Each row of events counts its upload attempts and points at a row of
 * transport_contexts, which holds a context's backend name, priority, extras (Base64) and the time
 * before which no request for it may be sent.
 */
package app.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import java.util.ArrayList;
import java.util.List;

import app.support.NextRequestTime;
import app.transport.TransportContext;
import transport.Priority;

public final class SqlEventStore implements EventStore {
    private final SQLiteOpenHelper helper;

    public SqlEventStore(Context context) {
        helper = new SQLiteOpenHelper(context, "events.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL,"
                        + " priority INTEGER NOT NULL, extras TEXT, next_request_ms INTEGER NOT NULL DEFAULT 0)");
                db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, context_id INTEGER NOT NULL"
                        + " REFERENCES transport_contexts(_id), num_attempts INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public SQLiteDatabase getDatabase() {
        return helper.getWritableDatabase();
    }

    public void close() {
        helper.close();
    }

    /** The ids of a batch of PersistedEvents as an SQL list: "(1,2)". */
    public static String joinIds(Iterable events) {
        StringBuilder sb = new StringBuilder("(");
        for (Object event : events) {
            if (sb.length() > 1) {
                sb.append(',');
            }
            sb.append(((PersistedEvent) event).id);
        }
        return sb.append(')').toString();
    }

    /** The row id of the context, or null when it has no row. */
    public static Long getContextId(SQLiteDatabase db, TransportContext context) {
        Cursor cursor = query(db, "SELECT _id FROM transport_contexts", context);
        try {
            return cursor.moveToNext() ? cursor.getLong(0) : null;
        } finally {
            cursor.close();
        }
    }

    /** Stores the next allowed request time of the context, adding its row when it has none. */
    public void recordNextCallTime(NextRequestTime time) {
        SQLiteDatabase db = getDatabase();
        TransportContext context = time.transportContext;
        ContentValues values = new ContentValues();
        values.put("next_request_ms", time.timestampMs);
        db.beginTransaction();
        try {
            Long id = getContextId(db, context);
            if (id == null) {
                values.put("backend_name", context.backendName);
                values.put("priority", context.priority.ordinal());
                values.put("extras", extras(context));
                db.insert("transport_contexts", null, values);
            } else {
                db.update("transport_contexts", values, "_id = ?", new String[]{id.toString()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** The next allowed request time of the context, 0 when none was recorded. */
    public long getNextCallTime(TransportContext context) {
        Cursor cursor = query(getDatabase(), "SELECT next_request_ms FROM transport_contexts", context);
        try {
            return cursor.moveToNext() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** The contexts that have events waiting. */
    public List<TransportContext> loadActiveContexts() {
        List<TransportContext> contexts = new ArrayList<>();
        Cursor cursor = getDatabase().rawQuery("SELECT DISTINCT c.backend_name, c.priority, c.extras"
                + " FROM transport_contexts c JOIN events e ON e.context_id = c._id", null);
        try {
            while (cursor.moveToNext()) {
                contexts.add(new TransportContext(cursor.getString(0),
                        cursor.isNull(2) ? null : Base64.decode(cursor.getString(2), Base64.NO_WRAP),
                        Priority.values()[cursor.getInt(1)]));
            }
        } finally {
            cursor.close();
        }
        return contexts;
    }

    private static Cursor query(SQLiteDatabase db, String select, TransportContext context) {
        String extras = extras(context);
        String where = " WHERE backend_name = ? AND priority = ? AND extras " + (extras == null ? "IS NULL" : "= ?");
        String priority = String.valueOf(context.priority.ordinal());
        return db.rawQuery(select + where, extras == null
                ? new String[]{context.backendName, priority} : new String[]{context.backendName, priority, extras});
    }

    private static String extras(TransportContext context) {
        return context.extras == null ? null : Base64.encodeToString(context.extras, Base64.NO_WRAP);
    }
}
