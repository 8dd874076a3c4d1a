// Stand-in for the kd.bos platform's CustomControl: a custom control fed with data; its events reach the plug-ins' customEvent.
package kd.bos.ext.form.control;

import java.util.Map;

import kd.bos.form.control.Control;

public class CustomControl extends Control {
	private Map<String, Object> data;

	public void setData(Map<String, Object> data) {
		this.data = data;
		show("data=" + data);
	}

	public Map<String, Object> getData() {
		return data;
	}
}
