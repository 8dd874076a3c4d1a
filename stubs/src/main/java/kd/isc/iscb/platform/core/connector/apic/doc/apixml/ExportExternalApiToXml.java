// Stand-in for the product core's ExportExternalApiToXml: the Word document (.docx, Office Open XML) of an external-system API
// (isc_apic_for_external_api), offered for download.
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiDoc;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;

public class ExportExternalApiToXml {
	private final DynamicObject api;

	public ExportExternalApiToXml(DynamicObject api) {
		this.api = api;
	}

	public void export(IFormView view) {
		ExportAndImportFormUtil.download(view, ApiDoc.of(api).word());
	}
}
