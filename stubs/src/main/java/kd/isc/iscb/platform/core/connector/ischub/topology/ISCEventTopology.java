// Stand-in for the product core's ISCEventTopology: the resources before a resource (that trigger or call it) and
// after it (that it uses), each as "type,id,state".
package kd.isc.iscb.platform.core.connector.ischub.topology;

import java.util.List;

public class ISCEventTopology {
	private final List<String> upStreamList;
	private final List<String> downStreamList;

	public ISCEventTopology(List<String> upStreamList, List<String> downStreamList) {
		this.upStreamList = upStreamList;
		this.downStreamList = downStreamList;
	}

	public List<String> getUpStreamList() {
		return upStreamList;
	}

	public List<String> getDownStreamList() {
		return downStreamList;
	}
}
