// Stand-in for the product core's AutoMapProcess: maps each property of the target integration object to the most similar unused one of the source.
package kd.isc.iscb.platform.core.mapping;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.mapping.bean.FieldMappingItem;
import kd.isc.iscb.platform.core.mapping.bean.PropertyModel;
import kd.isc.iscb.platform.core.mapping.util.PropertyUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Similar by name or label, with the algorithm named ("equals", "jaccard" on letter pairs, else edit distance), when
 * the similarity reaches the ratio; two entries map their own properties.
 */
public class AutoMapProcess {
	private static final int MAX_DEPTH = 5;
	private final long srcId;
	private final long tarId;
	private final String srcNamePrefix;
	private final String srcLabelPrefix;
	private final String tarNamePrefix;
	private final String tarLabelPrefix;
	private final String algorithm;
	private final double ratio;
	private int depth;

	public AutoMapProcess(long srcId, long tarId, String algorithm, double ratio) {
		this(srcId, tarId, "", "", "", "", algorithm, ratio);
	}

	public AutoMapProcess(long srcId, long tarId, String srcNamePrefix, String srcLabelPrefix, String tarNamePrefix,
			String tarLabelPrefix, String algorithm, double ratio) {
		this.srcId = srcId;
		this.tarId = tarId;
		this.srcNamePrefix = srcNamePrefix;
		this.srcLabelPrefix = srcLabelPrefix;
		this.tarNamePrefix = tarNamePrefix;
		this.tarLabelPrefix = tarLabelPrefix;
		this.algorithm = algorithm == null ? "" : algorithm.toLowerCase();
		this.ratio = ratio;
	}

	public List<FieldMappingItem> handle() {
		List<PropertyModel> src = properties(srcId, srcNamePrefix, srcLabelPrefix);
		List<PropertyModel> tar = properties(tarId, tarNamePrefix, tarLabelPrefix);
		Set<PropertyModel> used = new HashSet<>();
		List<FieldMappingItem> items = new ArrayList<>();
		for (PropertyModel t : tar) {
			PropertyModel best = null;
			double max = -1;
			for (PropertyModel s : src) {
				if (!used.contains(s) && s.isEntry() == t.isEntry()) {
					double sim = Math.max(similar(s.getName(), t.getName()), similar(s.getLabel(), t.getLabel()));
					if (sim > max) {
						max = sim;
						best = s;
					}
				}
			}
			if (best == null || max < ratio) {
				items.add(new FieldMappingItem(t, null, null));
				continue;
			}
			used.add(best);
			FieldMappingItem item = new FieldMappingItem(t, best, Math.round(max * 10000) / 10000.0);
			if (t.isEntry() && best.getMetaId() != null && t.getMetaId() != null && depth < MAX_DEPTH) {
				AutoMapProcess child = new AutoMapProcess(best.getMetaId(), t.getMetaId(), best.getFullname() + '.',
						best.getDetailedLabel() + '.', t.getFullname() + '.', t.getDetailedLabel() + '.', algorithm, ratio);
				child.depth = depth + 1;
				item.setChildMappingItems(child.handle());
			}
			items.add(item);
		}
		return items;
	}

	private static List<PropertyModel> properties(long metaId, String namePrefix, String labelPrefix) {
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(metaId, "isc_metadata_schema");
		if (meta == null) {
			throw new IscBizException("集成对象(" + metaId + ")不存在。");
		}
		long group = D.l(meta.get("group"));
		List<PropertyModel> list = new ArrayList<>();
		for (DynamicObject p : meta.getDynamicObjectCollection("prop_entryentity")) {
			long sub = "ENTRIES".equals(p.getString("data_type")) ? PropertyUtil.getMetaIdByNumber(group, p.getString("data_schema")) : 0;
			list.add(new PropertyModel(p, meta.getString("type"), namePrefix, labelPrefix, sub == 0 ? null : sub));
		}
		return list;
	}

	double similar(String a, String b) {
		if (a == null || b == null) {
			return 0;
		}
		String x = a.toLowerCase().replaceAll("[\\s_\\-]", "");
		String y = b.toLowerCase().replaceAll("[\\s_\\-]", "");
		if (x.isEmpty() || y.isEmpty()) {
			return 0;
		}
		if ("equals".equals(algorithm)) {
			return x.equals(y) ? 1 : 0;
		}
		if ("jaccard".equals(algorithm)) {
			Set<String> p = pairs(x);
			Set<String> q = pairs(y);
			Set<String> union = new HashSet<>(p);
			union.addAll(q);
			p.retainAll(q);
			return union.isEmpty() ? 0 : (double) p.size() / union.size();
		}
		int[] prev = new int[y.length() + 1];
		for (int j = 0; j <= y.length(); j++) {
			prev[j] = j;
		}
		for (int i = 1; i <= x.length(); i++) {
			int[] cur = new int[y.length() + 1];
			cur[0] = i;
			for (int j = 1; j <= y.length(); j++) {
				cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (x.charAt(i - 1) == y.charAt(j - 1) ? 0 : 1));
			}
			prev = cur;
		}
		return 1 - (double) prev[y.length()] / Math.max(x.length(), y.length());
	}

	private static Set<String> pairs(String s) {
		Set<String> set = new HashSet<>();
		for (int i = 0; i < s.length(); i++) {
			set.add(i + 1 < s.length() ? s.substring(i, i + 2) : s.substring(i));
		}
		return set;
	}
}
