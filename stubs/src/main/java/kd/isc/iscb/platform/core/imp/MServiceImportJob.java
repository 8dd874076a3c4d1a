// Stand-in for the product core's MServiceImportJob: imports the preset micro-services packaged with the product
// (a class-path folder of resource files, as JarResourceImportJob).
package kd.isc.iscb.platform.core.imp;

public class MServiceImportJob extends JarResourceImportJob {
	public MServiceImportJob(String title, String path) {
		super(title, path);
	}
}
