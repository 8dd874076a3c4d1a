/*
 * A list-form plugin for a dialog in which the user picks an aggregation function or expression.
 * After data binding it fills the entry grid with a fixed set of function names and their
 * localized descriptions. Clicking a row shows that function's tip, taken from a JSON resource
 * read once when the class loads, in a Markdown control and copies the name into a code editor.
 * The ok button returns the editor text, and a double-click returns the row's name. Both store the
 * value under the aggr_fn custom parameter and close the view, and beforeClosed passes all custom
 * parameters back to the parent form.
 */
package kd.isc.iscb.formplugin.dc;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

public class AggrFnSelectorFormPlugin extends AbstractListPlugin implements RowClickEventListener{
	
	public static final String ENTRYENTITY = "entryentity";
	public static final String AGGR_FN = "aggr_fn";
	public static final String CODEEDITAP = "codeeditap";
	
	private static Log logger = LogFactory.getLog(AggrFnSelectorFormPlugin.class);
	/**
	 * Maps a function name, as stored in the aggr_fn column, to its tip text. If reading the
	 * resource throws an IOException, it stays the empty map, so every lookup returns null.
	 */
	private static Map<String, String> aggrExp;
	static{
		aggrExp = new HashMap<String, String>();
		try(InputStream in = AggrFnSelectorFormPlugin.class.getResourceAsStream("/aggr/aggr_tips.json");){
			String jsonStr = NetUtil.readText(in);//将文件转为字符串
			// The cast is unchecked, so the JSON's top level must be an object. A non-string value
			// would only fail later, where it is read as a String.
			aggrExp = (Map<String, String>) Script.parseJson(jsonStr);
		} catch (IOException e) {
			logger.warn("聚合函数弹窗解析失败，原因是：", e);
		}
	}
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
        EntryGrid entryentity = this.getView().getControl(ENTRYENTITY);
        entryentity.addRowClickListener(this);
        // Clicks on btnok are routed to click(), which is the confirm path.
        this.addClickListeners("btnok");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// LinkedHashMap keeps insertion order, so the grid rows appear in exactly this order. Each
		// key also serves as the lookup key into aggrExp when a row is clicked.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("to_eas_id(BOSTYPE)", ResManager.loadKDString("将字符串转换为EAS/BOS的合法单据ID",
			"AggrFnSelectorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		map.put("avg", ResManager.loadKDString("求平均值，对源单分录属性值求平均",
			"AggrFnSelectorFormPlugin_10", "isc-iscb-platform-formplugin", new Object[0]));
		map.put("sum", ResManager.loadKDString("求和，对源单分录属性值求和",
			"AggrFnSelectorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		map.put("count", ResManager.loadKDString("计数，对源单分录属性值中的非空值计数",
			"AggrFnSelectorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		map.put("[n]", ResManager.loadKDString("多数据行定位取第n行的值",
			"AggrFnSelectorFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
		map.put("[-n]", ResManager.loadKDString("多数据行定位取倒数第n行的值",
			"AggrFnSelectorFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
		map.put("level(+)", ResManager.loadKDString("增加分录层级",
			"AggrFnSelectorFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]));
		map.put("level(-)", ResManager.loadKDString("减少分录层级",
			"AggrFnSelectorFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]));
		map.put("split(s)", ResManager.loadKDString("分拆字符串",
			"AggrFnSelectorFormPlugin_7", "isc-iscb-platform-formplugin", new Object[0]));
		map.put("join(s)", ResManager.loadKDString("合并字符串",
			"AggrFnSelectorFormPlugin_8", "isc-iscb-platform-formplugin", new Object[0]));
		map.put("rtrim(s)", ResManager.loadKDString("字符串右切除",
			"AggrFnSelectorFormPlugin_9", "isc-iscb-platform-formplugin", new Object[0]));
		// New rows are appended to the bound entry collection, and updateView then pushes them to
		// the client grid.
		DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
		for(Map.Entry<String, String> entry:map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			DynamicObject item = entryentity.addNew();
			item.set(AGGR_FN, key);
			item.set("desc", value);
		}
		this.getView().updateView(ENTRYENTITY);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// evt.getRow() is used as the index into the entry collection that afterBindData filled.
		DynamicObject row = this.getModel().getEntryEntity(ENTRYENTITY).get(evt.getRow());
        Markdown mk = this.getView().getControl("markdownap");
        String aggrFn = row.getString(AGGR_FN);
        mk.setText(aggrExp.get(aggrFn));
        
        CodeEdit codeeditap = this.getView().getControl("codeeditap");
        // The editor receives the bare function name so the user can edit it, for example filling
        // in n for "[n]", before confirming.
        codeeditap.setText(aggrFn);
		this.getView().updateView("markdownap, codeeditap");
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control srcControl = (Control)evt.getSource();
		if("btnok".equals(srcControl.getKey())) {
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			CodeEdit codeeditap = this.getView().getControl(CODEEDITAP);
			// The value returned is the edited text, not the selected row, so any changes made in
			// the editor are kept.
			String expression = D.s(codeeditap.getText());
			params.put(AGGR_FN, expression);
			this.getView().close();
		}
	}
	
	/**
	 * This path skips the editor and returns the row's function name unchanged.
	 */
	public void entryRowDoubleClick(final RowClickEvent evt) {
        final int row = evt.getRow();
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
        params.put(AGGR_FN, D.s(rowEntity.get(AGGR_FN)));
        this.getView().close();
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		// This runs on every way of closing, so the parent always receives the custom parameters.
		// aggr_fn is present only if the ok button or a double-click set it, or if the caller
		// passed it in.
		super.beforeClosed(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();	//获取当前窗口的自定义参数
		this.getView().returnDataToParent(params);									//把数据传到父窗口
	}
}
