// Stand-in for the product core's ScriptDebugCoordinator (the script debugger's server side): the module uses only
// its class, to reach the product's class path resources.
package kd.isc.iscb.platform.core.debug;

public class ScriptDebugCoordinator {
}
