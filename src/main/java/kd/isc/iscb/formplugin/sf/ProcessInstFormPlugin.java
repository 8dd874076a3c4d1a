/*
 * Shows a service-flow process instance and runs its toolbar operations. When the form binds, the
 * micro programs of the instance's flow are dumped into a field. Operations are dispatched by
 * operation key, all using the instance id, to the log list, the diagram, resume, terminate, or a
 * resume run as the instance's creator.
 */
package kd.isc.iscb.formplugin.sf;

import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.platform.core.sf.Const;
import kd.isc.iscb.platform.core.sf.ServiceFlowParser;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.Flow;

public class ProcessInstFormPlugin extends AbstractListPlugin implements Const {

	@Override
	public void beforeBindData(EventObject event) {
		super.beforeBindData(event);

		// micro_program gets a placeholder, and micro_program_tag gets the dump. If the flow
		// cannot be loaded, the error message is written into the same field instead of stopping
		// the form.
		this.getModel().setValue("micro_program", "...");
		try {
			long id = D.l(getModel().getValue("flow_id"));
			Flow flow = ServiceFlowParser.getFlow(id);
			getModel().setValue("micro_program_tag", flow.dumpMicroPrograms());
		} catch (Throwable err) {
			getModel().setValue("micro_program_tag", String.format(ResManager.loadKDString("获取微流程失败，原因：%s", "ProcessInstFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]), ShowStackTraceUtil.getErrorMsg(err)));
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		try {
			String operateKey = args.getOperateKey();
			long id = D.l(getModel().getValue("id"));
			if ("show_log".equals(operateKey)) {
				FormOpener.showList(this, "isc_sf_proc_log", "proc_inst", id);
			} else if ("view_diagram".equals(operateKey)) {
				Util.openProcessDiagram(this, id, null);
			} else if ("retry".equals(operateKey)) {
				ProcessTraceUtil.resume(id);
		    } else if ("terminate".equals(operateKey)) {
		    	ProcessTraceUtil.terminate(id);
		    } else if ("creator_retry".equals(operateKey)) {
		    	creatorRetry(id);
		    }
		} catch (Exception e) {
		    throw D.e(e);
		}
	}
	
	@Override
	public void beforeClosed(BeforeClosedEvent event) {
		super.beforeClosed(event);
		// Turns off the data-change check, so closing does not prompt about unsaved changes.
		event.setCheckDataChange(false);
	}
	
	/**
	 * Resumes the instance under a request context built for the user stored as its creator. The
	 * caller's context is captured first and restored in finally, even when resume throws.
	 */
	private void creatorRetry(long id) {
		RequestContext currentContext = RequestContext.get();
		// Loads only the creator field of the instance.
		DynamicObject obj = BusinessDataServiceHelper.loadSingle(id, "isc_sf_proc_inst", "creator");
		try {
			RequestContextCreator.restoreForMQ(ProxyUserUtil.createRequestContext(currentContext, obj.getDynamicObject("creator").getPkValue().toString()));
			ProcessTraceUtil.resume(id);
		} finally {
			RequestContextCreator.restoreForMQ(currentContext);
		}
	}

}
