package kd.isc.iscb.formplugin.apic;

/**
 * 服务流程转API（isc_apic_by_sf）表单插件：启用、保存校验、授权、测试、日志等由基类处理
 */
public class ServiceFlowApiFormPlugin extends InputsApiFormPlugin {
}
