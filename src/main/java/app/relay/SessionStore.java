/*
 * Keeps one project's sessions in an SQLite database, with one shared store per project file name.
 * Each session row holds identity, timestamps, a searchable keys string, flag values and a status.
 * Its serialized body lives in session_data, and one value per project tag lives in
 * session_sorting, which drives sorting and keyword filters. store writes all three tables in one
 * transaction, load reads the row and the chunked blob back into a Session, and the query methods
 * return raw cursors over the session table. Status changes stamp status_timestamp, and purgeOld
 * later removes sent and deleted sessions older than purge_days.
 */
package app.relay;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.quanolix.app.activities.Application;
import com.quanolix.app.project.Project;
import com.quanolix.app.project.ProjectHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

@SuppressLint("SimpleDateFormat")
public final class SessionStore {
	
    /**
     * Cache keyed by project file name; only the two synchronized static methods read or change
     * it.
     */
    private static final HashMap<String, SessionStore> instances = new HashMap<String, SessionStore>();

    /**
     * Returns one shared instance per project file name and opens its database on first use, or
     * again once it was closed.
     */
    public static synchronized SessionStore getInstance(Context context, ProjectHeader project) {
        String key = project.getFileName();
        SessionStore instance = instances.get(key);
        // A closed store is never reopened, so a closed entry is replaced by a fresh instance that
        // opens the database again.
        if (instance == null || instance.closed) {
            instance = new SessionStore(context, project);
            instances.put(key, instance);
        }
        return instance;
    }

    /**
     * Drops the cached store for this key, closes it with the deleted mark so holders can see it
     * through isDeleted, and removes the database file. The file is removed even when no store was
     * cached.
     */
    public static synchronized void delete(Context context, String key) {
        SessionStore instance = instances.get(key);
        if (instance != null) {
            instances.remove(key);
            instance.close(true);
        }
        context.deleteDatabase(databaseFileName(key));
    }
    
