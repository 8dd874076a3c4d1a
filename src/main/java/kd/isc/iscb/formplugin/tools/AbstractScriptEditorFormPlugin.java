/*
 * Builds the setup data for a custom script "editor" control before the form binds, reading the
 * form's custom parameters and classpath script resources. Saving the script is a round trip: the
 * "get_script_data" operation sends a command to the editor. The editor answers with a
 * "return_script_data" custom event whose encoded text is decoded and passed to handleScript,
 * which subclasses override. readResource evaluates each resource with an "env" variable in its
 * context and falls back to the caller's default.
 */
package kd.isc.iscb.formplugin.tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.debug.ScriptDebugCoordinator;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.encoding.PseudoBase64;
import kd.isc.iscb.util.script.feature.tool.string.IsQname;

public abstract class AbstractScriptEditorFormPlugin extends AbstractFormPlugin {

	protected void handleScript(String script) {
		FormOpener.showMessage(this, ResManager.loadKDString("脚本", "AbstractScriptEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]), script);
	}

	/**
	 * Editor data is sent only when the form has an "editor" control. The env parameter is cached
	 * as a string in the page cache either way. Read-only editors also hide the right panel of the
	 * script split container.
	 */
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		CustomControl c = (CustomControl) this.getControl("editor");
		if (c != null) {
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("keywords", getKeywords());
			data.put("all_keys", getAllKeywords());
			data.put("tips", getTips());
			data.put("editable", getEditable());
			data.put("height", getHeight());
			data.put("width", getWidth());
			data.put("script", getScript());
			c.setData(data);
		}
		// 脚本引擎当前环境
		Object env = getView().getFormShowParameter().getCustomParam("env");
		// 将当前环境缓存到PageCache中
		this.getView().getPageCache().put("env", D.s(env));

		if (!getEditable()) {
			SplitContainer splitContainer = (SplitContainer) this.getControl("srcriptpane");
			if (splitContainer != null) {
				splitContainer.hidePanel(SplitDirection.right, true);
			}
		}
	}

	/**
	 * Starts from the all_keys.js map and adds every key from keys.js with an empty-string value.
	 * A key present in both files ends up as "".
	 */
	private static Map<String, Object> getAllKeywords() {
		@SuppressWarnings("unchecked")
		Map<String, Object> all = readResource("iscb/script/global/all_keys.js", new HashMap(16));
		@SuppressWarnings("unchecked")
		Map<String, Object> keys = readResource("iscb/script/global/keys.js", new HashMap(16));
		for (String key : keys.keySet()) {
			all.put(key, "");
		}
		return all;
	}

	/**
	 * Merges the keys.js map with context variables that pass IsQname.valid, each mapped to a
	 * shared descriptor with type and style "def". Names that fail the check are dropped. A
	 * variable that matches an existing key replaces that key's value.
	 */
	private Map<String, Object> getKeywords() {
		Map<String, String> def = new HashMap<String, String>(4);
		def.put("type", "def");
		def.put("style", "def");
		@SuppressWarnings("unchecked")
		Map<String, Object> keys = readResource("iscb/script/global/keys.js", new HashMap(16));
		for (String var : getContextVariables()) {
			if (IsQname.valid(var)) {
				keys.put(var, def);
			}
		}
		return keys;
	}

	/**
	 * A missing "context_variables" parameter yields an empty set, so getKeywords adds nothing.
	 */
	private Collection<String> getContextVariables() {
		@SuppressWarnings("unchecked")
		Collection<String> vars = (Collection<String>) getView().getFormShowParameter().getCustomParam("context_variables");
		return vars != null ? vars : Collections.<String>emptySet();
	}

	/**
	 * Tips are concatenated in a fixed order: environment tips, caller-supplied dynamic tips,
	 * common.js, then tips.js. Duplicates are kept.
	 */
	private List<Map<String, Object>> getTips() {
		List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>(256);
		tips.addAll(readEnvTips());
		tips.addAll(getDynamicTips());
		tips.addAll(readResource("iscb/script/isc/common.js", Collections.<Map<String, Object>>emptyList()));
		tips.addAll(readResource("iscb/script/global/tips.js", Collections.<Map<String, Object>>emptyList()));
		return tips;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		if ("get_script_data".equals(e.getOperateKey())) {
			// 请求编辑器返回脚本内容
			Map<String, Object> data = new HashMap<String, Object>(2);
			data.put("cmd", "get_script_data");
			// A fresh random id is attached to each request.
			data.put("id", UUID.randomUUID().toString());
			CustomControl control = (CustomControl) getControl("editor");
			control.setData(data);
		}
	}

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		String event = e.getEventName();
		if ("return_script_data".equals(event)) {
			// 编辑器将脚本内容编码后返回
			String encoded = e.getEventArgs();
			// The editor returns PseudoBase64 text, so it is decoded before handleScript sees it.
			String script = PseudoBase64.decode(encoded);
			handleScript(script);
		}
	}

	protected int getHeight() {
		return 520;
	}

	protected int getWidth() {
		return 1100;
	}

	private String getScript() {
		String script = D.s(getView().getFormShowParameter().getCustomParam("script"));
		return script == null ? "" : script;
	}

	/**
	 * Precedence is: a true "view" flag, then billStatus "VIEW", and each forces read-only.
	 * Otherwise the "editable" parameter decides through D.x, and it defaults to editable when
	 * absent.
	 */
	private boolean getEditable() {
		Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
		if (params.get("view") != null && (Boolean) params.get("view")) {
			return false;
		}
		if ("VIEW".equals(D.s(params.get("billStatus")))) {
			return false;
		}
		Object editable = getView().getFormShowParameter().getCustomParam("editable");
		return editable == null ? true : D.x(editable);
	}

	/**
	 * 动态变量与函数的类型提示数据
	 */
	private List<Map<String, Object>> getDynamicTips() {
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> tips = (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("dynamic_tips");
		return tips != null ? tips : Collections.<Map<String, Object>>emptyList();
	}

	private List<Map<String, Object>> readEnvTips() {
		// Unlike beforeBindData, this casts env directly to String. A null value falls back to
		// "tool".
		String env = (String) getView().getFormShowParameter().getCustomParam("env");
		if (env == null) {
			// 默认当前环境为数据集成工具版
			env = "tool";
		}
		return readResource("iscb/script/isc/context.js", Collections.<Map<String, Object>>emptyList(), env);
	}

	/**
	 * 读取类路径下的脚本文件并执行，文件不存在或结果为空时返回默认值
	 */
	public static <T> T readResource(String filename, T init) {
		return readResource(filename, init, "tool");
	}

	/**
	 * 读取类路径下的脚本文件并在指定环境下执行，文件不存在或结果为空时返回默认值
	 */
	public static <T> T readResource(String filename, T init, String env) {
		// The path is checked before loading, and the stream comes from the class loader of
		// ScriptDebugCoordinator. The evaluated result is cast unchecked to T, so a type mismatch
		// surfaces only where the caller uses it. A missing resource or a null result returns init
		// unchanged.
		FileUtil.checkFilePath(filename);
		InputStream in = ScriptDebugCoordinator.class.getClassLoader().getResourceAsStream(filename);
		try {
			if (in == null) {
				return init;
			}
			Map<String, Object> ctx = new HashMap<String, Object>(1);
			ctx.put("env", env);
			String js = NetUtil.readText(in);
			T t = (T) Script.compile(js).eval(ctx);
			return t != null ? t : init;
		} finally {
			// Closing in finally releases the stream even when compile or eval throws.
			DbUtil.close(in);
		}
	}
}
