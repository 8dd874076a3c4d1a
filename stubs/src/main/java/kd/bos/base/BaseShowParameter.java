// Stand-in for the kd.bos platform's BaseShowParameter: a base-data form shown for one stored row, a kind of bill form.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
