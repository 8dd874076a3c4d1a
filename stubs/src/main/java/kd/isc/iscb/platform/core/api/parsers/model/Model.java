// Stand-in for the product core's Model: what a parser makes of an imported API description.
package kd.isc.iscb.platform.core.api.parsers.model;

public abstract class Model {
}
