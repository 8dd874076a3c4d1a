package kd.isc.iscb.formplugin.sf;

import static kd.isc.iscb.formplugin.sf.SfData.play;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Journal;
import kd.bos.mvc.form.FormView;
import kd.isc.iscb.formplugin.sf.image.ServiceFlowImage;

/** The pictures the flow designer exports (the host's picture: action), drawn by ServiceFlowImage. */
class ServiceFlowImageTest {
	private static BufferedImage offered(String name, String size) throws Exception {
		String d = Journal.last("download");
		assertTrue(d.endsWith("/" + name + " (" + size + ", " + new File(URI.create(d.substring(0, d.indexOf(' ')))).length() + " bytes)"), d);
		return ImageIO.read(new File(URI.create(d.substring(0, d.indexOf(' ')))));
	}

	@Test
	void drawsAProcessInstanceWithTheStatesOfItsNodes() throws Exception {
		play("sf.ProcessInstFormPlugin", "--entity", "isc_sf_proc_inst", "--pk", "202", "op:view_diagram", "picture:isc_service_flow_editor");
		BufferedImage img = offered("订单处理-SF_ORDER_202-版本号2.png", "600x445");
		// nodes at (x - 50, y - 20): the start complete (green), the script failed (red), the end not run (black)
		assertEquals(0x247B24, img.getRGB(150, 30) & 0xFFFFFF);
		assertEquals(0xFF0000, img.getRGB(150, 180) & 0xFFFFFF);
		assertEquals(0x000000, img.getRGB(150, 330) & 0xFFFFFF);
		// the link passed (1 -> 2) is blue, the one not passed (2 -> 3) light grey
		assertEquals(0x5582F3, img.getRGB(150, 130) & 0xFFFFFF);
		assertEquals(0xC0C0C0, img.getRGB(150, 280) & 0xFFFFFF);
	}

	@Test
	void drawsTheDesignOfAFlowAndExpandsItsBlocks() throws Exception {
		FormView view = play("sf.ServiceFlowFormPlugin", "--entity", "isc_service_flow", "--pk", "100", "picture:isc_service_flow_editor");
		assertEquals(0x5582F3, offered("订单处理-SF_ORDER-设计期.png", "300x295").getRGB(150, 30) & 0xFFFFFF);

		String block = "{'id':'4','title':'块','type':'Block','coordinate':{'x':100,'y':350,'width':200,'height':45}}".replace('\'', '"');
		view.getModel().setValue("define_json_tag", view.getModel().getValue("define_json_tag").toString().replace("}}}, \"links\"", "}}, \"4\": " + block + "}, \"links\""));
		Host.act(view, "picture:isc_service_flow_editor");
		offered("订单处理-SF_ORDER-设计期.png", "300x445");
		Host.act(view, "picture:isc_service_flow_editor=full");
		offered("订单处理-SF_ORDER-设计期.png", "450x905");

		// a new flow without diagram: the start of its kind; a link whose path names no border
		view = play("sf.ServiceFlowFormPlugin", "--entity", "isc_service_flow", "set:init_mode=SUB_FLOW", "set:name=子", "set:number=S",
				"picture:isc_service_flow_editor");
		offered("子-S-设计期.png", "300x455");
		Map<String, Object> diagram = kd.isc.iscb.util.misc.Json.toObject("{'nodes':{'1':{'id':'1','title':'a','coordinate':{'x':0,'y':0,'width':200,'height':45}}},"
				+ "'links':{'2':{'id':'2','source':'1','target':'1','path':'middle:0|top:0'}}}");
		assertEquals("路径位置(middle:0)格式非法!", assertThrows(IllegalArgumentException.class,
				() -> new ServiceFlowImage().getImage(Map.of("proc_inst_id", 1, "diagram", diagram), null)).getMessage());
	}
}
