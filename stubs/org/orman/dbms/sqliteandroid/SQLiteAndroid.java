// Stands in for the ORMAN mapper's SQLiteAndroid (a small replacement written from the app's calls).
package org.orman.dbms.sqliteandroid;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteQuery;
import android.database.sqlite.SQLiteStatement;

import org.orman.dbms.Database;
import org.orman.dbms.QueryExecutionContainer;
import org.orman.dbms.ResultList;
import org.orman.sql.Query;
import org.orman.util.logging.Log;

/**
 * One connection to the app database file in the usual database folder, shared by all threads
 * (SQLiteDatabase does its own locking). Opening never drops anything and only stamps the version
 * of a new file (version 0); an existing file keeps its version for its own upgrade helper.
 */
public class SQLiteAndroid implements Database, QueryExecutionContainer {

    private final SQLiteDatabase db;

    public SQLiteAndroid(Context context, String name, int version) {
        db = context.openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
        if (db.getVersion() == 0) {
            db.setVersion(version);
        }
    }

    @Override
    public QueryExecutionContainer getExecuter() {
        return this;
    }

    @Override
    public void closeConnection() {
        db.close();
    }

    @Override
    public ResultList executeForResultList(final Query query) {
        Log.debug(query.toString());
        Cursor c = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase d, SQLiteCursorDriver driver, String editTable,
                    SQLiteQuery q) {
                bind(q, query.getArgs());
                return new SQLiteCursor(driver, editTable, q);
            }
        }, query.getSql(), null, null);
        try {
            String[] names = c.getColumnNames();
            boolean[] bools = new boolean[names.length];
            for (int i = 0; i < names.length; i++) {
                bools[i] = isBooleanField(query.getType(), names[i]);
            }
            ResultList list = new ResultList(names);
            while (c.moveToNext()) {
                String[] values = new String[names.length];
                for (int i = 0; i < names.length; i++) {
                    values[i] = text(c, i, bools[i]);
                }
                list.addRow(values);
            }
            return list;
        } finally {
            c.close();
        }
    }

    @Override
    public int executeOnly(Query query) {
        Log.debug(query.toString());
        SQLiteStatement st = db.compileStatement(query.getSql());
        try {
            bind(st, query.getArgs());
            return st.executeUpdateDelete();
        } finally {
            st.close();
        }
    }

    @Override
    public long executeForInsertId(Query query) {
        Log.debug(query.toString());
        SQLiteStatement st = db.compileStatement(query.getSql());
        try {
            bind(st, query.getArgs());
            return st.executeInsert();
        } finally {
            st.close();
        }
    }

    // Typed binding: Long/Integer as INTEGER, Double/Float as REAL, Boolean as 1/0, null as NULL.
    private static void bind(SQLiteProgram p, Object[] args) {
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                DatabaseUtils.bindObjectToProgram(p, i + 1, args[i]);
            }
        }
    }

    // REAL is read as a double and printed in full (Cursor.getString would round it); a 1/0 in a
    // column mapped to a boolean field reads as "true"/"false".
    private static String text(Cursor c, int i, boolean bool) {
        switch (c.getType(i)) {
            case Cursor.FIELD_TYPE_NULL:
                return null;
            case Cursor.FIELD_TYPE_INTEGER:
                return bool ? String.valueOf(c.getLong(i) != 0) : String.valueOf(c.getLong(i));
            case Cursor.FIELD_TYPE_FLOAT:
                return bool ? String.valueOf(c.getDouble(i) != 0) : String.valueOf(c.getDouble(i));
            default:
                return c.getString(i);
        }
    }

    private static boolean isBooleanField(Class<?> type, String column) {
        try {
            return type != null && type.getField(column).getType() == boolean.class;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }
}
