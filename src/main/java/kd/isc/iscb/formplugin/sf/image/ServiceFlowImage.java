/*
 * Turns a flow diagram, held as nested maps of nodes and links with pixel coordinates, into a
 * BufferedImage and a file name. The public entry points take the diagram either from a stored
 * flow record (when params is empty) or from params, together with optional runtime state used to
 * colour nodes and links. Drawing goes through the instance fields img, g, the min/max bounds and
 * the two offsets. drawPanel must run before any drawing helper, because it computes the bounds,
 * creates the canvas and sets the offsets. The bounds start at extreme values and are never reset,
 * so a second call on the same instance also counts the earlier diagram's nodes.
 */
package kd.isc.iscb.formplugin.sf.image;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.swing.ImageIcon;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.sf.FlowStarter;
import kd.isc.iscb.platform.core.sf.runtime.ProcessState;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * filename: ServiceFlowImage.java
 * description: 流程图片
 */
public class ServiceFlowImage {

	/**
	 * 线相关定义
	 */
	private static final int	ARROW_SIZE			= 8;
	/**
	 * Half the width of an arrowhead. With ARROW_SIZE 8, a head reaching a tip at (100,50)
	 * pointing up has its base corners at (96,58) and (104,58).
	 */
	private static final int	ARROW_SHORT_SIZE	= 4;
	private static final int	FONT_SIZE			= 12;
	private static final int	ICON_SIZE			= 24;
	/**
	 * Gap below the lowest node edge where drawDetails starts its footer; the three footer lines
	 * sit 0, 15 and 30 below that.
	 */
	private static final int	OFFSET_TITLE		= 30;
	private static final int	ICON_OFFSET			= 5;
	/* 方向定义 */
	private static final int	UP					= 8;
	private static final int	DOWN				= 2;
	private static final int	LEFT				= 4;
	private static final int	RIGHT				= 6;
	/* 椭圆的大小 */
	private static final int	OVAL_SIZE			= 6;
	/* 横坐标偏移值 */
	private static final int	DETAIL_OFFSETX		= 45;
	/* 每个块的间隔 */
	private static final int	SPACE				= 100;
	/* 标签偏移 */
	private static final int	LINE_TITLE_OFFSET	= 15;
	/* 通用线颜色 */
	private static final Color	NORMALTRANSITION_COLOR			= new Color(168, 168, 168);
	/**
	 * Design-time colours chosen by setDesigningLineColor from the transition type. Any unknown
	 * type falls back to the normal gray.
	 */
	private static final Color	ERRORTRANSITION_COLOR			= new Color(251, 35, 35);
	private static final Color	COMPENSATION_COLOR				= new Color(231, 156, 81);
	private static final float	DESIGNING_SIZE					= 2.0F;
	/* 已运行流程图中的线颜色 */
	private static final Color	KINGDEE_BULE					= new Color(85,130,243);
	/**
	 * Colours for transitions that the runtime marks as passed; setRunningLineColor picks them
	 * together with PASSED_SIZE.
	 */
	private static final Color	ERROR_PASSED_COLOR				= new Color(255, 0, 0);
	private static final Color	COMPENSATION_PASSED_COLOR		= new Color(231, 156, 81);
	private static final float	PASSED_SIZE			= 2.0F;
	/**
	 * A transition of a known type that was not passed is drawn in this gray. Every unmatched case
	 * in setRunningLineColor also returns it.
	 */
	private static final Color	UNEXECUTED_COLOR	= Color.lightGray;
	private static final float	UNEXECUTED_SIZE	= 2.0F;

	/*  状态图标大小 */
	private static final int	STATE_ICON_SIZE		= 37;

	/**
	 * Corner arc width and height used for every node outline and fill.
	 */
	private static final int	ROUND_RECT_SIZE		= 10;
	
	/**
	 * Font size of the tiled watermark text. It also serves as the per-character width estimate in
	 * the tiling step, and six times it (72 px) is the row spacing.
	 */
	private static final int WATER_SIZE = 12;
	
	/**
	 * Extra horizontal gap between repeated watermark strings in one row.
	 */
	private static final int WATER_SPACE = 120;
	private static final Color	WATER_COLOR	=	new Color(221, 221, 221);
	
	/**
	 * Canvas created by drawPanel and returned with the file name once drawing is finished.
	 */
	private BufferedImage img;
	/**
	 * Graphics of img shared by every drawing helper; it is disposed at the end of getImage and
	 * getFullImage.
	 */
	private Graphics2D g;
	/**
	 * Bounding box of the top-level nodes, widened by initDiagram. It sizes the canvas and places
	 * the footer text.
	 */
	private int minX = Integer.MAX_VALUE;
	private int minY = Integer.MAX_VALUE;
	private int maxX = Integer.MIN_VALUE;
	private int maxY = Integer.MIN_VALUE;
	/**
	 * Shifts added to every diagram coordinate when drawing. drawPanel sets them to 30 - minY and
	 * 50 - minX, so the top-left node corner lands at pixel (50,30).
	 */
	private int offsetY = 30;
	private int offsetX = 50;

	/**
	 * Draws the diagram with Block nodes at their stored sizes. Links are drawn before nodes so
	 * each node's white fill covers the line ends underneath it.
	 */
	public Pair<String, BufferedImage> getImage(Map<String, Object> params, DynamicObject flow) {
		Map<String,Object> define = initDefine(params,flow);
		drawPanel(define);
		setFont();
		drawLinks(params,define);
		drawNodes(params,define);
		drawDetails(params,flow);
		// Once disposed, g can no longer draw, so img is final from here on.
		g.dispose();
		String fileName = getFileName(params, flow);
		return new Pair<String, BufferedImage>(fileName, img);
	}
	
	/**
	 * Like getImage, but first enlarges every Block node to hold its sub-diagram and pushes later
	 * nodes away from it. The y pass runs before the x pass because resetDefineByX places each
	 * sub-diagram using the block's already shifted y.
	 */
	public Pair<String, BufferedImage> getFullImage(Map<String, Object> params, DynamicObject flow) {
		Map<String, Object> define = initDefine(params, flow);
		sortNodes(define, "y");
		resetDefineByY(define);
		sortNodes(define, "x");
		Map<String, Object> subDefines = resetDefineByX(define);
		drawPanel(define);
		setFont();
		drawLinks(params, define);
		drawNodes(params, define);
		// Sub-diagrams are drawn after the top-level nodes so they paint over their Block's white
		// fill. They use the same params, so runtime state for sub-nodes is looked up in the same
		// acts and trans maps.
		for (Entry<String, Object> entry : subDefines.entrySet()) {
			Map<String, Object> subDefine = (Map<String, Object>) entry.getValue();
			drawLinks(params, subDefine);
			drawNodes(params, subDefine);
		}
		drawDetails(params, flow);
		g.dispose();
		String fileName = getFileName(params, flow);
		return new Pair<String, BufferedImage>(fileName, img);
	}
	
