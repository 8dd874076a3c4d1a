/*
 * After the execute operation, loads the selected trigger from the trigger form that matches this
 * list's entity and passes it to the subclass's startJob.
 */
package kd.isc.iscb.formplugin.dc.file;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.f.DataFileAction;

/**
 * 数据文件启动方案列表插件基类：执行（execute）所选的启动方案
 */
public abstract class AbstractDataFileTriggerListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		super.afterDoOperation(evt);
		if ("execute".equalsIgnoreCase(evt.getOperateKey())) {
			Object pk = FormOpener.getSelectedId(this, evt);
			// A null id skips the start.
			if (pk != null) {
				this.startJob(BusinessDataServiceHelper.loadSingle(pk, getAction().getTriggerFormId()));
			}
		}
	}

	/**
	 * 列表的启动方案所属的动作：导入或导出
	 */
	protected DataFileAction getAction() {
		String entity = this.getView().getEntityId();
		for (DataFileAction action : DataFileAction.values()) {
			if (action.getTriggerFormId().equals(entity)) {
				return action;
			}
		}
		// Reached when no DataFileAction has this list's entity as its trigger form; the exception
		// message is the entity id.
		throw new IllegalStateException(entity);
	}

	/**
	 * 执行启动方案
	 */
	protected abstract void startJob(DynamicObject trigger);
}
