/*
 * Stand-in helper for the host: turns a small object holding only the members this module
 * calls into an implementation of one of the portal's large service interfaces. A member the
 * object lacks throws UnsupportedOperationException, so nothing answers with made-up data.
 */
package as.asac.participation.host;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class StandIn {

	public static <T> T of(Class<T> type, Object impl) {
		return type.cast(
			Proxy.newProxyInstance(
				type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return _objectMethod(proxy, method, args, impl);
					}

					Method target;

					try {
						target = impl.getClass().getMethod(
							method.getName(), method.getParameterTypes());
					}
					catch (NoSuchMethodException nsme) {
						throw new UnsupportedOperationException(
							type.getSimpleName() + "." + method.getName() +
								" is not part of the host stand-in");
					}

					try {
						return target.invoke(impl, args);
					}
					catch (InvocationTargetException ite) {
						throw ite.getCause();
					}
				}));
	}

	/**
	 * An implementation whose every member does nothing and answers null, 0 or false: the
	 * entity and finder caches of a host that caches nothing.
	 */
	public static <T> T empty(Class<T> type) {
		return type.cast(
			Proxy.newProxyInstance(
				type.getClassLoader(), new Class<?>[] {type},
				(proxy, method, args) -> {
					if (method.getDeclaringClass() == Object.class) {
						return _objectMethod(proxy, method, args, type);
					}

					Class<?> returnType = method.getReturnType();

					if (returnType == boolean.class) {
						return false;
					}

					if (returnType.isPrimitive() && (returnType != void.class)) {
						return 0;
					}

					return null;
				}));
	}

	private static Object _objectMethod(
		Object proxy, Method method, Object[] args, Object impl) {

		if (method.getName().equals("equals")) {
			return proxy == args[0];
		}

		if (method.getName().equals("hashCode")) {
			return System.identityHashCode(proxy);
		}

		return String.valueOf(impl);
	}

}
