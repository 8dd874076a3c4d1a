/*
 * Tests the link info card on links.json. It checks the counts of all, active, invalid and
 * exception links, a refresh on clicking vectorap1, and each count panel opening the link list
 * with its state filter.
 */
package kd.isc.iscb.formplugin.dc.home.newpage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class LinkInfoFormPluginTest {
	private static FormView run(String... actions) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), java.util.stream.Stream.concat(
				java.util.stream.Stream.of("dc.home.newpage.LinkInfoFormPlugin", "--data", "src/test/resources/dc/home/links.json"),
				java.util.stream.Stream.of(actions)).toArray(String[]::new));
	}

	@Test
	void countsTheLinksByState() throws Exception {
		FormView view = run();
		// Four links split as two active and two invalid, with one exception.
		assertEquals(4L, view.getModel().getValue("all_link"));
		assertEquals(2L, view.getModel().getValue("active_link"));
		assertEquals(2L, view.getModel().getValue("invalid_link"));
		assertEquals(1L, view.getModel().getValue("exception_count"));
		// After every link's state is set to F, refresh shows 0 active and 4 exceptions.
		try (java.sql.Connection cn = kd.bos.host.Databases.connect("ISCB"); java.sql.Statement st = cn.createStatement()) {
			st.execute("update t_isc_database_link set fstate = 'F'");
		}
		Host.act(view, "click:vectorap1");
		assertEquals(0L, view.getModel().getValue("active_link"));
		assertEquals(4L, view.getModel().getValue("exception_count"));
	}

	@Test
	void opensTheLinksOfACount() throws Exception {
		run("click:flexpanelap31", "click:flexpanelap3", "click:flexpanelap1");
		assertEquals(List.of("list isc_database_link filter=[state =   or (state = F) or (state = S)]",
				"list isc_database_link filter=[state = S or (state =  )]", "list isc_database_link filter=[state = F]"), Journal.texts("open"));
	}
}
