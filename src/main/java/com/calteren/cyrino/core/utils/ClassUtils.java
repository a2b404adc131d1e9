/*
 * Reflection helpers that load classes by name, create instances through their public no-argument
 * constructor, check type compatibility and call methods by name. classLoading and getInstance log
 * each failure and return null, and classLoading accepts only BaseCoreModule instances. The invoke
 * that takes a Map looks up a public method by name and calls it with the params map. It reports
 * each failure to BaseModuleManager.moduleCallback with code 0, so callers learn of errors through
 * that callback rather than through exceptions. The varargs invoke builds a fresh instance on each
 * call and logs its caught failures only at debug level.
 */
package com.calteren.cyrino.core.utils;

import android.text.TextUtils;
import android.util.Log;

import com.calteren.cyrino.core.Base.BaseCoreModule;
import com.calteren.cyrino.core.Base.BaseModuleManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class ClassUtils {

    public static BaseCoreModule classLoading(String className) {
        // A null or empty name returns null before Class.forName is tried.
        if (TextUtils.isEmpty(className)) {
            JMCoreLog.w(ClassUtils.class, "className is empty, failed");
            return null;
        }
        try {
            Class<?> clazz = Class.forName(className);
            Object instance = clazz.getConstructor().newInstance();
            // A class that loads but is not a BaseCoreModule is still constructed, running its
            // constructor, and the instance is then discarded.
            if (instance instanceof BaseCoreModule) {
                JMCoreLog.i(ClassUtils.class, "classLoading success: " + className);
                return (BaseCoreModule) instance;
            }
            JMCoreLog.w(ClassUtils.class, className + " is not a BaseCoreModule");
        } catch (ClassNotFoundException e) {
            JMCoreLog.w(ClassUtils.class, className + " ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            JMCoreLog.w(ClassUtils.class, className + " no public no-arg constructor");
        } catch (Exception e) {
            JMCoreLog.w(ClassUtils.class, className + " classLoading failed: " + e.getMessage());
        }
        return null;
    }

    public static boolean checkClass(String className, Class clazz) {
        try {
            // Class.forName initializes the class, running its static initializers, even when the
            // check ends up false.
            Class<?> cls = Class.forName(className);
            // True when the named class is clazz itself or a subtype of it, so
            // checkClass("java.util.HashMap", Map.class) is true.
            return clazz.isAssignableFrom(cls);
        } catch (ClassNotFoundException e) {
            JMCoreLog.w(ClassUtils.class, className + " ClassNotFoundException, Failed to checkClass, ignored");
            return false;
        }
    }

    public static boolean hasDeclaredMethod(Object target, String funcName) {

        if (target == null || funcName == null) {
            return false;
        }

        // Only methods declared directly on the runtime class count, at any visibility. Inherited
        // methods are not seen here, yet the Map-taking invoke does find public inherited ones.
        Method[] declaredMethods = target.getClass().getDeclaredMethods();

        for (Method method : declaredMethods) {

            // Any overload matches by name alone, whatever its parameters.
            if (method.getName().equals(funcName)) {

                return true;
            }
        }

        return false;
    }

    @SuppressWarnings("unchecked")
    public static <T> T getInstance(String className, Class<T> expectedType) {
        if (TextUtils.isEmpty(className)) {
            JMCoreLog.w(ClassUtils.class, "getInstance: className is empty");
            return null;
        }
        try {
            Class<?> cls = Class.forName(className);
            Object instance = cls.getConstructor().newInstance();
            // The instance is returned only when expectedType.isInstance accepts it, which is why
            // the unchecked cast below cannot fail.
            if (expectedType.isInstance(instance)) {
                JMCoreLog.i(ClassUtils.class, "getInstance success: " + className);
                return (T) instance;
            }
            JMCoreLog.w(ClassUtils.class, className + " is not assignable to " + expectedType.getName());
        } catch (ClassNotFoundException e) {
            JMCoreLog.w(ClassUtils.class, className + " ClassNotFoundException");
        } catch (NoSuchMethodException e) {
            JMCoreLog.w(ClassUtils.class, className + " no public no-arg constructor");
        } catch (Exception e) {
            JMCoreLog.w(ClassUtils.class, className + " getInstance failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * The called method must be public, possibly inherited, taking exactly one Map parameter.
     * Every failure is reported through moduleCallback with code 0, and null is returned. A
     * successful call to a void method or one returning null also yields null.
     */
    public static Object invoke(Object target, String moduleName, String funcName, Map<String, Object> params) {

        JMCoreLog.i(ClassUtils.class, "invoke moduleName: " + moduleName + "  funcName:" + funcName);

        if (target == null) {
            JMCoreLog.w(ClassUtils.class, "clz is null, invoke failed");
            BaseModuleManager.getInstance().moduleCallback(moduleName, funcName, 0, "clz is null, invoke failed", null);
            return null;
        }

        try {
            // getMethod matches the exact parameter type Map, so a method declared with a HashMap
            // parameter or with two parameters is not found and takes the NoSuchMethodException
            // branch.
            Method method = target.getClass().getMethod(funcName, Map.class);
            JMCoreLog.i(ClassUtils.class, "invoke success");
            // The method's own return value is passed back unchanged, boxed for primitive return
            // types.
            return method.invoke(target, params);
        } catch (NoSuchMethodException e) {
            JMCoreLog.w(ClassUtils.class, funcName + " NoSuchMethodException, Failed to invoke, ignored");
            JMCoreLog.i(ClassUtils.class, Log.getStackTraceString(e));

            BaseModuleManager.getInstance().moduleCallback(moduleName, funcName, 0, "no such funcName, please check funcName is error", null);
        } catch (IllegalAccessException e) {
            JMCoreLog.w(ClassUtils.class, funcName + " IllegalAccessException, Failed to invoke, ignored");
            JMCoreLog.i(ClassUtils.class, Log.getStackTraceString(e));

            BaseModuleManager.getInstance().moduleCallback(moduleName, funcName, 0, "IllegalAccessException, Failed to invoke", null);

        } catch (IllegalArgumentException e) {
            JMCoreLog.w(ClassUtils.class, funcName + " IllegalArgumentException, Failed to invoke, ignored");
            JMCoreLog.i(ClassUtils.class, Log.getStackTraceString(e));

            BaseModuleManager.getInstance().moduleCallback(moduleName, funcName, 0, "IllegalArgumentException, Failed to invoke", null);
        } catch (InvocationTargetException e) {
            JMCoreLog.w(ClassUtils.class, funcName + " InvocationTargetException, Failed to invoke, ignored");

            BaseModuleManager.getInstance().moduleCallback(moduleName, funcName, 0, "InvocationTargetException, Failed to invoke", null);
        } catch (Exception e) {
            JMCoreLog.w(ClassUtils.class, funcName + " Exception, Failed to invoke, ignored");
            JMCoreLog.i(ClassUtils.class, Log.getStackTraceString(e));

            BaseModuleManager.getInstance().moduleCallback(moduleName, funcName, 0, "Exception, Failed to invoke", null);
        }
        return null;
    }

    /**
     * @param className 类名
     * @param funcName  方法名
     * @param arg       参数
     * @param argType   参数类型
     */
    public static void invoke(String className, String funcName, Object arg, Class<?>... argType) {

        JMCoreLog.i(ClassUtils.class, "invoke className: " + className + "  funcName:" + funcName);

        try {
            // Every call constructs a new instance, so no state carries over between calls.
            // argType must list the method's exact parameter types, as in invoke("a.B", "run",
            // map, Map.class).
            Class<?> cls = Class.forName(className);
            Object obj = cls.getConstructor().newInstance();
            cls.getMethod(funcName, argType).invoke(obj, arg);
        } catch (ClassNotFoundException | InvocationTargetException | NoSuchMethodException | IllegalAccessException | InstantiationException e) {
            JMCoreLog.d(ClassUtils.class, "invoke className:" + e);
        }
    }


}
