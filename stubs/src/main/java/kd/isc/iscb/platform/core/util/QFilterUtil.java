// Stand-in for the product core's QFilterUtil: builds filter arrays, one filter per condition (all must hold).
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class QFilterUtil {
	private QFilterUtil() {
	}

	public static Builder builder() {
		return new Builder();
	}

	public static class Builder {
		private final List<QFilter> filters = new ArrayList<>();

		public Builder put(String property, String cp, Object value) {
			filters.add(new QFilter(property, cp, value));
			return this;
		}

		public QFilter[] build() {
			return filters.toArray(new QFilter[0]);
		}
	}
}
