/*
 * Lets a user pick operation parameters from a grid and returns them to the parent form as one
 * JSON text. A list of preset parameters is read once from a bundled JSON resource. Each form
 * instance copies that list and merges in the parameters it was opened with, which are passed as
 * the custom parameter op_param. The grid rows are filled from the merged list, and the matching
 * rows are preselected. Each selection change rebuilds a markdown summary and a merged JSON of the
 * defaults in the code editor, and the OK button sends the editor text back.
 */
package kd.isc.iscb.formplugin.dc;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

public class OpParamsSelectorFormPlugin extends AbstractListPlugin implements RowClickEventListener {
	
	public static final String ENTRYENTITY = "entryentity";
	public static final String OP_PARAM = "op_param";
	public static final String CODEEDITAP = "codeeditap";
	
	private static Log logger = LogFactory.getLog(OpParamsSelectorFormPlugin.class);
	/**
	 * Shared by all instances and filled once by the static block. If the resource cannot be read,
	 * only a warning is logged and the list stays empty.
	 */
	private static List<Map<String, String>> preset_op_params=new ArrayList<>();
	/**
	 * Each preset map is copied into a new HashMap, so writing a "default" for one form does not
	 * change the shared presets or other open forms.
	 */
	private final List<Map<String, String>> op_params_list=preset_op_params.stream().map(HashMap::new).collect(Collectors.toList());
	
	static {
		try (InputStream in = AggrFnSelectorFormPlugin.class.getResourceAsStream("/aggr/op_params.json")) {
			  String jsonStr = NetUtil.readText(in);
			  preset_op_params = (List) Script.parseJson(jsonStr);
		}catch(IOException e) {
			logger.warn(ResManager.loadKDString("操作参数弹窗解析失败，原因是：", "OpParamsSelectorFormPlugin_2", "isc_op_params_selecor", new Object[0]), e);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		EntryGrid entryentity = getView().getControl(ENTRYENTITY);
		entryentity.addRowClickListener(this);
		addClickListeners(new String[] { "btnok" });
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String op_param = (String) getView().getFormShowParameter().getCustomParam(OP_PARAM);
		Map<String,Object> paramMap=formatInputMap(op_param);
		// The merge runs before the rows are built, so parameters that are not presets still get a
		// grid row.
		addParams(paramMap);
		DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
		
		for(int i=0;i<op_params_list.size();i++) {
			DynamicObject item = entryentity.addNew();
			Map<String, String> map = op_params_list.get(i);
			// seq is the index in op_params_list, so grid row i and list entry i describe the same
			// parameter.
			item.set("seq", i);
			item.set("op_param", map.get("name"));
			item.set("desc", map.get("desc"));
			item.set("default", map.get("default"));
		}
		
		getView().updateView(ENTRYENTITY);
		
		// Every key in paramMap has a row after addParams, and names are matched without regard to
		// case. For input {"Timeout":"5"}, the preset row named "timeout" is selected.
		if(!paramMap.isEmpty()) {
			int[] focus=new int[paramMap.size()];
			int j=0;
			for(int i=0;i<entryentity.size();i++) {
				DynamicObject item = (DynamicObject) entryentity.get(i);
				if(paramMap.keySet().stream().anyMatch(item.getString("op_param")::equalsIgnoreCase)) {
					focus[j++]=i;
				}
			}
			EntryGrid entry=getControl(ENTRYENTITY);
			entry.selectRows(focus, 0);
		}
		
		setMarkDown();
	}

	/**
	 * Returns an empty map when the text fails to parse or parses to null, so callers never get
	 * null.
	 */
	private Map<String, Object> formatInputMap(String op_param) {
		Map<String,Object> paramMap=new HashMap<>();
		try {
			paramMap=(Map<String, Object>) Json.toObject(op_param);
		}catch(Exception ex) {
			logger.warn("invalid json map string :"+op_param, ex);
		}
		return paramMap==null?new HashMap<String,Object>():paramMap;
	}

	private void addParams(Map<String, Object> paramMap) {
		if(paramMap==null) {
			return;
		}
		Iterator<Map.Entry<String, Object>> entries = paramMap.entrySet().iterator();
		while(entries.hasNext()) {
			Map.Entry<String, Object> entry = entries.next();
			// getPresit returns the map stored in op_params_list itself, so setting "default"
			// below changes that list entry in place.
			Map<String, String> to_add_map = getPresit(entry.getKey());
			if(to_add_map.isEmpty()) {
				to_add_map.put("name", entry.getKey());
				to_add_map.put("desc", ResManager.loadKDString("非集成云提供，用户手动添加", "OpParamsSelectorFormPlugin_3", "isc_op_params_selecor", new Object[0]));
				Map<String,String> default_value=new HashMap<>();
				// The default is stored as pretty JSON of a one-entry map {key: value}.
				// setMarkDown later parses it back and merges it.
				default_value.put(entry.getKey(), D.s(entry.getValue()));
				to_add_map.put("default", Json.toString(default_value,true));
				op_params_list.add(to_add_map);
				continue;
			}
			Map<String,String> default_value=new HashMap<>();
			default_value.put(entry.getKey(), D.s(entry.getValue()));
			to_add_map.put("default", Json.toString(default_value,true));
		}
	}

	/**
	 * Compares "name" without regard to case. When nothing matches, it returns a new empty map
	 * that is not in the list.
	 */
	private Map<String, String> getPresit(String key) {
		for(Map<String,String> map:op_params_list) {
			if(map.get("name").equalsIgnoreCase(key)) {
				return map;
			}
		}
		return new HashMap<String,String>();
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		setMarkDown();
	}

	private void setMarkDown() {
		EntryGrid entry = getControl(ENTRYENTITY);
		int[] selectRows = entry.getSelectRows();
		Markdown mk = (Markdown) getView().getControl("markdownap");
		CodeEdit codeeditap=(CodeEdit) getView().getControl(CODEEDITAP);
		StringBuilder sb = new StringBuilder();
		sb.append("\n\n").append(ResManager.loadKDString("#### 已选操作参数：", "OpParamsSelectorFormPlugin_1", "isc_op_params_selecor", new Object[0]))
		.append('\n');
		Map<String,String> result=new HashMap<>();
		// Rows are merged in selection order. When two rows define the same key, the later one
		// wins.
		for (int selectRow : selectRows) {
			DynamicObject row = (DynamicObject) getModel().getEntryEntity(ENTRYENTITY).get(selectRow);
			sb.append("```\n\n").append(row.getString("op_param")).append('：').append(row.get("desc"))
					.append("\n```\n\n");
			result.putAll((Map<String,String>)Json.toObject(row.getString("default")));
		}
		mk.setText(sb.toString());
		if(result.isEmpty()) {
			// With nothing selected, the editor is cleared instead of showing "{}".
			codeeditap.setText("");
		}else {
			codeeditap.setText(Json.toString(result,true));
		}
		getView().updateView("markdownap, codeeditap");
	}
	
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control srcControl = (Control) evt.getSource();
		if ("btnok".equals(srcControl.getKey())) {
			// All original custom params go back to the parent. Only op_param is replaced, with
			// whatever the user left in the editor, edited or not.
			Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
			CodeEdit codeeditap=(CodeEdit) getView().getControl(CODEEDITAP);
			String expression=D.s(codeeditap.getText());
			params.put(OP_PARAM, expression);
			getView().returnDataToParent(params);
			getView().close();
		}
	}
	
	private void remove() {
		op_params_list.clear();
	}
}
