// Stand-in for the kd.bos platform's HyperLinkClickListener.
package kd.bos.form.events;

public interface HyperLinkClickListener {
	void hyperLinkClick(HyperLinkClickEvent evt);
}
