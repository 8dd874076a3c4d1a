// Stand-in for the product core's MultiLangUtil: the text of a multi-language value in the current language.
package kd.isc.iscb.platform.core.util;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.lang.Lang;
import kd.isc.iscb.util.dt.D;

public class MultiLangUtil {
	private MultiLangUtil() {
	}

	/** A map by language ("zh_CN", ...) gives the current language's text, else the general one ("GLang"); plain values their text. */
	public static String getMultiLangValue(Object value) {
		if (value instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) value;
			String text = D.s(map.get(Lang.get().name()));
			return text != null ? text : D.s(map.get("GLang"));
		}
		if (value instanceof LocaleString) {
			return ((LocaleString) value).getLocaleValue();
		}
		return D.s(value);
	}
}
