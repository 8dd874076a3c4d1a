// Stand-in for the kd.bos platform's IDataStorage: the stored values of a row, by property.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface IDataStorage {
	Object getLocalValue(IDataEntityProperty property);
}
