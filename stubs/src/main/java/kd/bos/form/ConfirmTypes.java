// Stand-in for the kd.bos platform's ConfirmTypes.
package kd.bos.form;

public enum ConfirmTypes {
	Default, Save, Delete, Wait, Fail
}
