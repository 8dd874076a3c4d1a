/*
 * After data binding, looks up the first exception-log entry with key CLEAR_LOG_EX. If one exists,
 * it shows an error message made from that entry's failure count and a fixed hint, passing the
 * entry's message tag along.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dc.IscExceptionLog;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.dt.D;

public class ErrorMsgForHomeFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        DataRow clearLogEx = IscExceptionLog.query("CLEAR_LOG_EX", 1L);
        // A null row means no failure is recorded, so no message appears. Otherwise ferror_count
        // fills the %s placeholder, and the hint follows after a CRLF line break.
        if (clearLogEx != null) {
            String text = String.format(ResManager.loadKDString("集成云日志清理任务已经累计失败%s次。", "ErrorMsgForHomeFormPlugin_2", "isc-iscb-platform-formplugin"),
                    clearLogEx.get("ferror_count")) + "\r\n"
                    + ResManager
                    .loadKDString("若开启了ES转储，请联系运维检查MC中配置ES集群是否正常，或关闭集成云应用参数中的ES转储开关。",
                            "ErrorMsgForHomeFormPlugin_3", "isc-iscb-platform-formplugin");
            // fmessage_tag is converted to a string with D.s before it is passed as the third
            // argument.
            FormOpener.showErrorMessage(getView(), text, D.s(clearLogEx.get("fmessage_tag")));
        }
    }
}
