// Stand-in for the product core's rc.Util: the health check's risk items, each found on the store's rows, and the
// record of the last check (T_ISC_RES_CHECK_RECORD: the check items chosen).
package kd.isc.iscb.platform.core.rc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.job.JobInfo;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class Util {
	static final Map<String, RiskItem> ITEMS = new LinkedHashMap<>();

	static {
		add(new RiskItem("LinkStateCheck", "link_state", GroupEnum.connection, "连接测试失败", "isc_database_link", "showView",
				() -> find("isc_database_link", r -> "F".equals(r.getString("state")))));
		add(new RiskItem("LinkLicenseCheck", "link_licensestate", GroupEnum.connection, "连接没有许可", "isc_database_link", "showView",
				() -> {
					IscLicenseUtil.refreshCache();
					return find("isc_database_link", r -> !IscLicenseUtil.hasLicense(r.getLong("id")));
				}));
		add(new RiskItem("LinkNoMessageCheck", "link_message", GroupEnum.connection, "连接没有异常通知", "isc_database_link", "showView",
				() -> {
					Set<Long> noticed = ids("isc_link_notification", "dblink");
					return find("isc_database_link", r -> !noticed.contains(r.getLong("id")));
				}));
		add(new RiskItem("LinkMessageDisabledCheck", "link_message2", GroupEnum.connection, "连接异常通知未启用", "isc_link_notification",
				"showTabEdit", () -> find("isc_link_notification", r -> !"1".equals(r.getString("state")))));
		add(new RiskItem("DataSourceNoLinkCheck", "datasource", GroupEnum.connection, "数据源的连接不存在", "isc_data_source", "showView",
				() -> find("isc_data_source", r -> r.get("dblink") == null)));
		add(new RiskItem("DataCopyTriggerNoMsgCheck", "dc_triggermsg", GroupEnum.datacopy, "集成作业没有执行通知", "isc_data_copy_trigger",
				"showView", () -> {
					Set<Long> noticed = new HashSet<>();
					for (DynamicObject n : BusinessDataServiceHelper.load("isc_message_notification", "msg_object", null)) {
						for (DynamicObject o : n.getDynamicObjectCollection("msg_object")) {
							noticed.add(D.l(o.get("trigger")));
						}
					}
					return find("isc_data_copy_trigger", r -> !noticed.contains(r.getLong("id")));
				}));
		add(new RiskItem("DataCopyTriggerMsgDisabledCheck", "dc_triggermsg2", GroupEnum.datacopy, "集成作业执行通知未启用",
				"isc_message_notification", "showView", () -> find("isc_message_notification", r -> !"1".equals(r.getString("state")))));
		add(new RiskItem("MqLicenseCheck", "mq_license", GroupEnum.message, "消息服务没有许可", "isc_mq_server", "showView",
				() -> {
					IscLicenseUtil.refreshCache();
					return find("isc_mq_server", r -> !IscLicenseUtil.mqHasLicense(r.getLong("id")));
				}));
		add(new RiskItem("LicenseExpiredCheck", "licenseinfo", GroupEnum.other, "集成云许可已失效", "isc_license_info", "showTabBill",
				() -> {
					IscLicenseUtil.refreshCache();
					TenantInfo t = IscLicenseUtil.getTenantLicenseInfo();
					List<Object[]> list = new ArrayList<>();
					if (t.isExpired()) {
						list.add(new Object[] { 0L, t.getCurrentAccount().getAccountId(), "许可到期日 " + t.getExpiredDate() });
					}
					return list;
				}));
	}

	private static void add(RiskItem item) {
		ITEMS.put(item.number, item);
	}

	private static List<Object[]> find(String entity, Predicate<DynamicObject> atRisk) {
		List<Object[]> list = new ArrayList<>();
		for (DynamicObject r : BusinessDataServiceHelper.load(entity, "id,number,name", null)) {
			if (atRisk.test(r)) {
				list.add(new Object[] { r.getLong("id"), r.getString("number"), r.getString("name") });
			}
		}
		return list;
	}

	private static Set<Long> ids(String entity, String refField) {
		Set<Long> set = new HashSet<>();
		for (DynamicObject r : BusinessDataServiceHelper.load(entity, refField, null)) {
			set.add(D.l(r.get(refField)));
		}
		return set;
	}

	public static RiskItem getRiskItem(String number) {
		RiskItem item = number == null ? null : ITEMS.get(number);
		if (item == null) {
			throw new IscBizException("风险项(" + number + ")不存在。可用的风险项：" + ITEMS.keySet());
		}
		return item;
	}

	/** The record of the last check: rows of fkey (a check item) and fvalue. */
	public static List<DataRow> getCheckRecord() {
		List<DataRow> rows = new ArrayList<>();
		try (Connection cn = TX.getConnection("ISCB", true);
				PreparedStatement ps = cn.prepareStatement("SELECT fkey, fvalue FROM T_ISC_RES_CHECK_RECORD ORDER BY fseq");
				ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				DataRow row = new DataRow();
				row.put("fkey", rs.getString(1));
				row.put("fvalue", rs.getString(2));
				rows.add(row);
			}
		} catch (SQLException e) {
			throw new IscBizException("读取检测记录失败：" + e.getMessage(), e);
		}
		return rows;
	}

	/** Runs the checks of the items chosen (CheckHealthJob): the resources at risk go to T_ISC_RES_CHECK_RESULT,
	 * the items to the record; returns the items that no risk item here covers. */
	public static List<String> check(Collection<String> checkItems, JobInfo info) {
		List<String> unchecked = new ArrayList<>();
		List<Object[]> results = new ArrayList<>();
		Timestamp now = new Timestamp(System.currentTimeMillis());
		int done = 0;
		for (String key : checkItems) {
			boolean covered = false;
			for (RiskItem r : ITEMS.values()) {
				if (r.item.equals(key)) {
					covered = true;
					for (Object[] res : r.finder.get()) {
						results.add(new Object[] { r.number, r.group.name(), res[0], res[1], res[2], now });
					}
				}
			}
			if (!covered) {
				unchecked.add(key);
			}
			info.setProgress(++done * 90 / Math.max(1, checkItems.size()), "已检测：" + key);
		}
		try (Connection cn = TX.getConnection("ISCB", false)) {
			cn.createStatement().executeUpdate("DELETE FROM T_ISC_RES_CHECK_RESULT");
			cn.createStatement().executeUpdate("DELETE FROM T_ISC_RES_CHECK_RECORD");
			try (PreparedStatement ps = cn.prepareStatement("INSERT INTO T_ISC_RES_CHECK_RESULT(frisk_number, fgroup,"
					+ " fresource_id, fresource_number, fresource_name, fcheck_time) VALUES(?,?,?,?,?,?)")) {
				for (Object[] r : results) {
					for (int i = 0; i < r.length; i++) {
						ps.setObject(i + 1, r[i]);
					}
					ps.executeUpdate();
				}
			}
			try (PreparedStatement ps = cn.prepareStatement("INSERT INTO T_ISC_RES_CHECK_RECORD(fseq, fkey, fvalue) VALUES(?,?,?)")) {
				int seq = 0;
				for (String key : checkItems) {
					ps.setInt(1, ++seq);
					ps.setString(2, key);
					ps.setString(3, "true");
					ps.executeUpdate();
				}
			}
		} catch (SQLException e) {
			throw new IscBizException("写入检测结果失败：" + e.getMessage(), e);
		}
		info.setProgress(100, "发现风险 " + results.size() + " 项。");
		return unchecked;
	}
}
