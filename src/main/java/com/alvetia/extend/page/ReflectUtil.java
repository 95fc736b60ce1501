/*
 * Reads and writes a named field of an object by reflection. It searches the object's class and
 * then its superclasses, and makes the field accessible. A missing field or an access failure
 * becomes an AlvetiaException.
 */
package com.alvetia.extend.page;

import com.alvetia.common.utils.AlvetiaException;

import java.lang.reflect.Field;

/**
 * <p>ReflectUtil 反射读写对象字段，包括父类中声明的私有及final字段</p>
 */
public class ReflectUtil {

    public static Object getFieldValue(Object obj, String fieldName) {
        try {
            return getField(obj, fieldName).get(obj);
        } catch (IllegalAccessException e) {
            throw new AlvetiaException("读取字段[" + fieldName + "]出错", e);
        }
    }

    public static void setFieldValue(Object obj, String fieldName, Object value) {
        try {
            getField(obj, fieldName).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new AlvetiaException("设置字段[" + fieldName + "]出错", e);
        }
    }

    private static Field getField(Object obj, String fieldName) {
        // The search stops at the first class that declares the name, so a subclass field hides a
        // superclass field of the same name. The loop ends after Object, whose superclass is null.
        for (Class<?> clazz = obj.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // 继续查找父类
            }
        }
        throw new AlvetiaException("不存在的字段[" + fieldName + "]：" + obj.getClass().getName());
    }
}
