// Stand-in for the product core's SysVariable: a system variable of scripts, known by its name.
package kd.isc.iscb.util.script.core;

public interface SysVariable extends Evaluator {
	String name();
}
