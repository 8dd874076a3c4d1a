/*
 * Bean shape for an account-group response: a success flag, an error code and message, and a data
 * list. Each data entry holds a list of accounts, each with an enable flag plus account and group
 * ids and names. Every field has a plain getter and setter, and there is no other logic.
 */
package kd.isc.iscb.formplugin.dc.ext;

import java.util.List;

/**
 * 云星辰账套分组接口（/jdy/sys/accountGroup）的返回结果：success为true时data中为各分组的账套
 */
public class AccountGroupsResp {
	/**
	 * Nothing in this class ties success to data; any check that data is present belongs to the
	 * reader.
	 */
	private boolean success;
	private String errorCode;
	private String message;
	private List<DataDTO> data;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public List<DataDTO> getData() {
		return data;
	}

	public void setData(List<DataDTO> data) {
		this.data = data;
	}

	/**
	 * 一组账套
	 */
	public static class DataDTO {
		private List<AccountGroupsDTO> accountGroups;

		public List<AccountGroupsDTO> getAccountGroups() {
			return accountGroups;
		}

		public void setAccountGroups(List<AccountGroupsDTO> accountGroups) {
			this.accountGroups = accountGroups;
		}

		/**
		 * 一个账套：是否启用、账套id和名称、所属分组id和名称
		 */
		public static class AccountGroupsDTO {
			/**
			 * The flag is boxed, so a missing value stays null, and unboxing it to boolean would
			 * throw NullPointerException.
			 */
			private Boolean enable;
			private String accountId;
			private String accountName;
			private String groupId;
			private String groupName;

			public Boolean getEnable() {
				return enable;
			}

			public void setEnable(Boolean enable) {
				this.enable = enable;
			}

			public String getAccountId() {
				return accountId;
			}

			public void setAccountId(String accountId) {
				this.accountId = accountId;
			}

			public String getAccountName() {
				return accountName;
			}

			public void setAccountName(String accountName) {
				this.accountName = accountName;
			}

			public String getGroupId() {
				return groupId;
			}

			public void setGroupId(String groupId) {
				this.groupId = groupId;
			}

			public String getGroupName() {
				return groupName;
			}

			public void setGroupName(String groupName) {
				this.groupName = groupName;
			}
		}
	}
}
