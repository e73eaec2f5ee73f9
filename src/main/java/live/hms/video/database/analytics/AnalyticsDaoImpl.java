package live.hms.video.database.analytics;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.RoomDatabase;
import androidx.room.b0;
import androidx.room.b1.c;
import androidx.room.f0;
import androidx.room.g0;
import androidx.room.u0;
import androidx.room.x0;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.q;
import kotlin.t.d;

import live.hms.video.database.json.JsonUtils;
import live.hms.video.database.model.AnalyticsEntityModel;

import v.g.a.f_2;

/**
 * Every write brackets its work with __db.c(), then y(), then g() in finally. y() runs only if the
 * work returned, while g() runs even when it throws.
 */
public final class AnalyticsDaoImpl implements EventDao {
    private final RoomDatabase __db;
    private final f0<AnalyticsEntityModel> __deletionAdapterOfAnalyticsEntityModel;
    private final g0<AnalyticsEntityModel> __insertionAdapterOfAnalyticsEntityModel;
    private final x0 __preparedStmtOfDeleteBySessionId;

    public AnalyticsDaoImpl(RoomDatabase database) {
        this.__db = database;
        // INSERT OR REPLACE: a row that conflicts with the new one is replaced instead of failing
        // the insert.
        this.__insertionAdapterOfAnalyticsEntityModel = new g0<AnalyticsEntityModel>(database) {
            @Override
            public String d() {
                return "INSERT OR REPLACE INTO `analytics_table` (`timestamp`,`eventId`,`payload`,`eventName`,`sessionId`,`peerId`,`token`) VALUES (?,?,?,?,?,?,?)";
            }

            @Override
            public void g(f_2 statement, AnalyticsEntityModel analyticsEntityModel) {
                // Placeholders are 1-based and follow the column list in the SQL; the timestamp is
                // bound with no null branch.
                statement.bindLong(1, analyticsEntityModel.getTimestamp());
                if (analyticsEntityModel.getEventId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, analyticsEntityModel.getEventId());
                }
                // The payload is stored as JSON text, or as NULL when toJson2 returns null; getAll
                // reverses this with fromJson2.
                String payloadJson = JsonUtils.toJson2(analyticsEntityModel.getPayload());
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
        // Matches on eventId alone, so the model's other fields play no part in what gets deleted.
        this.__deletionAdapterOfAnalyticsEntityModel = new f0<AnalyticsEntityModel>(database) {
            @Override
            public String d() {
                return "DELETE FROM `analytics_table` WHERE `eventId` = ?";
            }

            @Override
            public void g(f_2 statement, AnalyticsEntityModel analyticsEntityModel) {
                // A null eventId binds NULL, and `eventId` = NULL is never true in SQL, so no row
                // is deleted.
                if (analyticsEntityModel.getEventId() == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, analyticsEntityModel.getEventId());
                }
            }
        };
        new f0<AnalyticsEntityModel>(database) {
            @Override
            public String d() {
                return "UPDATE OR ABORT `analytics_table` SET `timestamp` = ?,`eventId` = ?,`payload` = ?,`eventName` = ?,`sessionId` = ?,`peerId` = ?,`token` = ? WHERE `eventId` = ?";
            }

            @Override
            public void g(f_2 statement, AnalyticsEntityModel analyticsEntityModel) {
                statement.bindLong(1, analyticsEntityModel.getTimestamp());
                if (analyticsEntityModel.getEventId() == null) {
                    statement.bindNull(2);
                } else {
                    statement.bindString(2, analyticsEntityModel.getEventId());
                }
                String payloadJson = JsonUtils.toJson2(analyticsEntityModel.getPayload());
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
                if (analyticsEntityModel.getEventId() == null) {
                    statement.bindNull(8);
                } else {
                    statement.bindString(8, analyticsEntityModel.getEventId());
                }
            }
        };
        this.__preparedStmtOfDeleteBySessionId = new x0(database) {
            @Override
            public String d() {
                return "Delete FROM analytics_table WHERE eventId = ?";
            }
        };
    }

    /**
     * Nothing needs a type converter here; the payload is converted through JsonUtils inside the
     * adapters.
     */
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public Object deleteBySessionId(final String eventId, d<? super q> continuation) {
        return b0.b(this.__db, true, new Callable<q>() {
            @Override
            public q call() throws Exception {
                // The statement from a() goes back through f(statement) in finally, after g(), so
                // it is handed back even if the delete throws.
                f_2 statement = AnalyticsDaoImpl.this.__preparedStmtOfDeleteBySessionId.a();
                String id = eventId;
                // A null id binds NULL, which matches no row.
                if (id == null) {
                    statement.bindNull(1);
                } else {
                    statement.bindString(1, id);
                }
                AnalyticsDaoImpl.this.__db.c();
                try {
                    statement.executeUpdateDelete();
                    AnalyticsDaoImpl.this.__db.y();
                    return q.a;
                } finally {
                    AnalyticsDaoImpl.this.__db.g();
                    AnalyticsDaoImpl.this.__preparedStmtOfDeleteBySessionId.f(statement);
                }
            }
        }, continuation);
    }

