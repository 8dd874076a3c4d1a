// Part of the service flow stand-in: reaches types of the product's util layer (the flow model
// kd.isc.iscb.util.flow.core.*, kd.isc.iscb.util.trace.TraceTask) by their names, as they are not compiled with
// these classes: an interface is implemented by answering its methods by name, and a method is called through the
// type that declares it.
package kd.isc.iscb.platform.core.sf;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.function.Function;

import kd.isc.iscb.util.except.IscBizException;

public final class UtilTypes {
	private UtilTypes() {
	}

	private static Class<?> type(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new IscBizException("类型" + name + "不存在。", e);
		}
	}

	/** An object of the interface whose methods the functions (by method name, given the arguments) answer. */
	@SuppressWarnings("unchecked")
	public static <T> T implement(String name, Map<String, Function<Object[], Object>> methods) {
		Class<?> type = type(name);
		if (!type.isInterface()) {
			throw new IscBizException("类型" + name + "不是接口，无法由服务流程的替身实现。");
		}
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (proxy, m, args) -> {
			Function<Object[], Object> f = methods.get(m.getName());
			if (f != null) {
				return f.apply(args == null ? new Object[0] : args);
			}
			switch (m.getName()) {
			case "equals":
				return proxy == args[0];
			case "hashCode":
				return System.identityHashCode(proxy);
			case "toString":
				return name.substring(name.lastIndexOf('.') + 1) + methods.keySet();
			default:
				throw new IscBizException(name + "." + m.getName() + "需要服务流程引擎。");
			}
		});
	}

	/** Calls the method (by name and count of arguments) that the type declares, on the target. */
	public static Object call(Object target, String name, String method, Object... args) {
		for (Method m : type(name).getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					Throwable cause = e.getCause();
					if (cause instanceof Error) {
						throw (Error) cause;
					}
					throw cause instanceof RuntimeException ? (RuntimeException) cause : new IscBizException(cause.getMessage(), cause);
				} catch (IllegalAccessException e) {
					throw new IscBizException(e.getMessage(), e);
				}
			}
		}
		throw new IscBizException("类型" + name + "没有方法" + method + "。");
	}
}
