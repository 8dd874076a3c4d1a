/*
 * Defines the four ways a run can be started: by hand, on a schedule, by an event, or by a
 * message. Each constant carries a number, a code equal to its constant name, and multi-language
 * title, scenario and start-method texts. The text getters resolve their bridge on each call, so
 * results follow the current language. The static lookups scan all constants in declaration order.
 */
package kd.isc.iscb.formplugin.dc;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public enum TriggerType {
	/**
	 * Sequence numbers 0 to 3 follow declaration order, so here they equal ordinal().
	 */
	manual(0, new MultiLangEnumBridge("人工启动", "TriggerType_0", "isc-iscb-platform-formplugin"), "manual",
			new MultiLangEnumBridge("适用场景：调试或测试环境等同步时效要求很低的场景", "TriggerType_1", 
					"isc-iscb-platform-formplugin"),
			new MultiLangEnumBridge("启动方式：点击“立即执行”按钮执行启动方案", "TriggerType_2", 
					"isc-iscb-platform-formplugin")),
	auto(1, new MultiLangEnumBridge("定时启动", "TriggerType_3", 
			"isc-iscb-platform-formplugin"), "auto",
			new MultiLangEnumBridge("适用场景：集中在某个时间点，频率自定义，同步时效一般", "TriggerType_4", 
					"isc-iscb-platform-formplugin"),
			new MultiLangEnumBridge("启动方式：按照定义执行计划，由系统自动调用执行", "TriggerType_5", 
					"isc-iscb-platform-formplugin")),
	event(2, new MultiLangEnumBridge("事件触发", "TriggerType_6", 
			"isc-iscb-platform-formplugin"),
			"event", new MultiLangEnumBridge("适用场景：上下游业务有依赖等同步时效要求极高的场景", "TriggerType_7", 
					"isc-iscb-platform-formplugin"),
			new MultiLangEnumBridge("启动方式：监听源对象事件，下发任务到连接器中触发执行", "TriggerType_8", 
					"isc-iscb-platform-formplugin")),
	message(3, new MultiLangEnumBridge("消息启动", "TriggerType_9", 
			"isc-iscb-platform-formplugin"),
			"message",
			new MultiLangEnumBridge("适用场景：源系统数据来源为消息队列的场景", "TriggerType_10", 
					"isc-iscb-platform-formplugin"),
			new MultiLangEnumBridge("启动方式：消息订阅主题中产生对应数据时启动", "TriggerType_11", 
					"isc-iscb-platform-formplugin"));


	/**
	 * 序号
	 */
	private int seq;
	/**
	 * 标题
	 */
	private MultiLangEnumBridge title;
	/**
	 * 编码
	 */
	private String code;
	/**
	 * 适用场景
	 */
	private MultiLangEnumBridge useScenario;
	/**
	 * 启动方式
	 */
	private MultiLangEnumBridge usePattern;

	/**
	 * Every constant supplies all five values, and nothing reassigns them after construction.
	 */
	private TriggerType(int seq, MultiLangEnumBridge title, String code, MultiLangEnumBridge useScenario,
			MultiLangEnumBridge usePattern) {
		this.seq = seq;
		this.title = title;
		this.code = code;
		this.useScenario = useScenario;
		this.usePattern = usePattern;
	}

	public int getSeq() {
		return seq;
	}

	public String getTitle() {
		// Resolved per call, so the same constant can return different text under different
		// languages.
		return title.loadKDString();
	}

	public String getCode() {
		return code;
	}

	public String getUseScenario() {
		return useScenario.loadKDString();
	}

	public String getUsePattern() {
		return usePattern.loadKDString();
	}

	/**
	 * 根据Title获取Code
	 * 
	 * @param title
	 * @return
	 */
	public static String getCodeByTitle(String title) {
		// The match is against the localized title, so the argument must be in the current
		// language. For example, the current-language title of auto returns "auto", while any
		// unmatched or null title returns null.
		for (TriggerType typeInfo : TriggerType.values()) {
			if (typeInfo.getTitle().equals(title)) {
				return typeInfo.getCode();
			}
		}
		return null;
	}

	/**
	 * 根据Code获取seq
	 * 
	 * @param code
	 * @return
	 */
	public static int getSeqByCode(String code) {
		// The comparison is exact and case-sensitive. An unknown or null code yields 0, the same
		// value manual has.
		for (TriggerType typeInfo : TriggerType.values()) {
			if (typeInfo.getCode().equals(code)) {
				return typeInfo.getSeq();
			}
		}
		return 0;
	}
}
