// Stand-in for the kd.bos platform's Refresh: the refresh operation.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

public class Refresh extends AbstractOperate {
}
