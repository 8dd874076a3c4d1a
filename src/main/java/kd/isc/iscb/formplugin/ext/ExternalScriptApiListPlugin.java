package kd.isc.iscb.formplugin.ext;

import kd.isc.iscb.formplugin.apic.AbstractApiListPlugin;

/**
 * 扩展脚本API（isc_apic_script_x）列表插件：测试、日志、文档、分类、拓扑图等由基类处理
 */
public class ExternalScriptApiListPlugin extends AbstractApiListPlugin {
}
