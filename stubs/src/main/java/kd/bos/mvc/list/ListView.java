// Stand-in for the kd.bos platform's ListView: the list of an entity; its operations go through the selected rows, and "new" opens a new bill.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.host.Meta;
import kd.bos.host.Store;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;

public class ListView extends FormView implements IListView {
	public static final String BILL_LIST = "billlistap";
	private final TreeListModel treeModel = new TreeListModel();

	public ListView(ListShowParameter parameter, FormView parent) {
		super(parameter, parent);
		BillList list = getControl(BILL_LIST);
		list.setEntity(parameter.getBillFormId(), parameter.getListFilterParameter().getQFilters(),
				parameter.getListFilterParameter().getOrderBy());
		list.setFilter(parameter.getListFilterParameter().getFilter());
		list.setTreeFilters(treeModel.getTreeFilter());
	}

	@Override
	protected String entityId(FormShowParameter p) {
		return ((ListShowParameter) p).getBillFormId();
	}

	/** A list shown in a layout form of its own (not the plain bos_list) has that form's model: its fields. */
	@Override
	protected String modelEntityId(FormShowParameter p) {
		String layout = p.getFormId();
		return layout != null && !"bos_list".equals(layout) && kd.bos.host.Meta.known(layout) ? layout : entityId(p);
	}

	@Override
	protected Control createControl(String key) {
		if (BILL_LIST.equals(key)) {
			return new BillList();
		}
		String type = kd.bos.host.Meta.controlType(getBillFormId(), key);
		return type != null ? kd.bos.host.Host.newControl(type) : super.createControl(key);
	}

	public BillList getBillList() {
		return getControl(BILL_LIST);
	}

	/** The list opens: its tree, its form's new data, its filter panel set up, its data provider chosen, then its rows read. */
	@Override
	protected void loadData() {
		fillTree();
		model.beginInit();
		model.createNewData();
		model.endInit();
		each(p -> p.afterCreateNewData(new EventObject(model)));
		// the common filter columns of the list's filter panel, as its metadata names them ("filters")
		java.util.List<kd.bos.filter.FilterColumn> columns = new ArrayList<>();
		com.alibaba.fastjson.JSONArray filters = kd.bos.host.Meta.form(getBillFormId()).getJSONArray("filters");
		if (filters != null) {
			filters.forEach(f -> columns.add(new kd.bos.filter.CommonFilterColumn((String) f)));
		}
		FilterContainerInitArgs init = new FilterContainerInitArgs(new FilterContainerInitEvent(this, columns));
		BeforeCreateListDataProviderArgs provider = new BeforeCreateListDataProviderArgs(this);
		each(p -> {
			if (p instanceof AbstractListPlugin) {
				((AbstractListPlugin) p).filterContainerInit(init);
				if (p instanceof kd.bos.list.plugin.AbstractTreeListPlugin) {
					((kd.bos.list.plugin.AbstractTreeListPlugin) p).setCustomerParam();
				}
				((AbstractListPlugin) p).beforeCreateListDataProvider(provider);
			}
		});
		if (!columns.isEmpty()) {
			kd.bos.host.Journal.add("control", "filtercontainerap: columns=" + columns);
		}
		if (treeModel.getQueryParas().get("order") != null) {
			getBillList().setOrderBy(treeModel.getQueryParas().get("order").toString());
		}
		if (provider.getListDataProvider() != null) {
			getBillList().setDataProvider(provider.getListDataProvider());
		}
		getBillList().refresh();
	}

	/** A tree list whose metadata names its tree's entity ("tree"): the tree shows the root and a node for each row under it. */
	private void fillTree() {
		String entity = kd.bos.host.Meta.form(getBillFormId()).getString("tree");
		if (entity == null) {
			return;
		}
		kd.bos.form.control.TreeView tree = getControl("treeview");
		TreeNode root = treeModel.getRoot();
		tree.addNode(new TreeNode(null, root.getId(), root.getText()));
		for (kd.bos.dataentity.entity.DynamicObject row : Store.rows(entity)) {
			tree.addNode(new TreeNode(root.getId(), String.valueOf(row.getPkValue()), row.getString("name")));
		}
	}

	public TreeListModel getTreeModel() {
		return treeModel;
	}

	/** The user clicks row N of the list. */
	public void rowClick(int index) {
		getBillList().rowClick(index);
		ListRowClickEvent e = new ListRowClickEvent(getBillList(), getCurrentSelectedRowInfo(), getSelectedRows());
		each(p -> {
			if (p instanceof AbstractListPlugin && !getBillList().hasListRowClickListener(p)) {
				((AbstractListPlugin) p).listRowClick(e);
			}
		});
	}

	@Override
	public String getBillFormId() {
		return getEntityId();
	}

	@Override
	public ListSelectedRowCollection getSelectedRows() {
		return getBillList().getSelectedRows();
	}

	@Override
	public ListSelectedRow getCurrentSelectedRowInfo() {
		return getBillList().getCurrentSelectedRowInfo();
	}

	@Override
	public Object getFocusRowPkId() {
		return getBillList().getFocusRowPkId();
	}

	@Override
	public void refresh() {
		getBillList().refresh();
	}

	@Override
	public void clearSelection() {
		getBillList().clearSelection();
	}

	@Override
	protected void prepare(AbstractOperate op) {
		if (op instanceof kd.bos.form.operate.Modify) {
			((kd.bos.form.operate.Modify) op).setListFocusRow(getCurrentSelectedRowInfo());
		}
	}

	@Override
	protected ListSelectedRowCollection selectedRows() {
		return getSelectedRows();
	}

	/** What the platform does for an operation of a list: it goes through the selected rows; "new" opens a new bill. */
	@Override
	protected void perform(AbstractOperate op, OperationResult result) {
		if (op instanceof kd.bos.form.operate.New) {
			kd.bos.bill.BillShowParameter bill = new kd.bos.bill.BillShowParameter();
			bill.setFormId(getBillFormId());
			bill.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
			kd.bos.list.events.BeforeShowBillFormEvent e = new kd.bos.list.events.BeforeShowBillFormEvent(this, bill);
			each(p -> {
				if (p instanceof AbstractListPlugin) {
					((AbstractListPlugin) p).beforeShowBill(e);
				}
			});
			showForm(bill);
			return;
		}
		String type = Meta.operationType(parameter.getFormId(), op.getOperateKey());
		for (ListSelectedRow row : getSelectedRows()) {
			if (!(op instanceof Delete) || Store.delete(getBillFormId(), row.getPrimaryKeyValue())) {
				result.getSuccessPkIds().add(row.getPrimaryKeyValue());
			}
			// enable or disable: the row's status field (metadata "enable", else "enable") becomes "1" or "0"
			kd.bos.dataentity.entity.DynamicObject r = op instanceof kd.bos.entity.operate.StatusConvert
					? Store.get(getBillFormId(), row.getPrimaryKeyValue()) : null;
			if (r != null) {
				r.set(Meta.enableField(getBillFormId()), "disable".equals(type != null ? type : op.getOperateKey()) ? "0" : "1");
				Store.save(r);
			}
		}
		if (op instanceof Delete || op instanceof Refresh) {
			refresh();
		}
	}
}
