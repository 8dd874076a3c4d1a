// Stand-in for the kd.bos platform's IDataEntityType.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityType {
	String getName();

	LocaleString getDisplayName();

	java.util.Map<String, ? extends IDataEntityProperty> getProperties();
}
