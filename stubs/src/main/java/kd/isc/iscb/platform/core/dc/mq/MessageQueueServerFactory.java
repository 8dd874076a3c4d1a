// Stand-in for the product core's MessageQueueServerFactory: the kind of connector factory class a connection type names for a message queue server (the module only tests classes against it).
package kd.isc.iscb.platform.core.dc.mq;

public interface MessageQueueServerFactory {
}
