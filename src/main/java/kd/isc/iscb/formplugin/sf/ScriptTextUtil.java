/*
 * Opens a script-editing child form prefilled with a script text and a localized tip, then writes
 * the edited script back into the parent's model when that form closes. A static table maps tip
 * keys to multilingual help texts. openRetryScriptForm and openDigestScriptForm each pick a target
 * form and delegate to openForm, which builds the parameters and the title. In the parent's closed
 * callback, retryScriptFormCallBack copies the returned script into the given field and refreshes
 * it.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;

/**
 * 脚本编辑辅助工具
 */
public class ScriptTextUtil implements Const {
	/**
	 * Filled once in the static block and only read afterwards; a key missing here makes openForm
	 * show the key itself as the tip.
	 */
	private static final Map<String, MultiLangEnumBridge> TIPS = new HashMap<>(3);
		
	static {
		TIPS.put("wait_for_on_failed", new MultiLangEnumBridge("输入失败时的延时设置，如需要重试多次，则设置多个延时并用逗号分隔。例如：[5秒, 30秒, 300秒] "
				+ "表示最多重试三次，分别等待 5秒, 30秒, 300秒 后重试。也可设置随机等待时间，例如：[(Math.rnd(50)+10) 秒, (Math.rnd(300)+50) 秒]。","ScriptTextUtil_16","isc-iscb-platform-formplugin"));
		
		TIPS.put("wait_for_premise", new MultiLangEnumBridge("当业务执行失败时，仅当设置的前提条件满足时才按调度计划延时并自动重试。"
				+ " 错误对象用 $error 表示，通过 message, type, code 可以分别访问 错误消息、错误类型、错误编码（注意：有些错误没有编码）。错误条件示例：$error.code == \"REQUEST_SEND_ERROR@CommonError\"","ScriptTextUtil_17","isc-iscb-platform-formplugin"));
		
		TIPS.put("proc_digest", new MultiLangEnumBridge("“流程摘要模板”用于提取流程中的关键内容，方便在“流程实例”列表中快速查找流程内容。"
				+ "通过流程变量列表中的“变量名”获取摘要信息，例如： #{flow_var} 或 \t\t\t#{BXD.number} （引用单据字段值），"
				+ "如果需要多个字段，可采用如下格式：\t\t\t#{field1}，#{field2}（其中“，”为分隔符，可自定义设置分隔符）。"
				+ "摘要最多支持存储100个字符。","ScriptTextUtil_18","isc-iscb-platform-formplugin"));
		
		TIPS.put("in_digest", new MultiLangEnumBridge("“API参数摘要模板”用于提取API输入参数中的关键内容，方便在“集成API日志”列表中快速查找API调用信息。最多支持存储100个字符。格式如下：\t\t\t\t\t\t #{$data.field_name}。"
				+ " 如果需要多个字段，可采用如下格式： #{$data.field1}，        #{$data.field2} （其中“，”为分隔符，可自定义设置分隔符）。", "ScriptTextUtil_19", "isc-iscb-platform-formplugin"));
		
		TIPS.put("out_digest", new MultiLangEnumBridge("“API结果摘要模板”用于提取API输出结果中的关键内容，方便在“集成API日志”列表中快速查找API调用信息。最多支持存储100个字符。格式如下：\t\t\t\t\t\t #{$data.field_name}。"
				+ " 如果需要多个字段，可采用如下格式： #{$data.field1}，        #{$data.field2} （其中“，”为分隔符，可自定义设置分隔符）。", "ScriptTextUtil_20", "isc-iscb-platform-formplugin"));
	}
	
	public static void openRetryScriptForm(Object scriptText, AbstractFormPlugin form, String callback, String tipsKey) {
		openForm("isc_sf_script_text", scriptText, form, callback, tipsKey);
	}
	
	public static void openDigestScriptForm(Object scriptText, AbstractFormPlugin form, String callback, String tipsKey) {
		openForm("isc_digest_text", scriptText, form, callback, tipsKey);
	}
	
	public static void openForm(String entityName, Object scriptText, AbstractFormPlugin form, String callback, String tipsKey) {
		Map<String, Object> param = new HashMap<>(2);
		param.put("scriptText", D.s(scriptText));
		MultiLangEnumBridge multiLangEnumBridge = TIPS.get(tipsKey);
		// The tip text is loaded at call time, so it follows the language in effect when the form
		// opens.
		String tips = multiLangEnumBridge!= null ? multiLangEnumBridge.loadKDString(): null;
		String title =  ResManager.loadKDString("脚本", "ScriptTextUtil_14", "isc-iscb-platform-formplugin", new Object[0]);
		// Only the three digest keys switch the title to the digest-template caption; any other
		// key, null included, keeps the generic script title.
		if ("in_digest".equals(tipsKey)||"out_digest".equals(tipsKey)||"proc_digest".equals(tipsKey)) {
			title = ResManager.loadKDString("摘要模板", "ScriptTextUtil_15", "isc-iscb-platform-formplugin", new Object[0]);
        }
		// A key with no entry in TIPS, for example "my_hint", is passed as the tip text "my_hint";
		// a null key leaves the tip null.
		param.put("tips", tips==null?tipsKey:tips);
		FormOpener.showForm(form, entityName, title,param, callback);
	}
	
	
	public static void retryScriptFormCallBack(ClosedCallBackEvent event, AbstractFormPlugin form, IDataModel model, String scriptKey) {
		Object returnData = event.getReturnData();
		// Null or non-map return data leaves the model untouched.
		if (returnData instanceof Map) {
			@SuppressWarnings("unchecked")
			Map<String, Object> map = (Map<String, Object>) returnData;
			// The child form returns the script under "script_text", not under the "scriptText"
			// key used when opening it.
			model.setValue(scriptKey, D.s(map.get("script_text")));
			// Refreshing the field makes the view show the value just set in the model.
			form.getView().updateView(scriptKey);
		}
	}
}
