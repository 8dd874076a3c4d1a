// Stand-in for the kd.bos platform's StatusConvert: an enable or disable operation.
package kd.bos.entity.operate;

import kd.bos.form.operate.AbstractOperate;

public class StatusConvert extends AbstractOperate {
}
