// Stand-in for the kd.bos platform's Close: the close operation.
package kd.bos.form.operate.formop;

import kd.bos.form.operate.AbstractOperate;

public class Close extends AbstractOperate {
}
