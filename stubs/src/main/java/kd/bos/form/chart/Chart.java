// Stand-in for the kd.bos platform's chart controls: series and axes, shown when refreshed. As on the platform,
// where a request's control starts empty, a chart drawn once starts anew with the next series or axis created.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class Chart<S extends Series> extends Control {
	protected final List<S> series = new ArrayList<>();
	protected final List<Axis> axes = new ArrayList<>();
	private boolean drawn;

	public List<S> getSeries() {
		return series;
	}

	public void setShowTooltip(boolean show) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setShowTitle(boolean show) {
	}

	public void setName(LocaleString name) {
		show("name=" + name);
	}

	public void setMargin(Position position, String margin) {
	}

	public void setTitleAlign(XAlign x, YAlign y) {
	}

	public void setLegendAlign(XAlign x, YAlign y) {
	}

	public void clearData() {
		series.clear();
		axes.clear();
	}

	/** Before a series or an axis is created: a chart already drawn starts anew. */
	protected void begin() {
		if (drawn) {
			clearData();
			drawn = false;
		}
	}

	/** Draws the chart: the user sees its axes and series. */
	public void refresh() {
		drawn = true;
		show("chart " + (axes.isEmpty() ? "" : axes + " ") + series);
	}
}
