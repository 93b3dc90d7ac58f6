/*
 * Wraps SQLiteDatabase query, insert, replace, update, delete and execSQL calls in timing spans.
 * Each wrapper gets a trace id from TraceSettings.newTraceId and starts a span named after the
 * operation, always with the fixed arguments 4 and 0L. It then makes the identical database call,
 * ends the span under the same id and name, and returns the database result unchanged. The id
 * lives only in a local variable shared by the two span calls. endSpan is reached only on a normal
 * return, except in insertOrThrow and replaceOrThrow, which also end the span before rethrowing a
 * SQLException.
 */
package com.ixreza.agent.android.instrumentation;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.os.CancellationSignal;

import com.ixreza.trace.TraceSettings;

public class SQLiteInstrumentation {

    /**
     * Seven-argument query form. The span covers only the query call itself, so rows read later
     * from the returned cursor fall outside it.
     */
    public static Cursor query(SQLiteDatabase sqLiteDatabase, String table, String[] columns, String selection,
                               String[] selectionArgs, String groupBy, String having, String orderBy){
        String tn = TraceSettings.newTraceId();
        Cursor cursor;
        TraceSettings.startSpan(tn,"SQLiteDatabase/query", 4, 0L);
        cursor = sqLiteDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
        TraceSettings.endSpan(tn,"SQLiteDatabase/query");
        return cursor;
    }

    /**
     * Same as the form above with limit added; limit is passed through exactly as given.
     */
    public static Cursor query(SQLiteDatabase sqLiteDatabase, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
        String tn = TraceSettings.newTraceId();
        Cursor cursor;
        TraceSettings.startSpan(tn,"SQLiteDatabase/query", 4, 0L);
        cursor = sqLiteDatabase.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        TraceSettings.endSpan(tn,"SQLiteDatabase/query");
        return cursor;
    }

    /**
     * The distinct flag leads the argument list here, as it does in SQLiteDatabase's own overload.
     */
    public static Cursor query(SQLiteDatabase sqLiteDatabase, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit){
        String tn = TraceSettings.newTraceId();
        Cursor cursor;
        TraceSettings.startSpan(tn,"SQLiteDatabase/query", 4, 0L);
        cursor = sqLiteDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
        TraceSettings.endSpan(tn,"SQLiteDatabase/query");
        return cursor;
    }