	/**
	 * Copies the nodes into a list, sorts it ascending by the given coordinate axis and rebuilds
	 * the node map in that order. The rebuilt map is keyed by each node's "id" rather than the old
	 * key, so link source and target values must match node ids. Nodes with equal coordinates keep
	 * their relative order, because List.sort is stable. The comparator unboxes the raw map
	 * values, so they must be Integer objects here.
	 */
	private void sortNodes(Map<String, Object> define, String axis) {
		List<Map<String, Object>> listNodes = new LinkedList<>();
		Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
		for (Entry<String, Object> node : nodes.entrySet()) {
			Map<String, Object> map = (Map<String, Object>) node.getValue();
			listNodes.add(map);
		}
		listNodes.sort((o1, o2) -> {
			Map<String, Integer> coordinate1 = (Map<String, Integer>) o1.get("coordinate");
			int y1 = coordinate1.get(axis);
			Map<String, Integer> coordinate2 = (Map<String, Integer>) o2.get("coordinate");
			int y2 = coordinate2.get(axis);
			return y1 - y2;
		});
		Map<String, Object> newNodes = new LinkedHashMap<>(listNodes.size());
		for (Map<String, Object> node : listNodes) {
			newNodes.put(D.s(node.get("id")), node);
		}
		define.put("nodes", newNodes);
	}
	
	/**
	 * Walks the nodes in ascending y order while subOffsetY holds the total height gained by
	 * Blocks met so far. Each node, Block or not, is moved down by that total. Example: a Block at
	 * y=100 with height 60 and the default sub-diagram (y 130 to 485, span 355) becomes 505 high,
	 * so subOffsetY grows by 445 and a later node at y=200 moves to 645.
	 */
	private void resetDefineByY(Map<String, Object> define) {
		Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
		int subOffsetY = 0;
		for (Entry<String, Object> node : nodes.entrySet()) {
			Map<String, Object> map = (Map<String, Object>) node.getValue();
			if ("Block".equals(map.get("type"))) {
				Map<String, Object> subDefine = (Map<String, Object>) map.get("subNode");
				if (subDefine == null) {
					// A Block without a "subNode" is measured against a freshly parsed default
					// diagram. That copy is not stored, so resetDefineByX parses its own copy, and
					// that is the one drawn.
					subDefine = (Map<String, Object>) Json.toObject(getDefaultDiagram());
				}
				Map<String, Object> subNodes = (Map<String, Object>) subDefine.get("nodes");
				int subMaxY = Integer.MIN_VALUE;
				int subMinY = Integer.MAX_VALUE;
				for (Entry<String, Object> subNode : subNodes.entrySet()) {
					Map<String, Object> subMap = (Map<String, Object>) subNode.getValue();
					Map<String, Object> subCoordinate = (Map<String, Object>) subMap.get("coordinate");
					int y1 = D.i(subCoordinate.get("y"));
					int height = D.i(subCoordinate.get("height"));
					int y2 = y1 + height;
					subMaxY = Math.max(y2, subMaxY);
					subMinY = Math.min(y1, subMinY);
				}
				Map<String, Object> coordinate = (Map<String, Object>) map.get("coordinate");
				resetCoordinateY(coordinate, subOffsetY);
				// Subtracting the old height and then adding the new one grows the running offset
				// by exactly the Block's height change.
				subOffsetY -= D.i(coordinate.get("height"));
				coordinate.put("height", subMaxY - subMinY + 150);
				subOffsetY += D.i(coordinate.get("height"));
			} else {
				Map<String, Object> coordinate = (Map<String, Object>) map.get("coordinate");
				resetCoordinateY(coordinate, subOffsetY);
			}
		}
	}

	/**
	 * Same shifting as resetDefineByY, but along x and widths, walking nodes in ascending x order.
	 * In addition, each Block's sub-diagram is moved into the Block and collected in a HashMap
	 * keyed by Block id, which getFullImage then draws. Because it is a HashMap, the sub-diagrams
	 * are drawn in no fixed order.
	 */
	private Map<String, Object> resetDefineByX(Map<String, Object> define) {
		Map<String, Object> subDefines = new HashMap<>();
		Map<String, Object> nodes = (Map<String, Object>) define.get("nodes");
		int subOffsetX = 0;
		for (Entry<String, Object> node : nodes.entrySet()) {
			Map<String, Object> map = (Map<String, Object>) node.getValue();
			if ("Block".equals(map.get("type"))) {
				Map<String, Object> subDefine = (Map<String, Object>) map.get("subNode");
				if (subDefine == null) {
					subDefine = (Map<String, Object>) Json.toObject(getDefaultDiagram());
				}
				Map<String, Object> subNodes = (Map<String, Object>) subDefine.get("nodes");
				int subMaxX = Integer.MIN_VALUE;
				int subMinX = Integer.MAX_VALUE;
				int subMaxY = Integer.MIN_VALUE;
				int subMinY = Integer.MAX_VALUE;
				for (Entry<String, Object> subNode : subNodes.entrySet()) {
					Map<String, Object> subMap = (Map<String, Object>) subNode.getValue();
					Map<String, Object> subCoordinate = (Map<String, Object>) subMap.get("coordinate");
					int x1 = D.i(subCoordinate.get("x"));
					int width = D.i(subCoordinate.get("width"));
					int x2 = x1 + width;
					int y1 = D.i(subCoordinate.get("y"));
					int height = D.i(subCoordinate.get("height"));
					int y2 = y1 + height;
					subMaxY = Math.max(y2, subMaxY);
					subMinY = Math.min(y1, subMinY);
					subMaxX = Math.max(x2, subMaxX);
					subMinX = Math.min(x1, subMinX);
				}
				Map<String, Object> coordinate = (Map<String, Object>) map.get("coordinate");
				resetCoordinateX(coordinate, subOffsetX);
				subOffsetX -= D.i(coordinate.get("width"));
				coordinate.put("width", subMaxX - subMinX + 150);
				subOffsetX += D.i(coordinate.get("width"));
				// The translation puts the sub-diagram's leftmost and topmost node edges 45 px
				// inside the Block. Example: Block x=120 and subMinX=120 give +45, so sub-nodes
				// start at 165. The width of span + 150 then leaves 105 px on the right.
				resetSubDefine(subDefines, D.s(map.get("id")), subDefine, D.i(coordinate.get("x")) - subMinX + 45, D.i(coordinate.get("y")) - subMinY + 45);
			} else {
				Map<String, Object> coordinate = (Map<String, Object>) map.get("coordinate");
				resetCoordinateX(coordinate, subOffsetX);
			}
		}
		return subDefines;
	}

	private void resetCoordinateY(Map<String, Object> coordinate, int subOffsetY) {
		int y = D.i(coordinate.get("y"));
		coordinate.put("y", y + subOffsetY);
	}

