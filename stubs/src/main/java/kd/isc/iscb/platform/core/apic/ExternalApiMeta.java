// Stand-in for the product core's ExternalApiMeta: an external-system API (isc_apic_for_external_api) read from
// the store, with its input schema.
package kd.isc.iscb.platform.core.apic;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class ExternalApiMeta {
	private final List<Map<String, Object>> inputs;

	private ExternalApiMeta(DynamicObject api) {
		inputs = IscApicUtil.getInputSchema(api);
	}

	public static ExternalApiMeta get(long id) {
		DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "isc_apic_for_external_api");
		if (api == null) {
			throw new IscBizException("外部系统API（" + id + "）不存在。");
		}
		return new ExternalApiMeta(api);
	}

	public List<Map<String, Object>> getInputs() {
		return inputs;
	}
}
