// The console host's start: it does the platform's part for one form. It opens the form with the plug-ins
// named, raises the platform's events in order, plays the actions given, and after each step prints
// what a user would see.
//
//   ./run PLUGIN[,PLUGIN...] [--form ID] [--entity ID] [--pk ID] [--list] [--data FILE]
//         [--param KEY=VALUE]... [--filter FIELD=VALUE]... [--app APPID] [--parent FORMID] [ACTION]...
//   actions: set:FIELD=VALUE  click:KEY  item:KEY  op:KEY  select:ID,ID  select:ENTRY=N,N  row:ENTRY=N
//            link:FIELD=ROW  close:ACTIONID=JSON  confirm:CALLBACKID=Yes|No
package kd.bos.host;

import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;

public final class ConsoleHost {
	private ConsoleHost() {
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = new PrintStream(System.out, true, StandardCharsets.UTF_8.name());
		if (args.length == 0) {
			out.println("usage: ./run PLUGIN[,PLUGIN...] [--form ID] [--entity ID] [--pk ID] [--list] [--data FILE]"
					+ " [--param KEY=VALUE]... [--filter FIELD=VALUE]... [--app APPID] [ACTION]...");
			System.exit(2);
		}
		play(out, args);
	}

	/** Opens the form the arguments name, plays their actions, prints each step, and gives back the form. */
	public static FormView play(PrintStream out, String... args) throws Exception {
		List<String> plugins = Arrays.asList(args[0].split(","));
		String form = null;
		String entity = null;
		String pk = null;
		String data = null;
		String parent = null;
		// the application the form is opened in (the platform's app id, such as iscb)
		String app = null;
		boolean list = false;
		FormShowParameter p = null;
		List<String[]> params = new ArrayList<>();
		List<String[]> filters = new ArrayList<>();
		List<String> actions = new ArrayList<>();
		for (int i = 1; i < args.length; i++) {
			switch (args[i]) {
			case "--form":
				form = args[++i];
				break;
			case "--entity":
				entity = args[++i];
				break;
			case "--pk":
				pk = args[++i];
				break;
			case "--list":
				list = true;
				break;
			case "--data":
				data = args[++i];
				break;
			case "--param":
				params.add(args[++i].split("=", 2));
				break;
			case "--filter":
				filters.add(args[++i].split("=", 2));
				break;
			case "--parent":
				parent = args[++i];
				break;
			case "--app":
				app = args[++i];
				break;
			default:
				actions.add(args[i]);
			}
		}
		if (form == null) {
			form = Meta.formOf(plugins.get(0), list);
		}
		if (list) {
			ListShowParameter lp = new ListShowParameter();
			lp.setBillFormId(entity != null ? entity : form);
			for (String[] f : filters) {
				lp.getListFilterParameter().getQFilters().add(new kd.bos.orm.query.QFilter(f[0], "=", Values.parse(f[1])));
			}
			if (entity != null && form != null && !form.equals(entity)) {
				lp.setFormId(form);
			}
			p = lp;
		} else if (pk != null || entity != null) {
			BillShowParameter bp = new BillShowParameter();
			bp.setFormId(entity != null ? entity : form);
			bp.setPkId(pk == null ? null : Values.parse(pk));
			bp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
			p = bp;
		} else {
			p = new FormShowParameter();
			p.setFormId(form);
		}
		p.setAppId(app);
		for (String[] kv : params) {
			p.setCustomParam(kv[0], kv.length > 1 ? Values.parse(kv[1]) : null);
		}
		Host.startWithFile(data == null ? null : Paths.get(data));
		FormShowParameter shown = p;
		// a form that a form without plug-ins of the module opens (such as a dialog of the flow designer)
		FormView opener = parent == null ? null : Host.open(Host.formParameter(parent), new ArrayList<>());
		FormView view = step(out, "open " + (list ? "list of " : "") + formId(p) + " " + plugins, null,
				() -> opener == null ? Host.open(shown, plugins) : Host.openChild(opener, shown, plugins));
		for (String action : actions) {
			if (view == null) {
				break;
			}
			FormView current = view;
			view = step(out, action, current, () -> Host.act(current, action));
		}
		return view;
	}

	/** The size of a file offered for download, when it is a file of this machine. */
	private static String size(Journal.Entry e) {
		if (!"download".equals(e.kind) || !e.text.startsWith("file:")) {
			return "";
		}
		try {
			return " (" + java.nio.file.Files.size(Paths.get(java.net.URI.create(e.text))) + " bytes)";
		} catch (java.io.IOException | RuntimeException x) {
			return "";
		}
	}

	private static String formId(FormShowParameter p) {
		return p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
	}

	private static FormView step(PrintStream out, String title, FormView view, java.util.concurrent.Callable<FormView> run) {
		out.println("== " + title);
		int mark = Journal.size();
		Map<String, String> before = view == null ? new java.util.HashMap<>() : Host.fields(view);
		FormView result = view;
		try {
			result = run.call();
		} catch (Exception e) {
			Journal.add("exception", String.valueOf(e));
		}
		for (Journal.Entry e : Journal.since(mark)) {
			out.println("  " + e + size(e));
		}
		if (result != null) {
			for (Map.Entry<String, String> f : Host.fields(result).entrySet()) {
				if (!f.getValue().equals(before.getOrDefault(f.getKey(), "null"))) {
					out.println("  field: " + f.getKey() + " = " + f.getValue());
				}
			}
		}
		return result;
	}
}
