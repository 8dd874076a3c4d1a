/*
 * Covers the online help viewer: the topic tree for a scene, the content shown for each topic, and
 * search that steps through its hits. open is also the shared launcher for the other help tests.
 * It puts the plugin name first, then the help.json data set, then the caller's arguments.
 */
package kd.isc.iscb.formplugin.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import kd.bos.host.ConsoleHost;
import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;

class IscOnlineHelperPluginTest {
	static FormView open(String plugin, String... args) throws Exception {
		return ConsoleHost.play(new PrintStream(OutputStream.nullOutputStream()),
				Stream.concat(Stream.of(plugin, "--data", "src/test/resources/help/help.json"), Stream.of(args)).toArray(String[]::new));
	}

	@Test
	void topicsOfTheSceneInNonEmptyCategories() throws Exception {
		// For scene SA the tree holds only categories that have matching items, so empty category
		// 3 is left out.
		open("help.IscOnlineHelperPlugin", "--param", "scene=SA", "node:topic_tree=12", "node:topic_tree=11");
		assertTrue(Journal.texts("control").contains("topic_tree: tree [1:脚本函数[4:日期[12:解析日期], 2:字符串[11:截取字符串, 14:待写]]]"));
		// Item 12 has no body text, so "null" is shown after its scenes.
		assertTrue(Journal.texts("control").containsAll(List.of("content: content=<pre>适用场景：自定义API, API定时调度</pre><pre>null</pre>",
				"content: content=<pre>适用场景：所有脚本场景</pre><pre>substr(s, from, to)</pre>")));
		// Without a scene, vc_map (13) appears and empty category 3 is still left out.
		open("help.IscOnlineHelperPlugin");
		assertTrue(Journal.texts("control").contains("topic_tree: node 13=值映射"));
		assertFalse(Journal.texts("control").contains("topic_tree: node 3=空分类"));
	}

	@Test
	void searchGoesOnFromThePriorHit() throws Exception {
		// Space-separated words in "解析 日期" find topic 12.
		FormView view = open("help.IscOnlineHelperPlugin", "search:searchap=解析 日期");
		assertEquals("topic_tree: focus 12", Journal.last("control"));
		Host.act(view, "search:searchap=s");
		String first = Journal.last("control");
		// Repeating the same search moves to another hit instead of the same one. With two hits,
		// 11 and 12, the third search adds nothing to the journal and the fourth returns to the
		// first hit.
		Host.act(view, "search:searchap=s");
		String second = Journal.last("control");
		assertNotEquals(first, second);
		assertTrue(List.of("topic_tree: focus 11", "topic_tree: focus 12").containsAll(List.of(first, second)));
		int seen = Journal.size();
		Host.act(view, "search:searchap=s");
		assertEquals(seen, Journal.size());
		Host.act(view, "search:searchap=s");
		assertEquals(first, Journal.last("control"));
		Host.act(view, "search:searchap=nothing");
		assertEquals("很抱歉没有找到匹配的帮助信息。", Journal.last("tip"));
	}
}
