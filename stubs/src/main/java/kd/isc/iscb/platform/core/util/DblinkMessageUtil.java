// Stand-in for the product core's DblinkMessageUtil: turns a connection notice (isc_link_notification) on or off.
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class DblinkMessageUtil {
	private static final String ENTITY = "isc_link_notification";

	private DblinkMessageUtil() {
	}

	/** Only a notice that names its connection can be turned on. */
	public static void enable(String id) {
		DynamicObject notice = load(id);
		if (notice.get("dblink") == null) {
			throw new IscBizException("连接通知未指定连接，不能启用。");
		}
		setState(notice, "1");
	}

	public static void disable(String id) {
		setState(load(id), "0");
	}

	private static DynamicObject load(String id) {
		DynamicObject notice = D.l(id) == 0 ? null : BusinessDataServiceHelper.loadSingle(D.l(id), ENTITY);
		if (notice == null) {
			throw new IscBizException(String.format("连接通知（%s）不存在，请先保存。", id));
		}
		return notice;
	}

	private static void setState(DynamicObject notice, String state) {
		notice.set("state", state);
		SaveServiceHelper.save(new DynamicObject[] { notice });
	}
}
