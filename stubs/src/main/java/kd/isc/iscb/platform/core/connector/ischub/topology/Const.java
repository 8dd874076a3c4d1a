// Stand-in for the product core's topology Const: how a resource is named in a topology ("type,id,state").
package kd.isc.iscb.platform.core.connector.ischub.topology;

public interface Const {
	/** Separates the type, id and state of a resource's key. */
	String KEY_SEPARATOR = ",";
	/** The state of a resource in use. */
	String ENABLED = "1";
}
