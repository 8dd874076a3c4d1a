// Stand-in for the product core's Feature: shared script features; COLLATOR, the Chinese collator of the current thread (a Collator is not thread-safe).
package kd.isc.iscb.util.script.core;

import java.text.Collator;
import java.util.Locale;

public final class Feature {
	public static final ThreadLocal<Collator> COLLATOR = ThreadLocal.withInitial(() -> Collator.getInstance(Locale.CHINA));

	private Feature() {
	}
}
