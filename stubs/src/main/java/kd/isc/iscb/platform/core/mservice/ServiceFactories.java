// Helper of the micro-service stand-ins: a service factory is a class on the class path that lists its services
// in a static Map field (service name -> implementing class or its name); each public method of a service is a
// micro-service.
package kd.isc.iscb.platform.core.mservice;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.except.IscBizException;

public final class ServiceFactories {
	private ServiceFactories() {
	}

	public static Class<?> factory(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException | LinkageError e) {
			throw new IscBizException("服务工厂类不存在：" + name);
		}
	}

	/** The services of a factory, by name, in their order. */
	public static Map<String, Class<?>> services(String factoryName) {
		Class<?> factory = factory(factoryName);
		for (Field f : factory.getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()) && Map.class.isAssignableFrom(f.getType())) {
				try {
					f.setAccessible(true);
					Map<String, Class<?>> services = new LinkedHashMap<>();
					for (Map.Entry<?, ?> e : ((Map<?, ?>) f.get(null)).entrySet()) {
						Object v = e.getValue();
						services.put(String.valueOf(e.getKey()), v instanceof Class ? (Class<?>) v : Class.forName(String.valueOf(v)));
					}
					return services;
				} catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
					throw new IscBizException("服务工厂" + factoryName + "的服务无法读取：" + e, e);
				}
			}
		}
		throw new IscBizException("服务工厂" + factoryName + "没有声明服务（静态Map字段）。");
	}

	/** The public methods a service offers, in name order. */
	public static List<Method> methods(Class<?> service) {
		List<Method> list = new ArrayList<>();
		for (Method m : service.getMethods()) {
			if (m.getDeclaringClass() != Object.class) {
				list.add(m);
			}
		}
		list.sort((a, b) -> (a.getName() + a.getParameterCount()).compareTo(b.getName() + b.getParameterCount()));
		return list;
	}
}
