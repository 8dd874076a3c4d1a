// Stand-in for the product core's trace Caller: who started a business trace.
package kd.isc.iscb.platform.core.trace;

public enum Caller {
	/** A user, from a form. */
	Front
}
