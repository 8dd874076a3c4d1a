/*
 * Carries the display filters for a data comparison view: four show flags fixed at construction
 * and an optional keyword search. It also keeps running counts of new, updated and deleted
 * entries, which the inc methods add to while the view is drawn.
 */
package kd.isc.iscb.formplugin.tools.model;

/**
 * 数据差异对比的显示条件：显示哪些比对结果（相同、修改、删除、新增）、搜索关键字，
 * 以及绘制时统计的新增、修改、删除数量
 */
public class ViewCondition {
	private final boolean showSame;
	private final boolean showUpdate;
	private final boolean showDelete;
	private final boolean showAppend;
	/**
	 * search is false and keyWord is null until their setters are called.
	 */
	private boolean search;
	private String keyWord;
	/**
	 * The counters start at 0 and only grow through the inc methods. Nothing resets them, so
	 * totals carry over if the same instance is reused.
	 */
	private int newCount;
	private int updateCount;
	private int deleteCount;

	public ViewCondition(boolean showSame, boolean showUpdate, boolean showDelete, boolean showAppend) {
		this.showSame = showSame;
		this.showUpdate = showUpdate;
		this.showDelete = showDelete;
		this.showAppend = showAppend;
	}

	/**
	 * 是否显示两边相同的字段
	 */
	public boolean showSame() {
		return showSame;
	}

	/**
	 * 是否显示两边都有但不同的字段
	 */
	public boolean showUpdate() {
		return showUpdate;
	}

	/**
	 * 是否显示只在A中的字段
	 */
	public boolean showDelete() {
		return showDelete;
	}

	/**
	 * 是否显示只在B中的字段
	 */
	public boolean showAppend() {
		return showAppend;
	}

	/**
	 * 是否按关键字搜索字段
	 */
	public boolean isSearch() {
		return search;
	}

	public void setSearch(boolean search) {
		this.search = search;
	}

	public String getKeyWord() {
		return keyWord;
	}

	public void setKeyWord(String keyWord) {
		this.keyWord = keyWord;
	}

	/**
	 * n is added as given, so calling incNewCount(3) twice leaves getNewCount at 6.
	 */
	public void incNewCount(int n) {
		newCount += n;
	}

	public void incUpdateCount(int n) {
		updateCount += n;
	}

	public void incDeleteCount(int n) {
		deleteCount += n;
	}

	public int getNewCount() {
		return newCount;
	}

	public int getUpdateCount() {
		return updateCount;
	}

	public int getDeleteCount() {
		return deleteCount;
	}
}
