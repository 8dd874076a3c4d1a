// Stand-in for the product core's MessageType: the systems a notice goes to, each with its ways of sending.
package kd.isc.iscb.platform.core.constant;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.isc.iscb.util.misc.Pair;

public enum MessageType {
	COSMIC("COSMIC", "苍穹", "system_message", "系统消息", "email", "邮件", "sms", "短信");

	private final Pair<String, MultiLangEnumBridge> name;
	private final Map<String, MultiLangEnumBridge> types = new LinkedHashMap<>();

	MessageType(String value, String caption, String... methods) {
		name = new Pair<>(value, new MultiLangEnumBridge(caption, "MessageType_" + value, "isc-iscb-platform-core"));
		for (int i = 0; i < methods.length; i += 2) {
			types.put(methods[i], new MultiLangEnumBridge(methods[i + 1], "MessageType_" + methods[i], "isc-iscb-platform-core"));
		}
	}

	public Pair<String, MultiLangEnumBridge> getName() {
		return name;
	}

	public Map<String, MultiLangEnumBridge> getTypes() {
		return types;
	}
}
