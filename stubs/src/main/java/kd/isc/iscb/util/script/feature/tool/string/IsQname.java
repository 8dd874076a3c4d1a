// Stand-in for the product core's IsQname: whether a text is a qualified name: identifiers joined by dots.
package kd.isc.iscb.util.script.feature.tool.string;

public final class IsQname {
	private IsQname() {
	}

	public static boolean valid(String s) {
		if (s == null || s.isEmpty()) {
			return false;
		}
		for (String part : s.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) {
				return false;
			}
			for (int i = 1; i < part.length(); i++) {
				if (!Character.isJavaIdentifierPart(part.charAt(i))) {
					return false;
				}
			}
		}
		return true;
	}
}