	private void resetCoordinateX(Map<String, Object> coordinate, int subOffsetX) {
		int x = D.i(coordinate.get("x"));
		coordinate.put("x", x + subOffsetX);
	}
	
	/**
	 * Moves every sub-node's coordinates by (x, y) in place, changing the maps held under the
	 * Block's "subNode". It then registers the sub-diagram under the Block id, where a repeated id
	 * replaces the earlier entry.
	 */
	private void resetSubDefine(Map<String, Object> subDefines, String id, Map<String, Object> subDefine, int x, int y) {
		Map<String, Object> subNodes = (Map<String, Object>) subDefine.get("nodes");
		for (Entry<String, Object> subNode : subNodes.entrySet()) {
			Map<String, Object> subMap = (Map<String, Object>) subNode.getValue();
			Map<String, Object> subCoordinate = (Map<String, Object>) subMap.get("coordinate");
			int x1 = D.i(subCoordinate.get("x"));
			int y1 = D.i(subCoordinate.get("y"));
			subCoordinate.put("x", x1 + x);
			subCoordinate.put("y", y1 + y);
		}
		subDefines.put(id, subDefine);
	}

	/**
	 * Writes three footer lines below the diagram. At design time they show a fixed label plus the
	 * flow's number and name; otherwise they show the version, number and name from params,
	 * skipping any that are null. With x = minX - 45 and offsetX = 50 - minX, the text starts at
	 * pixel 5. The first baseline lands at height - 40, inside the 70 px bottom margin that
	 * drawPanel leaves.
	 */
	private void drawDetails(Map<String, Object> params, DynamicObject flow) {
		Font font = new Font("黑体", Font.PLAIN, FONT_SIZE);
		g.setFont(font);
		g.setColor(Color.lightGray);
		int x = minX - DETAIL_OFFSETX;
		if (params.isEmpty()) {
			drawString(ResManager.loadKDString("设计期", "ServiceFlowImage_1", "isc-iscb-platform-formplugin"), x, maxY + OFFSET_TITLE);
			if (flow.getString("number") != null) {
				drawString(flow.getString("number"), x, maxY + OFFSET_TITLE + 15);
			}
			if (flow.getString("name") != null) {
				drawString(flow.getString("name"), x, maxY + OFFSET_TITLE + 30);
			}
		} else {
			if (params.get("version") != null) {
				drawString(String.format(ResManager.loadKDString("版本号：%s", "ServiceFlowImage_10", "isc-iscb-platform-formplugin"), params.get("version")), x, maxY + OFFSET_TITLE);
			}
			if (params.get("number") != null) {
				drawString(D.s(params.get("number")), x, maxY + OFFSET_TITLE + 15);
			}
			if (params.get("name") != null) {
				drawString(D.s(params.get("name")), x, maxY + OFFSET_TITLE + 30);
			}
		}
	}
	
	/**
	 * An empty params means design time: the JSON stored on the flow record is parsed, or the
	 * default diagram of the record's init_mode type is used when that is null. Otherwise the
	 * caller's own "diagram" map is returned, so getFullImage's layout changes are made on that
	 * map.
	 */
	private Map<String,Object> initDefine(Map<String, Object> params, DynamicObject flow){
		if (params.isEmpty()) {
			String defineStr = D.s(flow.getString("define_json_tag"));
			if (defineStr==null) {
				defineStr = FlowStarter.Type.valueOf(flow.getString("init_mode")).defaultDiagram();
			}
			return (Map<String, Object>) Json.toObject(defineStr);
		}
		return (Map<String,Object>)params.get("diagram");
	}
	
	/**
	 * Sizes the canvas to the node bounds plus a 100 px margin, split 50/50 horizontally and 30/70
	 * vertically (the lower 70 holds the footer). Example: nodes spanning x 120–320 and y 130–485
	 * give a 300x455 image with offsetX -70 and offsetY -100.
	 */
	private void drawPanel(Map<String,Object> define) {
		initDiagram(define);
		int width = maxX - minX + 100;
		int height = maxY - minY + 100;
		offsetY = 30 - minY;
		offsetX = 50 - minX;
		img = new BufferedImage(width,height, BufferedImage.TYPE_INT_RGB);
		g = img.createGraphics();
		g.fillRect(0, 0,width, height);
		drawWaterMark(width, height);
	}
	
	private void drawWaterMark(int width, int height) {
		drawWaterText(width,height);
	}
	
