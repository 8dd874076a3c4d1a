/*
 * Edits a normal link's condition script on top of AbstractScriptEditorFormPlugin. Before the base
 * class binds, beforeBindData rewrites the custom params: condition is copied into script and env
 * is set to sf_normal_condition. When the form is editable, it also adds the flow's variable and
 * resource names plus autocomplete tips. handleScript receives the edited script and returns
 * title, script and condition to the parent. It stops instead when a script has no title.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.tools.AbstractScriptEditorFormPlugin;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

public class NormalLinkEditorFormPlugin extends AbstractScriptEditorFormPlugin implements Const {
    private static final String EDITOR = "editor";

    @Override
    public void beforeBindData(EventObject e) {
        // The params are changed before super.beforeBindData so the base class binds with the
        // script, env and tip entries set here.
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        getModel().setValue("title", params.get("title"));
        Boolean editable = D.x(params.get("editable"));
        // When not editable, both the title and the script editor are disabled.
        getView().setEnable(editable, "title", EDITOR);

        params.put("script", params.get("condition"));
        params.put("env", "sf_normal_condition");
        // Context variables and tips are built only for an editable form.
        if (D.x(params.get("editable"))) {
            Pair<List<String>, List<Map<String, Object>>> innervarPair = getInnerVars(D.l(params.get("flow")));
            params.put("context_variables", innervarPair.getA());
            params.put("dynamic_tips", innervarPair.getB());
        }
        super.beforeBindData(e);
    }

    @SuppressWarnings("unchecked")
    private Pair<List<String>, List<Map<String, Object>>> getInnerVars(long flowid) {
        // Loads the flow directly; a missing flow yields two empty lists, so no tips are offered.
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowid, "isc_service_flow");
        if (flow == null) {
            return new Pair<List<String>, List<Map<String, Object>>>(Collections.<String>emptyList(), Collections.<Map<String, Object>>emptyList());
        }
        // Variables come first and resources follow, in the same order in both lists, so names and
        // tips line up.
        Pair<List<String>, List<Map<String, Object>>> inputs = getEntryOfInnerVar(flow, "variables", "var_name", "var_desc");
        List<String> innerVars = new ArrayList<>(inputs.getA());
        List<Map<String, Object>> tips = new ArrayList<>(inputs.getB());

        Pair<List<String>, List<Map<String, Object>>> resources = getEntryOfInnerVar(flow, "resources", "res_alias", "res_ref");
        innerVars.addAll(resources.getA());
        tips.addAll(resources.getB());

        return new Pair<List<String>, List<Map<String, Object>>>(innerVars, tips);
    }

    private Pair<List<String>, List<Map<String, Object>>> getEntryOfInnerVar(DynamicObject flow, String entryName, String fieldName, String fieldDescName) {
        DynamicObjectCollection entries = flow.getDynamicObjectCollection(entryName);
        List<String> innerVars = new ArrayList<>(entries.size());
        List<Map<String, Object>> tips = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            String field = entry.getString(fieldName);
            String fieldDesc = entry.getString(fieldDescName);
            innerVars.add(field);
            // When the description field is a basedata reference, it is replaced by "name（number）"
            // with full-width brackets, e.g. name Order, number SO01 gives "Order（SO01）"; a null
            // reference keeps the getString result.
            if (entry.getDataEntityType().getProperties().get(fieldDescName) instanceof BasedataProp) {
                DynamicObject basedata = entry.getDynamicObject(fieldDescName);
                if (basedata != null) {
                    fieldDesc = basedata.getString("name") + "（" + basedata.getString("number") + "）";
                }
            }
            HashMap<String, Object> tip = new HashMap<>();
            String descMark = "";
            // The tip label marks whether the name is a flow variable or a dependent resource.
            if ("variables".equals(entryName)) {
                descMark = ResManager.loadKDString("流程变量 - ", "NormalLinkEditorFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]);
            } else {
                descMark = ResManager.loadKDString("依赖资源 - ", "NormalLinkEditorFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]);
            }
            // The title shows "field // label + description", while text holds the bare name, e.g.
            // field "amount" inserts just "amount".
            tip.put("title", field + " // " + descMark + fieldDesc);
            tip.put("text", field);
            tips.add(tip);
        }
        return new Pair<>(innerVars, tips);
    }

    @Override
    protected int getHeight() {
        // The fixed dialog height and width are passed to the base class through these overrides.
        return 280;
    }

    @Override
    protected int getWidth() {
        return 700;
    }

    @Override
    protected void handleScript(String script) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        params.put("title", getModel().getValue("title"));
        params.put("script", script);
        // script and condition both receive the edited text, so the parent may read either key.
        params.put("condition", script);
        // Only a non-empty script needs a title; an empty script with an empty title is still
        // returned.
        if (!StringUtil.isEmpty(script) && StringUtil.isEmpty(D.s(params.get("title")))) {
            getView().showTipNotification(ResManager.loadKDString("请填写标题", "NormalLinkEditorFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
        } else {
            getView().returnDataToParent(params);
            getView().close();
        }
    }
}
