/*
 * Stores analytics events as rows of analytics_table through Room and reads them back, exposing
 * insert, update, delete, delete-by-id and read-all as Kotlin suspend calls. The constructor
 * builds four prepared-statement helpers once, and every call reuses them. Each public method
 * wraps its work in a Callable and hands it to CoroutinesRoom.execute with the caller's
 * Continuation. Writes pass true for the transaction flag; getAll passes false plus a cancellation
 * signal. The insert and update binders fill columns in the same order as their SQL, and the
 * payload is converted to and from JSON text at the edges.
 */
package live.hms.video.database.analytics;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import live.hms.video.database.json.JsonUtils;
import live.hms.video.database.model.AnalyticsEntityModel;

import androidx.sqlite.db.SupportSQLiteStatement;

/**
 * Every write brackets its work with beginTransaction(), then setTransactionSuccessful(), then
 * endTransaction() in finally. setTransactionSuccessful() runs only if the work returned, while
 * endTransaction() runs even when it throws.
 */
public final class AnalyticsDaoImpl implements EventDao {
    /**
     * The database that every statement, cursor and transaction in this class runs against.
     */
    private final RoomDatabase __db;
    /**
     * Deletes by eventId alone, so fields other than the id have no effect on which row goes.
     */
    private final EntityDeletionOrUpdateAdapter<AnalyticsEntityModel> __deletionAdapterOfAnalyticsEntityModel;
    private final EntityInsertionAdapter<AnalyticsEntityModel> __insertionAdapterOfAnalyticsEntityModel;
    /**
     * Rewrites every column of the row whose eventId matches the entity's own eventId.
     */
    private final EntityDeletionOrUpdateAdapter<AnalyticsEntityModel> __updateAdapterOfAnalyticsEntityModel;
    /**
     * A single compiled statement shared across deleteByEventId calls and lent out through acquire
     * and release.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteByEventId;

    public AnalyticsDaoImpl(RoomDatabase database) {
        this.__db = database;
        this.__insertionAdapterOfAnalyticsEntityModel = new EntityInsertionAdapter<AnalyticsEntityModel>(database) {
            @Override
            public String createQuery() {
                // OR REPLACE means a row that breaks a uniqueness constraint deletes the clashing
                // row and takes its place instead of failing. Placeholders 1 to 7 follow the
                // column list and are filled in that order by bind below.
                return "INSERT OR REPLACE INTO `analytics_table` (`timestamp`,`eventId`,`payload`,`eventName`,`sessionId`,`peerId`,`token`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AnalyticsEntityModel analyticsEntityModel) {
                // The timestamp is a primitive long, so it has no null branch. Each nullable
                // string field below binds NULL explicitly rather than passing null to bindString.
                statement.bindLong(1, analyticsEntityModel.getTimestamp());
                if (analyticsEntityModel.getEventId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, analyticsEntityModel.getEventId());
                }
                // The payload is stored as JSON text, or as NULL when toJson returns null; getAll
                // reverses this with fromJson.
                String payloadJson = JsonUtils.toJson(analyticsEntityModel.getPayload());
                if (payloadJson == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, payloadJson);
                }
                if (analyticsEntityModel.getEventName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, analyticsEntityModel.getEventName());
                }
                if (analyticsEntityModel.getSessionId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, analyticsEntityModel.getSessionId());
                }
                if (analyticsEntityModel.getPeerId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, analyticsEntityModel.getPeerId());
                }
                if (analyticsEntityModel.getToken() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, analyticsEntityModel.getToken());
                }
            }
        };
        this.__deletionAdapterOfAnalyticsEntityModel = new EntityDeletionOrUpdateAdapter<AnalyticsEntityModel>(database) {
            @Override
            public String createQuery() {
                // In SQL, `eventId = NULL` is never true, so an entity with a null eventId deletes
                // no row.
                return "DELETE FROM `analytics_table` WHERE `eventId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AnalyticsEntityModel analyticsEntityModel) {
                if (analyticsEntityModel.getEventId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, analyticsEntityModel.getEventId());
                }
            }
        };
        this.__updateAdapterOfAnalyticsEntityModel = new EntityDeletionOrUpdateAdapter<AnalyticsEntityModel>(database) {
            @Override
            public String createQuery() {
                // OR ABORT makes a constraint violation undo this statement's changes and raise an
                // error. Placeholder 8 is the WHERE key and is bound from the same getEventId as
                // placeholder 2, so this update can never change a row's eventId. A null eventId
                // matches no row.
                return "UPDATE OR ABORT `analytics_table` SET `timestamp` = ?,`eventId` = ?,`payload` = ?,`eventName` = ?,`sessionId` = ?,`peerId` = ?,`token` = ? WHERE `eventId` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement statement, AnalyticsEntityModel analyticsEntityModel) {
                statement.bindLong(1, analyticsEntityModel.getTimestamp());
                if (analyticsEntityModel.getEventId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, analyticsEntityModel.getEventId());
                }
                String payloadJson = JsonUtils.toJson(analyticsEntityModel.getPayload());
                if (payloadJson == null) {
                    statement.bindNull(3);
                } else {
                    statement.bindString(3, payloadJson);
                }
                if (analyticsEntityModel.getEventName() == null) {
                    statement.bindNull(4);
                } else {
                    statement.bindString(4, analyticsEntityModel.getEventName());
                }
                if (analyticsEntityModel.getSessionId() == null) {
                    statement.bindNull(5);
                } else {
                    statement.bindString(5, analyticsEntityModel.getSessionId());
                }
                if (analyticsEntityModel.getPeerId() == null) {
                    statement.bindNull(6);
                } else {
                    statement.bindString(6, analyticsEntityModel.getPeerId());
                }
                if (analyticsEntityModel.getToken() == null) {
                    statement.bindNull(7);
                } else {
                    statement.bindString(7, analyticsEntityModel.getToken());
                }
                // Placeholder 8 repeats the eventId as the match key for the WHERE clause.
                if (analyticsEntityModel.getEventId() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, analyticsEntityModel.getEventId());
                }
            }
        };
        // Unlike the deletion adapter, this takes a bare id string, so callers need no full entity
        // to delete.
        this.__preparedStmtOfDeleteByEventId = new SharedSQLiteStatement(database) {
            @Override
            public String createQuery() {
                return "Delete FROM analytics_table WHERE eventId = ?";
            }
        };
    }

    /**
     * Room needs no type converters here because the payload goes through JsonUtils inside the
     * binders and the row mapper.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object deleteByEventId(final String eventId, Continuation<? super Unit> continuation) {
        // The Object return and the Continuation parameter are how a Kotlin suspend function looks
        // from Java. Passing true marks the work as transactional.
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                // The statement from acquire() goes back through release(statement) in finally,
                // after endTransaction(), so it is handed back even if the delete throws.
                SupportSQLiteStatement statement = AnalyticsDaoImpl.this.__preparedStmtOfDeleteByEventId.acquire();
                String id = eventId;
                // A null id binds NULL, which, as in the deletion adapter, matches no row and
                // deletes nothing.
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, id);
                }
                AnalyticsDaoImpl.this.__db.beginTransaction();
                try {
                    // The number of rows deleted is dropped, so deleting an id that isn't stored
                    // still returns normally.
                    statement.executeUpdateDelete();
                    AnalyticsDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AnalyticsDaoImpl.this.__db.endTransaction();
                    AnalyticsDaoImpl.this.__preparedStmtOfDeleteByEventId.release(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object delete(final AnalyticsEntityModel analyticsEntityModel, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                AnalyticsDaoImpl.this.__db.beginTransaction();
                try {
                    // handle runs the DELETE for this entity's eventId. Its affected-row count is
                    // ignored, so a missing row is not an error.
                    AnalyticsDaoImpl.this.__deletionAdapterOfAnalyticsEntityModel.handle(analyticsEntityModel);
                    AnalyticsDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AnalyticsDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object getAll(Continuation<? super List<AnalyticsEntityModel>> continuation) {
        // The query has no arguments, hence 0 bind slots. It comes from Room's pool and must be
        // released once, which the finally inside call does.
        final RoomSQLiteQuery query = RoomSQLiteQuery.acquire("Select * FROM analytics_table", 0);
        // Lets Room cancel the running query when the awaiting coroutine is cancelled.
        CancellationSignal signal = DBUtil.createCancellationSignal();
        // false means this read does not ask for a transaction, unlike the write methods.
        return CoroutinesRoom.execute(this.__db, false, signal, new Callable<List<AnalyticsEntityModel>>() {
            @Override
            public List<AnalyticsEntityModel> call() throws Exception {
                Cursor cursor = DBUtil.query(AnalyticsDaoImpl.this.__db, query, false, null);
                try {
                    // The column indexes are looked up once before the loop. If any column is
                    // missing, getColumnIndexOrThrow fails before a single row is built.
                    int timestampColumn = CursorUtil.getColumnIndexOrThrow(cursor, "timestamp");
                    int eventIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "eventId");
                    int payloadColumn = CursorUtil.getColumnIndexOrThrow(cursor, "payload");
                    int eventNameColumn = CursorUtil.getColumnIndexOrThrow(cursor, "eventName");
                    int sessionIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "sessionId");
                    int peerIdColumn = CursorUtil.getColumnIndexOrThrow(cursor, "peerId");
                    int tokenColumn = CursorUtil.getColumnIndexOrThrow(cursor, "token");
                    // Sized to the row count up front. An empty table gives an empty list, not
                    // null.
                    ArrayList<AnalyticsEntityModel> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        AnalyticsEntityModel analyticsEntityModel = new AnalyticsEntityModel();
                        // The timestamp is read without an isNull check because the model holds it
                        // as a primitive long.
                        analyticsEntityModel.setTimestamp(cursor.getLong(timestampColumn));
                        // The isNull checks keep SQL NULLs as Java nulls, so a field stored as
                        // NULL by the binders reads back as null.
                        analyticsEntityModel.setEventId(cursor.isNull(eventIdColumn) ? null : cursor.getString(eventIdColumn));
                        // A NULL payload column hands null to fromJson, mirroring the null case
                        // of toJson on insert.
                        analyticsEntityModel.setPayload(JsonUtils.fromJson(cursor.isNull(payloadColumn) ? null : cursor.getString(payloadColumn)));
                        analyticsEntityModel.setEventName(cursor.isNull(eventNameColumn) ? null : cursor.getString(eventNameColumn));
                        analyticsEntityModel.setSessionId(cursor.isNull(sessionIdColumn) ? null : cursor.getString(sessionIdColumn));
                        analyticsEntityModel.setPeerId(cursor.isNull(peerIdColumn) ? null : cursor.getString(peerIdColumn));
                        analyticsEntityModel.setToken(cursor.isNull(tokenColumn) ? null : cursor.getString(tokenColumn));
                        arrayList.add(analyticsEntityModel);
                    }
                    return arrayList;
                } finally {
                    // Both the cursor close and query.release() sit in finally, so they happen even if
                    // mapping a row throws.
                    cursor.close();
                    query.release();
                }
            }
        }, continuation);
    }

    @Override
    public Object update(final AnalyticsEntityModel analyticsEntityModel, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                AnalyticsDaoImpl.this.__db.beginTransaction();
                try {
                    // If no row has this eventId, the UPDATE changes nothing and the call still
                    // completes normally.
                    AnalyticsDaoImpl.this.__updateAdapterOfAnalyticsEntityModel.handle(analyticsEntityModel);
                    AnalyticsDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AnalyticsDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }

    @Override
    public Object insert(final AnalyticsEntityModel analyticsEntityModel, Continuation<? super Unit> continuation) {
        return CoroutinesRoom.execute(this.__db, true, new Callable<Unit>() {
            @Override
            public Unit call() throws Exception {
                AnalyticsDaoImpl.this.__db.beginTransaction();
                try {
                    // Because the insert SQL is INSERT OR REPLACE, inserting an entity that
                    // clashes with a stored row on a unique column overwrites that row rather than
                    // throwing.
                    AnalyticsDaoImpl.this.__insertionAdapterOfAnalyticsEntityModel.insert(analyticsEntityModel);
                    AnalyticsDaoImpl.this.__db.setTransactionSuccessful();
                    return Unit.INSTANCE;
                } finally {
                    AnalyticsDaoImpl.this.__db.endTransaction();
                }
            }
        }, continuation);
    }
}
