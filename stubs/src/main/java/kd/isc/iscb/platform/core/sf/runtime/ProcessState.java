// Stand-in for the product core's ProcessState: the states of a service flow's process instance
// (isc_sf_proc_inst.state) that the flow engine's stand-in writes.
package kd.isc.iscb.platform.core.sf.runtime;

public enum ProcessState {
	Running, Complete, Failed, Terminated
}
