/*
 * Adds the "set MQ server" batch action to publisher and subscriber topic lists. beforeDoOperation
 * allows 1 to 100 selected rows and cancels the action if any of them is enabled. afterDoOperation
 * stores the ids that passed in the page cache and opens a server picker list. closedCallBack then
 * reads those ids back and writes the chosen server straight into the list's table with SQL.
 */
package kd.isc.iscb.formplugin.mq;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import java.sql.Timestamp;
import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.constant.CommonConstants;
import kd.isc.iscb.platform.core.util.QFilterUtil;
import kd.isc.iscb.util.dt.D;

public class AbstractMessageTopicListPlugin extends AbstractTreeListPlugin {
    public static final String SET_MQ_SERVER = "set_mq_server";
    public static final String TOPIC_PKIDS = "topicPkids";

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only operations arrive here as AbstractOperate sources, so other events skip all of the
        // checks.
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            if (SET_MQ_SERVER.equals(operate.getOperateKey())) {
                ListSelectedRowCollection returnData = args.getListSelectedData();
                if (returnData == null || returnData.isEmpty()) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择需要操作的数据。",
                            "AbstractMessageTopicListPlugin_0",
                            "isc-iscb-platform-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                } else if (returnData.size() > 100) {
                    this.getView().showErrorNotification(ResManager.loadKDString("最多选择100条数据。",
                            "AbstractMessageTopicListPlugin_1",
                            "isc-iscb-platform-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // 必须是禁用状态才能设置MQ服务器
                List<Object> list = QueryServiceHelper.queryPrimaryKeys(operate.getEntityId(),
                        QFilterUtil.builder()
                                .put("id", "in", returnData.getPrimaryKeyValues())
                                .put("enable", "=", "1")
                                .build(),
                        null, 1);
                if (list.size() > 0) {
                    this.getView().showErrorNotification(ResManager.loadKDString("请选择使用状态为“禁用”的数据。",
                            "AbstractMessageTopicListPlugin_2",
                            "isc-iscb-platform-formplugin",
                            new Object[0]));
                    args.setCancel(true);
                }
            }
        }
    }

    public void afterDoOperation(final AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        final String operationKey = evt.getOperateKey();
        // The success ids come from the operation result and can be fewer than the rows that were
        // selected.
        if (SET_MQ_SERVER.equals(operationKey)) {
            // 缓存批量选择的pkids
            List<Object> successPkIds = evt.getOperationResult().getSuccessPkIds();
            if (!successPkIds.isEmpty()) {
                // The picker dialog returns only the server selection, so the topic ids are kept
                // as text in the page cache until closedCallBack needs them.
                this.getPageCache().put(TOPIC_PKIDS, successPkIds.toString());
                // The operation key doubles as the action id, so the picker's result returns to
                // closedCallBack under set_mq_server.
                FormOpener.showListForSelected(this,
                        "isc_mq_server",
                        ResManager.loadKDString("消息队列服务器",
                                "AbstractMessageTopicListPlugin_3",
                                "isc-iscb-platform-formplugin",
                                new Object[0]),
                        new Object[0],
                        Collections.emptyMap(),
                        operationKey);
            }
        }
    }

    public void closedCallBack(final ClosedCallBackEvent e) {
        super.closedCallBack(e);
        final String actionId = e.getActionId();
        if (SET_MQ_SERVER.equals(actionId)) {
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) e.getReturnData();
            // A null result means the picker was closed without a choice, so nothing is updated.
            if (returnData == null) {
                return;
            }
            // Exactly one server must be chosen, because every topic gets the same FMQ_SERVER
            // value.
            if (returnData.size() != 1) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择一个消息队列服务器。",
                        "AbstractMessageTopicListPlugin_4",
                        "isc-iscb-platform-formplugin",
                        new Object[0]));
                return;
            }
            // The cached text is the List.toString form of the ids, e.g. "[11, 12]", and it is
            // parsed back here as a JSON array for the IN clause.
            JSONArray successPkIds = JSON.parseArray(getPageCache().get(TOPIC_PKIDS));

            String entityName = ((ListView) this.getView()).getBillFormId();
            String tableName;
            // Only the publisher and subscriber lists map to a table, and any other form is
            // rejected before the SQL is built.
            if ("isc_mq_publisher".equals(entityName)) {
                tableName = "t_iscb_mq_publisher";
            } else if ("isc_mq_subscriber".equals(entityName)) {
                tableName = "t_iscb_mq_subscriber";
            } else {
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("%s 不支持的表单操作。",
                        "AbstractMessageTopicListPlugin_7",
                        "isc-iscb-platform-formplugin",
                        new Object[0]), entityName));
                return;
            }
            // The update sets the server, the modifier and the modify time; "FENABLE = '0'"
            // repeats the disabled check so that rows enabled since the selection are not changed.
            SqlBuilder sql = new SqlBuilder()
                    .append("UPDATE").append(tableName)
                    .append("SET")
                    .append("FMQ_SERVER = ?", returnData.get(0).getPrimaryKeyValue())
                    .append(", fmodifierid = ?", D.l(RequestContext.get().getUserId()))
                    .append(", fmodifytime = ?", new Timestamp(System.currentTimeMillis()))
                    .append("WHERE").appendIn("FID", successPkIds).append("AND FENABLE = '0'");
            DB.update(CommonConstants.ISC_DB_ROUTE, sql);
            // The update bypasses the list's data model, so a refresh is needed for the grid to
            // show the new server.
            this.getView().invokeOperation("refresh");
            this.getView().showSuccessNotification(ResManager.loadKDString("设置消息服务器成功。",
                    "AbstractMessageTopicListPlugin_6",
                    "isc-iscb-platform-formplugin",
                    new Object[0]));
        }
    }
}
