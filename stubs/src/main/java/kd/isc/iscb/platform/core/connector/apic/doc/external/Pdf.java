// Stand-in for the product core's Pdf: a generated PDF document, by its path.
package kd.isc.iscb.platform.core.connector.apic.doc.external;

public class Pdf {
	private final String path;

	Pdf(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}
}
