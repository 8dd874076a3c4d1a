// Stand-in for the kd.bos platform's New: the new operation.
package kd.bos.form.operate;

public class New extends AbstractOperate {
}
