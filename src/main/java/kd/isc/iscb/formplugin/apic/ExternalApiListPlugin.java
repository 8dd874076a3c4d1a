/*
 * List plugin that keeps the base class's operation handling and, for the import_by_xdm_api
 * operation, opens the isc_import_api form set to XDM format for the external API entity.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.isc.iscb.formplugin.util.FormOpener;

public class ExternalApiListPlugin extends AbstractApiListPlugin {
  
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs evt) {
    // Base handling runs first, so the import branch only adds to it.
    super.afterDoOperation(evt);
    String operateKey = evt.getOperateKey();
    //导入华为XDM API
    if ("import_by_xdm_api".equalsIgnoreCase(operateKey)) {
      Map<String, Object> params = new HashMap<>();
      // These two parameters are handed to the opened import form.
      params.put("format_type", "XDM");
      params.put("api_entity", "isc_apic_for_external_api");
      FormOpener.showForm(this, "isc_import_api", 
        ResManager.loadKDString("导入华为XDM API", "ExternalApiListPlugin_0", "isc-iscb-platform-formplugin"), params, null);
    }
  }
}
