// Stand-in for the product core's Json2: JSON text for people to read (indented, nulls kept, times as text).
package kd.isc.iscb.util.misc;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class Json2 {
	private Json2() {
	}

	public static String toString(Object value) {
		return JSON.toJSONStringWithDateFormat(value, "yyyy-MM-dd HH:mm:ss", SerializerFeature.PrettyFormat,
				SerializerFeature.WriteMapNullValue, SerializerFeature.DisableCircularReferenceDetect);
	}
}
