// Stand-in for the product core's MemoryControl: the current memory control (REF), on when the JVM system property ISC_MEMORY_CONTROL is true.
package kd.isc.iscb.util.misc.mem;

import java.util.concurrent.atomic.AtomicReference;

public class MemoryControl {
	public static final AtomicReference<MemoryControl> REF = new AtomicReference<>(
			new MemoryControl(Boolean.getBoolean("ISC_MEMORY_CONTROL")));

	private final boolean enabled;

	public MemoryControl(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
