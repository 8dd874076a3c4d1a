/*
 * Base list plugin for API registration lists. It runs toolbar operations on selected rows: logs,
 * tests, new forms, category changes, PDF and Word documents, and topology views. Test and
 * document operations reuse form plugin logic through an instance that getFormPlugin picks from
 * this plugin's name. Follow-up runs only after a successful operation, and any exception is shown
 * as an error message instead of propagating.
 */
package kd.isc.iscb.formplugin.apic;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.isc.iscb.formplugin.common.topology.TopologyFormUtil;
import kd.isc.iscb.formplugin.dc.tree.ApiTreeUtil;
import kd.isc.iscb.formplugin.ext.ExternalScriptApiFormPlugin;
import kd.isc.iscb.formplugin.ext.ExternalScriptApiListPlugin;
import kd.isc.iscb.formplugin.tpl.AbstractIscListPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public abstract class AbstractApiListPlugin extends AbstractIscListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		String operationKey = evt.getOperateKey();
		// 执行操作成功后call
		if (!isSuccess(evt)) {
			return;
		}

		// One try block covers every branch, so errors from getFormPlugin, apiTest or document
		// generation are reported in the view.
		try {
			// 查看日志
			if ("view_log".equals(operationKey) || "show_log".equalsIgnoreCase(operationKey)) {
				ApiCommonUtil.openLog(this, evt);
			} else if (AbstractApiFormPlugin.TEST.contains(operationKey)) {
				// 传参测试
				Object id = FormOpener.getSelectedId(this, evt);
				// Testing needs a selected id; with none, nothing happens.
				if (id != null) {
					this.getFormPlugin().apiTest(this.getView(), id);
				}
			} else if ("new".equals(operationKey)) {
				// 新建API表单
				if (evt.getSource() instanceof Donothing) {
					// New forms are created only when the source is a Donothing, whose entity id
					// names the API type to create.
					ApiTreeUtil.createApiForm(this, ((Donothing) evt.getSource()).getEntityId());
				}
			} else if ("modify_category".equals(operationKey)) { // 修改分类
				this.modifyCategory(evt);
			} else if (AbstractApiFormPlugin.GEN_PDF.contains(operationKey)) {
				// 生成报告
				this.getFormPlugin().generatePdf(this.getSuccessPkids(evt), this.getView());
			} else if (AbstractApiFormPlugin.GEN_WORD.equals(operationKey)) {
				// 生成文档
				this.getFormPlugin().generateXml(this.getSuccessPkids(evt), this.getView());
			} else if ("topology".equals(operationKey)) { // 显示API的拓扑图
				this.showTopologyView(evt);
			}
		} catch (Exception ex) {
			FormOpener.showErrorMessage(getView(), ex);
		}
	}

	/**
	 * 显示选中API的拓扑图
	 */
	private void showTopologyView(AfterDoOperationEventArgs args) {
		// Ids of zero or below show nothing. The tab name key joins the entity id and the id with
		// a comma, for example isc_apic_by_vc,42. The source is assumed to be a Donothing.
		long id = D.l(FormOpener.getSelectedId(this, args));
		if (id > 0) {
			Map<String, Object> params = new HashMap<>(2);
			params.put("type", ((Donothing) args.getSource()).getEntityId());
			params.put("id", id);
			FormOpener.showTabForm(this, "isc_topology_view", TopologyFormUtil.getName(((Donothing) args.getSource()).getEntityId() + ',' + id), params, "");
		}
	}

	/**
	 * The selection list opens with callback id modify_category. closedCallBack then passes the
	 * close event to ApiTreeUtil.modifyCategory, which applies the chosen category.
	 */
	protected void modifyCategory(AfterDoOperationEventArgs evt) {
		FormOpener.showListForSelected(this, this.getCategoryEntity(evt),
				ResManager.loadKDString("方案分类", "AbstractApiListPlugin_0", "isc-iscb-platform-formplugin", new Object[0]),
				new Object[0], Collections.emptyMap(), "modify_category");
	}

	private String getCategoryEntity(AfterDoOperationEventArgs evt) {
		String entity = ((Donothing) evt.getSource()).getEntityId();
		// isc_apic_script_x lists use interface categories; every other entity uses schema
		// categories.
		return "isc_apic_script_x".equals(entity) ? "isc_interface_category" : "isc_schema_category";
	}

	private List<Object> getSuccessPkids(AfterDoOperationEventArgs evt) {
		// Only ids the operation reported as successful are passed on, and a missing result gives
		// an empty list.
		return evt.getOperationResult() == null ? Collections.emptyList()
				: evt.getOperationResult().getSuccessPkIds();
	}

	/**
	 * 获取当前插件对应的表单插件
	 */
	private AbstractApiFormPlugin getFormPlugin() {
		AbstractApiFormPlugin formPlugin;
		String plugin = this.getPluginName();
		// getPluginName is compared exactly with each listed list plugin class name, and any name
		// not listed throws IscBizException.
		if (MicroServiceApiListPlugin.class.getName().equals(plugin)) {
			// Each call builds a new form plugin, and the list's own view is passed to its
			// methods. That is why apiTest reads the entity from a ListView.
			formPlugin = new MicroServiceApiFormPlugin();
		} else if (DataCopySchemaAPIListPlugin.class.getName().equals(plugin)) {
			formPlugin = new DataCopySchemaAPIFormPlugin();
		} else if (DataCopyTriggerAPIListPlugin.class.getName().equals(plugin)) {
			formPlugin = new DataCopyTriggerAPIFormPlugin();
		} else if (ExternalApiListPlugin.class.getName().equals(plugin)) {
			formPlugin = new ExternalApiFormPlugin();
		} else if (MetaSchemaAsAPIListPlugin.class.getName().equals(plugin)) {
			formPlugin = new MetaSchemaAsAPIFormPlugin();
		} else if (ScriptApiListPlugin.class.getName().equals(plugin)) {
			formPlugin = new ScriptApiFormPlugin();
		} else if (ServiceFlowApiListPlugin.class.getName().equals(plugin)) {
			formPlugin = new ServiceFlowApiFormPlugin();
		} else if (VCAPIListPlugin.class.getName().equals(plugin)) {
			formPlugin = new VCAPIFormPlugin();
		} else if (ExternalScriptApiListPlugin.class.getName().equals(plugin)) { // 扩展脚本类型
			formPlugin = new ExternalScriptApiFormPlugin();
		} else {
			throw new IscBizException(ResManager.loadKDString("不支持当前操作", "AbstractApiListPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
		}
		return formPlugin;
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// The default hyperlink action is cancelled, and the clicked row opens instead as a tab
		// view of its entity.
		args.setCancel(true);
		String entityName = ((BillList) args.getHyperLinkClickEvent().getSource()).getEntityId();
		Object selectedId = ((BillList) args.getHyperLinkClickEvent().getSource()).getCurrentSelectedRowInfo().getPrimaryKeyValue();
		FormOpener.showTabView(this, entityName, selectedId);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Runs for every closed child form, and the cast assumes this plugin's view is a ListView.
		ApiTreeUtil.modifyCategory(evt, this.getView(), ((ListView) this.getView()).getBillFormId());
	}

	/**
	 * Declared final so subclasses cannot change the success rule; a null result counts as
	 * failure.
	 */
	protected final boolean isSuccess(AfterDoOperationEventArgs evt) {
		OperationResult result = evt.getOperationResult();
		return result != null && result.isSuccess();
	}
}
