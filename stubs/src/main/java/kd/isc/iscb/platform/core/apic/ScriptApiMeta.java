// Stand-in for the product core's ScriptApiMeta: a script API (isc_apic_script) read from the store, with its
// input schema.
package kd.isc.iscb.platform.core.apic;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class ScriptApiMeta {
	private final List<Map<String, Object>> inputs;

	private ScriptApiMeta(DynamicObject api) {
		inputs = IscApicUtil.getInputSchema(api);
	}

	public static ScriptApiMeta get(long id) {
		DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "isc_apic_script");
		if (api == null) {
			throw new IscBizException("自定义API（" + id + "）不存在，请先启用发布。");
		}
		return new ScriptApiMeta(api);
	}

	public List<Map<String, Object>> getInputs() {
		return inputs;
	}
}
