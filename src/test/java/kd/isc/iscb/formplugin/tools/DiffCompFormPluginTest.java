/*
 * Tests the plugin that renders the difference of two JSON versions, A and B, as an HTML table
 * with per-character marks and counts of new, updated and deleted fields. Each run passes both
 * versions as parameters, and the optional actions then set the checkboxes (new, update, delete,
 * all) or the search box, which re-render the table. The counts in newcount, updatecount and
 * deletecount stay the same whichever filter is applied, so each test checks them unchanged after
 * filtering.
 */
package kd.isc.iscb.formplugin.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.Html;
import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

class DiffCompFormPluginTest {
	/**
	 * A has a field only it holds (gone), a number differing from B's in the last character, a
	 * nested dblink equal to B's, and two rows where B keeps one with a changed f; $version gives
	 * the column headers.
	 */
	private static final String A = "A={\"$version\":\"v1\",\"number\":\"S1\",\"name\":\"src\",\"gone\":\"x\",\"dblink\":{\"id\":1,\"name\":\"L1\"},"
			+ "\"rows\":[{\"id\":1,\"f\":\"p\"},{\"id\":2,\"f\":\"q\"}]}";
	private static final String B = "B={\"$version\":\"v2\",\"number\":\"S2\",\"name\":\"src\",\"added\":\"y\",\"dblink\":{\"id\":1,\"name\":\"L1\"},"
			+ "\"rows\":[{\"id\":2,\"f\":\"q2\"}]}";

	/**
	 * Seven fixed arguments, the plugin, the entity and the two versions, then the actions copied
	 * after them.
	 */
	private static FormView run(String a, String b, String... actions) throws Exception {
		String[] all = new String[actions.length + 7];
		String[] head = { "tools.DiffCompFormPlugin", "--param", "entity=isc_data_source", "--param", a, "--param", b };
		System.arraycopy(head, 0, all, 0, 7);
		System.arraycopy(actions, 0, all, 7, actions.length);
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()), all);
	}

	private static String html(FormView view) {
		return ((Html) view.getControl("content")).getConent();
	}

	/**
	 * Joins the three counters as "new/update/delete", for example "1/2/3".
	 */
	private static String counts(FormView view) {
		return view.getModel().getValue("newcount") + "/" + view.getModel().getValue("updatecount") + "/"
				+ view.getModel().getValue("deletecount");
	}

	@Test
	void rendersTheDifferencesOfTheTwoVersions() throws Exception {
		FormView view = run(A, B);
		String h = html(view);
		// The headers take the $version values; the equal name row has no class, and number is
		// marked per character: "S" same, "1" deleted, nothing appended.
		assertTrue(h.startsWith("<table padding='5' border='1'><tr height='25px'><th width='30%'>字段</th><th width='336px'>v1</th>"
				+ "<th width='336px'>v2</th></tr><tr><td>name</td><td>src</td><td>src</td></tr><tr><td class='updatedA'>number</td>"
				+ "<td class='updatedA'><span class='same'>S</span><span class='deleted'>1</span><span class='appended'></span></td>"), h);
		assertTrue(h.contains("<td class='appendedA'>added</td><td class='appendedA'></td><td class='appendedA'><span class='appended'>y</span>"), h);
		assertTrue(h.contains("<td class='deletedA'>gone</td>"), h);
		// A nested object's key is wrapped in a span with a title, and its fields are listed as
		// dblink.name, dblink.id.
		assertTrue(h.contains("<tr><td><span title='dblink'>dblink</span>.name</td><td>L1</td><td>L1</td></tr>"), h);
		assertTrue(h.contains("<td class='updatedA'>rows[1].f</td><td class='updatedA'><span class='same'>q</span>"), h);
		assertTrue(h.contains("<td class='deletedA'>rows[2].f</td>"), h);
		// $version only labels the columns and is never listed as a field.
		assertFalse(h.contains("version"), h);
		assertEquals("1/2/3", counts(view));

		// Without $version, A's header falls back to its modifytime and B's to the letter B;
		// values over 8000 characters are replaced by a placeholder, and markup in values is
		// escaped.
		h = html(run("A={\"modifytime\":\"t1\",\"x\":\"" + "a".repeat(8001) + "\",\"y\":\"<b>\"}", "B={\"x\":\"" + "b".repeat(8001) + "\",\"y\":\"<b>\"}"));
		assertTrue(h.contains("<th width='336px'>t1</th><th width='336px'>B</th>"), h);
		assertTrue(h.contains("<tr><td class='updatedA'>x</td><td class='updatedA'><B>#内容太长，不显示#</B></td>"), h);
		assertTrue(h.contains("<tr><td>y</td><td>&lt;b&gt;</td>"), h);
	}

	@Test
	void checkboxesFilterTheKindsOfDifference() throws Exception {
		// With only update checked, only updated fields stay in the table.
		FormView view = run(A, B, "set:update=true");
		String h = html(view);
		assertTrue(h.contains(">number<") && h.contains(">rows[1].f<"), h);
		assertFalse(h.contains(">name<") || h.contains(">added<") || h.contains(">gone<"), h);
		Host.act(view, "set:new=true");
		Host.act(view, "set:delete=true");
		// Checking new, update and delete one by one also sets the all checkbox.
		assertEquals(true, view.getModel().getValue("all"));
		// Even with all checked, unchanged fields such as name stay hidden, since every box
		// filters by a kind of difference.
		assertFalse(html(view).contains(">name<"));
		assertTrue(html(view).contains(">added<") && html(view).contains(">gone<"));
		// Clearing all clears update as well and shows every field again, the unchanged ones
		// included.
		Host.act(view, "set:all=false");
		assertEquals(false, view.getModel().getValue("update"));
		assertTrue(html(view).contains(">name<") && html(view).contains(">gone<"));
		assertEquals("1/2/3", counts(view));
	}

	@Test
	void searchShowsTheFieldsNamedAndClearsTheCheckboxes() throws Exception {
		// Searching "nam" keeps the fields whose path contains it and clears the update checkbox
		// set before.
		FormView view = run(A, B, "set:update=true", "search:searchap=nam");
		String h = html(view);
		assertTrue(h.contains("<tr><td>name</td>") && h.contains(">dblink</span>.name<"), h);
		assertFalse(h.contains(">number<") || h.contains(">rows[1].f<") || h.contains(">dblink</span>.id<"), h);
		assertEquals(false, view.getModel().getValue("update"));
		assertEquals("1/2/3", counts(view));
		// a sub-object only the second version has
		h = html(run("A={\"name\":\"src\"}", "B={\"name\":\"src\",\"dblink\":{\"id\":1,\"name\":\"L1\"}}", "search:searchap=nam"));
		assertTrue(h.contains(">dblink</span>.name<"), h);
	}
}