	/**
	 * Rotates the graphics by -30 degrees about the canvas centre and tiles the text at half
	 * opacity. It loops over a range larger than the canvas so the rotated rows still reach the
	 * corners. Each string advances 12 px per character plus WATER_SPACE.
	 */
	public void drawWaterText(int width, int height) {
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		// 主要是移动画笔能平铺全局。
		g.rotate(Math.toRadians(-30),  width / 2.0, height / 2.0);
		g.setColor(WATER_COLOR);
		Font font = new Font("黑体", Font.PLAIN, WATER_SIZE);
		g.setFont(font);
		// 设置透明度
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 0.5f));
		// 确定画笔的移动范围
		for (int x = -width / 2 ; x < width * 2; x += WATER_SIZE * getWaterText().length() + WATER_SPACE) {
			// 这里决定各元素之间的间隔
			for (int y = -height / 2; y < width * 2; y += WATER_SIZE * 6) {
				g.drawString(getWaterText(), x, y);
			}
		}
		// Rotating back by the same angle about the same centre undoes the transform, so nodes and
		// links are drawn unrotated.
		g.rotate(Math.toRadians(30),  width / 2.0, height / 2.0);
		// Restores full opacity; otherwise every later node and link would be drawn half
		// transparent.
		g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_ATOP, 1f));
	}
	
	/**
	 * Widens the bounds with every top-level node's rectangle. Sub-diagram nodes are not measured,
	 * so getFullImage depends on Block sizes already covering them.
	 */
	private void initDiagram(Map<String,Object> define) {
		Map<String,Object> nodes = (Map<String, Object>) define.get("nodes");
		for (Entry<String, Object> node : nodes.entrySet()) {
			Map<String, Object> map = (Map<String, Object>) node.getValue();
			Map<String, Object> coordinate = (Map<String, Object>) map.get("coordinate");
			int x1 = D.i(coordinate.get("x"));
			int y1 = D.i(coordinate.get("y"));
			int height = D.i(coordinate.get("height"));
			int width = D.i(coordinate.get("width"));
			int x2 = x1 + width;
			int y2 = y1 + height;
			maxX = Math.max(x2, maxX);
			minX = Math.min(x1, minX);
			maxY = Math.max(y2, maxY);
			minY = Math.min(y1, minY);
		}
	}
	
	private void setFont() {
		Font font = new Font("宋体", Font.PLAIN, FONT_SIZE);
		g.setFont(font);
	}
	
	/**
	 * Nodes are drawn in map order, so a later node paints over an earlier one where they overlap.
	 */
	private void drawNodes(Map<String,Object> params,Map<String,Object> define) {
		Map<String,Object> nodes = (Map<String, Object>) define.get("nodes");
		for (Entry<String, Object> node : nodes.entrySet()) {
			drawEveryNode(node.getKey(), (Map<String, Object>) node.getValue(),params);
		}
	}
	
	  /**
	   * Traces the outline in white, fills it white to erase any line passing beneath, then
	   * redraws the outline in the state colour. Next come the title, the type icon and, at
	   * runtime, the state icon. The type icon sits 5 px in and is vertically centred for a 24 px
	   * image: with height 45 it lands 10 px down. The state icon goes into the top-right 37 px
	   * corner, and nodes still unexecuted get none. Coordinate values must be Integer objects for
	   * the casts.
	   */
	  private void drawEveryNode(Object key,Map<String, Object> node,Map<String, Object> params) {
		    Map<String, Integer> coordinate = (Map<String, Integer>) node.get("coordinate");
		    int x = ((Integer)coordinate.get("x")).intValue();
		    int y = ((Integer)coordinate.get("y")).intValue();
		    int height = ((Integer)coordinate.get("height")).intValue();
		    int width = ((Integer)coordinate.get("width")).intValue();
		    int titleX = x + 30;
		    g.setColor(Color.white);
		    g.setStroke(new BasicStroke(1.0F));
		    drawRoundRect(x, y, width, height, ROUND_RECT_SIZE, ROUND_RECT_SIZE);
		    g.fillRoundRect(x + this.offsetX, y + this.offsetY, width, height, ROUND_RECT_SIZE, ROUND_RECT_SIZE);
		    setNodeColor(key, params);
		    g.setStroke(new BasicStroke(1.0F));
		    drawRoundRect(x, y, width, height, ROUND_RECT_SIZE, ROUND_RECT_SIZE);
		    drawNodeString(node, height, width, titleX, y);
		    ImageIcon icon = getIcon(D.s(node.get("type")));
		    drawImage(icon, x + 5, y + (height - 24) / 2);
		    if (isProc_inst_id(params)) {
		      String state = getNodeState(key, params);
		      if (!"unexecuted".equals(state)) {
		        ImageIcon stateIcon = getIcon(state);
		        drawImage(stateIcon, x + width - 37, y);
		      }
		    }
		  }  
	  
	  /**
	   * Runtime mode is chosen only by a non-null "proc_inst_id"; without it, nodes and links use
	   * design colours even if acts or trans are present.
	   */
	  private boolean isProc_inst_id(Map<String,Object> params) {
		  return params.get("proc_inst_id")!=null;
	  }
	  
	  /**
	   * Without a process instance every node is blue. Otherwise the state picks the colour:
	   * failed red, unexecuted black, started/running/ready blue, arrived light green, complete
	   * dark green, suspended orange. Any other state is light gray.
	   */
	  private void setNodeColor(Object key,Map<String,Object> params) {
		  if (!isProc_inst_id(params)) {
			  g.setColor(KINGDEE_BULE);
		  }else {
			  String state = getNodeState(key,params);
			  if (ProcessState.Failed.toString().equals(state)) {
				  g.setColor(Color.RED);
			  } else if ("unexecuted".equals(state)) {
				  g.setColor(Color.black);
			  }else if ("started".equals(state)||"running".equals(state)||"ready".equals(state)) {
				  g.setColor(Color.BLUE);
			  }else if ("arrived".equals(state)) {
				  g.setColor(new Color(61,198,91));
			  }else if ("complete".equals(state)) {
				  g.setColor(new Color(36,123,36));
			  }else if ("suspended".equals(state)) {
				  g.setColor(Color.ORANGE);
			  }else {
				  g.setColor(Color.lightGray);
			  }
			
		  }
	  }
	  
	  /**
	   * All diagram coordinates are relative and get offsetX/offsetY added only here and in the
	   * other draw helpers, which keeps the layout code independent of the canvas origin.
	   */
	  private void drawRoundRect(int x,int y,int width,int height,int r,int t) {
		  g.drawRoundRect(x + offsetX, y + offsetY, width, height, r, t);
	  }
	  
	  /**
	   * Wraps the title at (width - 30) / 12 characters per line and centres the block of lines
	   * vertically. Example: width 200 gives 14 characters; a 20-character title needs 2 lines;
	   * height 45 moves the start down (45 - 24) / 2 = 10, so baselines fall at y + 22 and y + 34.
	   */
	  private void drawNodeString(Map<String, Object> node,int height,int width,int titleX,int titleY) {
		  String title = D.s(node.get("title"));
		    int index = (width - 30) / FONT_SIZE;
		    int k = title.length() / index + 1;
		    titleY += (height - k * FONT_SIZE) / 2;
		    for (int i = 0; i < k; i++) {
		    	titleY += FONT_SIZE;
		    	drawString(
		    			title.substring(index * i, Math.min(index * (i + 1), title.length())), titleX, titleY);
		    }
	  }
	  
	  /**
	   * Looks up png/<type>.png on the class path and falls back to png/backup.png. Node types,
	   * runtime states and the names "compensation" and "error" all serve as icon names.
	   */
	  private ImageIcon getIcon(String type) {
		    URL url = ServiceFlowImage.class.getClassLoader().getResource("png/" + type + ".png");
		    if (url == null) {
		      url = ServiceFlowImage.class.getClassLoader().getResource("png/backup.png");
		    }
		    return new ImageIcon(url);
		  }
		  
		  /**
		   * ImageIcon loads its image completely when constructed, so drawing with no observer
		   * still paints the full picture.
		   */
		  private void drawImage(ImageIcon icon,int x,int y) {
			  g.drawImage(icon.getImage(), x + offsetX, y + offsetY, null);
		  }
		  
		  /**
		   * Returns "unexecuted" when there is no acts map or no entry for this node key.
		   * Otherwise it returns the entry's "state" value.
		   */
		  private String getNodeState(Object key,Map<String,Object> params) {
			  Map<String,Object> acts = (Map<String, Object>) params.get("acts");
			  if (acts == null) {
		  			return "unexecuted";
			  }
			  Map<String,Object> nodeAct = (Map<String, Object>) acts.get(key);
			  if (nodeAct==null) {
				  return "unexecuted";
			  }
			  return D.s(nodeAct.get("state"));
			  
		  }
		  
		  /**
		   * Returns "false" when there is no trans map. Otherwise it returns the value stored
		   * under the link key, which setRunningLineColor tests to decide passed or not.
		   */
		  private String getLineState(Object key,Map<String,Object> params) {
			  Map<String,Object> trans = (Map<String, Object>) params.get("trans");
			  if (trans==null) {
				  return "false";
			  }else {
						return D.s(trans.get(key));
			  }
		  }
		  
		  private void drawString(String title,int x,int y) {
			  g.drawString(title, x + offsetX, y + offsetY);
		  }
		  
		  /**
		   * For each link, looks up its source and target nodes by key and splits "path" into two
		   * port specs such as "bottom:0|top:0". It then routes orthogonal segments between the
		   * ports, marks the arrow direction, and draws the line, start marker, arrow and label.
		   * At design time the stroke is set once and colour follows the type; at runtime colour
		   * and stroke are chosen per link from type and passed state.
		   */
		  private void drawLinks(Map<String,Object> params,Map<String,Object> define) {
			  Map<String,Object> nodes = (Map<String, Object>) define.get("nodes");
			  Map<String,Object> links = (Map<String, Object>) define.get("links");
			  if (!isProc_inst_id(params)) {
			  	g.setStroke(new BasicStroke(2.0F));
			  	for (Entry<String, Object> linkline : links.entrySet()) {
			  		Map<String, Object> line = (Map<String, Object>) linkline.getValue();
			  		String type = D.s(line.get("type"));
			  		Color color = setDesigningLineColor(type);
			  		Map<String, Object> nodeStart = (Map<String, Object>) nodes.get(line.get("source"));
		    		Map<String, Object> nodeEnd = (Map<String, Object>) nodes.get(line.get("target"));
		    		String[] pos = D.s(line.get("path")).split("\\|");
		    		Map<String, Object> p1 = port((Map<String, Integer>) nodeStart.get("coordinate"), pos[0]);
		    		Map<String, Object> p2 = port((Map<String, Integer>) nodeEnd.get("coordinate"), pos[1]);
		    		int p2sgn = D.i(p2.get("sgn"));
		    		ArrayList<int[]> lines = getLines(p1, p2, p2sgn);
		    		// Must run before drawLines, because drawArrow reads the direction from the
		    		// fifth slot, which segments from getLines lack.
		    		setArrowDirection(p2, p2sgn, lines);
		    		drawLines(lines, type,color);
		    		drawLineString(line, lines);
			  	}
			  } else {
			  for (Entry<String, Object> linkline : links.entrySet()) {
				  Map<String, Object> line = (Map<String, Object>) linkline.getValue();
			  	  Map<String, Object> nodeStart = (Map<String, Object>) nodes.get(line.get("source"));
		    	  Map<String, Object> nodeEnd = (Map<String, Object>) nodes.get(line.get("target"));
		    	  String[] pos = D.s(line.get("path")).split("\\|");
		    	  Map<String, Object> p1 = port((Map<String, Integer>) nodeStart.get("coordinate"), pos[0]);
		    	  Map<String, Object> p2 = port((Map<String, Integer>) nodeEnd.get("coordinate"), pos[1]);
		    	  int p2sgn = D.i(p2.get("sgn"));
		    	  ArrayList<int[]> lines = getLines(p1, p2, p2sgn);
		    	  setArrowDirection(p2, p2sgn, lines);
		    	  String state = getLineState(linkline.getKey(), params);
		    	  String type = D.s(line.get("type"));
		    	  Color color = setRunningLineColor(type, state);
		    	  drawLines(lines, type,color);
		    	  drawLineString(line, lines);
			  	}
			  } 
		  }
		  
		  /**
		   * Sets the graphics colour and also returns it, because drawArrow re-applies the
		   * returned colour after drawStartPoint has changed it.
		   */
		  private Color setDesigningLineColor(String type) {
			  if("NormalTransition".equals(type)) {
				  g.setColor(NORMALTRANSITION_COLOR);
				  return NORMALTRANSITION_COLOR;
			  }else if("CompensationTransition".equals(type)){
				  g.setColor(COMPENSATION_COLOR);
				  return COMPENSATION_COLOR;
			  }else if("ErrorTransition".equals(type)) {
				  g.setColor(ERRORTRANSITION_COLOR);
				  return ERRORTRANSITION_COLOR;
			  }
			  return NORMALTRANSITION_COLOR;
		  }
		  
		  /**
		   * A passed link of a known type gets its passed colour and stroke, and that colour is
		   * returned for the arrow. A not-passed link gets gray. An unknown type changes neither
		   * colour nor stroke, yet still returns gray, so its arrow is gray.
		   */
		  private Color setRunningLineColor(String type, String state) {
			  if ("NormalTransition".equals(type) && D.x(state)) {
				  g.setColor(KINGDEE_BULE);
		    	  g.setStroke(new BasicStroke(PASSED_SIZE));
		    	  return KINGDEE_BULE;
			  } else if ("NormalTransition".equals(type) && !D.x(state)) {
				  g.setColor(UNEXECUTED_COLOR);
		    	  g.setStroke(new BasicStroke(UNEXECUTED_SIZE));
			  }else if ("ErrorTransition".equals(type) && D.x(state)) {
				  g.setColor(ERROR_PASSED_COLOR);
				  g.setStroke(new BasicStroke(PASSED_SIZE));  
				  return ERROR_PASSED_COLOR;
			  } else if ("ErrorTransition".equals(type) && !D.x(state)) {
				  g.setColor(UNEXECUTED_COLOR);
				  g.setStroke(new BasicStroke(UNEXECUTED_SIZE));  
			  }else if ("CompensationTransition".equals(type) && D.x(state)) {
				  g.setColor(COMPENSATION_PASSED_COLOR);
				  g.setStroke(new BasicStroke(PASSED_SIZE));  
				  return COMPENSATION_PASSED_COLOR;
			  } else if ("CompensationTransition".equals(type) && !D.x(state)) {
				  g.setColor(UNEXECUTED_COLOR);
				  g.setStroke(new BasicStroke(UNEXECUTED_SIZE));  
			  } 
			  return UNEXECUTED_COLOR;
		  }
		  
		  /**
		   * Replaces the last segment with a five-slot copy holding the arrow direction. An end
		   * port on the top border (sgn -1) enters downward (2), bottom enters upward (8), left
		   * enters rightward (6) and right enters leftward (4).
		   */
		  private void setArrowDirection(Map<String, Object> p2, int p2sgn, ArrayList<int[]> lines) {
			    int[] li = (int[])lines.get(lines.size() - 1);
			    int[] tem = new int[5];
			    tem[0] = li[0];
			    tem[1] = li[1];
			    tem[2] = li[2];
			    tem[3] = li[3];
			    if (p2.get("direction") == "vertical") {
			    	if (p2sgn < 0) {
			    		tem[4] = 2;
			    	} else {
			    		tem[4] = 8;
			    	}
			    } else if (p2sgn < 0) {
			    	tem[4] = 6;
			    } else {
			    	tem[4] = 4;
			    }
			    lines.remove(lines.size() - 1);
			    lines.add(tem);
			  }
		  
		  /**
		   * Segments are drawn first, then the start marker, then the arrow. drawStartPoint
		   * finishes by resetting the colour to the design colour for the type, so drawArrow has
		   * to set the runtime colour again itself.
		   */
		  private void drawLines(ArrayList<int[]> lines,String type,Color color) {
			  for (int i = 0; i < lines.size(); i++) {
				  int[] l = (int[])lines.get(i);
				  drawLine(l[0], l[1], l[2], l[3]);
			  }
			  drawStartPoint(lines,type);
			  drawArrow(lines,color);
		  }
		  
		  /**
		   * A normal transition starts with a 6 px dot centred on its first point, using the
		   * current line colour. Compensation and error transitions get a 12 px icon instead.
		   */
		  private void drawStartPoint(ArrayList<int[]> lines,String type) {
			  int[] line = (int[])lines.get(0);
		      if ("NormalTransition".equals(type)) {
		    	int x = line[0] - OVAL_SIZE / 2;
			    int y = line[1] - OVAL_SIZE / 2;
			    g.fillOval(x + offsetX, y + offsetY, OVAL_SIZE, OVAL_SIZE);
		      }
		      else if ("CompensationTransition".equals(type)) {
		    	  int x = line[0];
		    	  int y = line[1];
		    	  drawStartPng(line,x, y,"compensation");
		      }else if ("ErrorTransition".equals(type)) {
		    	  int x = line[0];
		    	  int y = line[1];
		    	  drawStartPng(line,x,y,"error");
		      }
		      setDesigningLineColor(type);
		  }

		  /**
		   * Shifts the 12 px icon so it lies centred across the first segment and extends 12 px
		   * along it from the start point. Example: a segment going up from (100,200) puts the
		   * icon's corner at (94,188). A white disc is filled first to hide the line under the
		   * icon. A diagonal or zero-length segment gets no shift.
		   */
		  private void drawStartPng(int[] line,int x,int y,String type) {
			  if ((line[0] == line[2]) && (line[1] > line[3])) {
				  x -= 6;
				  y -= 12;
			  } else if ((line[1] == line[3]) && (line[0] > line[2])) {
				  y -= 6;
				  x -= 12;
			  } else if ((line[0] == line[2]) && (line[1] < line[3])) {
				  x -= 6;
			  } else if ((line[1] == line[3]) && (line[0] < line[2])) {
				  y -= 6;
			  }
			  g.setColor(Color.white);
	    	  ImageIcon icon = getIcon(type);
	    	  g.fillOval(x + offsetX, y + offsetY, 12, 12);
	    	  drawImage(icon,x,y);
		  }
		  
		  /**
		   * Builds the two base corners of the head from the tip at the end of the last segment,
		   * draws both sides and fills the triangle. Only the four codes set by setArrowDirection
		   * are accepted; any other value throws IllegalArgumentException.
		   */
		  private void drawArrow(ArrayList<int[]> lines,Color color) {
			  g.setColor(color);
			  int[] line = (int[])lines.get(lines.size() - 1);
			  int direction = line[4];
			  int x2;
			  int y2;
			int x1;
			int y1;
			  if (direction == UP) {
			    x1 = line[2] - ARROW_SHORT_SIZE;
			    y1 = line[3] + ARROW_SIZE;
			    x2 = line[2] + ARROW_SHORT_SIZE;
			    y2 = y1;
			  }
			  else if (direction == RIGHT) {
			    x1 = line[2] - ARROW_SIZE;
			    y1 = line[3] - ARROW_SHORT_SIZE;
			    x2 = x1;
			    y2 = line[3] + ARROW_SHORT_SIZE;
			  }
			  else if (direction == LEFT) {
			    x1 = line[2] + ARROW_SIZE;
			    y1 = line[3] + ARROW_SHORT_SIZE;
			    x2 = x1;
			    y2 = line[3] - ARROW_SHORT_SIZE;
			  }
			  else if (direction == DOWN) {
			    x1 = line[2] + ARROW_SHORT_SIZE;
			    y1 = line[3] - ARROW_SIZE;
			    x2 = line[2] - ARROW_SHORT_SIZE;
			    y2 = y1;
			  }
			  else {
			    throw new IllegalArgumentException(ResManager.loadKDString("不支持斜角箭头", "ServiceFlowImage_4", "isc-iscb-platform-formplugin"));
			  }
			  drawLine(x1, y1, line[2], line[3]);
			  drawLine(x2, y2, line[2], line[3]);
			  drawTriangle(line, x1, y1, x2, y2);
		  }
		  
		  /**
		   * Places the link title next to the start of the first segment. Leftward segments put
		   * text ending at the start point; rightward ones start it 15 px after the point, both
		   * raised 3 px. Upward and downward segments centre it 15 px above or below the point. A
		   * zero-length first segment gets no label.
		   */
		  private void drawLineString(Map<String,Object> line,ArrayList<int[]> lines) {
			  int[] annotation = (int[])lines.get(0);
			  String annota = D.s(line.get("title"));
			  if (StringUtil.isEmpty(annota)) {
				  return;
			  }
			  int length = getTextLength(annota) * 12;
			  if (annotation[0] > annotation[2]) {
				  drawString(annota, annotation[0] - length, annotation[1] - LINE_TITLE_OFFSET / 5);
			  } else if (annotation[0] < annotation[2]) {
				  drawString(annota, annotation[0] + LINE_TITLE_OFFSET, annotation[1] - LINE_TITLE_OFFSET / 5);
			  } else if (annotation[1] > annotation[3]) {
				  drawString(annota, annotation[0] - length / 2, annotation[1] - LINE_TITLE_OFFSET);
			  } else if (annotation[1] < annotation[3]) {
				  drawString(annota, annotation[0] - length / 2, annotation[1] + LINE_TITLE_OFFSET);
			  }
		  }
		  
		  /**
		   * Estimates display width in full-width character units: multi-byte UTF-8 characters
		   * count 2, others 1, and the total is halved rounding up. Example: "ab" plus one CJK
		   * character gives 4, hence 2; "abc" gives 3, hence 2.
		   */
		  public static int getTextLength(String text) {
			    int length = text.length(); 
			    for (int i = 0; i < text.length(); i++) {
			      String s = String.valueOf(text.charAt(i));
			      if (s.getBytes(StandardCharsets.UTF_8).length > 1) {
			        length++; 
			      }
			    } 
			    length = (length % 2 == 0) ? (length / 2) : (length / 2 + 1);
			    return length;
		  }
		  
		  private void drawTriangle(int[] line, int x1, int y1, int x2, int y2) {
			    GeneralPath triangle = new GeneralPath();
			    triangle.moveTo(line[2] + offsetX, line[3] + offsetY);
			    triangle.lineTo(x1 + offsetX, y1 + offsetY);
			    triangle.lineTo(x2 + offsetX, y2 + offsetY);
			    triangle.closePath();
			    g.fill(triangle);
			  }

		  private void drawLine(int x1, int y1, int x2, int y2) {
			    g.drawLine(x1 + offsetX, y1 + offsetY, x2 + offsetX, y2 + offsetY);
			  }
		  
		  /**
		   * Parses "border:offset" into a point on the node's edge, measured from the middle of
		   * that edge. sgn is -1 for top/left and +1 for bottom/right, the outward direction along
		   * the edge's normal axis. Example: x=120, y=130, width 200, height 45 with "bottom:10"
		   * gives (230,175), vertical, sgn 1. An unknown border throws IllegalArgumentException.
		   */
		  private Map<String, Object> port(Map<String, Integer> co, String pos) {
			    String[] tmp = pos.split(":");
			    String border = tmp[0];
			    double offset = Double.parseDouble(tmp[1]);
			    double y, x;
			    String direction;
			    int sgn;
			    switch (border) {
			      case "top":
			        y = co.get("y");
			        x = co.get("x") + co.get("width") / 2.0D + offset;
			        direction = "vertical";
			        sgn = -1;
			        break;
			      case "bottom":
			        y = co.get("y") + co.get("height");
			        x = co.get("x") + co.get("width") / 2.0D + offset;
			        direction = "vertical";
			        sgn = 1;
			        break;
			      case "left":
			        x = co.get("x");
			        y = co.get("y") + co.get("height") / 2.0D + offset;
			        direction = "horizontal";
			        sgn = -1;
			        break;
			      case "right":
			        x = co.get("x") + co.get("width");
			        y = co.get("y") + co.get("height") / 2.0D + offset;
			        direction = "horizontal";
			        sgn = 1;
			        break;
			      default:
			        throw new IllegalArgumentException(String.format(ResManager.loadKDString("路径位置(%s)格式非法!", "ServiceFlowImage_11", "isc-iscb-platform-formplugin"), new Object[] { pos }));
			    } 
			    Map<String, Object> port = new HashMap<>(5);
			    port.put("x", x);
			    port.put("y", y);
			    port.put("direction", direction);
			    port.put("sgn", sgn);
			    port.put("offset", offset);
			    return port;
			  }
		  
		    /**
		     * The pattern is chosen by whether flow is null, not by whether params is empty. A
		     * runtime call that also passes a flow record therefore gets the design-time name.
		     */
		    private String getFileName(Map<String,Object> params,DynamicObject flow) {
		        if (flow==null) {
		        	return String.format(ResManager.loadKDString("%1$s-%2$s-版本号%3$s.png", "ServiceFlowImage_12", "isc-iscb-platform-formplugin"), params.get("name"),params.get("number"), params.get("version"));
		        }
		        return String.format(ResManager.loadKDString("%1$s-%2$s-设计期.png", "ServiceFlowImage_13", "isc-iscb-platform-formplugin"), flow.getString("name"),flow.getString("number"));
		      }

		    /**
		     * Routes a link as axis-parallel segments {x1,y1,x2,y2}, each starting where the
		     * previous one ends. Every branch adds at least one segment, which the start-marker
		     * and arrow code rely on. Ports within 3 px on an axis are first snapped to their
		     * midpoint, so nearly aligned ports get a straight run.
		     */
		    private ArrayList<int[]> getLines(Map<String, Object> p1, Map<String, Object> p2, int p2sgn) {
		    	int p1x = D.i(p1.get("x"));
		    	int p1y = D.i(p1.get("y"));
		    	int p2x = D.i(p2.get("x"));
		    	int p2y = D.i(p2.get("y"));
		    	int p1sgn = D.i(p1.get("sgn"));
		    	if (Math.abs(p1x - D.i(Integer.valueOf(p2x))) <= 3) {
		    		p1.put("x", (p1x + p2x) / 2);
		    		p2.put("x", (p1x + p2x) / 2);
		    	} 
		    	if (Math.abs(p1y - p2y) <= 3) {
		    		p1.put("y", (p1y + p2y) / 2);
		    		p2.put("y", (p1y + p2y) / 2);
		    	} 
		    	p1x = D.i(p1.get("x"));
		    	p1y = D.i(p1.get("y"));
		    	p2x = D.i(p2.get("x"));
		    	p2y = D.i(p2.get("y"));
		    	ArrayList<int[]> lines = new ArrayList<>(5);
		    	int x;
		    	int y;
		    	if ("vertical".equals(p1.get("direction"))) {
		    		if ("vertical".equals(p2.get("direction"))) {
		    			// Both ports vertical: the horizontal run goes 30 px beyond the outermost
		    			// port when both face the same way, otherwise halfway between them.
		    			if (p1sgn ==p2sgn) {
		    				if (p1sgn< 0) {
		    					y = Math.min(p1y, p2y) - 30;
		    				}else {
		    					y = Math.max(p1y, p2y) + 30;
		    				}
		    			} else {
		    				y = (p1y + p2y) / 2;
		    			} 
		    			// The run is usable only if it lies on the side p1 faces. Example: p1
		    			// bottom at (230,175) and p2 top at (230,440) give y=307 below p1, and the
		    			// equal x values yield one straight segment.
		    			if (((y >= p1y) && (p1sgn > 0)) || ((y <= p1y) && (p1sgn < 0))) {
		    				if (p1x == p2x) {
		    					int[] line0 = { p1x, p1y, p2x, p2y };
		        				lines.add(line0);
		    				} else {
		    					int[] line0 = { p1x, p1y, p1x, y };
			    		        int[] line1 = { p1x, y, p2x, y };
			    		        int[] line2 = { p2x, y, p2x, p2y };
			    		        lines.add(line0);
			    		        lines.add(line1);
			    		        lines.add(line2);
		    				}
		    			}else {
		    				// Otherwise the path leaves p1 by 40 px, crosses to the midpoint x,
		    				// goes to 40 px outside p2, and then enters p2: five segments.
		    				x = (p1x + p2x) / 2;
		    	    	      y = p1y + 40 * p1sgn;
		    	    	      int y1 = p2y + 40 * p2sgn;
		    	    	      int[] line0 = { p1x, p1y, p1x, y };
		    	    	      int[] line1 = { p1x, y, x, y };
		    	    	      int[] line2 = { x, y, x, y1 };
		    	    	      int[] line3 = { x, y1, p2x, y1 };
		    	    	      int[] line4 = { p2x, y1, p2x, p2y };
		    	    	      lines.add(line0);
		    	    	      lines.add(line1);
		    	    	      lines.add(line2);
		    	    	      lines.add(line3);
		    	    	      lines.add(line4);
		    			}
		    		}else {
		    			x = p1x;
		 	    	      // p1 vertical, p2 horizontal: a two-segment L with its corner at (p1x,
		 	    	      // p2y) is used when that corner lies outside both ports in the
		 	    	      // directions they face.
		 	    	      if (((x >= p2x) && (p2sgn > 0)) || ((x <= p2x) && (p2sgn < 0)))
		 	    	      {
		 	    	        y = p2y;
		 	    	        if (((y > p1y) && (p1sgn > 0)) || ((y < p1y) && (p1sgn < 0))) {
		 	    	        	int[] line0 = { p1x, p1y, x, y };
		   	    	            int[] line1 = { x, y, p2x, p2y };
		   	    	            lines.add(line0);
		   	    	            lines.add(line1);
		 	    	        }else {
		 	    	        	y = p1y;
		 	    	        	x = (p1x + p2x) / 2;
		 	    	        	  int[] line0 = { p1x, p1y, p1x, y };
		 	    	              int[] line1 = { p1x, y, x, y };
		 	    	              int[] line2 = { x, y, x, p2y };
		 	    	              int[] line3 = { x, p2y, p2x, p2y };
		 	    	              lines.add(line0);
		 	    	              lines.add(line1);
		 	    	              lines.add(line2);
		 	    	              lines.add(line3);
		 	    	        }
		 	    	      }else {
		 	    	    	// p2 faces away from p1's column, so the path drops to the vertical
		 	    	    	// midpoint (or stays at p1y if that point is behind p1) and reaches p2
		 	    	    	// along its row.
		 	    	    	x = p2x;
		   	   	 	        y = (p1y + p2y) / 2;
		   	   	 	        if (((y < p1y) && (p1sgn > 0)) || ((y > p1y) && (p1sgn < 0))) {
		   	   	 	          y = p1y;
		   	   	 	        }
		   	   	 	        int[] line0 = { p1x, p1y, p1x, y };
		 	    	        int[] line1 = { p1x, y, x, y };
		 	    	        int[] line2 = { x, y, x, p2y };
		 	    	        int[] line3 = { x, p2y, p2x, p2y };
		 	    	        lines.add(line0);
		 	    	        lines.add(line1);
		 	    	        lines.add(line2);
		 	    	        lines.add(line3);
		 	    	      }
		    		}
		    	}else if ("vertical".equals(p2.get("direction"))) {
		    		// p1 horizontal, p2 vertical: mirrors the case above with the axes swapped,
		    		// trying an L with its corner at (p2x, p1y) first.
		    		y = p1y;
		    	      if (((y >= p2y) && (p2sgn > 0)) || ((y <= p2y) && (p2sgn < 0))) {
		    	        x = p2x;
		    	        if (((x > p1x) && (p1sgn > 0)) || ((x < p1x) && (p1sgn < 0))) {
		    	          int[] line0 = { p1x, p1y, x, y };
		    	          int[] line1 = { x, y, p2x, p2y };
		    	          lines.add(line0);
		    	          lines.add(line1);
		    	        } 
		    	        else {
		    	        	x = p1x;
		    	        	 y = (p1y + p2y) / 2;
		    	        	  int[] line0 = { p1x, p1y, x, p1y };
		    	              int[] line1 = { x, p1y, x, y };
		    	              int[] line2 = { x, y, p2x, y };
		    	              int[] line3 = { p2x, y, p2x, p2y };
		    	              lines.add(line0);
		    	              lines.add(line1);
		    	              lines.add(line2);
		    	              lines.add(line3);
		    	        }
		    		}else {
		    			y = p2y;
		   	    	      x = (p1x + p2x) / 2;
		   	    	      if (((x > p1x) && (p1sgn < 0)) || ((x < p1x) && (p1sgn > 0))) {
		   	    	        x = p1x;
		   	    	      }
		   	    	      int[] line0 = { p1x, p1y, x, p1y };
		   	              int[] line1 = { x, p1y, x, y };
		   	              int[] line2 = { x, y, p2x, y };
		   	              int[] line3 = { p2x, y, p2x, p2y };
		   	              lines.add(line0);
		   	              lines.add(line1);
		   	              lines.add(line2);
		   	              lines.add(line3);
		    		}
		    	}else {
		    		 // Both ports horizontal: mirrors the both-vertical case with x and y swapped,
		    		 // using a vertical run 30 px beyond or halfway, and a 40 px detour otherwise.
		    		 if (p1sgn == p2sgn) {
		    			if (p1sgn < 0)
			    	      {
			    	        x = Math.min(p1x, p2x) - 30;
			    	      } else {
			    	        x = Math.max(p1x, p2x) + 30;
			    	      } 
			    	      } else {
			    	      x = (p1x + p2x) / 2;
			    	    } 
			    	    if (((x >= p1x) && (p1sgn > 0)) || ((x <= p1x) && (p1sgn < 0))) {
			    	    	if (p1y == p2y) {
			    	    		int[] line0 = { p1x, p1y, p2x, p2y };
			    		        lines.add(line0);
			    	    	} else {
			    	    		int[] line0 = { p1x, p1y, x, p1y };
				    	        int[] line1 = { x, p1y, x, p2y };
				    	        int[] line2 = { x, p2y, p2x, p2y };
				    	        lines.add(line0);
				    	        lines.add(line1);
				    	        lines.add(line2);
			    	    		
			    	    	}
			    	      } else {
			    	    	  y = (p1y + p2y) / 2;
			    	    	      int x1 = p1x + 40 * p1sgn;
			    	    	      int x2 = p2x + 40 * p2sgn;
			    	    	      int[] line0 = { p1x, p1y, x1, p1y };
			    	    	      int[] line1 = { x1, p1y, x1, y };
			    	    	      int[] line2 = { x1, y, x2, y };
			    	    	      int[] line3 = { x2, y, x2, p2y };
			    	    	      int[] line4 = { x2, p2y, p2x, p2y };
			    	    	      lines.add(line0);
			    	    	      lines.add(line1);
			    	    	      lines.add(line2);
			    	    	      lines.add(line3);
			    	    	      lines.add(line4);
			    	    }

		    	}
		    	return lines;
		    }
		    
		    private static String getWaterText() {
		    	return ResManager.loadKDString("示例平台 数据集成", "ServiceFlowImage_16", "isc-iscb-platform-formplugin");
		    }
		    
		    /**
		     * Fallback sub-diagram for Blocks with none: a SubFlowStarter node and an End node,
		     * each 200x45 at x 120, placed at y 130 and 440, with localized titles and no links.
		     */
		    private static String getDefaultDiagram() {
		    	return String.format(
		    			"({\"count\":\"2\",\"nodes\":{\"1\":{\"id\":\"1\",\"title\":\"%1$s\",\"type\":\"SubFlowStarter\",\"coordinate\":{\"x\":120 ,\"y\":130 ,\"height\":45 ,\"width\":200 }},\"2\":{\"id\":\"2\",\"title\":\"%2$s\",\"type\":\"End\",\"coordinate\":{\"x\":120 ,\"y\":440 ,\"height\":45 ,\"width\":200 }}},\"links\":{}})",
		    			ResManager.loadKDString("开始", "ServiceFlowImage_17", "isc-iscb-platform-formplugin"), ResManager.loadKDString("结束", "ServiceFlowImage_18", "isc-iscb-platform-formplugin"));
		    }

}
