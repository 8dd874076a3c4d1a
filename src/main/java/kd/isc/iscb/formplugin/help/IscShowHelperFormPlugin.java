/*
 * Acts as a launcher: once data is bound, it opens the "isc_online_helper_view" form as a modal
 * and passes its own custom parameters to it unchanged. The caption is built from the scene's
 * name, which is looked up from the "plugin_name" parameter. The portal advertising plugin gets a
 * fixed caption instead. When the modal closes with the registered action id, this form closes as
 * well, so both go away together.
 */
package kd.isc.iscb.formplugin.help;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.ShowScriptHelpUtil;
import kd.isc.iscb.util.dt.D;

public class IscShowHelperFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("isc_online_helper_view");
        fsp.setShowTitle(true);
        fsp.setCaption(String.format(ResManager.loadKDString("脚本帮助手册_%s", "IscShowHelperFormPlugin_2", "isc-iscb-platform-formplugin", new Object[0]), ShowScriptHelpUtil.getScensByPluginName(D.s(params.get("plugin_name"))).getName()));
        if("isc_portal_advertising".equals(D.s(params.get("plugin_name")))){
            fsp.setCaption(ResManager.loadKDString("帮助手册", "IscShowHelperFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
        }
        fsp.setCustomParams(params);
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        // The action id here must match the one checked in closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this, "sql_helper_close"));
        getView().showForm(fsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        if ("sql_helper_close".equals(closedCallBackEvent.getActionId())) {
            getView().close();
        }
    }
}
