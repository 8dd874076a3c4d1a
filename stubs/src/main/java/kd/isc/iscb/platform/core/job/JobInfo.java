// Stand-in for the product core's JobInfo: a job's id, title, owner, state (R running, S done, F failed) and progress.
package kd.isc.iscb.platform.core.job;

public class JobInfo {
	private final long id;
	private final String title;
	private final String ownerId;
	private String state = "R";
	private int progress;
	private String message;

	public JobInfo(long id, String title, String ownerId) {
		this.id = id;
		this.title = title;
		this.ownerId = ownerId;
	}

	public long getId() {
		return id;
	}

	public String getTitle() {
		return title;
	}

	public String getOwnerId() {
		return ownerId;
	}

	public String getState() {
		return state;
	}

	void setState(String state) {
		this.state = state;
	}

	public int getProgress() {
		return progress;
	}

	public String getMessage() {
		return message;
	}

	public void setProgress(int progress, String message) {
		this.progress = progress;
		this.message = message;
	}
}
