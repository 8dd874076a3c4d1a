// Stand-in for the product core's ExportTriggerApiToXml: the Word document (.docx, Office Open XML) of a start-scheme API
// (isc_apic_by_dc_trigger), offered for download.
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiDoc;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;

public class ExportTriggerApiToXml {
	private final DynamicObject api;

	public ExportTriggerApiToXml(DynamicObject api) {
		this.api = api;
	}

	public void export(IFormView view) {
		ExportAndImportFormUtil.download(view, ApiDoc.of(api).word());
	}
}
