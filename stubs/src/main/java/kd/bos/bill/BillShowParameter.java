// Stand-in for the kd.bos platform's BillShowParameter: a bill form shown for one row (pk) in a status.
package kd.bos.bill;

import kd.bos.base.BaseShowParameter;

public class BillShowParameter extends BaseShowParameter {
}
