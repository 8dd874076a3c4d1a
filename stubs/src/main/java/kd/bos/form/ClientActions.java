// Stand-in for the kd.bos platform's ClientActions: builders of client actions (here the row style of a grid).
package kd.bos.form;

import java.util.Arrays;

public class ClientActions {
	/** A row style: the rows and their background colour, sent to a grid. */
	public static class RowStyleBuilder {
		private int[] rows = new int[0];
		private String backColor;

		public RowStyleBuilder setRows(int[] rows) {
			this.rows = rows.clone();
			return this;
		}

		public RowStyleBuilder setBackColor(String backColor) {
			this.backColor = backColor;
			return this;
		}

		public RowStyleBuilder buildStyle() {
			return this;
		}

		public RowStyleBuilder build() {
			return this;
		}

		public void invokeControlMethod(IClientViewProxy proxy, String key) {
			proxy.invokeControlMethod(key, "setRowStyle", Arrays.toString(rows), backColor);
		}
	}

	public static RowStyleBuilder createRowStyleBuilder() {
		return new RowStyleBuilder();
	}
}
