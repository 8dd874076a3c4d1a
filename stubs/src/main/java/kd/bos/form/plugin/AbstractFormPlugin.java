// Stand-in for the kd.bos platform's AbstractFormPlugin: the base of a form's plug-ins. The console host
// raises these hooks in the platform's order; each does nothing until a plug-in overrides it.
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

public class AbstractFormPlugin implements ClickListener, ItemClickListener, IDataModelChangeListener {
	private IFormView view;

	public void setView(IFormView view) {
		this.view = view;
	}

	public IFormView getView() {
		return view;
	}

	public String getPluginName() {
		return getClass().getName();
	}

	public IDataModel getModel() {
		return view.getModel();
	}

	public <T extends Control> T getControl(String key) {
		return view.getControl(key);
	}

	public IPageCache getPageCache() {
		return view.getPageCache();
	}

	public void addClickListeners(String... keys) {
		for (String key : keys) {
			Control c = view.getControl(key);
			c.addClickListener(this);
		}
	}

	public void addItemClickListeners(String... keys) {
		for (String key : keys) {
			Control c = view.getControl(key);
			if (c instanceof Toolbar) {
				((Toolbar) c).addItemClickListener(this);
			}
		}
	}

	public void initialize() {
	}

	public void registerListener(EventObject e) {
	}

	public void afterCreateNewData(EventObject e) {
	}

	public void afterLoadData(EventObject e) {
	}

	public void beforeBindData(EventObject e) {
	}

	public void afterBindData(EventObject e) {
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
	}

	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}

	public void customEvent(CustomEventArgs e) {
	}

	@Override
	public void click(EventObject evt) {
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
	}

	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	}

	public void afterDoOperation(AfterDoOperationEventArgs args) {
	}

	public void closedCallBack(ClosedCallBackEvent evt) {
	}

	public void confirmCallBack(MessageBoxClosedEvent evt) {
	}

	public void beforeClosed(BeforeClosedEvent e) {
	}
}
