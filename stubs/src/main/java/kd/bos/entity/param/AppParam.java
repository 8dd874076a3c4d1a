// Stand-in for the kd.bos platform's AppParam: which application's parameters, for which organisation.
package kd.bos.entity.param;

public class AppParam {
	private String appId;
	private long orgId;

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}
