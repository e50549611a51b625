// Small stand-in for the ActiveAndroid ORM, written for this project from the calls in src/main/java.
package com.activeandroid.util;

public final class ReflectionUtils {

    private ReflectionUtils() {
    }

    /**
     * Reads the field of the given name that type declares, from object. Returns null when the
     * field does not exist, object is null or the field cannot be read.
     */
    public static Object getPrivateField(Class<?> type, Object object, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);

            return field.get(object);
        } catch (Exception e) {
            return null;
        }
    }
}
