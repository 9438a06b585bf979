/*
 * Reaches Android's hidden android.os.SystemProperties through reflection, with one static wrapper
 * per typed read plus one write. Each call loads the class, looks up the method by name and
 * parameter types, and invokes it statically. Any failure other than an IllegalArgumentException
 * thrown directly by the reflection calls is swallowed: the getters then return their default (or
 * "" for the one-argument get), and set returns without effect.
 */
package com.sysafen.enhance.pushnotifications;

import android.content.Context;

import dalvik.system.DexFile;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Proxies access to the system properties.
 *
 * @hide
 */
public class SystemPropertiesProxy  {
    /**
     * Private, so the class is only a holder for static methods.
     */
    private SystemPropertiesProxy () {
    }

    /**
     * This method proxies the call to SystemProperties.get(String)
     */
    public static String get(Context context, String key)
            throws IllegalArgumentException {
        // With no default given, any lookup or invoke failure makes this return the empty string.
        String ret = "";
        try {
            // Uses the caller's context class loader to find the platform class; a context whose
            // loader cannot see it leads to the fallback value.
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass(
                    "android.os.SystemProperties");
            Class[] paramTypes= new Class[1];
            paramTypes[0] = String.class;
            Method get = SystemProperties.getMethod("get", paramTypes);
            Object[] params = new Object[1];
            params[0] = new String(key);
            // The target is static, so Method.invoke ignores the receiver argument. An exception
            // thrown inside the target arrives wrapped in InvocationTargetException and takes the
            // silent path below.
            ret = (String) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            // Only an IllegalArgumentException raised by reflection itself reaches the caller, for
            // example from an argument type mismatch.
            throw iAE;
        } catch (Exception e) {
            ;
        }
        return ret;
    }

    /**
     * This method proxies the call to SystemProperties.get(String, default)
     */
    public static String get(Context context, String key, String def)
            throws IllegalArgumentException {
        String ret;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass(
                    "android.os.SystemProperties");
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            Method get = SystemProperties.getMethod("get", paramTypes);
            Object[] params = new Object[2];
            params[0] = new String(key);
            // A null key or default makes the String copy throw NullPointerException, which the
            // catch below turns into a return of def, null included.
            params[1]=  new String(def);
            ret = (String) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            ret = def;
        }
        return ret;
    }

    /**
     * This method proxies the call to SystemProperties.getInt(String, int)
     */
    public static Integer getInt(Context context, String key, int def)
            throws IllegalArgumentException {

        // Boxed in advance, so an early failure still returns the caller's default.
        Integer ret = def;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass(
                    "android.os.SystemProperties");
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            // Primitive parameter types must be given as Integer.TYPE, not Integer.class, or
            // getMethod will not find the method. The boxed default is unboxed by invoke.
            paramTypes[1] = Integer.TYPE;
            Method getInt = SystemProperties.getMethod("getInt", paramTypes);
            Object[] params = new Object[2];
            params[0] = new String(key);
            params[1] = Integer.valueOf(def);
            ret = (Integer) getInt.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            ret = def;
        }
        return ret;
    }

    /**
     * This method proxies the call to SystemProperties.getLong(String, long)
     */
    public static Long getLong(Context context, String key, long def)
            throws IllegalArgumentException {
        // Follows the same pattern as getInt, with Long.TYPE for the primitive long parameter.
        Long ret = def;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass(
                    "android.os.SystemProperties");
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = Long.TYPE;
            Method get = SystemProperties.getMethod("getLong", paramTypes);
            Object[] params = new Object[2];
            params[0] = new String(key);
            params[1] = Long.valueOf(def);
            ret = (Long) get.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            ret = def;
        }
        return ret;
    }

    /**
     * This method proxies the call to SystemProperties.getBoolean(String,
     *   boolean)
     */
    public static Boolean getBoolean(Context context, String key,
            boolean def) throws IllegalArgumentException {
        // Follows the same pattern, with Boolean.TYPE for the primitive boolean parameter.
        Boolean ret = def;
        try {
            ClassLoader cl = context.getClassLoader();
            Class SystemProperties = cl.loadClass(
                    "android.os.SystemProperties");
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = Boolean.TYPE;
            Method getBoolean = SystemProperties.getMethod("getBoolean",
                    paramTypes);
            Object[] params = new Object[2];
            params[0] = new String(key);
            params[1] = Boolean.valueOf(def);
            ret = (Boolean) getBoolean.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            ret = def;
        }
        return ret;
    }

    /**
     * This method proxies the call to SystemProperties.set(String, String)
     */
    public static void set(Context context, String key, String val)
            throws IllegalArgumentException {
        // Unlike the getters, this loads the class with Class.forName instead of the context
        // loader, and nothing is returned or reported when the write fails.
        try {
            try {
                // Opens and immediately closes a DexFile for that path. Any IOException, such as a
                // missing file, is ignored so the write still goes ahead.
                new DexFile(new File("/system/app/Settings.apk")).close();
            } catch (IOException e) {
            }
            context.getClassLoader();
            Class SystemProperties = Class.forName(
                    "android.os.SystemProperties");
            Class[] paramTypes = new Class[2];
            paramTypes[0] = String.class;
            paramTypes[1] = String.class;
            Method set = SystemProperties.getMethod("set", paramTypes);
            Object[] params = new Object[2];
            params[0] = new String(key);
            params[1] = new String(val);
            // The setter returns nothing, so the caller gets no sign of whether the property
            // changed.
            set.invoke(SystemProperties, params);
        } catch (IllegalArgumentException iAE) {
            throw iAE;
        } catch (Exception e) {
            ;
        }
    }
}
