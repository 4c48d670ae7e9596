package com.calsalio.basic.base.util;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * Makes the object's generic type argument (a presenter, say) through its no-arg constructor.
 */
public class TUtil {

    /**
     * Instantiates type argument {@code index} of the nearest generic superclass of {@code o}, or
     * returns null when there is none or it can't be made (an abstract class, say).
     */
    @SuppressWarnings("unchecked")
    public static <T> T getT(Object o, int index) {
        Class<?> cls = o.getClass();
        while (cls != null && !(cls.getGenericSuperclass() instanceof ParameterizedType)) {
            cls = cls.getSuperclass();
        }
        if (cls == null) {
            return null;
        }
        Type type = ((ParameterizedType) cls.getGenericSuperclass()).getActualTypeArguments()[index];
        if (!(type instanceof Class)) {
            return null;
        }
        try {
            return ((Class<T>) type).newInstance();
        } catch (InstantiationException | IllegalAccessException | ClassCastException e) {
            return null;
        }
    }
}
