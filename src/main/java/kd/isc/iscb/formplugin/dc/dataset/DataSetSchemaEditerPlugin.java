/*
 * Drives a dialog that edits a tree-shaped data set schema, where each TreeNode carries a Map with
 * number, name, dataType, is_multiple and is_distinct, plus a value-to-text fields map for ENUM
 * nodes. The whole tree lives in the page cache as JSON under ROOTNODE, and every handler
 * deserializes it, changes it in place and writes it back. The form shows one node at a time, and
 * the current_node_* cache keys record which node the form fields belong to. Before the focus
 * moves (tree click, new node, OK), setAndSaveNode writes the form values back into that node.
 * Node ids are dotted paths of the form parent id + "." + number, and unsaved nodes carry "$ISC"
 * in their id until their first save. On close, the edited tree or the untouched startup snapshot
 * is returned to the parent form.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Also acts as the tree's click listener, so tree clicks, toolbar operations and the two buttons
 * all go through the same cached tree and current-node keys.
 */
public class DataSetSchemaEditerPlugin extends AbstractFormPlugin implements TreeNodeClickListener {

	private static final String KEY_TREEVIEW = "treeviewap";
	/**
	 * Marker placed in the id of a node created by newTempNode, and tested with contains to tell
	 * an unsaved node from a saved one.
	 */
	private static final String NODE_COUNT = "$ISC";

	/**
	 * Page cache keys for the node whose values are shown in the form; setAndSaveNode,
	 * showNodeData and newTempNode keep the three of them in step.
	 */
	private static final String CURRENT_NODE_ID = "current_node_id";
	private static final String CURRENT_NODE_TEXT = "current_node_text";
	private static final String CURRENT_NODE_PARENTID = "current_node_parentid";

	private static final String CONFIRM = "Confirm";
	/**
	 * Used both as the close result and as the cache key of the tree snapshot taken in initTree,
	 * which beforeClosed returns when the dialog is not confirmed.
	 */
	private static final String CANCEL = "Cancel";
	private static final String NUMBER = "number";
	private static final String DATA_TYPE = "data_type";
	/**
	 * Cache key of the live tree JSON, rewritten after every change.
	 */
	private static final String ROOT_NODE = "ROOTNODE";
	private static final String STRUCT_TYPE = "STRUCT";
	private static final String ENUM_ENTITY_NAME = "enum_values";
	private static final String KEY_DATATYPE = "dataType";
	private static final String IS_MULTIPLE = "is_multiple";
	private static final String IS_DISTINCT = "is_distinct";
	private static final String FLEX_ENUM = "flex_enum";

	private static final String CLOSE_EVT = "closeEvt";

	/**
	 * Cache key of the last clicked node id; setEnumFlexVisible hides is_multiple only while this
	 * equals the root id.
	 */
	private static final String CLICKNODE_ID="clickNodeID";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		this.addItemClickListeners("toolbarap");
		this.addItemClickListeners("contentpanel");

		TreeView treeView = this.getControl(KEY_TREEVIEW);
		treeView.addTreeNodeClickListener(this);

