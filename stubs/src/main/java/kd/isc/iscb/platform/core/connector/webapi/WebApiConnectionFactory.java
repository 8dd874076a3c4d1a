// Stand-in for the product core's WebApiConnectionFactory: the connector of the outside systems reached through web
// APIs (the connection types of the open platform's third-party interfaces), defined by the scripts of their type,
// as any extensible connector.
package kd.isc.iscb.platform.core.connector.webapi;

import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;

public class WebApiConnectionFactory extends ExtensibleConnectionFactory {
}
