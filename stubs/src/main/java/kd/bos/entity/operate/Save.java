// Stand-in for the kd.bos platform's Save: the save operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Save extends AbstractOperate {
}