    /**
     * Counter bumped at the start of most writing methods, before they can fail, so two readings
     * differ whenever such a call happened in between.
     */
    public int getChangeCount() {
    	return changeCount;
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Opening the writable database here runs onCreate or onUpgrade right away, before any query.
     */
    private SessionStore(Context context, ProjectHeader project) {
        this.project = project;
        helper = new SessionDatabaseHelper(context);
        helper.getWritableDatabase();
    }

    public void close() {
        close(false);
    }

    /**
     * Returns false when an insert fails or an exception occurs; the transaction then ends without
     * being marked successful, so it rolls back.
     */
    public boolean store(Session session, int flags) {
    	changeCount++;
        // Looked up before the transaction opens; null means the guid has no row yet, which picks
        // insert over update below.
        Long sessionId = getSessionId(session.sessionId);
        SQLiteDatabase db = null;
        try {
            db = helper.getWritableDatabase();
            db.beginTransaction();
            boolean ret = true;
            // 2 << 20 is 2 MiB of initial capacity; the buffer grows if the serialized session is
            // larger.
            ByteArrayOutputStream os = new ByteArrayOutputStream(2 << 20);
            ProtocolWriter writer = new ProtocolWriter(os);
            session.write(writer);
            writer.flush();
            ContentValues cv = new ContentValues();
            StringBuilder keys = new StringBuilder();
            ArrayList<ContentValues> index = new ArrayList<ContentValues>();
            ProjectHeader project = session.project;
            Project fullProject = (project instanceof Project) ? (Project) project : null;
            // Tags are trimmed and blanks skipped, and when the project is a full Project a tag
            // with no matching item is skipped too. Every kept tag gets an index entry, with a
            // null value when the session has none, but only tags with a value enter the keys
            // string.
            for (String tag : project.getTags()) {
                tag = tag.trim();
                if (tag.isEmpty())
                    continue;
                if (fullProject != null && fullProject.getItem(tag) == null)
                    continue;
                PointValue tv = session.getValue(tag);
                ContentValues entry = new ContentValues();
                entry.put("field", tag);
                if (tv != null) {
                    // Example: tag Depth with value 12 appends <(<Depth>>=<<12>)>; query matches
                    // keywords against this concatenated text with LIKE.
                    keys.append("<(<").append(tag).append(">>=<<").append(tv.toString()).append(">)>");
                    entry.put("value", tv.toString());
                } else {
                    entry.putNull("value");
                }
                index.add(entry);
            }
            cv.put("unit_id", session.name);
            cv.put("created", dateFormat.format(session.created.getTime()));
            cv.put("saved", dateFormat.format(session.modified.getTime()));
            cv.put("keys", keys.toString());
            cv.put("flags", flags);
            cv.put("status", session.getState().code);
            if (sessionId == null) {
                cv.put("guid", session.sessionId.toString());
                // replace returns the new row id, or -1 on failure, which ends the uncommitted
                // transaction here.
                sessionId = db.replace("session", null, cv);
                if (sessionId < 0) {
                    db.endTransaction();
                    return false;
                }
            } else {
                // guid is uniquely indexed, so this touches at most the one existing row.
                db.update("session", cv, "guid=?", new String[] { session.sessionId.toString() });
            }
                
            cv.clear();
            cv.put("session_id", sessionId);
            cv.put("data", os.toByteArray());
            // Removing the old body first keeps one data row per session. Because session_id is
            // that table's INTEGER PRIMARY KEY, the insert returns the same session id, which the
            // sorting rows below reuse.
            db.delete("session_data", "session_id=?", new String[] { String.valueOf(sessionId) });
            sessionId = db.insert("session_data", null, cv);
            ret = sessionId >= 0;
            if (ret) {
                Iterator<ContentValues> i = index.iterator();
                while (i.hasNext()) {
                    cv = i.next();
                    cv.put("session_id", sessionId);
                    // The unique index on (session_id, field) makes replace overwrite this tag's
                    // previous value instead of adding a second row.
                    db.replace("session_sorting", null, cv);
                }
                db.setTransactionSuccessful();
            }
            // Without setTransactionSuccessful, ending the transaction rolls back everything
            // written above.
            db.endTransaction();
            return ret;
        } catch (Exception e) {
            Log.e("mds", String.format("Failed to store session %s", session.sessionId.toString()), e);
            // The transaction may already be ended or never begun; failures here are swallowed so
            // the original error decides the result.
            try {
                if (db != null) {
                    db.endTransaction();
                }
            } catch (Exception e2) {
            	// ignore this on purpose
            }
            return false;
        }
    }

    /**
     * Deletes the body and sorting rows before the session row, because their subqueries resolve
     * the guid through the session table and would match nothing once it is gone. The three
     * statements run without a transaction.
     */
    public boolean deleteByGuid(UUID sessionId) {
    	changeCount++;
        try {
        	SQLiteDatabase db = helper.getWritableDatabase();
        	db.execSQL("DELETE FROM session_data WHERE session_id=( SELECT session.session_id FROM session WHERE session.guid=? )", new String[] { sessionId.toString() });
        	db.execSQL("DELETE FROM session_sorting WHERE session_id=( SELECT session.session_id FROM session WHERE session.guid=? )", new String[] { sessionId.toString() });
        	db.execSQL("DELETE FROM session WHERE guid=?", new String[] { sessionId.toString() });
        	return true;
        } catch (Exception e) {
            Log.e("mds", String.format("Failed to set session status for session %s", sessionId.toString()), e);
			return false;
        }	
        
    }
    
	/**
	 * A null iterable deletes every session from all three tables, otherwise only the listed ids.
	 * Returns false after logging if any statement throws.
	 */
	public boolean deleteSessions(Iterable<Long> sessionIds) {
    	changeCount++;
        try {
        	String filter = "";
        	if (sessionIds != null) {
        		StringBuilder sb = new StringBuilder();
	        	sb.append(" WHERE session_id IN ");
	        	appendIdList(sb, sessionIds);
	            filter = sb.toString();
        	}
        	SQLiteDatabase db = helper.getWritableDatabase();
        	db.execSQL("DELETE FROM session" + filter);
        	db.execSQL("DELETE FROM session_data" + filter);
        	db.execSQL("DELETE FROM session_sorting" + filter);
        	
        	return true;
        } catch (Exception e) {
            Log.e("mds", String.format("Failed to delete sessions: %s", sessionIds.toString()), e);
			return false;
        }	
        
    }

    /**
     * Fills a missing status with ACTIVE and clears the flags of SENT and DELETED rows.
     */
    public void normalizeStatuses() {
    	changeCount++;
    	
    	SQLiteDatabase db = helper.getWritableDatabase();
    	ContentValues values = new ContentValues();
    	
    	values.put("status", SessionStatus.ACTIVE.code);
    	db.update("session", values, "status IS NULL", null);

    	values.clear();
    	values.put("flags", 0);
    	db.update("session", values, "status IN (?, ?)", new String[] { SessionStatus.SENT.codeString, SessionStatus.DELETED.codeString });
    }

    /**
     * Collects the ids first, then delegates to deleteSessions; an empty result still yields a
     * valid IN list through appendIdList.
     */
    public void deleteDeleted() {
    	changeCount++;

        ArrayList<Long> sessionIds = new ArrayList<Long>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(
        	"SELECT session_id FROM session WHERE status = ?", 
        	new String[] { SessionStatus.DELETED.codeString });

        while (cursor.moveToNext()) {
        	sessionIds.add(cursor.getLong(0));
        }
        cursor.close();

        deleteSessions(sessionIds);   
    }
    
    /**
     * Removes sent and deleted sessions whose status was stamped more than purge_days days ago.
     */
    public void purgeOldDefault() {
    	
    	// default is 7 days when no preference is set

    	int days = Application.getInstance().getPreferences().getInt("purge_days", 7);
    	SQLiteDatabase db = helper.getWritableDatabase();
    	purgeOld(db, days);
    }
    
    /**
     * With ids, sets the status on those rows; with null ids, every row whose status currently
     * equals notIn gets the new status. Either way flags are cleared, status_timestamp is set, and
     * a purge with the configured days follows. Errors are logged, not thrown.
     */
    public void markSessionsWithStatus(Iterable<Long> sessionIds, SessionStatus status, SessionStatus notIn) {
    	changeCount++;
        try {
        	String filter;
        	String args[];
        	if (sessionIds != null) {
        		StringBuilder sb = new StringBuilder();
	        	sb.append(" WHERE session_id IN ");
	        	appendIdList(sb, sessionIds);
	            filter = sb.toString();
	            args = new String[] { status.codeString };
        	} else {
        		args = new String[] { status.codeString, notIn.codeString };
        		filter = " WHERE status = ?";
        	}
        	SQLiteDatabase db = helper.getWritableDatabase();
        	// STRFTIME('%s','now') yields seconds since the epoch, the same unit purgeOld compares
        	// against.
        	db.execSQL("UPDATE session SET status = ?, flags = 0, status_timestamp = STRFTIME('%s','now')" + filter, args);

        	int days = Application.getInstance().getPreferences().getInt("purge_days", 7);
        	purgeOld(db, days);


        } catch (Exception e) {
            Log.e("mds", String.format("Failed to markSessionsWithStatus for sessions %s", sessionIds.toString()), e);
        }	
    }
    
    /**
     * Marks one session by guid; a purge follows only when purge_days is 0, so for any other
     * setting this path purges nothing.
     */
    public void markSessionWithStatus(UUID sessionGuid, SessionStatus status) {
    	changeCount++;
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL("UPDATE session SET flags = 0, status = ?, status_timestamp=STRFTIME('%s','now') WHERE guid = ?", new String[] { status.codeString, sessionGuid.toString() });

    	int days = Application.getInstance().getPreferences().getInt("purge_days", 7);
    	if (days == 0) {
    		purgeOld(db, days);
    	}
    }

    /**
     * Placeholders are added to selectionArgs in the order they appear in the SQL: the sort field
     * first, then the keyword patterns, then marker and keyword.
     */
    public Cursor query(String statusFilter, String marker, String keyword, String sort, boolean ascending) {
        checkOpen();
        
        // No sort field means newest saved first; _DATE and _TIME also order by saved but keep the
        // requested direction.
        if (sort == null || sort.isEmpty()) {
        	sort = null;
        	ascending = false;
        } else if (sort.equals("_DATE") || sort.equals("_TIME")) {
        	sort = null;
        }
        
        ArrayList<String> selectionArgs = new ArrayList<String>();
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ").append("session_id AS _id, guid, unit_id, created, saved, keys, flags, status");
        if (sort != null) {
            // The sort column is the upper-cased, trimmed value this session stored for the sort
            // field, or null when it has none.
            sql.append(", (")
                .append(" SELECT UPPER(TRIM(value)) FROM session_sorting")
                .append(" WHERE session_sorting.session_id=session.session_id")
                .append(" AND field=?");
            sql.append(" ) AS sort_column");
            selectionArgs.add(sort);
        }

        // The leading 100 keeps the IN list valid when statusFilter holds none of A, S, D; those
        // letters add codes 0, 1 and 2.
        sql.append(" FROM session WHERE status IN( 100");
        if (statusFilter.contains("A")) sql.append(", 0");
        if (statusFilter.contains("S")) sql.append(", 1");
        if (statusFilter.contains("D")) sql.append(", 2");

        sql.append(" )");

        if (keyword != null && !keyword.isEmpty()) {
        	// very simple escaping approach here...
        	String kw = "%" + keyword.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            sql.append(" AND keys LIKE ? ESCAPE '\\'");
            selectionArgs.add(kw);

            // Without a marker the keyword must also occur in some tag value; with one, the marker
            // field must hold exactly the unescaped keyword.
            if (marker == null) {
                sql.append(" AND EXISTS (")
                    .append(" SELECT session_id FROM session_sorting WHERE session_sorting.session_id=session.session_id")
                    .append(" AND value LIKE ? ESCAPE '\\'")
                    .append(" )");
                selectionArgs.add(kw);
            } else {
                sql.append(" AND EXISTS (")
                    .append(" SELECT session_id FROM session_sorting WHERE session_sorting.session_id=session.session_id")
                    .append(" AND field=?")
                    .append(" AND value=?")
                    .append(" )");
                selectionArgs.add(marker);
                selectionArgs.add(keyword);
            }
        }
        
        String direction = ascending ? "ASC" : "DESC";


        if (sort == null) {
        	sql.append(" ORDER BY saved ").append(direction);
        } else {
        	// The cast puts numeric values in numeric order, so ascending gives 9 before 10. Text
        	// without a leading number casts to 0 and ties there, so the text comparison orders
        	// it, then higher session ids come first.
        	sql.append(" ORDER BY CAST( sort_column AS INTEGER ) ").append(direction).append(", sort_column ").append(direction).append(", session_id DESC");
        }

        Cursor cursor = helper.getReadableDatabase().rawQuery(sql.toString(), selectionArgs.toArray(new String[0]));
        return cursor;
    }
    
    /**
     * Returns ACTIVE sessions oldest saved first. flagged restricts to flags 2, otherwise flags 0
     * or 2 are taken, so flags 1 and 3 are left out either way.
     */
    public Cursor queryActive(boolean flagged) {
        checkOpen();
        
        String sql;
        if (flagged) { 
          	sql = "SELECT session_id AS _id, guid, unit_id, created, saved, keys, flags, status FROM session WHERE status = ?" +
            	  " AND flags=2";
        } else {
          	sql = "SELECT session_id AS _id, guid, unit_id, created, saved, keys, flags, status FROM session WHERE status = ?" +
          		  " AND flags IN ( 0, 2 )";
        }

    	sql += " ORDER BY saved ASC";

        Cursor cursor = helper.getReadableDatabase().rawQuery(sql, new String[] { SessionStatus.ACTIVE.codeString });
        return cursor;
    }
    
    public Cursor queryByStatus(SessionStatus status, String keyword, String sort, boolean ascending) {
    	int ordinal = status.ordinal();
    	// Relies on enum declaration order: ordinals 0, 1, 2 pick A, S, D, which query maps to
    	// codes 0, 1, 2.
    	String filter = "ASD".substring(ordinal, ordinal+1);
    	return query(filter, null, keyword, sort, ascending);
    }
    
    public int countByStatus(SessionStatus status) {
    	// Unlike the other queries, this returns 0 on a closed store instead of throwing.
    	if (closed) {
    		return 0;
    	}
    	
        int count = 0;
        Cursor c = null;
        try {
            c = helper.getReadableDatabase().rawQuery(
            	"SELECT COUNT(*) FROM session WHERE status = ?", 
            	new String[] { status.codeString });
            if (c.moveToFirst()) {
                count = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return count;    	
    }

    /**
     * Returns null for an unknown guid, an unknown status code, a decoded session whose id differs
     * from the requested guid, a flag-1 session when rejectFlagged is set without clearFlag, or
     * any exception. With clearFlag, value 1 is removed in the database, e.g. flags 3 becomes 2,
     * and the session is still returned.
     */
    public Session load(ProjectHeader project, UUID sessionGuid, boolean clearFlag, boolean rejectFlagged) {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = helper.getWritableDatabase();
            cursor = db.rawQuery("SELECT session_id, flags, status FROM session WHERE guid=?", new String[] { sessionGuid.toString() });
            int sessionId;
            int flags;
            SessionStatus state;
            if (cursor.moveToFirst()) {
                sessionId = cursor.getInt(cursor.getColumnIndexOrThrow("session_id"));
                flags = cursor.getInt(cursor.getColumnIndexOrThrow("flags"));
                state = SessionStatus.fromCode(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                cursor.close();
            } else {
                throw new Exception("Failed to get session id for guid = " + sessionGuid.toString());
            }

            // The array carries 100 zero bytes after the blob; the input stream starts at the
            // blob's first byte.
            byte[] data = readBlob(db, sessionId, 100);
            ByteArrayInputStream input = new ByteArrayInputStream(data);
            ProtocolReader reader = new ProtocolReader(input);
            Session session = new Session(project, reader);
            session.setState(state);
            if (!session.sessionId.equals(sessionGuid)) return null;

            if ((flags & 1) != 0) {
                if (clearFlag) {
                    int newFlags = flags & 0xFFFFFFFE;
                    db.execSQL("UPDATE session SET flags=? WHERE guid=?", new String[] { 
                        "" + newFlags,
                        sessionGuid.toString() });
                } else if (rejectFlagged) {
                    return null;
                }
            }

            return session;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns the last matching row, which is the only one since guid is uniquely indexed, or null
     * when there is none. It does not check that the store is open.
     */
    public Long getSessionId(UUID guid) {
        Cursor c = helper.getReadableDatabase().rawQuery("SELECT session_id FROM session WHERE guid = ?", new String[] { guid.toString() });
        Long sessionId = null;
        while (c.moveToNext()) {
        	sessionId = c.getLong(0);
        }
        c.close();
        return sessionId;
    }
    
    /**
     * Returns 0 when no session has this guid, the same as a row with no flags set.
     */
    public int getFlags(UUID guid) {
        checkOpen();
        int result = 0;
        Cursor c = null;
        try {
        	SQLiteDatabase db = helper.getReadableDatabase();
            c = db.rawQuery("SELECT flags FROM session WHERE guid=?", new String[] { guid.toString() });
            if (c.moveToFirst()) {
                result = c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return result;
    }
    
    /**
     * Touches only ACTIVE rows. mapped turns flags 0 into 2 and leaves any other value; otherwise
     * 2 becomes 0 and 3 becomes 1. A null iterable applies to every active session.
     */
    public void setFlags(Iterable<Long> sessionIds, boolean mapped) {
        checkOpen();
        changeCount++;
    	StringBuilder sb = new StringBuilder();
    	sb.append("UPDATE session SET flags=");
    	if (mapped) {
            sb.append("( CASE flags WHEN 0 THEN 2 ELSE flags END )");
    	} else {
    		sb.append("( CASE flags WHEN 2 THEN 0 WHEN 3 THEN 1 ELSE flags END )");
    	}
    	sb.append(" WHERE status=").append(SessionStatus.ACTIVE.codeString);
        if (sessionIds != null) {
        	sb.append(" AND session_id IN ");
        	appendIdList(sb, sessionIds);
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        db.execSQL(sb.toString());
    }

    /**
     * Ids are written as literal numbers, not bound, and the list starts with 0 so it stays valid
     * SQL when the iterable is empty: ids 5 and 7 give (0,5,7).
     */
    private static void appendIdList(StringBuilder sb, Iterable<Long> sessionIds) {
        sb.append("(0");
        for (Long sessionId : sessionIds) {
            sb.append(',');
            sb.append(sessionId.longValue());
        }            
        sb.append(")");
    }

    /**
     * code is stored in the status column; codeString is the same number as text for SQL arguments
     * and concatenation.
     */
    public enum SessionStatus {
    	ACTIVE(0),
		SENT(1),
		DELETED(2);
    	
    	private SessionStatus(int code) {
    		this.code = code;
    		this.codeString = String.valueOf(code);
    	}
    	
    	public final int code;
    	public final String codeString;

		/**
		 * Any other code, such as the 99 that purgeOld sets while deleting, throws, which load
		 * turns into a null result.
		 */
		public static SessionStatus fromCode(int code) throws Exception {
			switch(code) {
			case 0: return ACTIVE;
			case 1: return SENT;
			case 2: return DELETED;
			default: throw new Exception();
			}
		}
    }

    /**
     * Throws SQLiteException, so a closed store surfaces as the same exception type a database
     * failure would.
     */
    private void checkOpen() {
        if (closed) {
            throw new SQLiteException("Database is closed.");
        }
    }

    /**
     * Closing happens once; the deleted mark is set even when the store was already closed.
     */
    private void close(boolean deleted) {
        if (!closed) {
        	closed = true;
            helper.close();
        }
        if (deleted) {
            this.deleted = true;
        }
    }
    
    /**
     * Marks expired sent and deleted sessions with 99, then deletes their body, sorting and
     * session rows in one transaction, rolling back if any step throws. The cutoff is the current
     * Unix time in seconds minus days times 86400; 7 days subtracts 604800 seconds.
     */
    private void purgeOld(SQLiteDatabase db, int days) {
    	changeCount++;
        try {
            long ago = (new Date().getTime()/1000) - ((long)days*86400);
            int timestamp = (int)ago; 
            String[] timestampArgs = { Integer.toString(timestamp) };
        	db.execSQL("BEGIN TRANSACTION");
        	// status > 0 covers SENT and DELETED; the strict < keeps sessions stamped in the
        	// cutoff second itself.
        	db.execSQL("UPDATE session SET status = 99 WHERE status > 0 AND status_timestamp < CAST(? AS INT)", timestampArgs);
	    	db.execSQL("DELETE FROM session_data WHERE session_id IN (SELECT session_id FROM session WHERE status = 99)");
	    	db.execSQL("DELETE FROM session_sorting WHERE session_id IN (SELECT session_id FROM session WHERE status = 99)");
	    	db.execSQL("DELETE FROM session WHERE status = 99");
	    	db.execSQL("COMMIT TRANSACTION");
        } catch (Exception e) {
        	Log.e("Database", "Purge sent and deleted sessions failed.", e);
        	try { db.execSQL("ROLLBACK TRANSACTION"); } catch (Exception e2) { }
        }

    }
    
    /**
     * Reads the blob in chunks of at most chunkSize bytes, so no single cursor row has to hold the
     * whole blob. The returned array is prefix bytes longer than the blob, and those trailing bytes
     * stay zero.
     */
    private byte[] readBlob(SQLiteDatabase db, int sessionId, int prefix)
            throws Exception {
        final int chunkSize = 500000;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT length(data) AS len FROM session_data WHERE session_id = ?", new String[] { String
                    .format("%d", sessionId) });
            if (!c.moveToFirst()) { throw new Exception(String.format("Failed to get size of blob for session_id = %s",
                    sessionId)); }
            int len = c.getInt(c.getColumnIndexOrThrow("len"));
            c.close();

            byte[] data = new byte[prefix + len];

            int i = 0;
            // SUBSTR is 1-based, hence i + 1, and the loop advances by the bytes actually
            // returned. A 1,200,000-byte blob is read as 500000, 500000 and 200000 bytes at
            // offsets 0, 500000 and 1000000.
            while (len > 0) {
                int size = len > chunkSize ? chunkSize : len;
                String sql = String.format("SELECT SUBSTR(data,%d,%d) AS partial FROM session_data WHERE session_id = ?", i + 1, size);
                c = db.rawQuery(sql, new String[] { String.format("%d", sessionId) });
                if (!c.moveToFirst()) {
                    throw new Exception(String.format("Failed to get partial blob at offset = %d, size = %d", i, size));
                }
                byte[] partial = c.getBlob(c.getColumnIndexOrThrow("partial"));
                c.close();
                c = null;
                System.arraycopy(partial, 0, data, i, partial.length);
                i += partial.length;
                len -= partial.length;
            }

            return data;
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Recreates every session_sorting row from the session table. Tags without a matching project
     * item are dropped, each session row is wrapped in a CursorRow with the remaining tags, and
     * each non-null entry of its fields array becomes one row. Uses the given database, or the
     * helper's writable one when db is null.
     */
    private void rebuildSorting(SQLiteDatabase db) {
        ArrayList<String> tags = project.getTags();
        if (project instanceof Project) {
            Project fullProject = (Project) project;
            for (int i = 0; i < tags.size(); i++) {
                // i-- after a removal keeps the index on the element that shifted into position i.
                if (fullProject.getItem(tags.get(i)) == null) {
                    tags.remove(i--);
                }
            }
        }
        String[] tagsArray = tags.toArray(new String[] {});
        if (db == null) {
            db = helper.getWritableDatabase();
        }
        db.beginTransaction();
        db.delete("session_sorting", null, null);
        // The SELECT names no status column, so it works in onCreate before addStatusColumn has
        // run.
        Cursor c = db.rawQuery("SELECT session_id AS _id, guid, unit_id, created, saved, keys, flags FROM session ORDER BY saved DESC", null);
        while (c.moveToNext()) {
            CursorRow row = new CursorRow(c, tagsArray, false, false);
            ContentValues cv;
            cv = new ContentValues();
            cv.put("session_id", row.rowId);
            for (int i = 0; i < tagsArray.length; i++) {
                if (row.fields[i] != null) {
                    cv.put("field", tagsArray[i]);
                    cv.put("value", row.fields[i]);
                    db.insert("session_sorting", null, cv);
                }
            }
        }
        c.close();
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private int changeCount;
    
    private final ProjectHeader project;
    private boolean closed;
    private final SessionDatabaseHelper helper;
    private boolean deleted;
    /**
     * Zero-padded and most significant first, so the text columns created and saved sort
     * chronologically under ORDER BY saved. Shared by all instances.
     */
    protected static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /**
     * Example: survey.ppc maps to survey.db; a name without .ppc just gets .db appended.
     */
    private static String databaseFileName(String key) {
        return (key.endsWith(".ppc") ? key.substring(0, key.length() - 4) : key) + ".db";
    }

    /**
     * Schema version 6; the file name comes from databaseFileName, the same mapping delete uses to
     * remove the file.
     */
    private final class SessionDatabaseHelper extends SQLiteOpenHelper {
        public SessionDatabaseHelper(Context context) {
            super(context, databaseFileName(project.getFileName()), null, 6);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the version 1 tables, then applies the later steps in the same order as
            // onUpgrade, so new and upgraded databases reach the same tables.
            db.execSQL("CREATE TABLE session(session_id INTEGER PRIMARY KEY,guid TEXT NOT NULL,unit_id TEXT NOT NULL,created TEXT NOT NULL,saved TEXT NOT NULL,keys TEXT NOT NULL,flags INTEGER NOT NULL)");
            db.execSQL("CREATE UNIQUE INDEX session_by_guid ON session( guid )");
            db.execSQL("CREATE INDEX session_by_saved ON session( saved )");
            db.execSQL("CREATE TABLE session_data(session_id INTEGER PRIMARY KEY,data BLOB NOT NULL)");
            createSortingTable(db);
            migrateSorting(db);
            addStatusColumn(db);
            addStatusTimestampColumn(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each step runs when the stored version is below it, so a version 2 database goes
            // through steps 3 to 6 in order.
            if (oldVersion < 2) {
                db.execSQL("DROP INDEX IF EXISTS session_by_created");
                db.execSQL("CREATE INDEX session_by_saved ON session( saved )");
            }
            if (oldVersion < 3) {
                createSortingTable(db);
            }
            if (oldVersion < 4) {
                migrateSorting(db);
            }
            if (oldVersion < 5) {
            	addStatusColumn(db);
            }
            if (oldVersion < 6) {
            	addStatusTimestampColumn(db);
            }
        }

        private void addStatusTimestampColumn(SQLiteDatabase db) {
        	// Existing rows get 0, which is below any positive purge cutoff.
        	db.execSQL("ALTER TABLE session ADD status_timestamp INTEGER default 0");
		}

		private void addStatusColumn(SQLiteDatabase db) {
            // Existing rows become ACTIVE through the default 0.
            db.execSQL("ALTER TABLE session ADD status INTEGER default 0");
		}

		private void migrateSorting(SQLiteDatabase db) {
            rebuildSorting(db);
        }

        private void createSortingTable(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE session_sorting(session_id INTEGER,field TEXT NOT NULL,value TEXT)");
            db.execSQL("CREATE INDEX session_id ON session_sorting( session_id )");
            // This unique index lets store's replace keep one value per session and tag.
            db.execSQL("CREATE UNIQUE INDEX session_id_and_field ON session_sorting( session_id, field )");
        }
    }
}
