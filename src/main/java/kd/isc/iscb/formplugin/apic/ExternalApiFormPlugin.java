/*
 * Edit-form plugin for external API records. When the form is opened with an ApiModel serialized
 * as JSON in the "apiModelString" custom parameter, afterBindData copies the model's header fields
 * into the record. It also flattens the nested input and output parameters into the "inputs" and
 * "outputs" entries, then clears the parameter. Before a Save it runs the platform's input and
 * output schema builders and cancels the save with a message if either throws. Test parameters,
 * XML export and PDF export fill the inherited AbstractApiFormPlugin hooks, and each export
 * handles records one at a time.
 */
package kd.isc.iscb.formplugin.apic;

import com.alibaba.fastjson.JSON;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.Save;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.parsers.model.ApiModel;
import kd.isc.iscb.platform.core.api.parsers.model.ApiParam;
import kd.isc.iscb.platform.core.apic.ExternalApiMeta;
import kd.isc.iscb.platform.core.apic.IscApicUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.apixml.ExportExternalApiToXml;
import kd.isc.iscb.platform.core.connector.apic.doc.external.CommonApiDocBuilder;
import kd.isc.iscb.platform.core.connector.apic.doc.external.ExportExternalApiDocUtil;
import kd.isc.iscb.platform.core.connector.apic.doc.external.Pdf;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.dt.D;

