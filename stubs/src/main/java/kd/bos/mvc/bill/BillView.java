// Stand-in for the kd.bos platform's BillView: a bill form; opened with a pk it loads that row from the store.
package kd.bos.mvc.bill;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.bos.mvc.form.FormView;

public class BillView extends FormView {
	public BillView(FormShowParameter parameter, FormView parent) {
		super(parameter, parent);
	}

	@Override
	protected void loadData() {
		Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
		DynamicObject row = Values.isEmptyId(pk) ? null : Store.get(getEntityId(), pk);
		if (row == null) {
			super.loadData();
			// a new bill's primary key is 0 until it is saved
			model.getDataEntity().values().putIfAbsent("id", 0L);
			return;
		}
		model.load(row);
		each(p -> p.afterLoadData(new EventObject(model)));
	}

	@Override
	protected void refreshData() {
		Object pk = model.getDataEntity().getPkValue();
		DynamicObject row = Values.isEmptyId(pk) ? null : Store.get(getEntityId(), pk);
		if (row != null) {
			model.load(row);
		}
	}
}
