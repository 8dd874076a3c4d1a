/*
 * Home-page card for data copy in which several clickable keys open the same target: the
 * integration-schema tree, the conversion-rule tree, the trigger-schema tree, the execution-log
 * list or the execution-result list. registerListener must list every key that click handles,
 * because only registered controls raise click events. Before dispatching, click sets the app id
 * iscb on this card's own show parameter, and the FormOpener ...AddAppId helpers then open the
 * target.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;

public class DataCopyCardFormPlugin extends AbstractFormPlugin {
    private static final String DATACOPY = "datacopy";
    private static final String DATACOPY_1 = "datacopy1";
    private static final String TRIGGER_SCHEMA = "trigger";
    private static final String TRIGGER_SCHEMA_1 = "trigger1";
    private static final String CONVER_RULE = "rule";
    private static final String CONVER_RULE_1 = "rule1";
    private static final String EXE_LOG = "exe_log";
    private static final String EXE_LOG_1 = "exe_log1";
    private static final String EXE_RESULT = "exe_result";
    private static final String EXE_LOG_11 = "exe_log11";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each key handled by the switch in click appears here. Adding a case without registering
        // its key leaves that case unreachable.
        addClickListeners(new String[] {
		        DATACOPY, TRIGGER_SCHEMA, CONVER_RULE, EXE_LOG,
				DATACOPY_1, TRIGGER_SCHEMA_1, CONVER_RULE_1, EXE_LOG_1, EXE_RESULT,EXE_LOG_11
				});
    }

    @Override
    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        // The parameter changed here belongs to the current view, not to the form being opened. It
        // is set on every click, including keys that match no case.
        FormShowParameter parameter = getView().getFormShowParameter();
		parameter.setAppId("iscb");
        // Paired case labels share one branch, so for example datacopy and datacopy1 open the
        // identical tree. A key with no case passes through the switch with no action.
        switch (c.getKey()) {
			case DATACOPY:
			case DATACOPY_1:
				// The tree branches pass null as the title, except the trigger branch, which
				// passes a localized title. Every branch passes an empty list as its last
				// argument.
				FormOpener.showTreeFormAddAppId(this, "isc_integration_schema", "isc_data_copy", null,
						Collections.emptyList());
				break;
			case CONVER_RULE:
			case CONVER_RULE_1:
				FormOpener.showTreeFormAddAppId(this, "isc_conver_rule_tree", "isc_value_conver_rule", null,
						Collections.emptyList());
				break;
			case EXE_LOG:
			case EXE_LOG_1:
				FormOpener.openBillListAddAppId(this, "isc_data_copy_exec_log",
						ResManager.loadKDString("执行日志", "DataCopyCardFormPlugin_1", "isc-iscb-platform-formplugin"), Collections.emptyList());
				break;

			// EXE_LOG_11 opens the execution-result list together with EXE_RESULT, not the
			// execution-log list that EXE_LOG and EXE_LOG_1 open.
			case EXE_RESULT:
			case EXE_LOG_11:
				FormOpener.openBillListAddAppId(this, "isc_data_copy_execution",
						ResManager.loadKDString("执行结果", "DataCopyCardFormPlugin_2", "isc-iscb-platform-formplugin"), Collections.emptyList());
				break;
			case TRIGGER_SCHEMA:
			case TRIGGER_SCHEMA_1:
				FormOpener.showTreeFormAddAppId(this, "isc_trigger_schema", "isc_data_copy_trigger",
						ResManager.loadKDString("启动方案", "DataCopyCardFormPlugin_0", "isc-iscb-platform-formplugin"), Collections.emptyList());
				break;
        }
    }
}
