/*
 * Script evaluator that gathers license details into one map. It combines tenant data from
 * LicenseCache, the server id, values from the platform license service and the MC product info.
 * The result is a LinkedHashMap, so entries come out in the order they are put.
 */
package kd.isc.iscb.formplugin.dc;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.script.ScriptContext;

import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.MCLicenseUtil;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.core.Evaluator;

public class LicenseInfo implements Evaluator {

	@Override
	public Object eval(ScriptContext ctx){
		Map<String, Object> info = new LinkedHashMap<>();
		
		TenantInfo tenant = LicenseCache.getTenant();
		info.put("serverId", NetUtil.getServerId());
		info.put("getStartTime", tenant.getStartTime());
		// The deadline is turned into a Timestamp by treating the long as milliseconds since the
		// epoch, so it reads as a date.
		info.put("realDeadLine", new Timestamp(tenant.getDeadline()));
		info.put("getLicenseMainVersion", tenant.getLicenseMainVersion());
		info.put("getLicenseVersion", tenant.getLicenseVersion());
		info.put("getTotalLicenseCount", tenant.getTotalLicenseCount());
		info.put("getUsedLicenseCount", tenant.getUsedLicenseCount());
		info.put("getUnusedLicenseCount", tenant.getUnusedLicenseCount());
		info.put("iscxEnabled", tenant.iscxEnabled());
		
		info.put("getProductVersion", LicenseServiceHelper.getProductVersion());
		info.put("getTotalNumber(41)", LicenseServiceHelper.getTotalNumber(41));
		info.put("getProductInfo().expdate", LicenseServiceHelper.getProductInfo().get("expdate"));
		// The MC product info is fetched once and reused for the three MC entries below, so all
		// three come from the same snapshot.
		Map<String, Object> productInfo = MCLicenseUtil.getProductInfo();
		info.put("MC.expireDate", MCLicenseUtil.getExpireDate(productInfo));
		info.put("MC.licenseNum", MCLicenseUtil.getLicenseNum(productInfo));
		info.put("MC.productVersion", productInfo.get("productVersion"));
		info.put("getModeType", LicenseServiceHelper.getModeType());
		
		return info;
	}

}
