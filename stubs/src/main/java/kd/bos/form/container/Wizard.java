// Stand-in for the kd.bos platform's Wizard: steps; the user moves to a step.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.StepEvent;
import kd.bos.form.control.events.WizardStepsListener;

public class Wizard extends Container {
	private final List<WizardStepsListener> listeners = new ArrayList<>();
	private int current;

	public void addWizardStepsListener(WizardStepsListener listener) {
		listeners.add(listener);
	}

	public int getCurrentStep() {
		return current;
	}

	public void setCurrentStep(int step) {
		current = step;
		show("step " + step);
	}

	/** The user moves to a step: the listeners are told. */
	public void step(int step) {
		current = step;
		for (WizardStepsListener l : new ArrayList<>(listeners)) {
			l.update(new StepEvent(this, step));
		}
	}
}
