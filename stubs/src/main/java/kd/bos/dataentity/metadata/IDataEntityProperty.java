// Stand-in for the kd.bos platform's IDataEntityProperty.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IDataEntityProperty {
	String getName();

	LocaleString getDisplayName();

	IDataEntityType getParent();
}
