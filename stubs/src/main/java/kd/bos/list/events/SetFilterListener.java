// Stand-in for the kd.bos platform's SetFilterListener.
package kd.bos.list.events;

public interface SetFilterListener {
	void setFilter(SetFilterEvent event);
}
