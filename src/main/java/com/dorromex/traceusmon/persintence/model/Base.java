package com.dorromex.traceusmon.persintence.model;

import android.content.ContentValues;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Superclass of the models stored in the local tables. getContentValues is the inverse of
 * DBHelper.fillObject: one column per field declared on the object's own class, named like the
 * field.
 */
public abstract class Base implements Serializable {

    public Base() {
    }

    /**
     * Puts every int, String, double and boolean field declared on the concrete class (not on its
     * superclasses) under its own name. Static and transient fields, serialVersionUID, $change and
     * fields marked with ExcludeField are left out. A null String is stored as NULL, and a boolean
     * as 1 or 0, which fillObject reads back as true for any value above 0.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();
        for (Field field : getClass().getDeclaredFields()) {
            String name = field.getName();
            int modifiers = field.getModifiers();
            if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)
                    || name.equals("serialVersionUID") || name.equals("$change")
                    || field.isAnnotationPresent(ExcludeField.class)) {
                continue;
            }
            try {
                field.setAccessible(true);
                Class<?> type = field.getType();
                if (type.equals(int.class)) {
                    values.put(name, field.getInt(this));
                } else if (type.isInstance("")) { // String, as fillObject tests it
                    Object value = field.get(this);
                    values.put(name, value != null ? value.toString() : null);
                } else if (type.equals(double.class)) {
                    values.put(name, field.getDouble(this));
                } else if (type.equals(boolean.class)) {
                    values.put(name, field.getBoolean(this) ? 1 : 0);
                }
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return values;
    }
}
