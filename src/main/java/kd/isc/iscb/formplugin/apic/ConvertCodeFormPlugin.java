/*
 * Converts an HTTP request between a curl command and an isc script when the convert operation
 * finishes. It reads the source text from one editor and both type values from the model. It
 * parses the source into an HttpItem, renders that item with the generator for the target type,
 * and writes the result into a second editor. Display names for the types come from a static map
 * built once.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.api.quick.CurlGenerator;
import kd.isc.iscb.platform.core.api.quick.HttpItem;
import kd.isc.iscb.platform.core.api.quick.IscHttpFuncGenerator;
import kd.isc.iscb.platform.core.api.webapi.Util;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ConvertCodeFormPlugin extends AbstractFormPlugin {
   /**
    * Maps each combo value to its display name; it is read only to fill the unsupported-conversion
    * message.
    */
   private static final Map<String, Object> typeMap = new HashMap<>();

    static {
        try {
            MainEntityType type = EntityMetadataCache.getDataEntityType("isc_convert_code");
            ComboProp srcCodeType = ((ComboProp)type.getProperty("src_code_type"));
            for (ValueMapItem comboItem : srcCodeType.getComboItems()) {
                typeMap.put(comboItem.getValue(), comboItem.getName().getLocaleValue());
            }
        } catch (Throwable e) {
            // If loading the metadata or casting the property fails, these two known labels are
            // used so the message can still name the types.
            typeMap.put("isc", ResManager.loadKDString("集成云脚本", "ConvertCodeFormPlugin_0", "isc-iscb-platform-formplugin"));
            typeMap.put("curl", ResManager.loadKDString("Curl命令", "ConvertCodeFormPlugin_1", "isc-iscb-platform-formplugin"));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Only the convert operation is handled; any other operation just runs the superclass
        // handler.
        if ("convert".equals(args.getOperateKey())) {
            try {
                CodeEdit srcCodeEditor = (CodeEdit)getView().getControl("src_code_editor");
                String srcCode = D.s(srcCodeEditor.getText());
                String srcCodeType = D.s(getModel().getValue("src_code_type"));
                String tarCodeType = D.s(getModel().getValue("tar_code_type"));
                String generateCode = "";
                // This check runs before the direction branches, so equal types get their own
                // message instead of the unsupported one.
                if (srcCodeType.equals(tarCodeType)) {
                    throw new IscBizException(ResManager.loadKDString("相同代码类型不需要转换", "ConvertCodeFormPlugin_2", "isc-iscb-platform-formplugin"));
                }

                // 从curl转换为集成云脚本
                if ("curl".equals(srcCodeType) && "isc".equals(tarCodeType)) {
                    HttpItem httpItem = new HttpItem(srcCode);
                    generateCode = new IscHttpFuncGenerator().generate(httpItem);
                }
                // 从集成云脚本转换为curl
                else if ("isc".equals(srcCodeType) && "curl".equals(tarCodeType)) {
                    // The isc direction parses with Util, while curl text is parsed by the
                    // HttpItem constructor.
                    HttpItem httpItem = Util.generateHttpItemFromIscScript(srcCode);
                    generateCode = new CurlGenerator().generate(httpItem);
                } else {
                    throw new IscBizException(String.format(ResManager.loadKDString("不支持从%1$s转换为%2$s", "ConvertCodeFormPlugin_5", "isc-iscb-platform-formplugin"), typeMap.get(srcCodeType), typeMap.get(tarCodeType)));
                }

                // This is reached only after a generator succeeds, so any failure leaves the
                // target editor unchanged.
                CodeEdit tarCodeEditor = (CodeEdit) getView().getControl("tar_code_editor");
                tarCodeEditor.setText(generateCode);
            } catch (Throwable e) {
                // Catching Throwable shows both the business errors above and parser failures to
                // the user.
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }
}
