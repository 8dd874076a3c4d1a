/*
 * Checks, before an operation runs, that every selected trigger event code is defined in the
 * chosen integration object's event entries. checkActions calls check, which loads the object,
 * parses the selection with parse and compares the codes. Any message that check returns is shown
 * as a tip, and the operation is cancelled. A null result from check means the selection passed.
 */
package kd.isc.iscb.formplugin.hub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

/**
 * 事件触发的校验：所选的业务事件须是所选集成对象（isc_metadata_schema 的事件分录 event_entryentity）定义的事件；
 * 不合规时提示用户并取消操作。
 */
public class HubTriggerEventChecker {
	private HubTriggerEventChecker() {
	}

	/** events：多选的事件编码（",a,b," 形式的文本，或编码的集合） */
	public static void checkActions(IFormView view, BeforeDoOperationEventArgs args, long metaSchemaId, Object events) {
		String error = check(metaSchemaId, events);
		if (error != null) {
			view.showTipNotification(error);
			args.setCancel(true);
		}
	}

	private static String check(long metaSchemaId, Object events) {
		// Zero means no integration object was chosen, so nothing is loaded.
		if (metaSchemaId == 0L) {
			return "请选择集成对象。";
		}
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaSchemaId, "isc_metadata_schema");
		if (meta == null) {
			return "集成对象(" + metaSchemaId + ")不存在。";
		}
		Set<String> selected = parse(events);
		if (selected.isEmpty()) {
			return "请选择触发事件。";
		}
		Set<String> defined = new LinkedHashSet<>();
		for (DynamicObject event : meta.getDynamicObjectCollection("event_entryentity")) {
			defined.add(event.getString("event_number"));
		}
		// Unknown codes keep the user's selection order, so the message lists them in the order
		// they were picked.
		List<String> unknown = new ArrayList<>();
		for (String e : selected) {
			if (!defined.contains(e)) {
				unknown.add(e);
			}
		}
		return unknown.isEmpty() ? null : "集成对象(" + meta.getString("number") + ")没有事件：" + String.join(",", unknown) + "。";
	}

	private static Set<String> parse(Object events) {
		Set<String> set = new LinkedHashSet<>();
		// A collection is used as it is; any other non-null value is split on commas, so ",a,b,"
		// yields "", "a" and "b". Items that D.s maps to null are skipped, and the rest are
		// trimmed and de-duplicated in their original order.
		Collection<?> items = events instanceof Collection ? (Collection<?>) events
				: events == null ? new ArrayList<>() : List.of(events.toString().split(","));
		for (Object item : items) {
			String s = D.s(item);
			if (s != null) {
				set.add(s.trim());
			}
		}
		return set;
	}
}
