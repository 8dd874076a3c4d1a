/*
 * Bean for an account-list response: an int code, a message and a list of accounts, each with
 * dbId, name and domain, read and written through plain getters and setters.
 */
package kd.isc.iscb.formplugin.dc.ext;

import java.util.List;

/**
 * 精斗云云进销存账套列表接口（/jdyscm/service/list）的返回结果：code为0表示成功，items为账套
 */
public class YjxcAccountResp {
	/**
	 * A primitive int, so a missing code reads as 0, the same value the class comment gives for
	 * success.
	 */
	private int code;
	private String msg;
	private List<ItemsDTO> items;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public List<ItemsDTO> getItems() {
		return items;
	}

	public void setItems(List<ItemsDTO> items) {
		this.items = items;
	}

	/**
	 * 一个账套：账套id（dbId）、名称和所在域名
	 */
	public static class ItemsDTO {
		private String dbId;
		private String name;
		private String domain;

		public String getDbId() {
			return dbId;
		}

		public void setDbId(String dbId) {
			this.dbId = dbId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDomain() {
			return domain;
		}

		public void setDomain(String domain) {
			this.domain = domain;
		}
	}
}
