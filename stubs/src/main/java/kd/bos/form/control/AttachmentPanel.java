// Stand-in for the kd.bos platform's AttachmentPanel: the files the user uploaded, each a map (name, url, ...), as its upload events carry them.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
	private final List<Map<String, Object>> attachments = new ArrayList<>();
	private final List<UploadListener> listeners = new ArrayList<>();

	public void addUploadListener(UploadListener listener) {
		listeners.add(listener);
	}

	public List<Map<String, Object>> getAttachmentData() {
		return new ArrayList<>(attachments);
	}

	public void remove(Map<String, Object> attachment) {
		attachments.remove(attachment);
		show("removed " + attachment.get("name"));
	}

	/** The user uploads files (their urls): the panel holds them, and the listeners are told of each file (a map: name, url). */
	public void upload(String... urls) {
		List<Map<String, Object>> added = new ArrayList<>();
		for (String url : urls) {
			Map<String, Object> a = new LinkedHashMap<>();
			a.put("name", url.substring(url.lastIndexOf('/') + 1));
			a.put("url", url);
			attachments.add(a);
			added.add(a);
		}
		for (UploadListener l : new ArrayList<>(listeners)) {
			l.afterUpload(new UploadEvent(this, added.toArray()));
		}
	}

	/** The user removes uploaded files (their urls): the panel drops them, and the listeners are told. */
	public void removeUploaded(String... urls) {
		List<Map<String, Object>> removed = new ArrayList<>();
		for (String url : urls) {
			for (Map<String, Object> a : new ArrayList<>(attachments)) {
				if (url.equals(a.get("url"))) {
					attachments.remove(a);
					removed.add(a);
				}
			}
		}
		for (UploadListener l : new ArrayList<>(listeners)) {
			l.afterRemove(new UploadEvent(this, removed.toArray()));
		}
	}
}
