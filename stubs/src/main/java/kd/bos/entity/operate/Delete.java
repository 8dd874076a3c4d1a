// Stand-in for the kd.bos platform's Delete: the delete operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class Delete extends AbstractOperate {
}
