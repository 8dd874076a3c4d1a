// Stand-in for the product core's MemoryUtil: memory thresholds (JVM system properties of the same names, in bytes or items, else the defaults here) and whether the free heap has fallen below its threshold.
package kd.isc.iscb.util.misc.mem;

public final class MemoryUtil {
	public static final long OBJECT_SIZE_THRESHOLD = Long.getLong("OBJECT_SIZE_THRESHOLD", 16L << 20);
	public static final long CRITICAL_OBJECT_SIZE_THRESHOLD = Long.getLong("CRITICAL_OBJECT_SIZE_THRESHOLD", 4L << 20);
	public static final long FREE_MEMORY_THREHOLD = Long.getLong("FREE_MEMORY_THREHOLD", Runtime.getRuntime().maxMemory() / 10);
	public static final int LIST_SIZE_THRESHOLD = Integer.getInteger("LIST_SIZE_THRESHOLD", 100000);

	private MemoryUtil() {
	}

	/** True when the heap that can still be had (max - used) is below FREE_MEMORY_THREHOLD. */
	public static boolean isCritical() {
		Runtime rt = Runtime.getRuntime();
		long used = rt.totalMemory() - rt.freeMemory();
		return rt.maxMemory() - used < FREE_MEMORY_THREHOLD;
	}
}
