/*
 * Opens a linked form when one of four controls on a home page is clicked. registerListener
 * subscribes the four control keys, and click then stamps the app id "iscb" on the current view's
 * show parameter. It then passes a fixed form key for the clicked control to
 * FormOpener.showTreeFormAddAppId.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

public class LinkManageFormPlugin extends AbstractFormPlugin {
    /**
     * Control keys. Each one must appear both in registerListener and as a case in click, or a
     * click on it opens nothing.
     */
    private static final String LINK_TYPE = "link_type";
    private static final String LINK_SETTING = "link_setting";
    private static final String DATASOURCE = "datasource";
    private static final String CUSTOM_CATA = "custom_cata";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only the keys listed here are subscribed, so clicks on them reach the click method
        // below.
        addClickListeners(LINK_TYPE, LINK_SETTING, DATASOURCE, CUSTOM_CATA);
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        FormShowParameter parameter = this.getView().getFormShowParameter();
        // This runs before the switch, so the app id is set on every click, even for a key with no
        // matching case.
        parameter.setAppId("iscb");
        switch (c.getKey()) {
            case LINK_TYPE:
                FormOpener.showTreeFormAddAppId(this, "", "isc_connection_type", null,
                        Collections.emptyList());
                break;
            case LINK_SETTING:
                FormOpener.showTreeFormAddAppId(this, "", "isc_database_link", null,
                        Collections.emptyList());
                break;
            case DATASOURCE:
                FormOpener.showTreeFormAddAppId(this, "", "isc_data_source", null,
                        Collections.emptyList());
                break;
            case CUSTOM_CATA:
                // Unlike the other three cases, this one passes a localized caption loaded by
                // resource id instead of null.
                FormOpener.showTreeFormAddAppId(this, "", "isc_schema_category", ResManager.loadKDString("自定义分类", "LinkManageFormPlugin_0", "isc-iscb-platform-formplugin", new Object[0]),
                        Collections.emptyList());
                break;
        }
    }
}