		this.addClickListeners("btnok");
		this.addClickListeners("btncancel");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Map<String, Object> params = formShowParameter.getCustomParams();
		initTree(params);
	}

	/**
	 * Builds the root either from the form values or from the JSON passed in by the caller, then
	 * seeds every cache key that later handlers read.
	 */
	private void initTree(Map<String, Object> params) {
		String number = D.s(params.get(NUMBER));
		String name = D.s(params.get("name"));
		String metaType=D.s(params.get("meta_type"));
		String jsonEditer = D.s(params.get("jsonEditer"));
		TreeView tree = this.getControl(KEY_TREEVIEW);
		this.getModel().setValue(NUMBER, number);
		this.getModel().setValue("name", name);
		if (STRUCT_TYPE.equals(metaType)) {
			this.getModel().setValue(DATA_TYPE, metaType);
		}
		this.getView().setEnable(Boolean.FALSE, new String[]{NUMBER});
		this.getView().setEnable(Boolean.FALSE, new String[]{DATA_TYPE});
		TreeNode rootNode;
		// With no jsonEditer parameter a fresh one-node tree is made; its data map is taken from
		// the form values that were just set.
		if (jsonEditer == null) {
			rootNode = new TreeNode("", number, name);
			Map<String, Object> rootNodeData = setDataFromEntity();
			rootNode.setData(rootNodeData);
		} else {
			rootNode = SerializationUtils.fromJsonString(jsonEditer, TreeNode.class);
			// When the caller's number differs from the stored root id, every descendant id is
			// rebuilt under the new number before the root itself is renamed.
			if (!number.equals(rootNode.getId())) {
				updateFromParent(rootNode, number);
			}
			rootNode.setId(number);
			rootNode.setText(name);
			Object data = rootNode.getData();
			if (data instanceof Map) {
				((Map) data).put(NUMBER, number);
				((Map) data).put("name", name);
				((Map) data).put(KEY_DATATYPE, metaType);
			}
		}
		// Two copies are stored: ROOTNODE is edited from now on, while the Cancel copy stays as
		// loaded so a cancelled dialog returns the input unchanged.
		this.getPageCache().put(ROOT_NODE, SerializationUtils.toJsonString(rootNode));
		this.getPageCache().put(CANCEL, SerializationUtils.toJsonString(rootNode));
		tree.addNode(rootNode);
		expandAllParentNodes(rootNode, tree);
		tree.focusNode(rootNode);
		// Root id is written to the cache before setEnumFlexVisible runs, because that method
		// reads ROOTNODE and CLICKNODE_ID and hides is_multiple for the root.
		this.getPageCache().put(CLICKNODE_ID, rootNode.getId());
		this.getPageCache().put("rootNodeID", rootNode.getId());
		this.getPageCache().put(CURRENT_NODE_ID, rootNode.getId());
		setEnumFlexVisible(this.getModel().getValue(DATA_TYPE));
	}

	/**
	 * Recursively rebases ids. For example, with number "b", a child whose data number is "x"
	 * becomes "b.x" and its child "y" becomes "b.x.y". A child without a Map data keeps its old
	 * id, but its own children are still reparented to that id.
	 */
	public static void updateFromParent(TreeNode rootNode, String number) {
		rootNode.setId(number);
		List<TreeNode> children = rootNode.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				child.setParentid(number);
				final Object data = child.getData();
				if (data instanceof Map) {
					final Object oldNum = ((Map) data).get(NUMBER);
					child.setId(number + "." + oldNum);
				}
				updateFromParent(child, child.getId());
			}
		}
	}

	/**
	 * Saves the node being edited before moving the form to the clicked node; any failed check
	 * refocuses the old node and stops without loading the new one.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeView tree = this.getControl(KEY_TREEVIEW);
		final Object nodeId = evt.getNodeId();
		String number = D.s(this.getView().getModel().getValue(NUMBER));
		String name = D.s(this.getView().getModel().getValue("name"));
		String dataType = D.s(this.getModel().getValue(DATA_TYPE));
		TreeNode rootnode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE), TreeNode.class);

		final String currentId = this.getPageCache().get(CURRENT_NODE_ID);
		// Branch for a node that was added but never saved.
		if (currentId != null && currentId.contains(NODE_COUNT)) {
			TreeNode clickNode = getNodeById(rootnode, this.getPageCache().get(CURRENT_NODE_ID));

			if (!rootnode.getId().equals(this.getPageCache().get(CURRENT_NODE_ID))) {
				// isLegal is true when number, name or data type is null; in that case the unsaved
				// node keeps focus.
				if (isLegal(number, name, dataType)) {
					showTipMsg(tree, rootnode);
					return;
				}
			}

			if (clickNode != null) {
				// Clicking another unsaved node is refused, so at most one node waits for its
				// first save.
				if (D.s(nodeId).contains(D.s(NODE_COUNT))) {
					tree.focusNode(clickNode);
					return;
				}

				// A number already used by a sibling stops the switch and leaves the error shown.
				if (isNodeExists(rootnode, clickNode)) {
					return;
				}

				setAndSaveNode(tree, rootnode, clickNode);
			}
			tree.focusNode(getNodeById(rootnode, nodeId));
			this.getPageCache().put(ROOT_NODE, SerializationUtils.toJsonString(rootnode));
		}

		// Looked up by the cached id, which setAndSaveNode has already replaced with the renamed
		// id, so a node that was just saved is found again and saved a second time with the same
		// values.
		TreeNode currentNode = getNodeById(rootnode, this.getPageCache().get(CURRENT_NODE_ID));
		if (currentNode != null) {

			// Only non-root nodes need a name and a data type here; the root is saved as it is.
			if (!currentNode.getId().equals(rootnode.getId())) {
				if (isNodeIllegal(name, dataType)) {
					getView().showTipNotification(ResManager.loadKDString("当前节点名称、数据类型不能为空请修改！", "DataSetSchemaEditerPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
					tree.focusNode(currentNode);
					return;
				}
			}

			setAndSaveNode(tree, rootnode, currentNode);
		}

		tree.focusNode(getNodeById(rootnode, nodeId));
		// Reloads the tree from the cache so that the clicked node is taken from the last stored
		// copy.
		rootnode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE), TreeNode.class);

		TreeNode clickNode = getNodeById(rootnode, nodeId);
		if (clickNode != null) {
			this.getPageCache().put(CLICKNODE_ID, clickNode.getId());
			showNodeData(nodeId, rootnode, clickNode);
		}

		setDistinctVisible();
	}

	/**
	 * True when name or data type is empty, as StringUtil.isEmpty decides.
	 */
	public static boolean isNodeIllegal(String name, String dataType) {
		return StringUtil.isEmpty(name)||StringUtil.isEmpty(dataType);
	}

	/**
	 * Copies the node's data map into the form fields, rebuilds the enum rows for ENUM nodes, and
	 * makes the node current. The current-node keys are updated even when the data is not a Map.
	 */
	private void showNodeData(final Object nodeId, TreeNode rootnode, TreeNode clickNode) {
		final Object data = clickNode.getData();
		if (data instanceof Map) {
			setUnmodify(nodeId, rootnode);

			this.getView().getModel().setValue(NUMBER, ((Map) data).get(NUMBER));
			this.getView().getModel().setValue("name", ((Map) data).get("name"));
			final Object clickNodeDataType = ((Map) data).get(KEY_DATATYPE);
			this.getView().getModel().setValue(DATA_TYPE, clickNodeDataType);
			this.getView().getModel().setValue(IS_MULTIPLE, ((Map) data).get(IS_MULTIPLE));
			this.getView().getModel().setValue(IS_DISTINCT, ((Map) data).get(IS_DISTINCT));
			setEnumFlexVisible(clickNodeDataType);
			if ("ENUM".equals(D.s(clickNodeDataType))) {
				final Object fields = ((Map) data).get("fields");
				if (fields instanceof Map) {
					showEntryData((Map) fields);
					this.getView().updateView(ENUM_ENTITY_NAME);
				}
			}

		}
		this.getPageCache().put(CURRENT_NODE_ID, clickNode.getId());
		this.getPageCache().put(CURRENT_NODE_TEXT, clickNode.getText());
		this.getPageCache().put(CURRENT_NODE_PARENTID, clickNode.getParentid());
		// Number is locked again for any loaded value; only newTempNode unlocks it.
		if (this.getModel().getValue(NUMBER) != null) {
			this.getView().setEnable(Boolean.FALSE, new String[]{NUMBER});
		}
		this.getView().updateView();

	}

	/**
	 * Replaces the enum entry rows with one row per map entry, with the key going to value and the
	 * mapped text to text. Row order follows the map's key iteration order.
	 */
	private void showEntryData(Map fields) {
		List<String> textFields = new ArrayList<String>(fields.size());
		for (Object key : fields.keySet()) {
			textFields.add(D.s(key));
		}
		IDataModel dataModel = this.getModel();
		AbstractFormDataModel model = (AbstractFormDataModel) dataModel;
		// beginInit/endInit wrap the delete and the batch insert so both apply as one
		// initialisation of the entry.
		model.beginInit();
		TableValueSetter vs = new TableValueSetter();
		vs.addField("value");
		vs.addField("text");
		for (String textField : textFields) {
			vs.addRow(new Object[]{textField, fields.get(textField)});
		}
		model.deleteEntryData(ENUM_ENTITY_NAME);
		model.batchCreateNewEntryRow(ENUM_ENTITY_NAME, vs);
		model.endInit();
	}
	/**
	 * 根节点数据类型不能修改，其余节点可修改
	 * */
	private void setUnmodify(final Object nodeId, TreeNode rootnode) {
		if (nodeId.equals(rootnode.getId())) {
			getView().setEnable(Boolean.FALSE, new String[]{DATA_TYPE});
		} else {
			getView().setEnable(Boolean.TRUE, new String[]{DATA_TYPE});
		}
	}

	/**
	 * Depth-first search that returns the first node whose id equals nodeId, or null. nodeId must
	 * not be null, since equals is called on it.
	 */
	private TreeNode getNodeById(final TreeNode rootnode, Object nodeId) {
		final List<TreeNode> children = rootnode.getChildren();
		if (nodeId.equals(rootnode.getId())) {
			return rootnode;
		}
		if (children != null) {
			for (TreeNode child : children) {
				final TreeNode node = getNodeById(child, nodeId);
				if (node != null) {
					return node;
				}
			}
		}
		return null;
	}


	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		final String operateKey = args.getOperateKey();
		TreeView tree = this.getControl(KEY_TREEVIEW);
		// Clearing the clicked id means setEnumFlexVisible will not hide is_multiple while a node
		// is added or after a delete.
		this.getPageCache().put(CLICKNODE_ID, null);

		if ("new_node".equalsIgnoreCase(operateKey)) {
			TreeNode rootnode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE), TreeNode.class);
			// Pending edits are saved first; a true result means a check failed and no node is
			// added.
			if (checkModifyNode(tree, rootnode)) return;

			final TreeNode currentNode = getNodeById(rootnode, this.getPageCache().get(CURRENT_NODE_ID));

			// A new node becomes a child only of the root or of a STRUCT node. For any other node
			// the parent becomes current, so the new node is a sibling: a STRING node "r.a" under
			// "r" yields the new id "r.$ISC".
			if (currentNode != null) {
				if (!currentNode.getId().equals(rootnode.getId())) {
					final Object data = currentNode.getData();
					if (data instanceof Map) {
						if (!STRUCT_TYPE.equals(((Map) data).get(KEY_DATATYPE))) {
							final TreeNode parentNode = getNodeById(rootnode, this.getPageCache().get(CURRENT_NODE_PARENTID));
							if (parentNode != null) {
								this.getPageCache().put(CURRENT_NODE_ID, parentNode.getId());
								this.getPageCache().put(CURRENT_NODE_TEXT, parentNode.getText());
								this.getPageCache().put(CURRENT_NODE_PARENTID, parentNode.getParentid());
							}
						}
					}
				}
			}

			resetPropertyFields();

			newTempNode(tree, rootnode);
		}
		if ("delete_node".equalsIgnoreCase(operateKey)) {
			final String focusNodeId = this.getPageCache().get(CURRENT_NODE_ID);
			TreeNode rootnode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE), TreeNode.class);
			// Root removal is refused; any other node is removed together with its whole subtree.
			if (focusNodeId.equals(rootnode.getId())) {
				this.getView().showMessage(ResManager.loadKDString("树根节点不允许删除", "DataSetSchemaEditerPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
				return;
			}
			deleteNodeData(rootnode, focusNodeId);

			tree.updateNode(rootnode);
			expandAllParentNodes(rootnode, tree);

			tree.focusNode(rootnode);
			// After a delete, the form shows the root node.
			showNodeData(rootnode.getId(), rootnode, rootnode);
			this.getPageCache().put(CURRENT_NODE_ID, this.getPageCache().get("rootNodeID"));
			this.getPageCache().put(CURRENT_NODE_TEXT, rootnode.getText());
			this.getPageCache().put(CURRENT_NODE_PARENTID, rootnode.getParentid());
			this.getPageCache().put(ROOT_NODE, SerializationUtils.toJsonString(rootnode));
		}
	}

	/**
	 * Same save-before-switch checks as treeNodeClick, used before a node is added. It returns
	 * true when the caller must stop.
	 */
	private boolean checkModifyNode(final TreeView tree, final TreeNode rootnode) {
		String number = D.s(this.getView().getModel().getValue(NUMBER));
		String name = D.s(this.getView().getModel().getValue("name"));
		String dataType = D.s(this.getView().getModel().getValue(DATA_TYPE));
		final String currentId = this.getPageCache().get(CURRENT_NODE_ID);
		if (!rootnode.getId().equals(currentId)) {
			if (isLegal(number, name, dataType)) {
				showTipMsg(tree, rootnode);
				return true;
			}
		}

		// No current node means nothing can be saved or added.
		if (currentId == null) {
			return true;
		}

		if (currentId.contains(NODE_COUNT)) {
			TreeNode clickNode = getNodeById(rootnode, currentId);
			if (clickNode != null) {
				if (isNodeExists(rootnode, clickNode)) {
					return true;
				}
				setAndSaveNode(tree, rootnode, clickNode);
			}
		}

		// Uses the id captured before saving. An unsaved node that was just renamed no longer
		// matches it unless its new id is unchanged, so in most cases it is not saved twice.
		TreeNode currentNode = getNodeById(rootnode, currentId);
		if (currentNode != null) {
			setAndSaveNode(tree, rootnode, currentNode);
		}
		return false;
	}

	/**
	 * Adds an unsaved child under the current node with id current id + "." + "$ISC" and the
	 * default label; for example "r.s" gets "r.s.$ISC". It then makes that child the current node
	 * with number and data type editable.
	 */
	private void newTempNode(TreeView tree, TreeNode rootnode) {
		final String newNodeID = this.getPageCache().get(CURRENT_NODE_ID) + "." + D.s(NODE_COUNT);
		final TreeNode newTempNode = new TreeNode(this.getPageCache().get(CURRENT_NODE_ID), newNodeID, ResManager.loadKDString("未命名","DataSetSchemaEditerPlugin_2", "isc-iscb-platform-formplugin", new Object[0]));
		this.getView().setEnable(Boolean.TRUE, new String[]{NUMBER});
		saveNewNode(rootnode, newTempNode);

		tree.updateNode(rootnode);
		expandAllParentNodes(rootnode, tree);
		tree.expand(rootnode.getId());
		tree.focusNode(newTempNode);

		this.getView().setEnable(Boolean.TRUE, new String[]{DATA_TYPE});
		this.getPageCache().put(ROOT_NODE, SerializationUtils.toJsonString(rootnode));
		this.getPageCache().put(CURRENT_NODE_ID, newTempNode.getId());
		this.getPageCache().put(CURRENT_NODE_TEXT, newTempNode.getText());
		this.getPageCache().put(CURRENT_NODE_PARENTID, newTempNode.getParentid());
	}

	private void showTipMsg(final TreeView tree, final TreeNode rootnode) {
		this.getView().showTipNotification(ResManager.loadKDString("请填写数据节点编码、名称及数据类型", "DataSetSchemaEditerPlugin_3", "isc-iscb-platform-formplugin", new Object[0]));
		tree.focusNode(getNodeById(rootnode, this.getPageCache().get(CURRENT_NODE_ID)));
	}

	/**
	 * Looks for a sibling whose id equals the cached parent id + "." + the form number. For
	 * example, parent "r" and number "age" clash with an existing "r.age". Siblings are taken from
	 * the node's own parent id, while the compared id uses the cached parent id.
	 */
	private boolean isNodeExists(final TreeNode rootnode, final TreeNode clickNode) {
		final TreeView tree = this.getControl(KEY_TREEVIEW);
		TreeNode parentNode = getNodeById(rootnode, clickNode.getParentid());
		List<TreeNode> children = null;
		if (parentNode != null) {
			children = parentNode.getChildren();
		}
		if (children != null) {
			for (TreeNode child : children) {
				if (child.getId().equals(this.getPageCache().get(CURRENT_NODE_PARENTID) + "." + D.s(this.getModel().getValue(NUMBER)))) {
					this.getView().showErrorNotification(ResManager.loadKDString("当前节点编码在同级节点中已存在，请修改当前节点编码", "DataSetSchemaEditerPlugin_4", "isc-iscb-platform-formplugin", new Object[0]));
					tree.focusNode(clickNode);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Writes the form values into the given node, renames it from its number, redraws the tree and
	 * stores it. It also makes that node current.
	 */
	private void setAndSaveNode(TreeView tree, TreeNode rootnode, TreeNode clickNode) {
		String name = D.s(this.getModel().getValue("name"));
		List<TreeNode> children = clickNode.getChildren();
		final String dataType = D.s(this.getModel().getValue(DATA_TYPE));
		// Rows without data are dropped before setDataFromEntity reads the enum entry.
		if ("ENUM".equals(dataType)) {
			getModel().clearNoDataRow();
		}
		if (children != null) {
			final Object data = clickNode.getData();
			if (data instanceof Map) {
				// When a STRUCT node's type is changed to anything else, all its children are
				// removed. Their ids are copied first so the child list is not changed while it is
				// being iterated.
				if (isChangeFromStruct((Map) data)) {
					List<String> nodeIdLists = new ArrayList<String>(children.size());
					for (TreeNode child : children) {
						nodeIdLists.add(child.getId());
					}
					for (final String nodeIdList : nodeIdLists) {
						clickNode.deleteChildNode(nodeIdList);
					}
				}
			}
		}

		// The root keeps its id. Any other node gets the cached parent id + "." + the form number,
		// and its children's ids are left as they are.
		if (!rootnode.getId().equals(clickNode.getId())) {
			String nodeNewID = this.getPageCache().get(CURRENT_NODE_PARENTID) + "." + D.s(this.getModel().getValue(NUMBER));
			clickNode.setId(nodeNewID);
		}

		clickNode.setText(name);
		clickNode.setData(setDataFromEntity());

		tree.updateNode(rootnode);
		expandAllParentNodes(rootnode, tree);

		tree.focusNode(clickNode);
		this.getPageCache().put(ROOT_NODE, SerializationUtils.toJsonString(rootnode));
		this.getPageCache().put(CURRENT_NODE_ID, clickNode.getId());
		this.getPageCache().put(CURRENT_NODE_TEXT, clickNode.getText());
		this.getPageCache().put(CURRENT_NODE_PARENTID, clickNode.getParentid());
	}

	/**
	 * True only when the stored type is STRUCT and the form's type no longer is.
	 */
	private boolean isChangeFromStruct(Map data) {
		return STRUCT_TYPE.equals(data.get(KEY_DATATYPE)) && (!STRUCT_TYPE.equals(this.getModel().getValue(DATA_TYPE)));
	}

	/**
	 * Post-order walk that expands each node holding a non-null child list; leaves are not
	 * expanded.
	 */
	private void expandAllParentNodes(TreeNode rootnode, TreeView tree) {
		final List<TreeNode> children = rootnode.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				expandAllParentNodes(child, tree);
			}
			tree.expand(rootnode.getId());
		}
	}

	/**
	 * Attaches newNode under each node whose id equals its parent id. The recursion stops at nodes
	 * with no child list.
	 */
	private void saveNewNode(TreeNode rootNode, TreeNode newNode) {
		if (rootNode.getId().equals(newNode.getParentid())) {
			rootNode.addChild(newNode);
		} else {
			List<TreeNode> children = rootNode.getChildren();
			if (children != null) {
				for (TreeNode child : children) {
					saveNewNode(child, newNode);
				}
			}
		}
	}

	/**
	 * Removes the direct child with the given id from its parent and returns; otherwise it
	 * searches each child's subtree.
	 */
	private void deleteNodeData(TreeNode rootnode, final String focusNodeId) {
		final List<TreeNode> children = rootnode.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				if (focusNodeId.equals(child.getId())) {
					rootnode.deleteChildNode(focusNodeId);
					return;
				}
				deleteNodeData(child, focusNodeId);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if (src instanceof Button) {
			if ("btnok".equals(((Button) src).getKey())) {
				TreeView tree = this.getControl(KEY_TREEVIEW);
				TreeNode rootnode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE), TreeNode.class);
				if (finalCheckAll(tree, rootnode)) {
					return;
				}
				this.getPageCache().put(CLOSE_EVT, CONFIRM);
			}
			if ("btncancel".equals(((Button) src).getKey())) {
				this.getPageCache().put(CLOSE_EVT, CANCEL);
			}

			this.getView().close();
		}
	}

	/**
	 * 对节点树序列化之前的最后检测
	 * */
	private boolean finalCheckAll(final TreeView tree, TreeNode rootnode) {
		String roteNodeNumber = D.s(this.getView().getModel().getValue(NUMBER));
		String rootNodeName = D.s(this.getView().getModel().getValue("name"));
		final String dataType = D.s(this.getModel().getValue(DATA_TYPE));

		final String currentId = this.getPageCache().get(CURRENT_NODE_ID);
		if (currentId == null) {
			return true;
		}

		if (currentId.contains(NODE_COUNT)){
			if (!rootnode.getId().equals(currentId)) {
				if (isLegal(roteNodeNumber, rootNodeName, dataType)) {
					showTipMsg(tree, rootnode);
					return true;
				}
			}

			TreeNode clickNode = getNodeById(rootnode, currentId);
			if (clickNode != null) {
				if (isNodeExists(rootnode, clickNode)) {
					return true;
				}
				setAndSaveNode(tree, rootnode, clickNode);
			}
		}

		TreeNode currentNode = getNodeById(rootnode, currentId);
		if (currentNode != null) {

			if (!currentNode.getId().equals(rootnode.getId())) {
				// Name and data type come from the form, which at this point holds the current
				// node's values.
				if (isNodeIllegal(rootNodeName, dataType)) {
					getView().showTipNotification(ResManager.loadKDString("当前节点名称、数据类型不能为空请修改！", "DataSetSchemaEditerPlugin_0", "isc-iscb-platform-formplugin", new Object[0]));
					tree.focusNode(currentNode);
					return true;
				}
			}
			setAndSaveNode(tree, rootnode, currentNode);
		}

		// Nodes whose data is not a Map are skipped, and the first bad child is reported by its
		// id.
		final TreeNode errorNode = checkNonstandardNode(rootnode);
		if (errorNode != null) {
			getView().showTipNotification(String.format(ResManager.loadKDString("数据集方案定义中节点: %s 未填写名称或数据类型请修改！", "DataSetSchemaEditerPlugin_7", "isc-iscb-platform-formplugin", new Object[0]),errorNode.getId()));
			return true;
		}

		return false;
	}

	/**
	 * 检测根节点的直接子节点，找出未填写节点名称或数据类型的节点
	 * */
	public static TreeNode checkNonstandardNode(TreeNode rootnode) {
		final List<TreeNode> children = rootnode.getChildren();

		if (children != null) {
			for (TreeNode child : children) {
				final Object data = child.getData();
				if (data instanceof Map) {
					final Object checkType = ((Map) data).get(KEY_DATATYPE);
					final Object checkName = ((Map) data).get("name");
					if (isNodeIllegal(D.s(checkName),D.s(checkType))) {
						return child;
					}
				}
			}
		}

		return null;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);

		Map<String, Object> returns = new HashMap<>();
		if (CONFIRM.equals(this.getPageCache().get(CLOSE_EVT))) {
			returns.put("dataResult", this.getPageCache().get(ROOT_NODE));
		} else {
			returns.put("dataResult", this.getPageCache().get(CANCEL));
		}

		this.getView().returnDataToParent(returns);
	}

	/**
	 * Builds a new data map from the form fields. For ENUM it adds fields, mapping each row's
	 * value to its text; duplicate values keep the text of the later row.
	 */
	private Map<String, Object> setDataFromEntity() {

		String number = D.s(this.getView().getModel().getValue(NUMBER));
		String name = D.s(this.getView().getModel().getValue("name"));
		String type = D.s(this.getView().getModel().getValue(DATA_TYPE));
		final Object isMultiple = this.getModel().getValue(IS_MULTIPLE);
		final Object isDistinct = this.getModel().getValue(IS_DISTINCT);

		Map<String, Object> cacheMap = new HashMap<String, Object>();
		cacheMap.put(NUMBER, number);
		cacheMap.put("name", name);
		cacheMap.put(KEY_DATATYPE, type);
		cacheMap.put(IS_MULTIPLE, isMultiple);
		cacheMap.put(IS_DISTINCT, isDistinct);

		if ("ENUM".equals(type)) {
			DynamicObjectCollection enumValues = this.getModel().getEntryEntity(ENUM_ENTITY_NAME);
			Map<String, String> map = new HashMap<String, String>();
			for (DynamicObject enum_value : enumValues) {
				map.put(D.s(enum_value.get("value")), D.s(enum_value.get("text")));
			}
			cacheMap.put("fields", map);
		}
		return cacheMap;
	}

	/**
	 * True when any argument is null; every caller treats true as missing input.
	 */
	private boolean isLegal(String number, String name, String dataType) {
		return number == null || name == null || dataType == null;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataEntityProperty property = e.getProperty();
		String propertyName = property.getName();
		//数据类型变化，是否为动态枚举显示修改
		if (DATA_TYPE.equals(propertyName)) {
			setEnumFlexVisible(this.getModel().getValue(DATA_TYPE));
		}

		// When D.x of is_multiple is false, is_distinct is also reset to false, so distinct is
		// never kept on a single-valued node.
		if (IS_MULTIPLE.equalsIgnoreCase(propertyName)) {
			setDistinctVisible();
			if (!D.x(this.getModel().getValue(IS_MULTIPLE))) {
				this.getModel().setValue(IS_DISTINCT, Boolean.FALSE);
			}
		}
	}

	/**
	 * Resets the visibility of is_multiple, is_distinct and flex_enum for the given type. STRUCT
	 * or an empty type hides is_distinct, ENUM shows flex_enum, and the root hides is_multiple. It
	 * reads ROOTNODE, so the tree must already be in the cache.
	 */
	private void setEnumFlexVisible(final Object dataType) {
		TreeNode rootnode = SerializationUtils.fromJsonString(this.getPageCache().get(ROOT_NODE), TreeNode.class);
		this.getView().setVisible(Boolean.TRUE, new String[]{IS_MULTIPLE});
		this.getView().setVisible(Boolean.TRUE, new String[]{IS_DISTINCT});
		this.getView().setVisible(Boolean.FALSE, new String[]{FLEX_ENUM});
		if (STRUCT_TYPE.equals(dataType) || StringUtil.isEmpty(D.s(dataType))) {
			this.getView().setVisible(Boolean.FALSE, new String[]{IS_DISTINCT});
		} else if ("ENUM".equals(dataType)) {
			this.getView().setVisible(Boolean.TRUE, new String[]{FLEX_ENUM});
		}

		if (rootnode.getId().equals(this.getPageCache().get(CLICKNODE_ID))) {
			this.getView().setVisible(Boolean.FALSE, new String[]{IS_MULTIPLE});
		}

		// Always disabled here; setDistinctVisible enables it again from is_multiple after a tree
		// click or a change to is_multiple.
		this.getView().setEnable(Boolean.FALSE, new String[]{IS_DISTINCT});
	}

	/**
	 * Blanks the form for a node that is about to be created, including the enum rows.
	 */
	private void resetPropertyFields() {
		this.getModel().setValue(NUMBER, "");
		this.getModel().setValue("name", "");
		this.getModel().setValue(DATA_TYPE, "");
		this.getModel().setValue(IS_MULTIPLE, Boolean.FALSE);
		this.getModel().setValue(IS_DISTINCT, Boolean.FALSE);
		DynamicObjectCollection enumValues = this.getModel().getEntryEntity(ENUM_ENTITY_NAME);
		enumValues.clear();
		this.getView().setEnable(Boolean.TRUE, new String[]{"flex_data"});
		this.getView().setEnable(Boolean.TRUE, new String[]{FLEX_ENUM});
		this.getView().updateView();
	}



	/**
	 * is_distinct is editable only while D.x of is_multiple is true.
	 */
	private void setDistinctVisible() {
		this.getView().setEnable(D.x(this.getModel().getValue(IS_MULTIPLE)), new String[]{IS_DISTINCT});
		this.getView().updateView();
	}

}
