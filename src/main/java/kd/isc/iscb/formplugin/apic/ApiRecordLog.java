/*
 * Two-state on/off option: each constant pairs a stored code ("1" on, "0" off), a localized label
 * loaded when getName is called, and the matching boolean returned by getType.
 */
package kd.isc.iscb.formplugin.apic;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum ApiRecordLog {

    TURN_ON("1", new MultiLangEnumBridge("打开", "ApiRecordLog_0", "isc-iscb-platform-formplugin"), true),
    TURN_OFF("0", new MultiLangEnumBridge("关闭", "ApiRecordLog_1", "isc-iscb-platform-formplugin"), false);

    private final String code;
    private final MultiLangEnumBridge name;
    private final boolean type;

    ApiRecordLog(String code, MultiLangEnumBridge name, boolean type) {
        this.code = code;
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name.loadKDString();
    }

    public String getCode() {
        return code;
    }

    public boolean getType() {
        return type;
    }
}
