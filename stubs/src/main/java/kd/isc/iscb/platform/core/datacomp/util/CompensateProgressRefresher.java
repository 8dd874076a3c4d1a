// Stand-in for the product core's CompensateProgressRefresher: reports a data compensation's progress into the
// page cache of the progress form (progress, totalCount, sucCount, errCount, state), which its progress bar reads.
package kd.isc.iscb.platform.core.datacomp.util;

import kd.bos.form.IPageCache;
import kd.bos.mvc.cache.PageCache;

public class CompensateProgressRefresher implements IProgressRefresher {
	private final IPageCache cache;

	public CompensateProgressRefresher(String pageId) {
		this.cache = new PageCache(pageId);
	}

	@Override
	public void refresh(int progress, int total, int success, int failed, String state) {
		cache.put("progress", String.valueOf(progress));
		cache.put("totalCount", String.valueOf(total));
		cache.put("sucCount", String.valueOf(success));
		cache.put("errCount", String.valueOf(failed));
		cache.put("state", state);
	}
}
