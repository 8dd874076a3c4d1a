// Stand-in for the product core's TenantInfo: the tenant's licence, read off the platform's licence
// (LicenseServiceHelper: no product licence, no licensed count, expired long ago) and the connections in the store.
// Licence numbers go to connections in the order they were made, while the licence is in force and counts are left:
// here none ever gets one.
package kd.isc.iscb.platform.core.license.n;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.instance.Instance;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.isc.iscb.util.dt.D;

public class TenantInfo {
	/** The platform's licence group of the integration product's connections. */
	static final int LICENSE_GROUP = 41;

	private final long deadline;
	private final String version;
	private final int total;
	private int used;
	private final Map<String, AccountInfo> accounts = new LinkedHashMap<>();

	TenantInfo() {
		deadline = parseDate(D.s(LicenseServiceHelper.getProductInfo().get("expdate")));
		version = LicenseServiceHelper.getProductVersion();
		total = LicenseServiceHelper.getTotalNumber(LICENSE_GROUP);
		AccountInfo account = new AccountInfo(Instance.getClusterName(), Instance.getClusterName());
		accounts.put(account.getAccountId(), account);
		List<ConnectionInfo> all = new ArrayList<>();
		add(account, GroupCategory.MQ_SERVER, "isc_mq_server", "type", all);
		add(account, GroupCategory.BIZ_DEDICATED, "isc_cn_config", "database_type", all);
		add(account, null, "isc_database_link", "database_type", all);
		all.sort(Comparator.comparing((ConnectionInfo c) -> c.getCreateTime() == null ? new Date(0) : c.getCreateTime())
				.thenComparingLong(ConnectionInfo::getId));
		for (ConnectionInfo c : all) {
			if (!isExpired() && used < total) {
				c.licenseSN = ++used;
				c.state = "yes";
			} else {
				c.state = isExpired() ? "expired" : "no";
			}
		}
	}

	private static void add(AccountInfo account, GroupCategory category, String entity, String typeField, List<ConnectionInfo> all) {
		for (DynamicObject row : BusinessDataServiceHelper.load(entity, "id,name,number,createtime," + typeField, null)) {
			String type = row.getString(typeField);
			GroupCategory c = category != null ? category
					: type != null && type.toLowerCase().contains("webapi") ? GroupCategory.BIZ_WEBAPI : GroupCategory.BIZ_OTHER;
			ConnectionInfo info = new ConnectionInfo(D.l(row.getPkValue()), type, row.getString("name"), row.getString("number"),
					row.getDate("createtime"));
			account.getGroups().get(c).getConnections().put(info.getId(), info);
			all.add(info);
		}
	}

	private static long parseDate(String date) {
		try {
			return date == null ? 0L : new SimpleDateFormat("yyyy-MM-dd").parse(date).getTime();
		} catch (ParseException e) {
			return 0L;
		}
	}

	/** No licence was ever granted: it has no start. */
	public Date getStartTime() {
		return null;
	}

	public long getDeadline() {
		return deadline;
	}

	public String getExpiredDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(deadline));
	}

	public boolean isExpired() {
		return deadline < System.currentTimeMillis();
	}

	public String getLicenseMainVersion() {
		return version == null ? null : version.split("\\.")[0];
	}

	public String getLicenseVersion() {
		return version;
	}

	public int getTotalLicenseCount() {
		return total;
	}

	public int getUsedLicenseCount() {
		return used;
	}

	public int getUnusedLicenseCount() {
		return Math.max(0, total - used);
	}

	public boolean iscxEnabled() {
		return !isExpired() && total > 0;
	}

	public Map<String, AccountInfo> getAccounts() {
		return accounts;
	}

	public AccountInfo getAccount(String accountId) {
		return accounts.get(accountId);
	}

	public AccountInfo getCurrentAccount() {
		return accounts.get(Instance.getClusterName());
	}
}
