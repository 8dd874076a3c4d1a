// Stand-in for the product core's PseudoBase64: text that the script editor sends Base64-encoded (standard or URL-safe alphabet, padding optional), decoded to UTF-8.
package kd.isc.iscb.util.script.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import kd.isc.iscb.util.except.IscBizException;

public final class PseudoBase64 {
	private PseudoBase64() {
	}

	public static String decode(String encoded) {
		if (encoded == null) {
			return null;
		}
		String s = encoded.replaceAll("\\s", "").replace('-', '+').replace('_', '/');
		while (s.length() % 4 != 0) {
			s += "=";
		}
		try {
			return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IscBizException("脚本内容编码无效：" + e.getMessage(), e);
		}
	}
}
