// Stand-in for the kd.bos platform's ShowType.
package kd.bos.form;

public enum ShowType {
	Modal, MainNewTabPage, NonModal, InCurrentForm, InContainer, NewWindow, Floating
}
