// Stand-in for the kd.bos platform's NewEntry: the operation that adds a row to an entry.
package kd.bos.form.operate;

public class NewEntry extends AbstractOperate {
	private String entryKey;

	/** The entry the operation adds a row to (in the metadata: "newentry:ENTRY"). */
	public String getEntryKey() {
		return entryKey;
	}

	public void setEntryKey(String entryKey) {
		this.entryKey = entryKey;
	}
}
