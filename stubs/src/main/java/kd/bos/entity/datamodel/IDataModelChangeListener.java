// Stand-in for the kd.bos platform's IDataModelChangeListener: told of the changes of a form's data.
package kd.bos.entity.datamodel;

import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public interface IDataModelChangeListener {
	default void propertyChanged(PropertyChangedArgs e) {
	}

	default void afterAddRow(AfterAddRowEventArgs e) {
	}

	default void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
	}

	default void afterDeleteRow(AfterDeleteRowEventArgs e) {
	}
}
