// Stand-in for the product core's SolutionResourceImportJob: imports the preset solutions packaged with the product
// (class-path folder isc/iscb/solution: resource files, see JarResourceImportJob; solutions are saved as both entities).
package kd.isc.iscb.platform.core.solution;

import java.util.Map;

import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.platform.core.imp.JarResourceImportJob;
import kd.isc.iscb.util.dt.D;

public class SolutionResourceImportJob extends JarResourceImportJob {
	public SolutionResourceImportJob(String title) {
		super(title, "isc/iscb/solution");
	}

	@Override
	protected void importResource(Map<String, Object> resource) {
		String entity = D.s(resource.get("$entityname"));
		if (entity == null || SolutionUtil.HEAD.equals(entity) || SolutionUtil.FULL.equals(entity)) {
			SolutionUtil.saveSolution(resource);
		} else {
			FileResourceUtil.save(entity, resource);
		}
	}
}
