/*
 * Static helpers for notification forms that generate random notice numbers, strip whitespace,
 * build form-show parameters, and copy values returned by closed pop-ups into the calling form's
 * data model or combo control. The setters write directly into the IDataModel or IFormView they
 * are given and return nothing, so callers see the results only in that form. All random digits
 * come from one shared SecureRandom.
 */
package kd.isc.iscb.formplugin.util;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.iscb.platform.core.constant.MessageType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 通知工具类
 */
public class MsgUtil {
	/**
	 * Digit pool whose length of 10 bounds nextInt, so each serial position is a digit from 0 to 9
	 * with equal chance.
	 */
	private static final String NUM_SOURCES_STR = "0123456789";
	private static final String PREFIX = "PC-ISC-MSG-";
	private static final String REG = "\\s*|\t|\r|\n";
	private static final SecureRandom random = new SecureRandom();

	private MsgUtil() {
	}

	/**
	 * 生成通知编码 规则：前缀后跟21位随机数字流水号
	 */
	public static String getMsgNumber() {
		StringBuilder sb = new StringBuilder(PREFIX);
		// Appends 21 digits, so the 11-character prefix plus 21 digits gives 32 characters in all,
		// and leading zeros are kept.
		for (int i = 0; i < 19 + 2; i++) {
			int num = random.nextInt(NUM_SOURCES_STR.length());
			sb.append(NUM_SOURCES_STR.charAt(num));
		}
		return sb.toString();
	}

	/**
	 * Builds the same 21-digit serial behind a prefix the caller chooses. A null prefix makes the
	 * StringBuilder constructor throw.
	 */
	public static String getMsgNumber(String prefix) {
		StringBuilder sb = new StringBuilder(prefix);
		for (int i = 0; i < 19 + 2; i++) {
			int num = random.nextInt(NUM_SOURCES_STR.length());
			sb.append(NUM_SOURCES_STR.charAt(num));
		}
		return sb.toString();
	}

	public static void setContent(IDataModel model, EntryGrid entryGrid, String key, Object returnData) {
		// Only the focused row is written. A value of -1 means no row has focus, and nothing
		// changes.
		int index = entryGrid.getEntryState().getFocusRow();
		StringBuilder result = new StringBuilder();
		if (index > -1) {
			// Data that is not a String, including null, leaves the builder empty, so the focused
			// cell is still written, but with empty content.
			if (returnData instanceof String) {
				result.append(returnData);
			}
			model.setValue(key, result, index);
			model.updateCache();
		}
	}

	/**
	 * 去除特殊字符
	 */
	public static String replaceSymbol(String str) {
		String result = "";
		if (str != null) {
			// Removes every whitespace run: "a b c" with any mix of spaces, tabs or line breaks
			// becomes "abc". A null input gives an empty string, not null.
			Pattern pattern = Pattern.compile(REG);
			Matcher matcher = pattern.matcher(str);
			result = matcher.replaceAll("");
		}
		return result;
	}

	/**
	 * 获取页面参数
	 *
	 * @param entityid     页面标识
	 * @param isShowTitle  是否显示标题
	 * @param value        显示类型
	 * @param key          自定义key
	 * @param content      自定义content
	 * @param closeCallBack 关闭回调
	 * @return FormShowParameter
	 */
	public static FormShowParameter getFormParam(String entityid, boolean isShowTitle, ShowType value, String key, Object content, CloseCallBack closeCallBack) {
		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId(entityid);
		fsp.setShowTitle(isShowTitle);
		fsp.getOpenStyle().setShowType(value);
		fsp.setCustomParam(key, content);
		fsp.setCloseCallBack(closeCallBack);
		return fsp;
	}

	/**
	 * 选择用户
	 */
	public static void setEntryFromClosedCallBack(ListSelectedRowCollection lsrc, String formId, String colId,
			IDataModel modal) {
		if (lsrc == null || lsrc.isEmpty()) {
			return;
		}
		DynamicObjectType type = EntityMetadataCache.getDataEntityType(formId);
		List<Long> selectedIds = new ArrayList<>();
		for (ListSelectedRow row : lsrc) {
			// Keys are cast to Long, so the selection must come from an entity with long primary
			// keys, or a ClassCastException is thrown.
			selectedIds.add((Long) row.getPrimaryKeyValue());
		}
		DynamicObject[] dos = BusinessDataServiceHelper.load(selectedIds.toArray(), type);
		if (dos == null || dos.length == 0) {
			return;
		}
		StringBuilder userName = new StringBuilder();
		// Joins the rows as name(id) separated by commas with no trailing comma, for example
		// "a(1),b(2)", in the order that load returned them.
		for (int i = 0; i < dos.length; i++) {
			if (i == dos.length - 1) {
				userName.append(dos[i].getString("name")).append('(').append(dos[i].getString("id")).append(')');
			} else {
				userName.append(dos[i].getString("name")).append('(').append(dos[i].getString("id")).append("),");
			}
		}
		if (StringUtils.isNotEmpty(userName.toString())) {
			modal.setValue(colId, userName);
		}
	}

	/**
	 * 设置消息体
	 */
	public static void setNoticeVar(Object returnData, IDataModel model) {
		if (returnData instanceof Map) {
			Map data = (Map) returnData;
			String key = D.s(data.get("key"));
			String value = D.s(data.get("full_number"));
			model.setValue(key, value);
		} else if (returnData instanceof List) {
			List list = (List) returnData;
			// Each element must be a Map. Its full_number is appended followed by a ';', so
			// elements a and b give "a;b;".
			StringBuilder sb = new StringBuilder(list.size());
			String key = null;
			for (Object obj : list) {
				Map data = (Map) obj;
				key = D.s(data.get("key"));
				String value = D.s(data.get("full_number"));
				sb.append(value).append(';');
			}
			// The field name comes from the last element's key. An empty list leaves key null, and
			// nothing is written.
			if (!StringUtil.isEmpty(key)) {
				model.setValue(key, sb.toString());
			}
		}
	}

	/**
	 * 获得发送方式
	 */
	public static void setNoticeMethod(String targetSystem, IFormView view) {
		// 通知方式
		ComboEdit combo = (ComboEdit) view.getControl("notice_method");
		try {
			// The upper-cased targetSystem must name a MessageType constant. Each entry of that
			// type's map becomes one combo item, with the map key as the value and the localized
			// text as the caption.
			MessageType messageType = MessageType.valueOf(targetSystem.toUpperCase());
			List<ComboItem> items = new ArrayList<>(messageType.getTypes().size());
			for (Map.Entry<String, MultiLangEnumBridge> e : messageType.getTypes().entrySet()) {
				ComboItem item = new ComboItem();
				item.setCaption(new LocaleString(e.getValue().loadKDString()));
				item.setValue(e.getKey());
				items.add(item);
			}
			combo.setComboItems(items);
		} catch (Exception e) {
			// Any failure, such as an unknown name or a null targetSystem, clears the combo items
			// instead of propagating the exception.
			combo.setComboItems(Collections.<ComboItem>emptyList());
		}
	}
}
