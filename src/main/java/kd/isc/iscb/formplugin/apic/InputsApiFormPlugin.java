/*
 * Builds test inputs for API types whose only parameters are the inputs entry: each input row
 * contributes an entry holding its data type's default value. Both document-generation requests
 * are rejected with an UnsupportedOperationException that carries a localized message.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.isc.iscb.platform.core.util.DataTypeUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 只有输入参数分录、不生成文档的API类型的表单插件基类：启用、保存校验、授权、测试、日志等由基类处理
 */
public abstract class InputsApiFormPlugin extends AbstractApiFormPlugin {

    /**
     * 测试的输入参数：输入参数分录的每个参数取其数据类型的默认值
     */
    @Override
    protected Map<String, Object> getTestInputParams(DynamicObject api) {
        Map<String, Object> params = new HashMap<>();
        // Rows with the same input_field overwrite one another, so the last row wins. An empty
        // inputs entry yields an empty map.
        for (DynamicObject input : api.getDynamicObjectCollection("inputs")) {
            params.put(D.s(input.get("input_field")), DataTypeUtil.getDefaultValue(D.s(input.get("input_data_type"))));
        }
        return params;
    }

    @Override
    protected void generateXml(List<Object> pkIds, IFormView view) {
        throw new UnsupportedOperationException(ResManager.loadKDString("暂不支持生成文档。", "InputsApiFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
    }

    @Override
    protected void generatePdf(List<Object> pkIds, IFormView view) {
        throw new UnsupportedOperationException(ResManager.loadKDString("暂不支持生成文档。", "InputsApiFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
    }
}
