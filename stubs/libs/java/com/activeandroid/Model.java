package com.activeandroid;

/**
 * Stand-in for ActiveAndroid's Model (see ActiveAndroid): a row of its class's table.
 */
public abstract class Model {

    private transient Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the model, or updates its row once it has one; returns its id.
     */
    public final Long save() {
        try {
            String table = ActiveAndroid.table(getClass());
            if (mId == null) {
                mId = ActiveAndroid.database().insertOrThrow(table, null, ActiveAndroid.values(this));
            } else {
                ActiveAndroid.database().update(table, ActiveAndroid.values(this), "_id = ?", new String[]{String.valueOf(mId)});
            }
            return mId;
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public final void delete() {
        if (mId != null) {
            ActiveAndroid.database().delete(ActiveAndroid.table(getClass()), "_id = ?", new String[]{String.valueOf(mId)});
            mId = null;
        }
    }
}
