// Stand-in for the kd.bos platform's IDataModel: the data of a form, its fields and entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {
	Object getValue(String name);

	Object getValue(String name, int row);

	void setValue(String name, Object value);

	void setValue(String name, Object value, int row);

	DynamicObject getDataEntity();

	DynamicObject getDataEntity(boolean includeEntries);

	MainEntityType getDataEntityType();

	IDataEntityProperty getProperty(String name);

	DynamicObjectCollection getEntryEntity(String entry);

	DynamicObject getEntryRowEntity(String entry, int row);

	int getEntryRowCount(String entry);

	int getEntryCurrentRowIndex(String entry);

	void setEntryCurrentRowIndex(String entry, int row);

	int createNewEntryRow(String entry);

	int[] batchCreateNewEntryRow(String entry, int count);

	int[] batchCreateNewEntryRow(String entry, TableValueSetter values);

	int insertEntryRow(String entry, int row);

	void deleteEntryRow(String entry, int row);

	void deleteEntryData(String entry);

	void clearNoDataRow();

	void updateCache();

	void setDataChanged(boolean changed);

	boolean isDataLoaded();

	void beginInit();

	void endInit();
}
