/*
 * Maps an entity class to one SQLite table through reflection. init creates the table from the
 * non-static fields and records column-to-field pairs, which every later call reuses. insert and
 * update write an entity's non-null fields as text. update, delete and query turn a sample entity
 * into an AND of equalities, binding each set field as an argument, and query rebuilds entities
 * row by row. init must run before any other call.
 */
package com.pingan.datalib.database.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pingan.datalib.database.annotation.DbField;
import com.pingan.datalib.database.annotation.DbTable;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 实体类与表的映射：表名取 @DbTable，列名取 @DbField，没有注解时用类名/字段名。
 * String 存为 TEXT，Long 为 BIGINT，Integer 为 INTEGER，Double 为 DOUBLE；条件是实体中不为 null 的字段（基本类型字段不为默认值），值都作为参数传入。
 */
public class BaseDao<T> implements IBaseDao<T> {
    private SQLiteDatabase database;
    private Class<T> entityClass;
    private String tableName;
    /** 列名 -> 字段 */
    private final Map<String, Field> columns = new LinkedHashMap<>();

    public BaseDao() {
    }

    public boolean init(SQLiteDatabase database, Class<T> entityClass) {
        this.database = database;
        this.entityClass = entityClass;
        DbTable table = entityClass.getAnnotation(DbTable.class);
        tableName = table != null ? table.value() : entityClass.getSimpleName();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + tableName + " (");
        // Columns follow the order getDeclaredFields returns. The LinkedHashMap keeps that order
        // for later value and row mapping.
        for (Field field : entityClass.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                continue;
            }
            // Lets values and row read and write private fields without further access checks.
            field.setAccessible(true);
            DbField dbField = field.getAnnotation(DbField.class);
            String column = dbField != null ? dbField.value() : field.getName();
            sql.append(columns.isEmpty() ? "" : ", ").append(column).append(' ').append(sqlType(field.getType()));
            columns.put(column, field);
        }
        database.execSQL(sql.append(')').toString());
        // Always returns true; an invalid statement throws from execSQL instead.
        return true;
    }

    /**
     * The boxed and primitive forms of a type map to the same SQL type; anything else, including
     * boolean, is stored as TEXT.
     */
    private static String sqlType(Class<?> type) {
        if (type == Long.class || type == long.class) return "BIGINT";
        if (type == Integer.class || type == int.class) return "INTEGER";
        if (type == Double.class || type == double.class) return "DOUBLE";
        return "TEXT";
    }

    /** 实体中不为 null 的字段；作为条件时，基本类型字段为默认值（0、false）视为未设置 */
    private ContentValues values(T entity, boolean condition) {
        ContentValues values = new ContentValues();
        for (Map.Entry<String, Field> column : columns.entrySet()) {
            try {
                Field field = column.getValue();
                Object value = field.get(entity);
                // Array.newInstance(type, 1) holds the zero value of a primitive type. So an int
                // field of 0 or a boolean of false is left out of a condition, but still written
                // by insert and update.
                if (value != null && !(condition && field.getType().isPrimitive()
                        && value.equals(Array.get(Array.newInstance(field.getType(), 1), 0)))) {
                    // Every value is stored as its string form (Long 42 as "42"), and SQLite's
                    // column affinity handles conversion.
                    values.put(column.getKey(), String.valueOf(value));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return values;
    }

    private static String whereClause(ContentValues where) {
        StringBuilder clause = new StringBuilder();
        for (String column : where.keySet()) {
            clause.append(clause.length() == 0 ? "" : " AND ").append(column).append(" = ?");
        }
        // An empty condition yields null, which makes SQLite's update, delete and query act on
        // every row.
        return clause.length() == 0 ? null : clause.toString();
    }

    /**
     * Arguments come out in the same key order that whereClause walks, so each ? lines up with its
     * value.
     */
    private static String[] whereArgs(ContentValues where) {
        List<String> args = new ArrayList<>();
        for (String column : where.keySet()) {
            args.add(where.getAsString(column));
        }
        return args.toArray(new String[0]);
    }

    @Override
    public long insert(T entity) {
        // Returns the new row id, or -1 when SQLite reports a failure.
        return database.insert(tableName, null, values(entity, false));
    }

    @Override
    public long update(T entity, T where) {
        ContentValues condition = values(where, true);
        // Returns the number of rows changed. Null fields in entity leave those columns unchanged.
        return database.update(tableName, values(entity, false), whereClause(condition), whereArgs(condition));
    }

    @Override
    public int delete(T where) {
        ContentValues condition = values(where, true);
        return database.delete(tableName, whereClause(condition), whereArgs(condition));
    }

    @Override
    public List<T> query(T where) {
        return query(where, null, null, null);
    }

    @Override
    public List<T> query(T where, String orderBy, Integer startIndex, Integer limit) {
        ContentValues condition = values(where, true);
        // Example: startIndex 20 with limit 10 gives "20,10". A null startIndex counts as 0, and a
        // startIndex without a limit is ignored.
        String limitClause = limit == null ? null : (startIndex == null ? 0 : startIndex) + "," + limit;
        List<T> result = new ArrayList<>();
        // try-with-resources closes the cursor even when mapping a row throws.
        try (Cursor cursor = database.query(tableName, null, whereClause(condition), whereArgs(condition),
                null, null, orderBy, limitClause)) {
            while (cursor.moveToNext()) {
                result.add(row(cursor));
            }
        }
        return result;
    }

    private T row(Cursor cursor) {
        try {
            // The entity class needs an accessible no-argument constructor.
            T entity = entityClass.newInstance();
            for (Map.Entry<String, Field> column : columns.entrySet()) {
                int index = cursor.getColumnIndex(column.getKey());
                // NULL cells, and columns missing from the result, leave the field at its default
                // value.
                if (index < 0 || cursor.isNull(index)) {
                    continue;
                }
                Field field = column.getValue();
                Class<?> type = field.getType();
                if (type == Long.class || type == long.class) {
                    field.set(entity, cursor.getLong(index));
                } else if (type == Integer.class || type == int.class) {
                    field.set(entity, cursor.getInt(index));
                } else if (type == Double.class || type == double.class) {
                    field.set(entity, cursor.getDouble(index));
                } else {
                    field.set(entity, cursor.getString(index));
                }
            }
            return entity;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