    /**
     * The cancellation signal is forwarded to the database. If cancellation makes the call throw,
     * the exception propagates and no endSpan call follows.
     */
    public static Cursor query(SQLiteDatabase sqLiteDatabase, boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit, CancellationSignal cancellationSignal){
        String tn = TraceSettings.newTraceId();
        Cursor cursor;
        TraceSettings.startSpan(tn,"SQLiteDatabase/query", 4, 0L);
        cursor = sqLiteDatabase.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit, cancellationSignal);
        TraceSettings.endSpan(tn,"SQLiteDatabase/query");
        return cursor;
    }

    /**
     * The span is named rawQuery instead of query, so raw SQL reads are reported apart from
     * builder-style queries.
     */
    public static Cursor rawQuery(SQLiteDatabase sqLiteDatabase, String sql, String[] selectionArgs){
        String tn = TraceSettings.newTraceId();
        Cursor cursor;
        TraceSettings.startSpan(tn,"SQLiteDatabase/rawQuery", 4, 0L);
        cursor = sqLiteDatabase.rawQuery(sql,selectionArgs);
        TraceSettings.endSpan(tn,"SQLiteDatabase/rawQuery");
        return cursor;
    }

    /**
     * Same as the form above with the cancellation signal forwarded; the span name is shared with
     * it.
     */
    public static Cursor rawQuery(SQLiteDatabase sqLiteDatabase, String sql, String[] selectionArgs,CancellationSignal cancellationSignal){
        String tn = TraceSettings.newTraceId();
        Cursor cursor;
        TraceSettings.startSpan(tn,"SQLiteDatabase/rawQuery", 4, 0L);
        cursor = sqLiteDatabase.rawQuery(sql,selectionArgs,cancellationSignal);
        TraceSettings.endSpan(tn,"SQLiteDatabase/rawQuery");
        return cursor;
    }

    /**
     * Whatever cursor factory is given goes straight to SQLiteDatabase. This variant and the next
     * both report under the queryWithFactory span name.
     */
    public static Cursor queryWithFactory(SQLiteDatabase sqLiteDatabase, SQLiteDatabase.CursorFactory cursorFactory,
                                          boolean distinct, String table, String[] columns,
                                          String selection, String[] selectionArgs,
                                          String groupBy, String having,
                                          String orderBy, String limit,
                                          CancellationSignal cancellationSignal){
        String tn = TraceSettings.newTraceId();
        Cursor cursor;
        TraceSettings.startSpan(tn,"SQLiteDatabase/queryWithFactory", 4, 0L);
        cursor = sqLiteDatabase.queryWithFactory(cursorFactory,distinct,table,columns,selection,selectionArgs,groupBy,having,orderBy,limit,cancellationSignal);
        TraceSettings.endSpan(tn,"SQLiteDatabase/queryWithFactory");
        return cursor;
    }

    /**
     * Same as the form above without a cancellation signal, with the arguments forwarded in the
     * same order.
     */
    public static Cursor queryWithFactory(SQLiteDatabase sqLiteDatabase, SQLiteDatabase.CursorFactory cursorFactory,
                                          boolean distinct, String table, String[] columns,
                                          String selection, String[] selectionArgs,
                                          String groupBy, String having,
                                          String orderBy, String limit){
        String tn = TraceSettings.newTraceId();
        Cursor cursor;
        TraceSettings.startSpan(tn,"SQLiteDatabase/queryWithFactory", 4, 0L);
        cursor = sqLiteDatabase.queryWithFactory(cursorFactory,distinct,table,columns,selection,selectionArgs,groupBy,having,orderBy,limit);
        TraceSettings.endSpan(tn,"SQLiteDatabase/queryWithFactory");
        return cursor;
    }

    /**
     * The editTable argument is forwarded as is, and the span is named after rawQueryWithFactory.
     */
    public static Cursor rawQueryWithFactory(SQLiteDatabase sqLiteDatabase, SQLiteDatabase.CursorFactory cursorFactory,
                                             String sql, String[] selectionArgs,
                                             String editTable){
        String tn = TraceSettings.newTraceId();
        Cursor cursor;
        TraceSettings.startSpan(tn,"SQLiteDatabase/rawQueryWithFactory", 4, 0L);
        cursor = sqLiteDatabase.rawQueryWithFactory(cursorFactory,sql,selectionArgs,editTable);
        TraceSettings.endSpan(tn,"SQLiteDatabase/rawQueryWithFactory");
        return cursor;
    }

    /**
     * Same as the form above with a cancellation signal; the two share one span name.
     */
    public static Cursor rawQueryWithFactory(SQLiteDatabase sqLiteDatabase, SQLiteDatabase.CursorFactory cursorFactory,
                                             String sql, String[] selectionArgs,
                                             String editTable, CancellationSignal cancellationSignal){
        String tn = TraceSettings.newTraceId();
        Cursor cursor;
        TraceSettings.startSpan(tn,"SQLiteDatabase/rawQueryWithFactory", 4, 0L);
        cursor = sqLiteDatabase.rawQueryWithFactory(cursorFactory,sql,selectionArgs,editTable,cancellationSignal);
        TraceSettings.endSpan(tn,"SQLiteDatabase/rawQueryWithFactory");
        return cursor;
    }

    /**
     * SQLiteDatabase.insert reports failure by returning -1 instead of throwing, so the span is
     * ended and the -1 reaches the caller unchanged.
     */
    public static long insert(SQLiteDatabase sqLiteDatabase, String table, String nullColumnHack,
                              ContentValues values){
        String tn = TraceSettings.newTraceId();
        long insert;
        TraceSettings.startSpan(tn,"SQLiteDatabase/insert", 4, 0L);
        insert = sqLiteDatabase.insert(table, nullColumnHack, values);
        TraceSettings.endSpan(tn,"SQLiteDatabase/insert");
        return insert;
    }

    /**
     * The catch only ends the span and rethrows the same exception object, so the caller sees the
     * SQLException exactly as it would without the wrapper.
     */
    public static long insertOrThrow(SQLiteDatabase sqLiteDatabase, String table, String nullColumnHack,
                                              ContentValues values) throws SQLException {
        String tn = TraceSettings.newTraceId();
        long insertOrThrow;
        TraceSettings.startSpan(tn,"SQLiteDatabase/insertOrThrow", 4, 0L);
        try {
            insertOrThrow = sqLiteDatabase.insertOrThrow(table, nullColumnHack, values);
        }catch (SQLException throwable){
            TraceSettings.endSpan(tn,"SQLiteDatabase/insertOrThrow");
            throw throwable;
        }
        TraceSettings.endSpan(tn,"SQLiteDatabase/insertOrThrow");
        return insertOrThrow;
    }

    /**
     * The conflict algorithm value is passed through without being checked.
     */
    public static long insertWithOnConflict(SQLiteDatabase sqLiteDatabase, String table, String nullColumnHack,
                                                     ContentValues initialValues, int conflictAlgorithm){
        String tn = TraceSettings.newTraceId();
        long insertWithOnConflict;
        TraceSettings.startSpan(tn,"SQLiteDatabase/insertWithOnConflict", 4, 0L);
        insertWithOnConflict = sqLiteDatabase.insertWithOnConflict(table, nullColumnHack, initialValues, conflictAlgorithm);
        TraceSettings.endSpan(tn,"SQLiteDatabase/insertWithOnConflict");
        return insertWithOnConflict;
    }

    /**
     * Like insert, the returned row id or -1 is passed back untouched.
     */
    public static long replace(SQLiteDatabase sqLiteDatabase, String table, String nullColumnHack,
                               ContentValues values){
        String tn = TraceSettings.newTraceId();
        long replace;
        TraceSettings.startSpan(tn,"SQLiteDatabase/replace", 4, 0L);
        replace = sqLiteDatabase.replace(table, nullColumnHack, values);
        TraceSettings.endSpan(tn,"SQLiteDatabase/replace");
        return replace;
    }

    /**
     * Mirrors insertOrThrow: the span is ended on both the success path and the SQLException path.
     */
    public static long replaceOrThrow(SQLiteDatabase sqLiteDatabase, String table, String nullColumnHack,
                                               ContentValues initialValues) throws SQLException {
        String tn = TraceSettings.newTraceId();
        long replaceOrThrow;
        TraceSettings.startSpan(tn,"SQLiteDatabase/replaceOrThrow", 4, 0L);
        try {
            replaceOrThrow = sqLiteDatabase.replaceOrThrow(table, nullColumnHack, initialValues);
        }catch (SQLException throwable){
            TraceSettings.endSpan(tn,"SQLiteDatabase/replaceOrThrow");
            throw throwable;
        }
        TraceSettings.endSpan(tn,"SQLiteDatabase/replaceOrThrow");
        return replaceOrThrow;
    }

    /**
     * Returns the number of rows the database reports as deleted.
     */
    public static int delete(SQLiteDatabase sqLiteDatabase, String table, String whereClause,
                             String[] whereArgs){
        String tn = TraceSettings.newTraceId();
        int delete;
        TraceSettings.startSpan(tn,"SQLiteDatabase/delete", 4, 0L);
        delete = sqLiteDatabase.delete(table, whereClause, whereArgs);
        TraceSettings.endSpan(tn,"SQLiteDatabase/delete");
        return delete;
    }

    /**
     * Returns the number of rows the database reports as updated.
     */
    public static int update(SQLiteDatabase sqLiteDatabase, String table, ContentValues values, String whereClause,
                                      String[] whereArgs){
        String tn = TraceSettings.newTraceId();
        int update;
        TraceSettings.startSpan(tn,"SQLiteDatabase/update", 4, 0L);
        update = sqLiteDatabase.update(table, values, whereClause, whereArgs);
        TraceSettings.endSpan(tn,"SQLiteDatabase/update");
        return update;
    }

    /**
     * Same as update with the conflict algorithm forwarded, under its own span name.
     */
    public static int updateWithOnConflict(SQLiteDatabase sqLiteDatabase, String table, ContentValues values, String whereClause,
                                                      String[] whereArgs, int conflictAlgorithm){
        String tn = TraceSettings.newTraceId();
        int updateWithOnConflict;
        TraceSettings.startSpan(tn,"SQLiteDatabase/updateWithOnConflict", 4, 0L);
        updateWithOnConflict = sqLiteDatabase.updateWithOnConflict(table, values, whereClause, whereArgs, conflictAlgorithm);
        TraceSettings.endSpan(tn,"SQLiteDatabase/updateWithOnConflict");
        return updateWithOnConflict;
    }


    /**
     * Both execSQL overloads report under one span name, so calls with and without bind arguments
     * are not told apart.
     */
    public static void execSQL(SQLiteDatabase sqLiteDatabase, String sql) throws SQLException {
        String tn = TraceSettings.newTraceId();
        TraceSettings.startSpan(tn,"SQLiteDatabase/execSQL", 4, 0L);
        sqLiteDatabase.execSQL(sql);
        TraceSettings.endSpan(tn,"SQLiteDatabase/execSQL");
    }
    /**
     * The bind arguments are handed to the database without being inspected or copied here.
     */
    public static void execSQL(SQLiteDatabase sqLiteDatabase, String sql, Object[] bindArgs)
            throws SQLException {
        String tn = TraceSettings.newTraceId();
        TraceSettings.startSpan(tn,"SQLiteDatabase/execSQL", 4, 0L);
        sqLiteDatabase.execSQL(sql,bindArgs);
        TraceSettings.endSpan(tn,"SQLiteDatabase/execSQL");
    }




}
