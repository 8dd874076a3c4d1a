// Stand-in for the kd.bos platform's View: the view operation.
package kd.bos.form.operate;

public class View extends AbstractOperate {
}
