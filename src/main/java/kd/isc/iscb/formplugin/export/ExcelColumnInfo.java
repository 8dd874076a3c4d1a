/*
 * Immutable holder pairing an Excel column's title with its width; both are fixed at construction
 * and only read afterwards.
 */
package kd.isc.iscb.formplugin.export;

/**
 * Excel的一列：标题和宽度（单位为字符宽度的1/256）
 */
public class ExcelColumnInfo {
	private final String title;
	private final int width;

	public ExcelColumnInfo(String title, int width) {
		this.title = title;
		this.width = width;
	}

	public String getTitle() {
		return title;
	}

	public int getWidth() {
		return width;
	}
}
