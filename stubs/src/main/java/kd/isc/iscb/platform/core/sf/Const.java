// Stand-in for the product core's Const of service flows: the interface the flow editors implement; the module
// names none of its members.
package kd.isc.iscb.platform.core.sf;

public interface Const {
}
