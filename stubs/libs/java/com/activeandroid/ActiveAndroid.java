/*
 * Maps each Model class to a SQLite table by reflection and creates each table at most once per
 * process, tracked in the tables set. Model, From and query all go through the same helper.
 */
package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for ActiveAndroid (an ORM over Android's SQLite, not served by any registry), with the
 * members the SDK calls. One table per Model class, named after the class, with an "_id" key and
 * one column per field of a plain type (text, number, boolean, enum by name, another Model by its
 * id); other fields (lists, objects) are not stored. Values always go to SQLite as parameters.
 */
public final class ActiveAndroid {

    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> tables = new HashSet<>();

    public static synchronized void initialize(Context context, List<Class<? extends Model>> modelClasses) {
        if (helper == null) {
            helper = new SQLiteOpenHelper(context.getApplicationContext(), "ActiveAndroid.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        for (Class<? extends Model> cls : modelClasses) {
            table(cls);
        }
    }

    public static void beginTransaction() {
        database().beginTransaction();
    }

    public static void setTransactionSuccessful() {
        database().setTransactionSuccessful();
    }

    public static void endTransaction() {
        database().endTransaction();
    }

    public static SQLiteDatabase database() {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize was not called");
        }
        return helper.getWritableDatabase();
    }

    /**
     * The table of cls, created on first use.
     */
    public static synchronized String table(Class<?> cls) {
        String name = cls.getSimpleName();
        if (tables.add(cls)) {
            // The key column here is _id, whereas ActiveAndroid's default key column is named Id.
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (_id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(cls)) {
                Class<?> t = field.getType();
                String type = t == String.class || t.isEnum() ? "TEXT"
                        : t == double.class || t == Double.class || t == float.class || t == Float.class ? "REAL" : "INTEGER";
                sql.append(", ").append(field.getName()).append(' ').append(type);
            }
            database().execSQL(sql.append(')').toString());
        }
        return name;
    }

    static List<Field> columns(Class<?> cls) {
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = cls; c != null && c != Model.class && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                int mod = field.getModifiers();
                // Every non-static, non-transient field of a plain type becomes a column, and the
                // table is named by the simple class name. ActiveAndroid maps only fields
                // annotated with @Column, and takes the name from @Table.
                if (!Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !field.isSynthetic() && storable(field.getType())) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
        return fields;
    }

    private static boolean storable(Class<?> t) {
        return t.isPrimitive() || t == String.class || Number.class.isAssignableFrom(t) || t == Boolean.class
                || t.isEnum() || Model.class.isAssignableFrom(t);
    }

    static ContentValues values(Model model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            Object value = field.get(model);
            if (value instanceof Model) {
                value = ((Model) value).getId();
            } else if (value instanceof Enum) {
                value = ((Enum<?>) value).name();
            } else if (value instanceof Boolean) {
                value = (Boolean) value ? 1 : 0;
            } else if (value instanceof Character) {
                value = (int) (Character) value;
            }
            if (value == null) {
                values.putNull(field.getName());
            } else if (value instanceof String) {
                values.put(field.getName(), (String) value);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(field.getName(), ((Number) value).doubleValue());
            } else {
                values.put(field.getName(), ((Number) value).longValue());
            }
        }
        return values;
    }

    /**
     * Runs a query on cls's table and builds one model per row.
     */
    public static <T extends Model> List<T> query(Class<T> cls, String where, String[] args, String orderBy, String limit) {
        List<T> result = new ArrayList<>();
        try (Cursor cursor = database().query(table(cls), null, where, args, null, null, orderBy, limit)) {
            while (cursor.moveToNext()) {
                result.add(load(cls, cursor));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot load " + cls.getName(), e);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T extends Model> T load(Class<T> cls, Cursor cursor) throws ReflectiveOperationException {
        java.lang.reflect.Constructor<T> constructor = cls.getDeclaredConstructor();
        constructor.setAccessible(true);
        T model = constructor.newInstance();
        model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("_id")));
        for (Field field : columns(cls)) {
            int i = cursor.getColumnIndex(field.getName());
            if (i < 0 || cursor.isNull(i)) {
                continue;
            }
            Class<?> t = field.getType();
            if (t == String.class) {
                field.set(model, cursor.getString(i));
            } else if (t.isEnum()) {
                field.set(model, Enum.valueOf((Class<Enum>) t, cursor.getString(i)));
            } else if (Model.class.isAssignableFrom(t)) {
                List<? extends Model> linked = query((Class<? extends Model>) t, "_id = ?", new String[]{cursor.getString(i)}, null, "1");
                field.set(model, linked.isEmpty() ? null : linked.get(0));
            } else if (t == boolean.class || t == Boolean.class) {
                field.set(model, cursor.getLong(i) != 0);
            } else if (t == double.class || t == Double.class) {
                field.set(model, cursor.getDouble(i));
            } else if (t == float.class || t == Float.class) {
                field.set(model, (float) cursor.getDouble(i));
            } else if (t == long.class || t == Long.class) {
                field.set(model, cursor.getLong(i));
            } else if (t == short.class || t == Short.class) {
                field.set(model, cursor.getShort(i));
            } else if (t == byte.class || t == Byte.class) {
                field.set(model, (byte) cursor.getInt(i));
            } else if (t == char.class || t == Character.class) {
                field.set(model, (char) cursor.getInt(i));
            } else {
                field.set(model, cursor.getInt(i));
            }
        }
        return model;
    }
}
