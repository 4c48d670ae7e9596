package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ActiveAndroid's From (see com.activeandroid.ActiveAndroid): the table of a Select
 * or a Delete, its conditions ("col = ?" with the values as parameters) and its order.
 */
public final class From {

    private final Class<? extends Model> table;
    private final boolean delete;
    private final StringBuilder where = new StringBuilder();
    private final List<String> args = new ArrayList<>();
    private String orderBy;

    From(Class<? extends Model> table, boolean delete) {
        this.table = table;
        this.delete = delete;
    }

    /**
     * Adds a condition; several are joined with AND.
     */
    public From where(String clause, Object... values) {
        where.append(where.length() == 0 ? "(" : " AND (").append(clause).append(')');
        for (Object value : values) {
            args.add(value == null ? null : String.valueOf(value));
        }
        return this;
    }

    public From orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    /**
     * The matching models of a Select; a Delete removes the matching rows and returns null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String clause = where.length() == 0 ? null : where.toString();
        String[] values = args.toArray(new String[0]);
        if (delete) {
            ActiveAndroid.database().delete(ActiveAndroid.table(table), clause, values);
            return null;
        }
        return (List<T>) ActiveAndroid.query(table, clause, values, orderBy, null);
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> T executeSingle() {
        List<T> rows = (List<T>) ActiveAndroid.query(table, where.length() == 0 ? null : where.toString(),
                args.toArray(new String[0]), orderBy, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
