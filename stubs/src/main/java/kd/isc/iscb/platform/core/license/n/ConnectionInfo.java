// Stand-in for the product core's ConnectionInfo: the licence of one connection (its licence number, 0 for none,
// and its state: yes, no or expired).
package kd.isc.iscb.platform.core.license.n;

import java.util.Date;

public class ConnectionInfo {
	private final long id;
	private final String type;
	private final String name;
	private final String number;
	private final Date createTime;
	int licenseSN;
	String state = "no";

	ConnectionInfo(long id, String type, String name, String number, Date createTime) {
		this.id = id;
		this.type = type;
		this.name = name == null ? "" : name;
		this.number = number == null ? "" : number;
		this.createTime = createTime;
	}

	long getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getNumber() {
		return number;
	}

	public Date getCreateTime() {
		return createTime;
	}

	public int getLicenseSN() {
		return licenseSN;
	}

	public String getStateString() {
		return state;
	}
}
