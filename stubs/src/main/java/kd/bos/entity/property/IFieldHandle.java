// Stand-in for the kd.bos platform's IFieldHandle: a property that is a field of a form.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.LocaleString;

public interface IFieldHandle {
	LocaleString getDisplayName();
}
