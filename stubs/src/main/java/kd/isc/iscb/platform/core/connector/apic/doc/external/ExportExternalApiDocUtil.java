// Stand-in for the product core's ExportExternalApiDocUtil: the PDF documents of external-system APIs
// (isc_apic_for_external_api) and script APIs (isc_apic_script), read from the store by id.
package kd.isc.iscb.platform.core.connector.apic.doc.external;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiDoc;
import kd.isc.iscb.util.except.IscBizException;

public class ExportExternalApiDocUtil {
	public static Pdf generateExternalDoc(long id) {
		return generate(id, "isc_apic_for_external_api");
	}

	public static Pdf generateScriptApiDoc(long id) {
		return generate(id, "isc_apic_script");
	}

	private static Pdf generate(long id, String entity) {
		DynamicObject api = BusinessDataServiceHelper.loadSingle(id, entity);
		if (api == null) {
			throw new IscBizException("API（" + id + "）不存在，无法生成文档。");
		}
		return new Pdf(ApiDoc.of(api).pdf());
	}
}
