// Stand-in for the kd.bos platform's LogBillListPlugin: the base of the plug-ins of log lists.
package kd.bos.form.plugin.logbill;

import kd.bos.list.plugin.AbstractListPlugin;

public class LogBillListPlugin extends AbstractListPlugin {
}
