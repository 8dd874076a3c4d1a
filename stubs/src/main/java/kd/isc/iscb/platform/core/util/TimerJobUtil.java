// Stand-in for the product core's TimerJobUtil: the bos_user row that runs a timer job, named by number or "name(number)".
package kd.isc.iscb.platform.core.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;

public class TimerJobUtil {
	private static final Pattern NAME_NUMBER = Pattern.compile(".*\\(([^()]+)\\)\\s*");

	private TimerJobUtil() {
	}

	/** The user's id, or null when the store has no such user. */
	public static Object getUserIdByNumber(String user) {
		String number = D.s(user);
		if (number == null) {
			return null;
		}
		Matcher m = NAME_NUMBER.matcher(number);
		if (m.matches()) {
			number = m.group(1).trim();
		}
		DynamicObject row = QueryServiceHelper.queryOne("bos_user", "id", new QFilter[] { new QFilter("number", "=", number) });
		return row == null ? null : row.getPkValue();
	}
}
