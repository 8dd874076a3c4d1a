/*
 * Tests the block editor, which edits the nested diagram of block node 5. Events sent to the
 * editor control add, move, link and drop nodes. Ctrl+S returns the result under subNode, with
 * every node and link id prefixed by the block id and an underscore. Opening a node editor or a
 * nested block records an open, and data returned on close is merged into the control and the
 * cached definition. Cancel asks first only when the diagram has changed.
 */
package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.Sf.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.host.*;
import kd.bos.mvc.form.FormView;

class BlockEditFormPluginTest {
	/**
	 * Puts the block id parameter in front of every call's options and actions.
	 */
	private static FormView block(String... args) throws Exception {
		return edit("BlockEditFormPlugin", with(new String[] { "--param", "id=5" }, args));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> nodes(Map<String, Object> define) {
		return (Map<String, Object>) define.get("nodes");
	}

	@Test
	void editsOfTheDiagramAreKeptAndSavedWithTheBlocksPrefix() throws Exception {
		FormView view = block("custom:editor=add_node:{\"id\":\"3\",\"type\":\"Empty\",\"title\":\"空\"}",
				"custom:editor=move_node:{\"id\":\"3\",\"coordinate\":{\"x\":7}}",
				"custom:editor=add_link:{\"id\":\"4\",\"source\":\"1\",\"target\":\"3\",\"type\":\"NormalTransition\"}",
				"custom:editor=drop_node:2");
		// Adding a node whose id already exists, or sending an unknown event, must throw
		// IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> Host.act(view, "custom:editor=add_node:{\"id\":\"3\"}"));
		assertThrows(IllegalArgumentException.class, () -> Host.act(view, "custom:editor=zoom:2"));
		Host.act(view, "custom:editor=Ctrl+S");
		Map<String, Object> sub = (Map<String, Object>) returned(view).get("subNode");
		// Node 2 was dropped and node 3 added, so the keys become 5_1 and 5_3: the block id 5, an
		// underscore, then the node id.
		assertEquals("[5_1, 5_3]", nodes(sub).keySet().toString());
		assertEquals("{\"x\":7}", ((Map<?, ?>) nodes(sub).get("5_3")).get("coordinate").toString());
		// Link 4 gets the same prefix on its own id and on both its ends.
		assertEquals("{\"id\":\"5_4\",\"source\":\"5_1\",\"target\":\"5_3\",\"type\":\"NormalTransition\"}",
				((Map<?, ?>) sub.get("links")).get("5_4").toString());
	}

	@Test
	void nodeEditorsAndNestedBlocksOpenAndTheirDataIsMerged() throws Exception {
		FormView view = block("--param", "subNode={\"nodes\":{\"1\":{\"id\":\"1\",\"type\":\"Empty\",\"title\":\"空\"}},\"links\":{}}",
				"custom:editor=open_editor:{\"id\":\"1\"}", "close:open_editor={\"id\":\"1\",\"title\":\"等待\",\"flow\":1}",
				"custom:editor=viewBlock:{\"id\":\"1\"}");
		assertTrue(Journal.texts("open").get(0).matches("isc_sf_empty_editor \"空\" \\{.*\"type\":\"Empty\".* callback=open_editor"));
		assertTrue(Journal.last("open").startsWith("isc_sf_block_editor \"等待\" {\"id\":\"1\""));
		// The control data keeps the id and the new title; the flow value from the close payload
		// does not appear in it.
		assertEquals("{id=1, title=等待}", ((CustomControl) view.getControl("editor")).getData().toString());
		assertTrue(Util.getDefineStringFromCache(view.getPlugins().get(0)).contains("\"title\":\"等待\""));
	}

	@Test
	void cancelAsksBeforeDroppingChanges() throws Exception {
		// With no edits, cancel closes at once.
		FormView view = block("click:btncancel");
		assertEquals("[isc_sf_block_editor]", Journal.texts("close").toString());
		view = block("custom:editor=drop_node:2", "click:btncancel", "confirm:cancel=No");
		assertEquals("[cancel] 节点块内流程图已更改，是否放弃？", Journal.last("confirm"));
		// Answering No keeps the form open; a later Yes closes it with no return data.
		assertTrue(Journal.texts("close").isEmpty());
		Host.act(view, "confirm:cancel=Yes");
		assertEquals(null, view.getReturnData());
		assertEquals("[isc_sf_block_editor]", Journal.texts("close").toString());
	}
}
