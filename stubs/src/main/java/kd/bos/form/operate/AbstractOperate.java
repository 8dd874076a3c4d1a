// Stand-in for the kd.bos platform's AbstractOperate: an operation of a form, by key, on its entity.
package kd.bos.form.operate;

public class AbstractOperate {
	private String operateKey;
	private String entityId;

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public String getEntityId() {
		return entityId;
	}

	public void setEntityId(String entityId) {
		this.entityId = entityId;
	}
}
