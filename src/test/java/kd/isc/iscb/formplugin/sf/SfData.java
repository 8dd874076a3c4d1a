package kd.isc.iscb.formplugin.sf;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.util.misc.Json;

/**
 * The service flow's data (src/test/resources/sf/flow.json): flow 100 (SF_ORDER) released as 110, whose diagram runs
 * 1 ManualStarter -(x > 0)-> 2 Script -> 3 End, 2 -> 4 NoticeSender -error-> 3; instances 201 (failed at 1, x null),
 * 202 (failed at 2) and 203 (complete); integration objects 21-25, data copies, RPA processes and robots.
 */
final class SfData {
	private SfData() {
	}

	static FormView play(String plugin, String... args) throws Exception {
		String[] all = Stream.concat(Stream.of(plugin, "--data", "src/test/resources/sf/flow.json"), Stream.of(args))
				.toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	/** A dialog of the flow designer (a form without plug-ins of the module), on the data as it is now. */
	static FormView dialog(String formId, String plugin, Object... params) {
		FormView designer = Host.open(Host.formParameter("isc_service_flow_editor"), List.of());
		FormShowParameter p = Host.formParameter(formId);
		for (int i = 0; i < params.length; i += 2) {
			p.setCustomParam((String) params[i], params[i + 1]);
		}
		return Host.openChild(designer, p, List.of(plugin));
	}

	static DynamicObject row(String entity, long id) {
		return Store.get(entity, id);
	}

	/** The context of a process instance: its variables, the states of its nodes (acts) and the links passed (trans). */
	static Map<String, Object> context(long procInst) {
		return Json.toObject(row("isc_sf_proc_inst", procInst).getString("context_tag"));
	}

	static String acts(long procInst) {
		return String.valueOf(context(procInst).get("acts"));
	}

	static Object value(FormView view, String field) {
		return view.getModel().getValue(field);
	}
}
