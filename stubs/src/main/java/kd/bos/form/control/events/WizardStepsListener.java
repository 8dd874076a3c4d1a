// Stand-in for the kd.bos platform's WizardStepsListener.
package kd.bos.form.control.events;

public interface WizardStepsListener {
	default void update(StepEvent evt) {
	}
}
