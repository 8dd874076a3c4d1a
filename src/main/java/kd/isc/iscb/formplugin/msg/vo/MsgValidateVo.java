package kd.isc.iscb.formplugin.msg.vo;

import java.util.List;

/**
 * 消息接收人录入内容的校验结果：是否通过，通过时的手机号码，不通过时的错误信息
 */
public class MsgValidateVo {
	private final Boolean flag;
	private final List<String> phones;
	private final String errorMsg;

	/**
	 * 校验通过（或不通过）时的结果，带上校验出的手机号码
	 *
	 * @param flag   是否通过
	 * @param phones 手机号码
	 */
	public MsgValidateVo(Boolean flag, List<String> phones) {
		this.flag = flag;
		this.phones = phones;
		this.errorMsg = null;
	}

	/**
	 * 校验的结果，带上错误信息
	 *
	 * @param flag     是否通过
	 * @param errorMsg 错误信息
	 */
	public MsgValidateVo(Boolean flag, String errorMsg) {
		this.flag = flag;
		this.phones = null;
		this.errorMsg = errorMsg;
	}

	/**
	 * @return 是否通过校验
	 */
	public Boolean getFlag() {
		return flag;
	}

	/**
	 * @return 不通过时的错误信息
	 */
	public String getErrorMsg() {
		return errorMsg;
	}
}
