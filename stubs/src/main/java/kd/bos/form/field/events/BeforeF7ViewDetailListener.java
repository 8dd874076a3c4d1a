// Stand-in for the kd.bos platform's BeforeF7ViewDetailListener.
package kd.bos.form.field.events;

public interface BeforeF7ViewDetailListener {
	void beforeF7ViewDetail(BeforeF7ViewDetailEvent evt);
}
