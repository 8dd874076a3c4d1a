// Stand-in for the product core's ConnectorUtil: saving and deleting rows of the store for the connectors, the login
// information of a Cosmic link for a proxy user, and the values a link or message server records.
package kd.isc.iscb.platform.core.connector;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.lang.Lang;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.platform.core.util.ContextUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectorUtil {
	private ConnectorUtil() {
	}

	public static void save(DynamicObject row) {
		SaveServiceHelper.save(new DynamicObject[] { row });
	}

	/** Deletes the rows the filters find; more rows than the count expected is an error and deletes nothing. */
	public static void delete(String entity, int count, QFilter[] filters) {
		List<Object> pks = QueryServiceHelper.queryPrimaryKeys(entity, filters, null, -1);
		if (pks.size() > count) {
			throw new IscBizException(String.format("要删除的数据有%1$s行，多于预期的%2$s行，未删除。", pks.size(), count));
		}
		if (!pks.isEmpty()) {
			CommonUtil.check(OperationServiceHelper.executeOperate("delete", entity, pks.toArray(), OperateOption.create()));
		}
	}

	public static void delete(String entity, Long id) {
		CommonUtil.check(OperationServiceHelper.executeOperate("delete", entity, new Object[] { id }, OperateOption.create()));
	}

	public static void close(ConnectionWrapper cn) {
		if (cn != null) {
			cn.close();
		}
	}

	/** The name under which this integration hub's events are queued in the link's system: the link's isc_hub, else its number. */
	public static String getIscHub(DynamicObject link) {
		String hub = D.s(link.get("isc_hub"));
		return hub != null ? hub : link.getString("number");
	}

	/** The link's address, app, tenant and account, and the proxy user, for getting an access token. */
	public static Map<String, String> getThirdLoginInfo(DynamicObject link, DynamicObject user) {
		if (link == null) {
			throw new IscBizException("连接不存在。");
		}
		if (user == null) {
			throw new IscBizException("代理用户不存在。");
		}
		Map<String, String> info = new LinkedHashMap<>();
		put(info, "server_url", new HttpConnectionFactory().getHttpURL(link));
		put(info, "appid", D.s(link.get("appid")));
		put(info, "appsecret", D.s(link.get("appsecret_new")));
		put(info, "tenantid", D.s(link.get("tenant")));
		put(info, "accountid", D.s(link.get("data_center")) != null ? D.s(link.get("data_center")) : D.s(link.get("account")));
		put(info, "user", D.s(user.get("number")) != null ? D.s(user.get("number")) : D.s(user.getPkValue()));
		put(info, "usertype", "UserName");
		put(info, "language", Lang.get().name());
		put(info, "logintype", "1");
		return info;
	}

	/** Whether a proxy user must give a password to get a token: the tenant's ISC_PROXY_USER_PASSWORD_REQUIRED. */
	public static boolean passwordRequired() {
		return D.x(ContextUtil.getTenantProperty("ISC_PROXY_USER_PASSWORD_REQUIRED"));
	}

	/** Unless the operation was cancelled, records the account (data center) of the tenant, its accountId, on the row. */
	public static void setCurrentAccount(BeforeDoOperationEventArgs args, IDataModel model) {
		String account = ContextUtil.getTenantProperty("accountId");
		if (!args.isCancel() && account != null) {
			model.setValue("account", account);
		}
	}

	private static void put(Map<String, String> map, String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
	}
}
