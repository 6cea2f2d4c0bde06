/*
 * Stand-in for LiteOrm's DataBase (see com.litesuits.orm.LiteOrm). A table per class, named after
 * the class, with a column per field that is neither static nor transient (String as TEXT, int,
 * long and boolean as INTEGER); the field "id" is the row id that tells saved objects apart.
 * Values always go to SQLite as bound parameters.
 */
package com.litesuits.orm.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.litesuits.orm.db.assit.QueryBuilder;
import com.litesuits.orm.db.assit.WhereBuilder;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DataBase {
    private static final String ID = "id";
    private final SQLiteDatabase db;
    private final File file;
    private final Set<Class<?>> tables = new HashSet<>();

    public DataBase(SQLiteDatabase db, File file) {
        this.db = db;
        this.file = file;
    }

    public boolean isFile(File other) {
        return file.equals(other) && db.isOpen();
    }

    public <T> ArrayList<T> query(Class<T> claxx) {
        return query(new QueryBuilder<>(claxx));
    }

    public <T> ArrayList<T> query(QueryBuilder<T> builder) {
        Class<T> claxx = builder.getQueryClass();
        ArrayList<T> list = new ArrayList<>();
        try (Cursor cursor = db.query(table(claxx), null, builder.getWhere(), builder.getWhereArgs(),
                null, null, null)) {
            while (cursor.moveToNext()) {
                list.add(read(claxx, cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    /**
     * Inserts an object that has no row yet and sets its id; replaces the row of one that has.
     */
    public long save(Object entity) {
        try {
            Field idField = idField(entity.getClass());
            ContentValues values = new ContentValues();
            for (Field field : columns(entity.getClass())) {
                Object value = field.get(entity);
                if (field.getName().equals(ID) && ((Number) value).longValue() == 0) {
                    continue;
                }
                put(values, field.getName(), value);
            }
            long id = db.insertWithOnConflict(table(entity.getClass()), null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
            if (id != -1) {
                setNumber(idField, entity, id);
            }
            return id;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public int delete(Object entity) {
        try {
            Object id = idField(entity.getClass()).get(entity);
            return db.delete(table(entity.getClass()), ID + "=?", new String[]{String.valueOf(id)});
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public <T> int delete(Collection<T> collection) {
        int count = 0;
        for (T entity : collection) {
            count += delete(entity);
        }
        return count;
    }

    public int delete(WhereBuilder where) {
        return db.delete(table(where.getTableClass()), where.getWhere(), where.getWhereArgs());
    }

    private String table(Class<?> claxx) {
        String name = claxx.getSimpleName();
        if (tables.add(claxx)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
            for (Field field : columns(claxx)) {
                sql.append(field.getName()).append(field.getName().equals(ID)
                        ? " INTEGER PRIMARY KEY AUTOINCREMENT,"
                        : field.getType() == String.class ? " TEXT," : " INTEGER,");
            }
            sql.setCharAt(sql.length() - 1, ')');
            db.execSQL(sql.toString());
        }
        return name;
    }

    private static List<Field> columns(Class<?> claxx) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = claxx; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic()) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static Field idField(Class<?> claxx) {
        for (Field field : columns(claxx)) {
            if (field.getName().equals(ID)) {
                return field;
            }
        }
        throw new IllegalArgumentException(claxx.getName() + " has no field " + ID);
    }

    private static <T> T read(Class<T> claxx, Cursor cursor) throws ReflectiveOperationException {
        Constructor<T> constructor = claxx.getDeclaredConstructor();
        constructor.setAccessible(true);
        T entity = constructor.newInstance();
        for (Field field : columns(claxx)) {
            int i = cursor.getColumnIndex(field.getName());
            if (i < 0 || cursor.isNull(i)) {
                continue;
            }
            Class<?> type = field.getType();
            if (type == String.class) {
                field.set(entity, cursor.getString(i));
            } else if (type == boolean.class || type == Boolean.class) {
                field.set(entity, cursor.getLong(i) != 0);
            } else {
                setNumber(field, entity, cursor.getLong(i));
            }
        }
        return entity;
    }

    private static void setNumber(Field field, Object entity, long n) throws IllegalAccessException {
        if (field.getType() == int.class || field.getType() == Integer.class) {
            field.set(entity, (int) n);
        } else {
            field.set(entity, n);
        }
    }

    private static void put(ContentValues values, String key, Object value) {
        if (value == null) {
            values.putNull(key);
        } else if (value instanceof Boolean) {
            values.put(key, (Boolean) value ? 1 : 0);
        } else if (value instanceof Number) {
            values.put(key, ((Number) value).longValue());
        } else {
            values.put(key, value.toString());
        }
    }

    /**
     * A where value as SQLite compares it with what put stored.
     */
    public static String toArg(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        return String.valueOf(value);
    }
}
