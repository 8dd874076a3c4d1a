// Stand-in for the product core's ExportScriptApiToXml: the Word document (.docx, Office Open XML) of a script API
// (isc_apic_script), offered for download.
package kd.isc.iscb.platform.core.connector.apic.doc.apixml;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.connector.apic.doc.ApiDoc;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;

public class ExportScriptApiToXml {
	private final DynamicObject api;

	public ExportScriptApiToXml(DynamicObject api) {
		this.api = api;
	}

	public void export(IFormView view) {
		ExportAndImportFormUtil.download(view, ApiDoc.of(api).word());
	}
}
