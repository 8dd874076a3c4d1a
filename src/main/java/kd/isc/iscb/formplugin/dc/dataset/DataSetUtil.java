/*
 * Converts integration-object property types to data-set node types. Also walks a data-set
 * definition tree depth-first to find a STRUCT node that has no children.
 */
package kd.isc.iscb.formplugin.dc.dataset;

import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 数据集方案工具：集成对象属性类型与数据集节点类型的转换，数据集方案定义树的检查
 */
public class DataSetUtil {

	private static final String DATA_TYPE = "dataType";
	private static final String STRUCT_TYPE = "STRUCT";

	private DataSetUtil() {
	}

	/**
	 * 集成对象属性的数据类型转为数据集节点的数据类型：List(x)为list，Set(x)为set（其元素类型另取），
	 * int为integer，其余类型不变
	 *
	 * @param dataType
	 *            集成对象属性的数据类型
	 * @return 数据集节点的数据类型，类型为空时为null
	 */
	public static String formatDataSetType(String dataType) {
		if (dataType == null) {
			return null;
		}
		String type = dataType.trim();
		// For example, " List(string) " trims to List(string) and gives list, while a bare List
		// without parentheses is returned unchanged.
		if (type.startsWith("List(") && type.endsWith(")")) {
			return "list";
		}
		if (type.startsWith("Set(") && type.endsWith(")")) {
			return "set";
		}
		if ("int".equals(type)) {
			return "integer";
		}
		return type;
	}

	/**
	 * 检查数据集方案定义树（含根节点）：找出第一个未定义子节点的结构类型节点
	 *
	 * @param rootNode
	 *            数据集方案定义的根节点
	 * @return 未定义子节点的结构类型节点，没有时为null
	 */
	public static TreeNode checkAllParentNode(TreeNode rootNode) {
		if (rootNode == null) {
			return null;
		}
		List<TreeNode> children = rootNode.getChildren();
		boolean noChild = children == null || children.isEmpty();
		Object data = rootNode.getData();
		// A node counts as an empty struct only when it has no children and its data is a Map
		// whose dataType is STRUCT.
		if (noChild && data instanceof Map && STRUCT_TYPE.equals(((Map<?, ?>) data).get(DATA_TYPE))) {
			return rootNode;
		}
		if (!noChild) {
			// Children are searched in order and the first hit is returned at once, so the search
			// is pre-order and left-to-right.
			for (TreeNode child : children) {
				TreeNode node = checkAllParentNode(child);
				if (node != null) {
					return node;
				}
			}
		}
		return null;
	}
}
