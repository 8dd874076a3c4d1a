/*
 * Dialog plugin for registering many microservices in one go. Changing the service type fills in a
 * default service factory class, or clears the factory (and the app id for isv). When the dialog's
 * btnok operation ends, the type and factory pair is checked first. If the check passes, the
 * services are parsed and saved, and the user sees either a summary of the counts or the error.
 */
package kd.isc.iscb.formplugin.apic;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageTypes;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.mservice.MserviceParser;
import kd.isc.iscb.platform.core.mservice.Result;
import kd.isc.iscb.platform.core.mservice.check.CheckResult;
import kd.isc.iscb.platform.core.mservice.check.MserviceUtil;
import kd.isc.iscb.util.dt.D;

public class BatchRegisterMServiceFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        super.afterDoOperation(evt);
        if ("btnok".equals(evt.getOperateKey())) {

            String serviceType = D.s(getModel().getValue("service_type"));
            String serviceFactory = D.s(getModel().getValue("servicefactory"));
            String appId = D.s(getModel().getValue("appid"));

            // The pair is checked before parsing. An invalid pair shows its message and returns,
            // so parseAndSave is never reached.
            CheckResult checkResult = MserviceUtil.checkFactory(serviceType, serviceFactory);
            if (!checkResult.isValid()) {
                getView().showTipNotification(checkResult.getErrorMsg());
                return;
            }

            Result result = MserviceParser.parseAndSave(serviceType, appId, serviceFactory);
            if (result.isSuccess()) {
                // The three positional arguments fill the template in order. For example, a total
                // of 10 with 8 saved and 2 ignored reads 共：10条，成功登记：8条，忽略：2条。
                String msg = String.format(ResManager.loadKDString("共：%1$s条，成功登记：%2$s条，忽略：%3$s条。", "BatchRegisterMServiceFormPlugin_5", "isc-iscb-platform-formplugin", new Object[0]), result.getTotal(), result.getSuccessCount(), result.getIgnoreCount());
                getView().showMessage(ResManager.loadKDString("批量登记成功", "BatchRegisterMServiceFormPlugin_4", "isc-iscb-platform-formplugin", new Object[0]),
                        msg, MessageTypes.Default);
            } else {
                FormOpener.showErrorMessage(getView(), result.getError());
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String prop = e.getProperty().getName();
        // The service type is read on every property change but used only when service_type itself
        // changed.
        String serviceType = D.s(getModel().getValue("service_type"));

        if ("service_type".equals(prop)) {
            if ("isc".equals(serviceType)) {
                getModel().setValue("servicefactory", "kd.isc.iscb.servicehelper.ServiceFactory");
            } else if ("isv".equals(serviceType)) {
                // For isv, both the factory and the app id are cleared, so neither keeps a value
                // from an earlier type.
                getModel().setValue("servicefactory", null);
                getModel().setValue("appid", null);
            } else if ("bos".equals(serviceType)) {
                getModel().setValue("servicefactory", "kd.bos.service.ServiceFactory");
            } else if ("biz".equals(serviceType)) {
                // For biz, only the factory is cleared and the app id keeps its value. Any other
                // type leaves both fields unchanged.
                getModel().setValue("servicefactory", null);
            }
        }
    }

}
