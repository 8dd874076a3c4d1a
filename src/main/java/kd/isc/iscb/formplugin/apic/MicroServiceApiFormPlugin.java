/*
 * Form plugin for microservice API records that fills the AbstractApiFormPlugin hooks. Test inputs
 * come from the record's own input entry, with a type default for each field. PDF export checks
 * each selected record's number format, then generates and downloads one document per record.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.OpenApiServiceUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.ExportDocForMicroServiceAPI;
import kd.isc.iscb.platform.core.util.DataTypeUtil;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;

public class MicroServiceApiFormPlugin extends AbstractApiFormPlugin {

  @Override
  protected Map<String, Object> getTestInputParams(DynamicObject api) {
    return getParams(api.getDynamicObjectCollection("inputs"));
  }
  
  /**
   * Maps each input_field to DataTypeUtil's default for its input_data_type. A repeated field name
   * keeps the value from its last row, and an empty entry gives an empty map.
   */
  private static Map<String, Object> getParams(DynamicObjectCollection inputs) {
    Map<String, Object> params = new HashMap<>(inputs.size());
    for(DynamicObject input : inputs) {
      String field = D.s(input.get("input_field"));
      String type = D.s(input.get("input_data_type"));
      params.put(field, DataTypeUtil.getDefaultValue(type));
    }
    return params;
  }

  @Override
  protected void generateXml(List<Object> successPkIds, IFormView view) {
    
  }

  @Override
  protected void generatePdf(List<Object> successPkIds, IFormView view) {
    DynamicObject[] microServiceApis = BusinessDataServiceHelper.load(successPkIds.toArray(),
      EntityMetadataCache.getDataEntityType("isc_apic_mservice"));
  
    for(DynamicObject microService : microServiceApis) {
      try {
        // Assert.isTrue throws, with the pattern tips as its message, when the number fails
        // OpenApiServiceUtil.isValid. That record is then reported through the catch and skipped,
        // while the others still export.
        Assert.isTrue(OpenApiServiceUtil.isValid(microService.getString("number")), OpenApiServiceUtil.getApiNumberPatternTips());
        String filePath = ExportDocForMicroServiceAPI.generateDoc(microService);
        ExportAndImportFormUtil.download(view, filePath,
          ExportAndImportFormUtil.getDownloadFileName(microService) + ".pdf");
      } catch (Exception e) {
        FormOpener.showErrorMessage(view, e);
      }
    }
    
  }

}
