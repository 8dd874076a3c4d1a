// Stand-in for the kd.bos platform's Modify: the modify operation.
package kd.bos.form.operate;

public class Modify extends AbstractOperate {
}
