/*
 * Saves and loads a model object through the share module's preferences by reflection. fields()
 * picks the model class's own declared fields, without static, synthetic or inherited ones, and
 * makes them accessible. Each field goes under the key that key() builds. boolean fields are
 * stored as booleans and every other field as a String, so a model may only hold boolean and
 * String fields. queryModel builds a new instance with the no-argument constructor and fills it
 * from the same keys; getShareModel just calls it.
 */
package com.calsalio.share.db;

import android.content.Context;

import com.calsalio.share.helper.PreferenceUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores the share configuration models (model.config) in the share module's preferences: each
 * field under "ModelName.field". A model that was never saved reads back with every switch off and
 * no order ids.
 */
public class HetShareDBHelper {

    public static void saveModel(Context context, Object model) {
        for (Field field : fields(model.getClass())) {
            String key = key(model.getClass(), field);
            try {
                if (field.getType() == boolean.class) {
                    PreferenceUtils.putBoolean(context, key, field.getBoolean(model));
                } else {
                    // A field that is neither boolean nor String makes this cast throw
                    // ClassCastException.
                    PreferenceUtils.putString(context, key, (String) field.get(model));
                }
            } catch (IllegalAccessException e) {
                // Access failures become an unchecked IllegalStateException, so a save can stop
                // partway with some fields already written.
                throw new IllegalStateException(e);
            }
        }
    }

    public static <T> T queryModel(Context context, Class<T> modelClass) {
        try {
            // Needs an accessible no-argument constructor; otherwise the exception below is
            // thrown.
            T model = modelClass.newInstance();
            for (Field field : fields(modelClass)) {
                String key = key(modelClass, field);
                if (field.getType() == boolean.class) {
                    field.setBoolean(model, PreferenceUtils.getBoolean(context, key));
                } else {
                    field.set(model, PreferenceUtils.getString(context, key));
                }
            }
            return model;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static <T> T getShareModel(Context context, Class<T> modelClass) {
        return queryModel(context, modelClass);
    }

    private static List<Field> fields(Class<?> modelClass) {
        List<Field> fields = new ArrayList<>();
        for (Field field : modelClass.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && !field.isSynthetic()) {
                // Lets private fields be read and written without the model having getters or
                // setters.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String key(Class<?> modelClass, Field field) {
        // For a class named ShareConfig and a field named wxOn this gives "ShareConfig.wxOn"; two
        // classes with the same simple name in different packages share keys.
        return modelClass.getSimpleName() + "." + field.getName();
    }
}