public class ExternalApiFormPlugin extends AbstractApiFormPlugin {
  
  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
    initDataByOperInfo();
    // When the id gives a value of zero or less, the bar_modify item is hidden, so modifying is
    // offered only for records with a positive id.
    final long apiId = D.l(getModel().getValue("id"));
    if(apiId <= 0) {
      getView().setVisible(false, new String[]{"bar_modify"});
    }
  }


  /**
   * Fills the form from an ApiModel passed as JSON in the custom parameter and does nothing when
   * the parameter is absent.
   */
  private void initDataByOperInfo() {
    FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    Object apiModelString = formShowParameter.getCustomParam("apiModelString");
    if (apiModelString != null) {
      ApiModel apiModel = JSON.parseObject(D.s(apiModelString), ApiModel.class);
      DynamicObject obj = getModel().getDataEntity(true);
      obj.set("number", apiModel.getNumber());
      obj.set("name", apiModel.getName());
      obj.set("service", apiModel.getService());
      obj.set("description", apiModel.getDescription());
      // omit_empty_params is switched on for every model filled this way, whatever the model
      // contains.
      obj.set("omit_empty_params", Boolean.TRUE);
  
      setInputEntries(apiModel, obj);
      setOutputEntries(apiModel, obj);

      // Clearing the parameter stops a later afterBindData on the same view from overwriting user
      // edits by applying the model again.
      formShowParameter.setCustomParam("apiModelString", null);
      // The values were written straight onto the data entity rather than through model setValue,
      // so the view is refreshed to show them.
      getView().updateView();
    }
  }


  private void setOutputEntries(ApiModel apiModel, DynamicObject obj) {
    DynamicObjectCollection outputs = obj.getDynamicObjectCollection("outputs");
    // Existing rows are cleared first, so the model's outputs replace the entry instead of being
    // appended to it.
    outputs.clear();
    List<ApiParam> outputApiParams = apiModel.getOutputs();
    innerSetOutputs("", outputs, outputApiParams);
    obj.set("outputs", outputs);
  }
  
  
  /**
   * Flattens depth-first. Each parameter becomes one row named by its dot-joined path, and its
   * children follow right after it. Example: output "data" with child "id" gives rows "data" then
   * "data.id", and a child "x" of "id" gives "data.id.x". A null list adds no rows.
   */
  private void innerSetOutputs( String prefix,
                                DynamicObjectCollection outputs,
                                List<ApiParam> outputApiParams) {
  
    if (outputApiParams != null) {
      for (ApiParam outputApiParam : outputApiParams) {
        DynamicObject item = outputs.addNew();
        String fieldName = prefix + outputApiParam.getName();
        item.set("output_field", fieldName);
        item.set("output_data_type", outputApiParam.getIscFieldType().getTypeName());
        item.set("output_is_array", outputApiParam.isArray());
        item.set("output_description", outputApiParam.getDesc());
        if (outputApiParam.getChildParams() != null) {
          innerSetOutputs(fieldName + ".", outputs, outputApiParam.getChildParams());
        }
      }
    }
  }
  
  
  private void setInputEntries(ApiModel apiModel, DynamicObject obj) {
    DynamicObjectCollection inputs = obj.getDynamicObjectCollection("inputs");
    inputs.clear();
    List<ApiParam> inputApiParams = apiModel.getInputs();
    innerSetInputs("", inputs, inputApiParams);
    obj.set("inputs", inputs);
  }
  
  
  /**
   * Flattens inputs the same way innerSetOutputs flattens outputs, and also copies each
   * parameter's required flag onto its row.
   */
  private void innerSetInputs(
                               String prefix,
                               DynamicObjectCollection inputs,
                               List<ApiParam> inputApiParams) {
  
    if (inputApiParams != null) {
      for (ApiParam inputApiParam : inputApiParams) {
        DynamicObject item = inputs.addNew();
        String fieldName = prefix + inputApiParam.getName();
        item.set("input_field", fieldName);
        item.set("input_data_type", inputApiParam.getIscFieldType().getTypeName());
        item.set("input_is_array", inputApiParam.isArray());
        item.set("required", inputApiParam.isRequired());
        item.set("input_description", inputApiParam.getDesc());
        if (inputApiParam.getChildParams() != null) {
          innerSetInputs(fieldName + ".", inputs, inputApiParam.getChildParams());
        }
      }
    }
  }

  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs e) {
    super.beforeDoOperation(e);
    // Only Save is checked; other operations pass through after the superclass handling.
    if(e.getSource() instanceof Save) {
      try {
        // The current input rows are placed on a fresh isc_apic_script object, which
        // getInputSchema then reads; any exception means the rows cannot form a schema.
        DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
        tmp.set("inputs", getModel().getEntryEntity("inputs"));
        // 校验输入分录schema
        IscApicUtil.getInputSchema(tmp);
      } catch (Exception err) {
        // The exception message is shown and the save cancelled. The return skips the output
        // check, so only the first failing entry is reported.
        getView().showMessage(String.format(ResManager.loadKDString("输入分录校验错误：%s", "ExternalApiFormPlugin_2", "isc-iscb-platform-formplugin"), err.getMessage()));
        e.setCancel(true);
        return;
      }
      try {
        DynamicObject tmp = BusinessDataServiceHelper.newDynamicObject("isc_apic_script");
        tmp.set("outputs", getModel().getEntryEntity("outputs"));
        // 校验输出分录schema
        IscApicUtil.getOutputSchema(getModel().getDataEntity());
      } catch (Exception err) {
        // Output handling matches the input handling: any exception cancels the save and shows its
        // message.
        getView().showMessage(String.format(ResManager.loadKDString("输出分录校验错误：%s", "ExternalApiFormPlugin_3", "isc-iscb-platform-formplugin"), err.getMessage()));
        e.setCancel(true);
      }
    }
  }
  
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs evt) {
    super.afterDoOperation(evt);
    afterDoOperationExt(evt);
  }
  
  @Override
  public void confirmCallBack(final MessageBoxClosedEvent evt) {
    super.confirmCallBack(evt);
    confirmCallBackExt(evt);
  }


  @Override
  protected Map<String, Object> getTestInputParams(DynamicObject api) {
    // Test inputs are built from the ExternalApiMeta looked up by the record's primary key rather
    // than from the record's entry rows.
    ExternalApiMeta meta = ExternalApiMeta.get(D.l(api.getPkValue()));
    return CommonApiDocBuilder.getInstance().parseParam(meta.getInputs());
  }

  @Override
  protected void generateXml(List<Object> successPkIds, IFormView view) {
    // All selected records are loaded in one batch and then exported one by one. An exception is
    // shown in the view and the loop goes on with the next record.
    DynamicObject[] externalApis = BusinessDataServiceHelper.load(successPkIds.toArray(),
      EntityMetadataCache.getDataEntityType("isc_apic_for_external_api"));
    
    for(DynamicObject api : externalApis) {
      try {
        new ExportExternalApiToXml(api).export(view);
      } catch (Exception e) {
        FormOpener.showErrorMessage(view, e);
      }
    }
  }

  @Override
  protected void generatePdf(List<Object> successPkIds, IFormView view) {
    for(Object id : successPkIds) {
      try {
        // Each id is handled alone: the PDF is generated, and the record is loaded to name the
        // download "<download name>.pdf". On any exception the error is shown and the next id is
        // processed.
        Pdf pdf = ExportExternalApiDocUtil.generateExternalDoc(D.l(id));
        DynamicObject api = BusinessDataServiceHelper.loadSingle(id, "isc_apic_for_external_api");
        ExportAndImportFormUtil.download(view, pdf.getPath(),
          ExportAndImportFormUtil.getDownloadFileName(api) + ".pdf");
      } catch (Exception e) {
        FormOpener.showErrorMessage(view, e);
      }
    }
  }

}
