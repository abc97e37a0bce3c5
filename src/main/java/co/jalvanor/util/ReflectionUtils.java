/*
 * Reads a field or calls a no-argument method by name through reflection, forcing access to
 * non-public members and returning null on any failure.
 */
package co.jalvanor.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ReflectionUtils {

    public static Object getFieldValue(Object objcet, String fieldName) {
        Class<?> clazz = objcet.getClass();
        // Walks up from the object's class to, but not including, Object, so inherited private
        // fields are found. A null field value and a field that no class declares both give null.
        while (clazz != Object.class) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(objcet);
            } catch (Exception e) {
            }
            clazz = clazz.getSuperclass();
        }
        return null;
    }

    public static Object callNoArgMethod(Object objcet, String methodName) {
        Class<?> clazz = objcet.getClass();
        try {
            // Only the object's own class is searched, not its superclasses.
            Method method = clazz.getDeclaredMethod(methodName);
            method.setAccessible(true);
            return method.invoke(objcet);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

}
