/*
 * Test helpers that replay a form plugin on the console host over an API-centre data file. They
 * also read back the journal of UI events the run recorded and the rows it stored.
 */
package kd.isc.iscb.formplugin.apic;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.stream.Stream;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Journal;
import kd.bos.host.Store;
import kd.bos.mvc.form.FormView;

/** Runs the console host on a data file of src/test/resources/apic, as ./run does. */
final class Apic {
	private Apic() {
	}

	/**
	 * Keeps the plugin name first and inserts the data path right after it, so args must hold at
	 * least the plugin. The host's printed output is thrown away.
	 */
	static FormView run(String data, String... args) throws Exception {
		String[] all = Stream.concat(Stream.of(args[0], "--data", "src/test/resources/apic/" + data),
				Stream.of(args).skip(1)).toArray(String[]::new);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	/**
	 * True when any journal entry of this kind contains the text as a substring, not only when it
	 * equals it.
	 */
	static boolean has(String kind, String text) {
		return Journal.texts(kind).stream().anyMatch(t -> t.contains(text));
	}

	static Object stored(String entity, Object pk, String field) {
		return Store.get(entity, pk).get(field);
	}
}
