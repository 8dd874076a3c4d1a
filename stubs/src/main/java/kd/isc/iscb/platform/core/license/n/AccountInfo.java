// Stand-in for the product core's AccountInfo: the licences of one data centre, by licence group.
package kd.isc.iscb.platform.core.license.n;

import java.util.EnumMap;
import java.util.Map;

public class AccountInfo {
	private final String accountId;
	private final String accountName;
	private final Map<GroupCategory, GroupInfo> groups = new EnumMap<>(GroupCategory.class);

	AccountInfo(String accountId, String accountName) {
		this.accountId = accountId;
		this.accountName = accountName;
		for (GroupCategory c : GroupCategory.values()) {
			groups.put(c, new GroupInfo());
		}
	}

	public String getAccountId() {
		return accountId;
	}

	public String getAccountName() {
		return accountName;
	}

	public Map<GroupCategory, GroupInfo> getGroups() {
		return groups;
	}

	public ConnectionInfo getMqConnection(long id) {
		return groups.get(GroupCategory.MQ_SERVER).getConnections().get(id);
	}
}
