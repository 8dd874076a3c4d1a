/*
 * Checks script sizes for script editors and builds the matching warnings. The limit is read from
 * a system property on each call, and a script over that limit gets a confirmation message chosen
 * by its scene.
 */
package kd.isc.iscb.formplugin.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;

public class ScriptCommonUtil {
	private static Log logger = LogFactory.getLog(ScriptCommonUtil.class);
	
	public static String getEditor() {
		return "isc_script_editor_new";
	}
	
	/**
	 * 限制脚本的长度
	 * @param script 脚本内容
	 * @return 脚本长度是否在限制范围内
	 */
	public static boolean scripSizeLessThanThreshold(String script) {
		// A null script counts as within the limit.
		if (null == script) {
			return true;
		}
		int scriptLength = script.length();
		// The comparison on character count is inclusive. With the default limit of 4096, a
		// 4096-character script passes and a 4097-character one fails.
		return scriptLength <= getScriptLimitSize();
	}
	
	/**
	 * 脚本字符长度限制，非法时使用默认值
	 * @return 长度限制
	 */
	public static int getScriptLimitSize() {
		int limitSize;
		// If reading or converting ISC_SCRIPT_CONTENT_LIMIT_SIZE throws anything, the error is
		// logged and the limit falls back to 4096.
		try {
			//限制的脚本内容长度, 取参数ISC_SCRIPT_CONTENT_LIMIT_SIZE
			limitSize = D.i(System.getProperty("ISC_SCRIPT_CONTENT_LIMIT_SIZE", "4096"));
		} catch (Throwable e) {
			logger.error("获取脚本内容大小限制的参数异常："+e);
			limitSize = 4096;
		}
		return limitSize;
	}
	
	/**
	 * 提示语
	 * @param env 场景
	 * @return 文案
	 */
	public static String getScriptContentWarn(String env) {
		Set<String> useDefinedFunctionWarn = new HashSet<>();
		useDefinedFunctionWarn.add("data_copy_query_script");
		useDefinedFunctionWarn.add("data_copy_source_script");
		useDefinedFunctionWarn.add("data_copy_mapping_script");
		useDefinedFunctionWarn.add("data_copy_target_script");
		useDefinedFunctionWarn.add("api_script");
		int limit = getScriptLimitSize();
		// The five data-copy and API scenes suggest custom functions, sf_script_node suggests
		// splitting into script nodes, and any other scene gets general advice. Each message
		// embeds the current limit.
		if(useDefinedFunctionWarn.contains(env)) {
			return String.format(ResManager.loadKDString("脚本已超过%s字节，脚本太长容易出错、不易理解、不方便维护，建议使用自定义函数拆分脚本。请确认是否继续保存？", "ScriptCommonUtil_4", "isc-iscb-platform-formplugin", new Object[0]), limit);
		}
		if("sf_script_node".equals(env)) {
			return String.format(ResManager.loadKDString("脚本已超过%s字节，脚本太长容易出错、不易理解、不方便维护，建议使用多个脚本节点拆分脚本。请确认是否继续保存？", "ScriptCommonUtil_5", "isc-iscb-platform-formplugin", new Object[0]), limit);
		}
		return String.format(ResManager.loadKDString("脚本已超过%s字节，脚本太长容易出错、不易理解、不方便维护，建议采取适当措施简化脚本。请确认是否继续保存？", "ScriptCommonUtil_6", "isc-iscb-platform-formplugin", new Object[0]), limit);
	}
}
