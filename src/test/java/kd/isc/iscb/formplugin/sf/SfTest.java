/*
 * Shared helpers for the service-flow form tests. play runs a plugin through ConsoleHost on the
 * service-flow data file with console output discarded, act applies actions in order to a view,
 * and dialog and bill open forms directly through Host. The remaining helpers read results: stored
 * rows through Store, model values, and the latest Journal entries.
 */
package kd.isc.iscb.formplugin.sf;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.misc.Json;

/**
 * The service flow's data (src/test/resources/sf/service-flow.json): flow 100 (SF_ORDER) released as 110, whose diagram runs
 * 1 ManualStarter -(x > 0)-> 2 Script -> 3 End, 2 -> 4 NoticeSender; instances 201 (failed at 1, x null),
 * 202 (failed at 2) and 203 (complete); integration objects 21-25, data copies, RPA processes and robots.
 */
abstract class SfTest {
	static FormView play(String plugin, String... args) {
		try {
			// The plugin comes first, then the data file, then the caller's arguments. Checked
			// exceptions are wrapped so tests need not declare them.
			return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), with(new String[] { plugin, "--data", "src/test/resources/sf/service-flow.json" }, args));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String[] with(String[] args, String... actions) {
		return Stream.concat(Stream.of(args), Stream.of(actions)).toArray(String[]::new);
	}

	static FormView act(FormView view, String... actions) {
		for (String a : actions) {
			Host.act(view, a);
		}
		return view;
	}

	/**
	 * The designer is opened first so the dialog is its child. params are name/value pairs, and an
	 * odd count throws ArrayIndexOutOfBoundsException.
	 */
	static FormView dialog(String formId, String plugin, Object... params) {
		FormView designer = Host.open(Host.formParameter("isc_service_flow_editor"), List.of());
		FormShowParameter p = Host.formParameter(formId);
		for (int i = 0; i < params.length; i += 2) {
			p.setCustomParam((String) params[i], params[i + 1]);
		}
		return Host.openChild(designer, p, List.of(plugin));
	}

	static FormView bill(String plugin, String entity, Object pk) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(entity);
		p.setPkId(pk);
		// A null pk opens the bill in ADDNEW status, and any other pk opens it in EDIT.
		p.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
		return Host.open(p, List.of(plugin));
	}

	static DynamicObject row(String entity, long id) {
		return Store.get(entity, id);
	}

	static String state(long procInst) {
		return row("isc_sf_proc_inst", procInst).getString("state");
	}

	static String acts(long procInst) {
		// Parses the instance's context_tag JSON and returns its "acts" entry as text, which is
		// "null" when the entry is absent.
		return String.valueOf(((Map<?, ?>) Json.toObject(row("isc_sf_proc_inst", procInst).getString("context_tag"))).get("acts"));
	}

	static Object value(FormView view, String field) {
		return view.getModel().getValue(field);
	}

	static String values(FormView view, String... fields) {
		StringBuilder sb = new StringBuilder();
		for (String f : fields) {
			Object v = value(view, f);
			// A referenced row prints as its pk, so the joined text stays comparable.
			sb.append(v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v).append(' ');
		}
		return sb.toString().trim();
	}

	static String last(String kind) {
		return Journal.last(kind);
	}

	static String error() {
		// Takes the last "message: text=" control entry and drops those 14 characters; get()
		// throws when no such entry exists.
		return Journal.texts("control").stream().filter(t -> t.startsWith("message: text=")).reduce((a, b) -> b).get().substring(14);
	}
}
