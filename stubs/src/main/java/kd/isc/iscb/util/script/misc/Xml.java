// Stand-in for the product core's Xml: escaping text for XML and HTML.
package kd.isc.iscb.util.script.misc;

public final class Xml {
	private Xml() {
	}

	/** The text with &amp; &lt; &gt; &quot; &#39; escaped; null gives "". */
	public static String escape(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length() + 16);
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
