/*
 * Reaches fields and methods by name through reflection, walking up the superclass chain and
 * making each found member accessible. Field access goes through getPrivateField. Every method
 * call goes through invoke, which uses findMethod to try an exact signature first and then a
 * looser match against the argument classes. Checked reflection failures come back wrapped in
 * RuntimeException.
 */
package com.velvatra.superexplorer2.util;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reflection helpers for hidden fields and methods. Failures are rethrown unchecked.
 */
public final class Reflection {

	private Reflection() {
	}

	/**
	 * Field declared by the object's class or one of its superclasses, made accessible.
	 */
	public static Field getPrivateField(Object obj, String name) {
		// Starts at the runtime class, so a field in a subclass hides one of the same name further
		// up.
		Class<?> cls = obj.getClass();
		while (cls != null) {
			try {
				Field f = cls.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				cls = cls.getSuperclass();
			}
		}
		throw new RuntimeException(new NoSuchFieldException(name));
	}

	public static Object getField(Object obj, String name) {
		try {
			// Exceptions from Field.get other than IllegalAccessException, such as a wrong object
			// type, pass through unwrapped.
			return getPrivateField(obj, name).get(obj);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static void setField(Object obj, String name, Object value) {
		try {
			getPrivateField(obj, name).set(obj, value);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public static Object call(Object obj, String method) {
		return call(obj, method, new Class[0], new Object[0]);
	}

	public static Object call(Object obj, String method, Class<?>[] types, Object[] args) {
		// Lookup starts from the runtime class of obj, not from a declared type.
		return invoke(obj.getClass(), obj, method, types, args);
	}

	public static Object callStatic(Class<?> cls, String method, Object[] args) {
		return invoke(cls, null, method, typesOf(args), args);
	}

	public static Object callStatic(String cls, String method, Object[] args) {
		return callStatic(forName(cls), method, args);
	}

	public static Object callStatic(String cls, String method, Class<?>[] types, Object[] args) {
		return invoke(forName(cls), null, method, types, args);
	}

	private static Class<?> forName(String cls) {
		try {
			return Class.forName(cls);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	private static Class<?>[] typesOf(Object[] args) {
		if (args == null) {
			return new Class[0];
		}
		Class<?>[] types = new Class[args.length];
		for (int i = 0; i < args.length; i++) {
			// A null argument is typed Object.class, which accepts lets through for any parameter.
			types[i] = args[i] == null ? Object.class : args[i].getClass();
		}
		return types;
	}

	/**
	 * Looks the method up in the class and its superclasses; with types given by argument classes
	 * (callStatic without types) a method with assignable parameters is accepted.
	 */
	private static Object invoke(Class<?> cls, Object obj, String name, Class<?>[] types, Object[] args) {
		Method method = findMethod(cls, name, types);
		if (method == null) {
			throw new RuntimeException(new NoSuchMethodException(cls.getName() + "." + name));
		}
		try {
			method.setAccessible(true);
			// Any failure is wrapped, including an exception thrown by the called method itself,
			// so that method's own exception sits further down the cause chain.
			return method.invoke(obj, args == null ? new Object[0] : args);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private static Method findMethod(Class<?> cls, String name, Class<?>[] types) {
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			try {
				return c.getDeclaredMethod(name, types);
			} catch (NoSuchMethodException e) {
				// try the superclass
			}
		}
		// This second pass returns the first method with the name and acceptable parameters, in
		// getDeclaredMethods order. That order is not specified, so with overloads the pick can
		// vary.
		for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && accepts(m.getParameterTypes(), types)) {
					return m;
				}
			}
		}
		return null;
	}

	private static boolean accepts(Class<?>[] params, Class<?>[] types) {
		if (params.length != types.length) {
			return false;
		}
		for (int i = 0; i < params.length; i++) {
			// Primitive parameters are compared through their wrappers, so an Integer argument
			// from callStatic matches an int parameter.
			if (!wrap(params[i]).isAssignableFrom(types[i]) && types[i] != Object.class) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> c) {
		if (!c.isPrimitive()) return c;
		if (c == int.class) return Integer.class;
		if (c == long.class) return Long.class;
		if (c == boolean.class) return Boolean.class;
		if (c == float.class) return Float.class;
		if (c == double.class) return Double.class;
		if (c == short.class) return Short.class;
		if (c == byte.class) return Byte.class;
		if (c == char.class) return Character.class;
		// Only void is left unmapped and returns unchanged.
		return c;
	}
}
