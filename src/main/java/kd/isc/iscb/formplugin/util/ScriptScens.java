/*
 * Lists script scenes. Each scene is bound to a localized display name held as a
 * MultiLangEnumBridge, keyed in the isc-iscb-platform-formplugin resource group. Callers resolve a
 * scene from its constant name through getScens, which falls back to ALL. They read the display
 * text through getName, which resolves it through the bridge on each call. ALL is the catch-all
 * scene for unknown or missing numbers.
 */
package kd.isc.iscb.formplugin.util;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

/**
 * 脚本场景
 */
public enum ScriptScens {
	/**
	 * 所有脚本场景
	 */
	ALL(new MultiLangEnumBridge("所有脚本场景", "ScriptScens_0", "isc-iscb-platform-formplugin")),
	/**
	 * 值转换规则
	 */
	VC(new MultiLangEnumBridge("值转换规则", "ScriptScens_1", "isc-iscb-platform-formplugin")),
	/**
	 * 查询服务-参数转换
	 */
	QSP(new MultiLangEnumBridge("查询服务_参数转换", "ScriptScens_2", "isc-iscb-platform-formplugin")),
	/**
	 * 查询服务-结果转换
	 */
	QSR(new MultiLangEnumBridge("查询服务_结果转换", "ScriptScens_3", "isc-iscb-platform-formplugin")),
	/**
	 * 加载服务-参数转换
	 */
	LSP(new MultiLangEnumBridge("加载服务_参数转换", "ScriptScens_4", "isc-iscb-platform-formplugin")),
	/**
	 * 加载服务-结果转换
	 */
	LSR(new MultiLangEnumBridge("加载服务_结果转换", "ScriptScens_5", "isc-iscb-platform-formplugin")),
	/**
	 * 服务流程-普通转移
	 */
	SFT(new MultiLangEnumBridge("服务流程_普通转移", "ScriptScens_6", "isc-iscb-platform-formplugin")),
	/**
	 * 服务流程-错误转移
	 */
	SFE(new MultiLangEnumBridge("服务流程_错误转移", "ScriptScens_7", "isc-iscb-platform-formplugin")),
	/**
	 * 服务流程-脚本节点
	 */
	SFS(new MultiLangEnumBridge("服务流程_脚本节点", "ScriptScens_8", "isc-iscb-platform-formplugin")), 
	/**
	 * 服务流程-过滤条件表达式
	 */
	SFV(new MultiLangEnumBridge("服务流程_过滤条件表达式", "ScriptScens_9", "isc-iscb-platform-formplugin")),

	/**
	 * 数据集成-查询脚本
	 */
	DCQ(new MultiLangEnumBridge("数据集成_查询脚本", "ScriptScens_10", "isc-iscb-platform-formplugin")), 
	/**
	 * 数据集成-转换脚本
	 */
	DCT(new MultiLangEnumBridge("数据集成_转换脚本", "ScriptScens_11", "isc-iscb-platform-formplugin")),
	/**
	 * 数据集成-来源数据处理脚本
	 */
	DCR(new MultiLangEnumBridge("数据集成_来源数据处理脚本", "ScriptScens_12", "isc-iscb-platform-formplugin")),
	/**
	 * 消息订阅-预处理脚本
	 */
	MQSR(new MultiLangEnumBridge("消息预处理脚本", "ScriptScens_13", "isc-iscb-platform-formplugin")),
	/**
	 * 消息发布-预处理脚本
	 */
	MQPR(new MultiLangEnumBridge("消息发布前处理脚本", "ScriptScens_14", "isc-iscb-platform-formplugin")),
	/**
	 * 数据集成-目标数据处理脚本
	 */
	DTL(new MultiLangEnumBridge("数据集成_目标数据处理脚本", "ScriptScens_15", "isc-iscb-platform-formplugin")),
	/**
	 * 数据集成-过滤条件赋值
	 */
	FV(new MultiLangEnumBridge("数据集成_过滤条件赋值", "ScriptScens_16", "isc-iscb-platform-formplugin")),
	/**
	 * 启动方案-参数赋值
	 */
	PV(new MultiLangEnumBridge("启动方案_参数赋值", "ScriptScens_17", "isc-iscb-platform-formplugin")),
	/**
	 * 消息发布-格式化脚本
	 */
	MF(new MultiLangEnumBridge("消息发布_格式化脚本", "ScriptScens_18", "isc-iscb-platform-formplugin")),
	/**
	 * 消息订阅-解析脚本
	 */
	MP(new MultiLangEnumBridge("消息订阅_解析脚本", "ScriptScens_19", "isc-iscb-platform-formplugin")),
	/**
	 * 自定义API
	 */
	SA(new MultiLangEnumBridge("自定义API", "ScriptScens_20", "isc-iscb-platform-formplugin")),
	/**
	 * API定时调度
	 */
	ATS(new MultiLangEnumBridge("API定时调度", "ScriptScens_21", "isc-iscb-platform-formplugin")),
	/**
	 * API消息调用
	 */
	AMS(new MultiLangEnumBridge("API消息调用", "ScriptScens_22", "isc-iscb-platform-formplugin")),
	/**
	 * API事件调用
	 */
	AES(new MultiLangEnumBridge("API事件调用", "ScriptScens_23", "isc-iscb-platform-formplugin")),
	/**
	 * 微服务
	 */
	MICROSERVICES(new MultiLangEnumBridge("微服务", "ScriptScens_24", "isc-iscb-platform-formplugin")),
	
	/**
	 * SQL执行工具
	 */
	SQL_EXE(new MultiLangEnumBridge("SQL执行工具", "ScriptScens_25", "isc-iscb-platform-formplugin")),


	/**
	 * 聚合运算
	 */
	DMA(new MultiLangEnumBridge("数据集成_聚合运算", "ScriptScens_26", "isc-iscb-platform-formplugin")),
	/**
	 * 直接赋值
	 */
	DMV(new MultiLangEnumBridge("数据集成_直接赋值", "ScriptScens_27", "isc-iscb-platform-formplugin"));

	/**
	 * Bridge to the localized scene label. getScens matches the constant name, not this label.
	 */
	private MultiLangEnumBridge name;

	/**
	 * Each constant supplies its bridge once, when the enum is initialized.
	 */
	ScriptScens(MultiLangEnumBridge name) {
		this.name = name;
	}

	/**
	 * 获取场景
	 * 
	 * @param number 场景类型
	 * @return 场景, 默认为所有场景
	 */
	public static ScriptScens getScens(String number) {
		// Linear scan that compares constant names while ignoring case, so "sfs" and "SFS" both
		// resolve to SFS.
		for (ScriptScens scriptScens : ScriptScens.values()) {
			if (scriptScens.name().equalsIgnoreCase(number)) {
				return scriptScens;
			}
		}
		// Unknown numbers resolve to ALL instead of failing. This includes null, because
		// equalsIgnoreCase(null) returns false.
		return ALL;
	}

	/**
	 * 获取场景名称
	 * 
	 * @return 场景名称
	 */
	public String getName() {
		// Resolves the label through the bridge on each call instead of storing a String.
		return name.loadKDString();
	}
}
