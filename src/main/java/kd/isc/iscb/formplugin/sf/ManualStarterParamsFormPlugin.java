/*
 * Shows a flow's start parameters, each row taking either a literal value or an expression, and
 * returns their resolved values to the parent view. beforeBindData reads the custom "params" list
 * into the entry grid and stores flow_id in the page cache. propertyChanged keeps each row's value
 * and express_value mutually exclusive. beforeDoOperation cancels "returndata" when a row has
 * neither. After a successful "returndata", getValues resolves each row in grid order, and
 * returnData sends flow_id with that list.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.e.v.ExprEvaluator;
import kd.isc.iscb.platform.core.fn.ext.Functions;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

public class ManualStarterParamsFormPlugin
	extends
	AbstractFormPlugin implements Const {

	static {
		// Runs once when the class loads, before any instance can reach evalValue.
		Functions.init();
	}

	private static final String FIELD_VALUE = "value";
	private static final String EXPRESS_VALUE = "express_value";
	private static final String ENTRY_ENTITY = "entryentity";

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> params = getView().getFormShowParameter()
				.getCustomParams();

		String flowId = D.s(params.get("flow_id"));
		// With no flow id only a tip is shown: the grid stays unfilled and no flow_id is cached.
		if(flowId==null){
			getView().showTipNotification(ResManager.loadKDString("流程ID为空!",
					"ManualStarterParamsFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
		}else{
			// returnData reads this cached value when the form later hands its result back.
			getPageCache().put("flow_id",flowId);

			// Each map must carry the keys showParams reads: name, class_type, category, type,
			// is_array and init_value.
			List<Map<String,Object>> variables=(List<Map<String,Object>>)params.get("params");
			showParams(variables);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		if (ObjectUtils.isEmpty(changeSet)) {
			return;
		}
		DynamicObject dataEntity = changeSet[0].getDataEntity();
		if (FIELD_VALUE.equals(name)) {
			Object express_value = dataEntity.get(EXPRESS_VALUE);
			// The type text comes from EditorUtil.getDynamicType in showParams, and any type
			// containing "List" can only be given by expression, so the typed literal is cleared.
			if (D.s(dataEntity.get("type")).contains("List")) {
				getView().showTipNotification(
						String.format(
								ResManager.loadKDString("参数 %s 为多值类型，请使用表达式赋值!",
										"ManualStarterParamsFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]),
								dataEntity.get("name")));
				dataEntity.set(FIELD_VALUE, null);
			} else if (!StringUtil.isEmpty(D.s(express_value))) {
				// 清空冲突字段值.
				dataEntity.set(EXPRESS_VALUE, null);
			}
		} else if (EXPRESS_VALUE.equals(name)) {
			Object value = dataEntity.get(FIELD_VALUE);
			if (!StringUtil.isEmpty(D.s(value))) {
				// 清空冲突字段值.
				dataEntity.set(FIELD_VALUE, null);
			}
		}
		// Refreshes the view so any field cleared above is shown at once.
		getView().updateView();
	}

	private void showParams(List<Map<String, Object>> variables){
		DynamicObjectCollection entries = getModel().getEntryEntity(ENTRY_ENTITY);
		// Clearing first stops a repeated bind from appending duplicate rows.
		entries.clear();

		for (Map<String,Object> variable: variables) {
			DynamicObject item = entries.addNew();
			item.set("name", variable.get("name"));
			item.set("class_type", variable.get("class_type"));
			String category = D.s(variable.get("category"));
			String type = D.s(variable.get("type"));
			item.set("type", EditorUtil.getDynamicType(category, type));
			item.set("is_array", D.x(variable.get("is_array")));
			item.set("init_value", variable.get("init_value"));
			// value starts as the initial value, so a row with an init_value passes the empty
			// check without user input.
			item.set("value",variable.get("init_value"));
		}
		getView().updateView(ENTRY_ENTITY);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		Object source = args.getSource();
		if (source instanceof Donothing && "returndata".equals(((Donothing) source).getOperateKey())) {
			DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_ENTITY);

			// One-based row number used only in the message.
			int i = 1;
			for (DynamicObject entry : collection) {
				String value = entry.getString(FIELD_VALUE);
				String express_value = entry.getString(EXPRESS_VALUE);
				if( (StringUtil.isEmpty(value)) && (StringUtil.isEmpty(express_value)) ){
					getView().showTipNotification(
							String.format(
									ResManager.loadKDString("第%s行参数值不能为空!",
											"ManualStarterParamsFormPlugin_6", "isc-iscb-platform-formplugin", new Object[0]),
									i));
					// Cancels the operation and stops at the first empty row, so only that row is
					// reported.
					args.setCancel(true);
					break;
				}
				i++;
			}
		}
	}

		@Override
		public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if(evt.getOperationResult()!=null && evt.getOperationResult().isSuccess()){
            if(evt.getOperateKey().equals("returndata")){
            	try {
                    // Expression errors from evalValue surface here; they are shown and the form
                    // stays open.
                    returnData();
                    getView().close();
                } catch (Exception e) {
                    FormOpener.showErrorMessage(getView(), e);
                }
			}
		}
	}

	private void returnData() {
    	List<Object> values=getValues();
		Map<String,Object> data=new HashMap<>(4);
		data.put("flow_id",getPageCache().get("flow_id"));
		data.put("values",values);

		getView().returnDataToParent(data);
	}

	private List<Object> getValues(){
		DynamicObjectCollection collection = getModel().getEntryEntity(ENTRY_ENTITY);
		List<Object> values=new ArrayList<>(collection.size());
		for (DynamicObject entry : collection) {
			String value = entry.getString(FIELD_VALUE);
			String express_value = entry.getString(EXPRESS_VALUE);
			// A non-empty literal wins, otherwise the expression is evaluated; values stay in row
			// order, e.g. rows ("5", none) and ("", "#{x}") give ["5", result of "#{x}"].
			if(StringUtil.isEmpty(value)){
				values.add(evalValue(express_value));
			}else{
                values.add(value);
            }
		}
		return values;
	}

    /**
     * 值表达式求值。
     * @param express_value #{}、<% %> 或脚本 3种表达式
     */
	private Object evalValue(String express_value){
	    if(express_value==null){
	        return null;
        }
        // The whole string, delimiters included, goes to ExprEvaluator.calc.
        if(express_value.startsWith("#{") && express_value.endsWith("}")){
            return ExprEvaluator.calc(express_value,null,null,null);
        }
        if(express_value.startsWith("<%") && express_value.endsWith("%>")){
            // Strips two characters from each end: "<%1+2%>" becomes "1+2".
            String s=express_value.substring(2,express_value.length()-2);
            Script script=Script.compileSimpleScript(s);
            return script.eval();
        }
        // Any other text is compiled as a script exactly as entered.
        Script script=Script.compileSimpleScript(express_value);
        return script.eval();
    }
}
