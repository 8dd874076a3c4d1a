/*
 * Home-page card that shows the tenant's used, remaining and total license counts and the expiry
 * date, read from IscLicenseUtil when data is bound and again whenever the refresh control is
 * clicked. Clicking any of the three count labels opens the isc_license_info form in a tab. Both
 * actions go through click, which only receives the keys registered in registerListener.
 */
package kd.isc.iscb.formplugin.dc.home;

import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.dt.D;

public class LicenseStateCardPlugin extends AbstractFormPlugin{
    private static final String USED_LICENSE_NUM = "num_used_license";
    private static final String LEFT_LICENSE_NUM = "num_left_license";
    private static final String ALL_LICENSE_NUM = "num_all_license";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The three count labels are registered together with refresh, so clicking a number acts
        // as a link; a key left out here never reaches click.
        this.addClickListeners(new String[] {"refresh", USED_LICENSE_NUM, LEFT_LICENSE_NUM, ALL_LICENSE_NUM});
    }

    @Override
    public void afterBindData(EventObject ev) {
        super.afterBindData(ev);
        freshData();
    }

    /**
     * The counts are converted to text with D.s, while the expiry date is set exactly as
     * getExpiredDate returns it.
     */
    private void freshData() {
        // refreshCache runs before getTenantLicenseInfo on every call, at bind time and on the
        // refresh click alike.
        IscLicenseUtil.refreshCache();
        TenantInfo tenantLicenseInfo = IscLicenseUtil.getTenantLicenseInfo();
        ((Label)getControl(USED_LICENSE_NUM)).setText(D.s(tenantLicenseInfo.getUsedLicenseCount()));
        ((Label)getControl(LEFT_LICENSE_NUM)).setText(D.s(tenantLicenseInfo.getUnusedLicenseCount()));
        ((Label)getControl(ALL_LICENSE_NUM)).setText(D.s(tenantLicenseInfo.getTotalLicenseCount()));
        ((Label)getControl("date_expire_license")).setText(tenantLicenseInfo.getExpiredDate());
    }


    @Override
    public void click(EventObject evt) {

        Control c = (Control)evt.getSource();
        String key = c.getKey();
        // All three count keys open the same tab form with an empty parameter map. Only refresh
        // reloads the labels, and any other key does nothing.
        if (USED_LICENSE_NUM.equals(key)||LEFT_LICENSE_NUM.equals(key)||ALL_LICENSE_NUM.equals(key)) {
			FormOpener.showTabForm(this, "isc_license_info", ResManager.loadKDString("集成云许可信息", "LicenseStateCardPlugin_0", "isc-iscb-platform-formplugin"), new HashMap<String, Object>(), null);
        } else if ("refresh".equals(key)){
            freshData();
        }
    }
}
