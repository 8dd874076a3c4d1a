// Stand-in for the product core's ImportDynamicObject: imports an uploaded file of rows of an entity, as the export writes them (a JSON array of rows: entries as arrays of rows, references as ids or {"id": ..}).
package kd.isc.iscb.platform.core.dts;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * A row keeps its id, replacing the stored row of that id.
 */
public class ImportDynamicObject {
	/** The attachment: its "url" (and "name"). */
	@SuppressWarnings("unchecked")
	public static void importSchema(Map<String, Object> attachment, String entityName) {
		if (entityName == null) {
			throw new IscBizException("没有指定导入的实体。");
		}
		Object data;
		try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(D.s(attachment.get("url")))) {
			data = Json.toObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException | RuntimeException e) {
			throw new IscBizException("文件(" + attachment.get("name") + ")不是可导入的数据文件：" + e.getMessage(), e);
		}
		if (!(data instanceof List)) {
			throw new IscBizException("文件(" + attachment.get("name") + ")中没有数据行。");
		}
		for (Object o : (List<Object>) data) {
			DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entityName);
			DynamicObjectUtil.fill(row, (Map<String, Object>) o);
			SaveServiceHelper.save(new DynamicObject[] { row });
		}
	}
}
