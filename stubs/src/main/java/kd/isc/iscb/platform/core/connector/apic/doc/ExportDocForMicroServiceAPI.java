// Stand-in for the product core's ExportDocForMicroServiceAPI: the PDF document of a micro-service API
// (isc_apic_mservice) with its inputs and outputs; returns the file's path.
package kd.isc.iscb.platform.core.connector.apic.doc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.except.IscBizException;

public class ExportDocForMicroServiceAPI {
	public static String generateDoc(DynamicObject api) {
		if (api == null) {
			throw new IscBizException("API不存在，无法生成文档。");
		}
		return ApiDoc.of(api).pdf();
	}
}
