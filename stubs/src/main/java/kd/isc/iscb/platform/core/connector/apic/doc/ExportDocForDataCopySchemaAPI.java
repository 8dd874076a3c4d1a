// Stand-in for the product core's ExportDocForDataCopySchemaAPI: the PDF document of a data-copy-scheme API
// (isc_apic_by_dc_schema) with its parameter and result rows; returns the file's path.
package kd.isc.iscb.platform.core.connector.apic.doc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.apic.ApiFields;
import kd.isc.iscb.util.except.IscBizException;

public class ExportDocForDataCopySchemaAPI {
	public static String generateDoc(DynamicObject api) {
		if (api == null || ApiFields.refId(api, "schema") == 0) {
			throw new IscBizException("API" + (api == null ? "不存在" : "（" + api.getString("number") + "）未关联集成方案") + "，无法生成文档。");
		}
		return ApiDoc.of(api).pdf();
	}
}
