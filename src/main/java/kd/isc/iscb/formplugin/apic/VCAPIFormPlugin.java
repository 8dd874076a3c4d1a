package kd.isc.iscb.formplugin.apic;

/**
 * 值转换规则转API（isc_apic_by_vc）表单插件：启用、保存校验、授权、测试、日志等由基类处理
 */
public class VCAPIFormPlugin extends InputsApiFormPlugin {
}
