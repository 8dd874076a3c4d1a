// Stand-in for the product core's GroupInfo: the connections of one licence group, by id.
package kd.isc.iscb.platform.core.license.n;

import java.util.LinkedHashMap;
import java.util.Map;

public class GroupInfo {
	private final Map<Long, ConnectionInfo> connections = new LinkedHashMap<>();

	public Map<Long, ConnectionInfo> getConnections() {
		return connections;
	}
}
