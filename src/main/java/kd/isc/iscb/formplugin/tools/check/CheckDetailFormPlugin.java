/*
 * Shows the resources flagged by one risk check. When data is bound, it reads the risk number from
 * the form's custom parameters and loads the matching rows of T_ISC_RES_CHECK_RESULT into the
 * risklist entry grid. It also fills the suggestion and description fields from the same
 * parameters. A hyperlink on a row's number opens that resource in the way the risk item's show
 * parameters say, after checking that the record still exists. For two risk numbers, a
 * "newmessage" button and row selection let the user pass the selected resource ids to a
 * notification form. Each handler looks the risk item up again from the custom parameter instead
 * of keeping it in a field.
 */
package kd.isc.iscb.formplugin.tools.check;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.rc.RiskItem;
import kd.isc.iscb.platform.core.rc.Util;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class CheckDetailFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    private static final String NAME ="name";
    private static final String RISK_DEC ="riskdec";
    private static final String SUGGESTIONS ="suggestions";
    private static final String NUMBER ="number";
    private static final String RISK_LIST = "risklist";
    private static final String RISK_NUMBER = "risknumber";
    /**
     * These two risk numbers are the only ones that show the newmessage button and allow rows to
     * be selected for a notification.
     */
    private static final String LINK_MESSAGE ="LinkNoMessageCheck";
    private static final String DataCopyTriggerMsg ="DataCopyTriggerNoMsgCheck";

    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        // Registering here routes clicks on hyperlink cells of risklist to hyperLinkClick below.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl(RISK_LIST);
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject event) {
        super.beforeBindData(event);
        // The button starts hidden and is shown only for the two notification risk types. For any
        // other type, the grid's "selchexkbox" metadata is set to false so that it offers no row
        // selection.
        this.getView().setVisible(Boolean.FALSE, "newmessage");
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        RiskItem riskItem = Util.getRiskItem(D.s(params.get(RISK_NUMBER)));
        if (riskItem.number.equals(LINK_MESSAGE)||riskItem.number.equals(DataCopyTriggerMsg)) {
            this.getView().setVisible(Boolean.TRUE, "newmessage");
        }else {
            Map<String, Object> map = new HashMap<>();
            map.put("selchexkbox", Boolean.FALSE);
            this.getView().updateControlMetadata(RISK_LIST, map);
        }
        this.getModel().setValue("suggestions", (Object)params.get("sug"));
        loadData(params);
    }

    private void loadData(Map<String, Object> params) {
        DynamicObjectCollection entry = this.getModel().getEntryEntity(RISK_LIST);
        // Clearing first stops a repeated bind from appending the same result rows a second time.
        entry.clear();
        loadEntityData(params, entry);
        // The grid is refreshed explicitly because rows were added straight into the entry
        // collection.
        this.getView().updateView(RISK_LIST);
        this.getModel().setValue(RISK_DEC, params.get("resultdesc"));
    }

    private void loadEntityData(Map<String, Object> params, DynamicObjectCollection entry) {
        Connection cn = null;

        try {
            cn = TX.getConnection("ISCB", true, new String[0]);
            // The risk number from the custom parameters is the only filter, so each risk check
            // gets its own list of rows.
            List<DataRow> dataRows = getContents(cn, D.s(params.get(RISK_NUMBER)));
            for (DataRow dataRow : dataRows) {
                // Each result row becomes one entry row. Its fid holds the resource id that later
                // drives both the hyperlink check and the notification parameters.
                DynamicObject obj = entry.addNew();
                obj.set(NAME, dataRow.get("fresource_name"));
                obj.set(NUMBER, dataRow.get("fresource_number"));
                obj.set("fid", dataRow.get("fresource_id"));
            }
        } finally {
            // The finally block closes the connection even if the query throws.
            DbUtil.close(cn);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        RiskItem riskItem = Util.getRiskItem(D.s(params.get(RISK_NUMBER)));
        if ("newmessage".equals(evt.getOperateKey())){
            EntryGrid entryGrid = (EntryGrid) this.getControl(RISK_LIST);
            int[] rows = entryGrid.getSelectRows();
            // checkSelectedRows shows its own tip and returns false when the selection does not
            // fit the risk type, so no form opens then.
            if (checkSelectedRows( riskItem, rows)){
                setMessageForm(rows, riskItem.number);
            }
        }
    }

    private void setMessageForm( int[] rows, String type) {
        DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(RISK_LIST);
        List<Long> selectedID = new ArrayList<>(rows.length);
        for (int row : rows) {
            // The selected rows are indexes into the entry collection, and each fid is converted
            // to a long id.
            selectedID.add(D.l(collection.get(row).get("fid")));
        }
        // The link notification takes only the first id; checkSelectedRows has already required
        // exactly one row for this type. For DataCopyTriggerNoMsgCheck, selecting rows 2 and 5
        // passes both of their ids as "triggers".
        if (LINK_MESSAGE.equals(type)){
            Map<String, Object> map = new HashMap<>();
            map.put("link", selectedID.get(0));
            FormOpener.showTabBill(this, "isc_link_notification",null,map,null);
        }else if(DataCopyTriggerMsg.equals(type)){
            Map<String, Object> map = new HashMap<>();
            map.put("triggers", selectedID);
            FormOpener.showModalForm(this, "isc_message_notification",null,map,null);
        }
    }

    /**
     * LinkNoMessageCheck needs exactly one row, and DataCopyTriggerNoMsgCheck needs at least one.
     * Any other risk number passes with any count, including zero.
     */
    private boolean checkSelectedRows(RiskItem riskItem, int[] rows) {
        String number = riskItem.number;
        if (LINK_MESSAGE.equals(number)){
            if (rows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择一行", "CheckDetailFormPlugin_0",
                        "isc-iscb-platform-formplugin", new Object[0]));
                return false;
            } else if (rows.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "只能选择一行", "CheckDetailFormPlugin_1",
                        "isc-iscb-platform-formplugin", new Object[0]));
                return false;
            }
        }else if (rows.length == 0){
            if (DataCopyTriggerMsg.equals(number)){
                this.getView().showTipNotification(ResManager.loadKDString(
                        "至少选择一行", "CheckDetailFormPlugin_2",
                        "isc-iscb-platform-formplugin", new Object[0]));
                return false;
            }
        }
        return true;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // A negative row index or a click on any field other than number is ignored.
        if (evt.getRowIndex() >= 0
                && NUMBER.equals(evt.getFieldName())) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            DynamicObjectCollection collection = this.getModel().getDataEntity(true).getDynamicObjectCollection(RISK_LIST);
            RiskItem riskItem = Util.getRiskItem(D.s(params.get(RISK_NUMBER)));
            String id = D.s(collection.get(evt.getRowIndex()).get("fid"));
            // The existence check on the risk item's entity catches resources deleted after the
            // report was generated. In that case the user gets a tip asking them to regenerate the
            // report instead of the form opening.
            if(QueryServiceHelper.exists(riskItem.getEntity(), id)){
                handleForm(collection, riskItem, id);
            }else{
                this.getView().showTipNotification(ResManager.loadKDString(
                        "该数据已被删除，请重新生成报告。", "CheckDetailFormPlugin_3",
                        "isc-iscb-platform-formplugin", new Object[0]));
            }
        }
    }

    private void handleForm(DynamicObjectCollection collection, RiskItem riskItem, String id) {
        // The risk item supplies the opening mode under "showtype", the target entity, the title
        // and any extra params for the chosen resource id.
        Map<String, Object> map = riskItem.getShowParams(id);
        String showType = D.s(map.get("showtype"));
        String entity = D.s(map.get("entity"));
        String caption = D.s(map.get("title"));
        Map<String, Object> showParams = (Map)map.get("params");
        switch (showType) {
            case "showView":
                FormOpener.showView(this, entity, id);
                break;
            case "showTabEdit":
                FormOpener.showTabEdit(this, entity, id);
                break;
            case "showTabBill":
                FormOpener.showTabBill(this, entity, caption, showParams, null);
                break;
            case "showModalForm":
                FormOpener.showModalForm(this, entity, caption, showParams, null);
                break;
            case "showList":
                // The list is filtered to the ids of every row in the grid, not only the clicked
                // one. For example, with three result rows the list shows those three records.
                FormOpener.showList(this, entity, getFilter(collection));
                break;
            default:
                this.getView().showTipNotification(ResManager.loadKDString(
                        "此链接无指定跳转", "CheckDetailFormPlugin_4",
                        "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    private QFilter getFilter(DynamicObjectCollection collection){
        List<Long> ids = new ArrayList<>();
        for(DynamicObject dynamicObject : collection){
            // fid is read as a string and then converted, matching how the ids are stored by
            // loadEntityData.
            ids.add(D.l(dynamicObject.getString("fid")));
        }
        return new QFilter("id","in",ids);
    }

    private List<DataRow> getContents(Connection cn, String number) {
        String sql = "SELECT fresource_number,fresource_name ,fresource_id FROM  T_ISC_RES_CHECK_RESULT WHERE frisk_number=?";
        // The 12 is the JDBC type code for VARCHAR, given for the single risk-number parameter
        // bound to the placeholder.
        return DbUtil.executeList(cn, sql, Collections.singletonList(number), Collections.singletonList(12));
    }
}
