package kd.isc.iscb.formplugin.msg;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.stream.Stream;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** The notices' data (src/test/resources/msg/msg.json): users 1001-1002, links 11-12, triggers 41-42 of scheme 51 (objects 61-63). */
final class MsgData {
	private MsgData() {
	}

	/** A run of the console host on the data. */
	static FormView play(String plugin, String... args) throws Exception {
		// The plugin name gets the "msg." prefix, and the data file always comes before the
		// caller's args.
		String[] all = Stream.concat(Stream.of("msg." + plugin, "--data", "src/test/resources/msg/msg.json"), Arrays.stream(args))
				.toArray(String[]::new);
		// Console output is discarded.
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	/** Plays the actions on a view; gives the view acted on last. */
	static FormView act(FormView view, String... actions) {
		for (String a : actions) {
			// An action may hand back another view, such as a popup after focus, so each next
			// action goes to the returned view.
			view = Host.act(view, a);
		}
		return view;
	}

	static Object value(FormView view, String field) {
		return view.getModel().getValue(field);
	}

	/**
	 * Reads the store, not the view, so only persisted values are seen.
	 */
	static Object stored(String entity, long id, String field) {
		return Store.get(entity, id).get(field);
	}

	static String last(String kind) {
		return Journal.last(kind);
	}
}
