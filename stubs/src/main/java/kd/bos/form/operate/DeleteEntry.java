// Stand-in for the kd.bos platform's DeleteEntry: the operation that deletes the selected rows of an entry.
package kd.bos.form.operate;

public class DeleteEntry extends AbstractOperate {
	private String entryKey;

	/** The entry whose selected rows the operation deletes (in the metadata: "deleteentry:ENTRY"). */
	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}
}
