// Stand-in for the kd.bos platform's ClickListener.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {
	default void click(EventObject evt) {
	}
}
