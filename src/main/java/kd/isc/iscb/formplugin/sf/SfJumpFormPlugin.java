/*
 * Runs a dialog that moves a running process instance from one chosen activity to one or more
 * successor nodes. When data is bound, the source combo is filled from the "act_list" custom
 * parameter and its first entry is selected. That loads the runtime by "proc_inst_id" and lists
 * the nodes reached by the activity definition's NORMAL outgoing transitions; changing the source
 * repeats this. A successful "jump" operation opens an OK/Cancel confirm, and only a Yes result
 * calls ProcessTraceUtil.jump, then notifies the parent view and closes.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.sf.runtime.ProcessRuntime;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.Transition;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;

public class SfJumpFormPlugin extends AbstractFormPlugin {
    private static final String SRC_ACT = "src_act";
    private static final String TAR_NODES = "tar_nodes";

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // Unchecked cast: each entry is read as a map carrying "id" and "title".
        List<Map<String, Object>> actList = (List<Map<String, Object>>) params.get("act_list");
        initSrcActCombo(actList);

        // The combo items are set first, so the default id chosen here has a matching item.
        setDefaultVal(actList);
    }

    private void setDefaultVal(List<Map<String, Object>> actList) {
        // Precondition: actList must be non-empty, since get(0) throws otherwise.
        Map<String, Object> defaultItem = actList.get(0);
        String actId = D.s(defaultItem.get("id"));
        this.getModel().setValue(SRC_ACT, actId);
        // Loads the target list for the default source explicitly.
        initTarNodeCombo(actId);
    }

    private void initSrcActCombo(List<Map<String, Object>> actList) {
        ComboEdit srcCombo = (ComboEdit) this.getView().getControl(SRC_ACT);
        List<ComboItem> items = new ArrayList<>(actList.size());
        for(Map<String, Object> act : actList) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(D.s(act.get("title"))));
            item.setValue(D.s(act.get("id")));
            items.add(item);
        }
        srcCombo.setComboItems(items);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(name.equals(SRC_ACT)) {
            String srcActId = D.s(this.getModel().getValue(SRC_ACT));
            initTarNodeCombo(srcActId);
        }
    }

    private void initTarNodeCombo(String srcActId) {
        // Clears any target chosen for the previous source before the target items are rebuilt.
        this.getModel().setValue(TAR_NODES, null);
        // With a null source the target value is still cleared, but the target items are left as
        // they were.
        if(srcActId != null) {
            Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
            // The runtime is reloaded from the process instance id on every source change.
            FlowRuntime flowRuntime = ProcessRuntime.loadRuntime(D.l(params.get("proc_inst_id")));
            Execution srcAct = flowRuntime.getExecution(srcActId);
            // Casts the execution's definition to NodeImpl to reach its outgoing transitions.
            List<TransitionImpl> outGoing = ((NodeImpl)srcAct.getDefine()).getOutGoing();
            List<Node> targetNodes = getNextNodes(outGoing);
            initTarNodeCombo(targetNodes);
            // The empty item list is still applied, so the target combo shows nothing before the
            // message appears.
            if(targetNodes.isEmpty()) {
                this.getView().showMessage(ResManager.loadKDString("没有找到能进行跳转的后继节点", "SfJumpFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
            }
        }
    }

    private void initTarNodeCombo(List<Node> targetNodes) {
        ComboEdit tarCombo = (ComboEdit) this.getView().getControl(TAR_NODES);
        List<ComboItem> items = new ArrayList<>(targetNodes.size());
        for(Node node : targetNodes) {
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(node.getTitle()));
            item.setValue(node.getId());
            items.add(item);
        }
        tarCombo.setComboItems(items);
    }

    private List<Node> getNextNodes(List<TransitionImpl> outGoing) {
        List<Node> targetNodes = new ArrayList<>(outGoing.size());
        for(TransitionImpl transition : outGoing) {
            // Only NORMAL transitions count. A node with three outgoing transitions, one of them
            // not NORMAL, yields two targets.
            if(Transition.Type.NORMAL==transition.getType()) {
               targetNodes.add(transition.getTarget());
            }
        }
        return targetNodes;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Failed operations and those with no result are ignored, so no confirm opens.
        if(args.getOperationResult() == null || !args.getOperationResult().isSuccess()) {
            return;
        }

        String operateKey = args.getOperateKey();
        if("jump".equals(operateKey)) {
            showConfirm(ResManager.loadKDString("若当前失败节点中存在变量赋值操作，在跳转前请先给变量赋上正确的值供后续节点使用，以免产生不良影响。", "SfJumpFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Any exception from jump is shown as an error, and the dialog stays open.
        if(evt.getResult()==MessageBoxResult.Yes) {
            try {
                String callback = evt.getCallBackId();
                if("jumpNode".equals(callback)) {
                    jump();
                }
            } catch(Exception e) {
                FormOpener.showErrorMessage(this.getView(), e);
            }
        }
    }

    private void jump() {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        long procInstId = D.l(params.get("proc_inst_id"));
        String srcActId = D.s(this.getModel().getValue(SRC_ACT));
        List<String> tarNodeIds = getTarNodeIdList();
        List<Map<String, List<String>>> jumpList = makeJumpList(srcActId, tarNodeIds);

        // makeJumpList always returns one entry, so this check really rests on the source id and
        // the target list.
        if(srcActId != null && !tarNodeIds.isEmpty() && jumpList.size() > 0) {
            ProcessTraceUtil.jump(procInstId, jumpList);
            // The notification goes to the parent view because this view closes on the next line.
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("跳转成功,请稍后刷新流程图", "SfJumpFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
            this.getView().close();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要跳转的节点", "SfJumpFormPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
        }
    }

    private List<Map<String, List<String>>> makeJumpList(String srcActId, List<String> tarNodeIds) {
        List<Map<String, List<String>>> jumpList = new ArrayList<>();
        Map<String, List<String>> jumpItem = new HashMap<>();
        // For example, source "a1" with targets ["n2","n3"] gives [{a1:[n2,n3]}].
        jumpItem.put(srcActId, tarNodeIds);
        jumpList.add(jumpItem);
        return jumpList;
    }

    private List<String> getTarNodeIdList() {
        String tarNodeIdStr = D.s(this.getModel().getValue(TAR_NODES));
        // No selection gives an empty list, which jump reports as a prompt to choose a node.
        if(tarNodeIdStr == null) {
            return new ArrayList<>();
        }
        // multi-select combo value: comma separated node ids
        String[] split = tarNodeIdStr.split(",");
        List<String> tarNodeIds = new ArrayList<>(split.length);
        for(String s : split) {
            // Pieces for which D.s returns null are dropped.
            String tarNodeId = D.s(s);
            if(tarNodeId != null) {
                tarNodeIds.add(tarNodeId);
            }
        }
        return tarNodeIds;
    }

    private void showConfirm(String tips) {
        // The callback id "jumpNode" must match the id checked in confirmCallBack, or the jump
        // never runs.
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("jumpNode", this);
        this.getView().showConfirm(tips, MessageBoxOptions.OKCancel, confirmCallBacks);
    }
}
