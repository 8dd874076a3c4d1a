package kd.isc.iscb.formplugin.dc.tree;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

/** Opens a tree list of the test data through the console host, and reads what the user sees of it. */
final class Trees {
	static final String DATA = "src/test/resources/dc/tree/tree.json";

	private Trees() {
	}

	/**
	 * "--list" opens the plugin as a list over the entity, and the actions then run in the given
	 * order.
	 */
	static FormView list(String plugin, String entity, String... actions) throws Exception {
		String[] all = Stream.concat(Stream.of("dc.tree." + plugin, "--list", "--entity", entity, "--data", DATA), Stream.of(actions))
				.toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	/** The last text shown of a control, without its key. */
	static String last(String control) {
		// reduce keeps the last matching entry. The result is null when the control was never
		// shown.
		return Journal.texts("control").stream().filter(t -> t.startsWith(control + ": ")).reduce((a, b) -> b)
				.map(t -> t.substring(control.length() + 2)).orElse(null);
	}

	static String rows() {
		return last("billlistap");
	}

	static String tree() {
		// The tree text starts with a "tree " prefix, which is stripped.
		return last("treeviewap").replaceFirst("^tree ", "");
	}
}
