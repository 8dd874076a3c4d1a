/*
 * Adds version comparison and restore actions to the list of resource history records. Compare
 * takes two selected rows of the same resource, puts the lower version first, parses both stored
 * JSON contents and opens a diff form with them. Restore is checked before it runs: it needs
 * exactly one selected row that is not the current version. Afterwards the row's resource type and
 * stored content go to the recycle list's restore routine. Exceptions raised after either
 * operation are shown as an error message instead of propagating.
 */
package kd.isc.iscb.formplugin.trace;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.common.RecycleResourceListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.util.MultiLangUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;

public class ResourceHistoryListPlugin extends AbstractListPlugin implements Const {
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            String operateKey = args.getOperateKey();
            if ("diff_comp".equals(operateKey)) {
                Pair<Object, Object> twins = FormOpener.getSelectedTwins(this, args);
                if (twins != null) {
                    DynamicObject ra = load(twins.getA());
                    DynamicObject rb = load(twins.getB());
                    // Rows from different resources or types are rejected with an exception, which
                    // the catch below shows to the user.
                    if (!ra.get("resid").equals(rb.get("resid")) || !ra.get("res_type").equals(rb.get("res_type"))) {
                        throw new IscBizException(ResManager.loadKDString("所选资源不属于同一个单据。", "ResourceHistoryListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
                    }
                    // Swaps so that ra is the older version: versions 5 and 3 are passed on as 3
                    // and 5.
                    if (D.i(ra.get("version")) > D.i(rb.get("version"))) {
                        DynamicObject tmp = ra;
                        ra = rb;
                        rb = tmp;
                    }
                    showDiff(this, ra, rb);
                }
            } else if ("restore".equals(operateKey)) {
                restoreHistory(D.l(FormOpener.getSelectedId(this, args)));
            }
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    private void restoreHistory(long pkid) {
        // A zero id restores nothing.
        if (pkid == 0L) {
            return;
        }

        DynamicObject obj = QueryServiceHelper.queryOne("isc_res_history", "res_type,res_content_tag", new QFilter[]{new QFilter("id", "=", pkid)});
        String resType = obj.getString("res_type");
        RecycleResourceListPlugin.restore(resType, obj.getString("res_content_tag"));

    }

    private static void showDiff(AbstractFormPlugin form, DynamicObject ra, DynamicObject rb) {
        // Both contents are JSON maps. When A holds a nested define_json_tag string, both sides
        // have it parsed into objects, so the diff compares structure rather than text.
        Map<String, Object> contentA = (Map) Json.toObject(ra.getString("res_content_tag"));
        Map<String, Object> contentB = (Map) Json.toObject(rb.getString("res_content_tag"));
        Object raDefJsonTag = contentA.get("define_json_tag");
        if (raDefJsonTag != null) {
            contentA.put("define_json_tag", Json.toObject(D.s(raDefJsonTag)));
            contentB.put("define_json_tag", Json.toObject(D.s(contentB.get("define_json_tag"))));
        }
        // When the two versions came from different operations, each map keeps only the keys the
        // other has: A {name, x} and B {name, y} both end as {name}.
        if (!Objects.equals(ra.get("operate_key"), rb.get("operate_key"))) {
            removeKeys(contentA, contentB);
            removeKeys(contentB, contentA);
        }

        Map<String, Object> params = new HashMap<>();
        params.put("A", contentA);
        params.put("B", contentB);
        params.put("entity", ra.get("res_type"));
        FormOpener.showForm(form, "isc_diff_comp", String.format(ResManager.loadKDString("数据差异对比%s", "ResourceHistoryListPlugin_4", "isc-iscb-platform-formplugin", new Object[0]), showName(contentA)), params, null);
    }

    /**
     * Builds the title suffix: a plain name n yields _n, and a multi-language map yields _ plus
     * its value from MultiLangUtil. With no name, or a null multi-language value, the suffix is an
     * empty string.
     */
    private static String showName(Map<String, Object> map) {
        Object name = map.get("name");
        String zh_cn = "";
        if (name != null) {
            if (!(name instanceof Map)) {
                return "_" + D.s(name);
            } else {
                zh_cn = MultiLangUtil.getMultiLangValue(name);
                if (zh_cn != null) {
                    return "_" + zh_cn;
                }
            }
        }
        return zh_cn;
    }

    private static void removeKeys(Map<String, Object> target, Map<String, Object> other) {
        Iterator<Map.Entry<String, Object>> it = target.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> e = it.next();
            if (!other.containsKey(e.getKey())) {
                it.remove();
            }
        }
    }

    private DynamicObject load(Object id) {
        return BusinessDataServiceHelper.loadSingle(id, "isc_res_history");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operationKey = operate.getOperateKey();
        // Restore is cancelled with a tip unless exactly one row is selected and that row is not
        // already the current version.
        if ("restore".equals(operationKey)) {
            if (args.getListSelectedData().size() != 1) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("只能选择一行", "ResourceHistoryListPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
                return;
            }

            if (isLatestVersion(args)) {
                args.setCancel(true);
                this.getView().showTipNotification(ResManager.loadKDString("已是当前版本", "ResourceHistoryListPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
            }

        }

    }

    /**
     * Finds the newest history row for the same resource id by created time and compares versions.
     * A row counts as current only if the live resource still exists in its res_type entity, so
     * the newest history of a deleted resource can still be restored.
     */
    private boolean isLatestVersion(BeforeDoOperationEventArgs args) {
        Object id = args.getListSelectedData().get(0).getPrimaryKeyValue();
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_res_history", "resid,res_type,version");
        DynamicObject[] objs = BusinessDataServiceHelper.load("isc_res_history", "version", new QFilter[]{new QFilter("resid", "=", obj.get("resid"))}, "created_time desc", 1);

        return QueryServiceHelper.exists(obj.getString("res_type"), obj.get("resid"))&& objs[0].getInt("version") == obj.getInt("version");
    }

}
