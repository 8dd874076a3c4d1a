/*
 * Reads candidate keys from a form entry and checks that every one is a property name of the
 * target integration object. The first key that is not a property causes an IscBizException.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 集成方案设置的校验：目标集成对象的候选键须是该对象（isc_metadata_schema 的属性分录 prop_entryentity）的属性。
 */
public class DataCopyValidator {
	private final IDataModel model;

	/**
	 * Only the data model is kept; the plugin and view arguments are not stored.
	 */
	public DataCopyValidator(AbstractFormPlugin plugin, IDataModel model, IFormView view) {
		this.model = model;
	}

	/** 分录中填写的候选键（空行略过） */
	public List<String> getEntryCandidateKeys(String entryKey, String fieldKey) {
		List<String> keys = new ArrayList<>();
		for (DynamicObject row : model.getEntryEntity(entryKey)) {
			String key = D.s(row.get(fieldKey));
			// Rows whose field gives null are skipped, and duplicate keys are kept.
			if (key != null) {
				keys.add(key);
			}
		}
		return keys;
	}

	/** 校验候选键：每个候选键须是集成对象的属性，不符时抛出异常 */
	public void checkCandidateKey(long schemaId, List<String> keys) {
		// The object's prop_name values are collected into a set so each key lookup is constant
		// time. An empty key list passes without error.
		DynamicObject schema = MetaDataSchema.get(schemaId);
		Set<String> props = new HashSet<>();
		for (DynamicObject prop : schema.getDynamicObjectCollection("prop_entryentity")) {
			props.add(prop.getString("prop_name"));
		}
		for (String key : keys) {
			if (!props.contains(key)) {
				throw new IscBizException(String.format("候选键(%s)不是集成对象(%s)的属性", key, schema.getString("number")));
			}
		}
	}
}
