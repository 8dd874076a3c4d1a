package kd.isc.iscb.formplugin.apic;

/**
 * 集成对象转API（isc_apic_by_meta_schema）表单插件：启用、保存校验、授权、测试、日志等由基类处理
 */
public class MetaSchemaAsAPIFormPlugin extends InputsApiFormPlugin {
}