    @Override
    public Object delete(final AnalyticsEntityModel analyticsEntityModel, d<? super q> continuation) {
        return b0.b(this.__db, true, new Callable<q>() {
            @Override
            public q call() throws Exception {
                AnalyticsDaoImpl.this.__db.c();
                try {
                    AnalyticsDaoImpl.this.__deletionAdapterOfAnalyticsEntityModel.h(analyticsEntityModel);
                    AnalyticsDaoImpl.this.__db.y();
                    return q.a;
                } finally {
                    AnalyticsDaoImpl.this.__db.g();
                }
            }
        }, continuation);
    }

    @Override
    public Object getAll(d<? super List<AnalyticsEntityModel>> continuation) {
        // The query has no bind arguments, hence the 0. All rows load at once, and an empty table
        // yields an empty list, never null.
        final u0 query = u0.c("Select * FROM analytics_table", 0);
        CancellationSignal signal = c.a();
        // Reads pass false where every write passes true.
        return b0.a(this.__db, false, signal, new Callable<List<AnalyticsEntityModel>>() {
            @Override
            public List<AnalyticsEntityModel> call() throws Exception {
                Cursor cursor = c.c(AnalyticsDaoImpl.this.__db, query, false, null);
                try {
                    // Column indexes are looked up by name once before the loop, so the order of
                    // the SELECT * columns does not matter.
                    int timestampColumn = androidx.room.b1.b_2.e(cursor, "timestamp");
                    int eventIdColumn = androidx.room.b1.b_2.e(cursor, "eventId");
                    int payloadColumn = androidx.room.b1.b_2.e(cursor, "payload");
                    int eventNameColumn = androidx.room.b1.b_2.e(cursor, "eventName");
                    int sessionIdColumn = androidx.room.b1.b_2.e(cursor, "sessionId");
                    int peerIdColumn = androidx.room.b1.b_2.e(cursor, "peerId");
                    int tokenColumn = androidx.room.b1.b_2.e(cursor, "token");
                    // Sized from the row count so the list does not grow while it fills.
                    ArrayList<AnalyticsEntityModel> arrayList = new ArrayList<>(cursor.getCount());
                    while (cursor.moveToNext()) {
                        AnalyticsEntityModel analyticsEntityModel = new AnalyticsEntityModel();
                        analyticsEntityModel.setTimestamp(cursor.getLong(timestampColumn));
                        analyticsEntityModel.setEventId(cursor.isNull(eventIdColumn) ? null : cursor.getString(eventIdColumn));
                        // A NULL payload column hands null to fromJson2, mirroring the null case
                        // of toJson2 on insert.
                        analyticsEntityModel.setPayload(JsonUtils.fromJson2(cursor.isNull(payloadColumn) ? null : cursor.getString(payloadColumn)));
                        analyticsEntityModel.setEventName(cursor.isNull(eventNameColumn) ? null : cursor.getString(eventNameColumn));
                        analyticsEntityModel.setSessionId(cursor.isNull(sessionIdColumn) ? null : cursor.getString(sessionIdColumn));
                        analyticsEntityModel.setPeerId(cursor.isNull(peerIdColumn) ? null : cursor.getString(peerIdColumn));
                        analyticsEntityModel.setToken(cursor.isNull(tokenColumn) ? null : cursor.getString(tokenColumn));
                        arrayList.add(analyticsEntityModel);
                    }
                    return arrayList;
                } finally {
                    // Both the cursor close and query.l() sit in finally, so they happen even if
                    // mapping a row throws.
                    cursor.close();
                    query.l();
                }
            }
        }, continuation);
    }


    @Override
    public Object insert(final AnalyticsEntityModel analyticsEntityModel, d<? super q> continuation) {
        return b0.b(this.__db, true, new Callable<q>() {
            @Override
            public q call() throws Exception {
                AnalyticsDaoImpl.this.__db.c();
                try {
                    // Goes through the insert-or-replace adapter, so a conflicting existing row is
                    // overwritten rather than raising.
                    AnalyticsDaoImpl.this.__insertionAdapterOfAnalyticsEntityModel.h(analyticsEntityModel);
                    AnalyticsDaoImpl.this.__db.y();
                    return q.a;
                } finally {
                    AnalyticsDaoImpl.this.__db.g();
                }
            }
        }, continuation);
    }
}
