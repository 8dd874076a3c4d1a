// Stand-in for the product core's Evaluator: something a script can evaluate in its context.
package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

public interface Evaluator {
	Object eval(ScriptContext ctx);
}
