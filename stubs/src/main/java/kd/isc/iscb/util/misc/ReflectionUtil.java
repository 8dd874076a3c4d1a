// Stand-in for the product core's ReflectionUtil: classes by name.
package kd.isc.iscb.util.misc;

import kd.isc.iscb.util.except.IscBizException;

public final class ReflectionUtil {
	private ReflectionUtil() {
	}

	/** The class of that name, through the thread's class loader first; an unknown name is an error. */
	public static Class<?> getClass(String name) {
		if (name == null || name.trim().isEmpty()) {
			throw new IscBizException("类名为空。");
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		try {
			return Class.forName(name.trim(), false, loader != null ? loader : ReflectionUtil.class.getClassLoader());
		} catch (ClassNotFoundException | LinkageError e) {
			throw new IscBizException("类(" + name + ")不存在：" + e.getMessage(), e);
		}
	}
}
