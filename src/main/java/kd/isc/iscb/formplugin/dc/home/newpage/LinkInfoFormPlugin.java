/*
 * Shows counts of database link records as panels on a home page and opens the filtered link list
 * when a panel is clicked. After new data is created, four count queries against
 * t_isc_database_link fill model fields. Clicking the total, active or exception panel opens the
 * isc_database_link list filtered by state, and clicking the vector control reruns the counts.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.sql.Connection;
import java.util.Collections;
import java.util.EventObject;

import kd.bos.db.tx.TX;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class LinkInfoFormPlugin extends AbstractFormPlugin {

    private static final String EXCEPTION_COUNT = "flexpanelap1";
    private static final String TOTAL_COUNT = "flexpanelap31";
    private static final String ACTIVE_COUNT = "flexpanelap3";
    private static final String VECTORAP = "vectorap1";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container exceptionContainer = getView().getControl(EXCEPTION_COUNT);
        exceptionContainer.addClickListener(this);
        Container totalContainer = getView().getControl(TOTAL_COUNT);
        totalContainer.addClickListener(this);
        Container activeContainer = getView().getControl(ACTIVE_COUNT);
        activeContainer.addClickListener(this);
        addClickListeners(new String[]{VECTORAP});
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        initData();
    }

    private void initData() {
        // One connection serves all four queries and is closed in the finally block, even when a
        // query throws.
        Connection cn = TX.getConnection("ISCB", true);
        try {
            long allCount = D.l(DbUtil.executeScalar(cn, "select count(*) from t_isc_database_link"));
            getModel().setValue("all_link", allCount);
            // Active means state 'S' or a single-space state, the same two values the active-panel
            // filter uses in click.
            long activeCount = D.l(DbUtil.executeScalar(cn, "select count(*) from t_isc_database_link where fstate = 'S' or fstate = ' '"));
            getModel().setValue("active_link", activeCount);
            // This count goes by license info rather than state, so the same rows can also appear
            // in the other counts.
            long invalidCount = D.l(DbUtil.executeScalar(cn, "select count(*) from t_isc_database_link where flicense_info = 'expired'"));
            getModel().setValue("invalid_link", invalidCount);
            long exceptionCount = D.l(DbUtil.executeScalar(cn, "select count(*) from t_isc_database_link where fstate = 'F'"));
            getModel().setValue("exception_count", exceptionCount);
        } finally {
            DbUtil.close(cn, false);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Container) {
            String key = ((Container) source).getKey();
            QFilter filter = null;
            if (TOTAL_COUNT.equals(key)) {
                // Total lists only states ' ', 'F' and 'S', so rows in any other state count
                // toward all_link but are not listed.
                filter = new QFilter("state", "=", " ").or(new QFilter("state", "=", "F")).or(new QFilter("state", "=", "S"));
            } else if (ACTIVE_COUNT.equals(key)) {
                filter = new QFilter("state", "=", "S").or(new QFilter("state", "=", " "));
            } else if (EXCEPTION_COUNT.equals(key)) {
                filter = new QFilter("state", "=", "F");
            }
            FormOpener.openBillList(this, "isc_database_link", Collections.singletonList(filter));
        } else if (VECTORAP.equals(((Control) source).getKey())) {
            initData();
        }
    }
}
