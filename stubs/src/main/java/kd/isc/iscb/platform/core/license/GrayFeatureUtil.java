// Stand-in for the product core's GrayFeatureUtil: licences of gray-released features. The environment sign is worked
// out from this server; no key verifies here (the vendor's signing key is not), so no gray feature is ever licensed.
package kd.isc.iscb.platform.core.license;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import kd.bos.instance.Instance;
import kd.bos.url.UrlService;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class GrayFeatureUtil {
	/** The sign of this environment for a feature: a digest of the server's address, its cluster and the feature. */
	public static String generateEnvSign(String featureNumber) {
		checkNumber(featureNumber);
		try {
			byte[] d = MessageDigest.getInstance("SHA-256").digest((UrlService.getDomainContextUrl() + '|'
					+ Instance.getClusterName() + '|' + featureNumber).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < 12; i++) {
				sb.append(String.format("%02X", d[i]));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IscBizException(e);
		}
	}

	/** Verifies the key for this environment and keeps it; returns its deadline. No key verifies here. */
	public static Date saveLicense(String featureNumber, String licenseContent) {
		checkNumber(featureNumber);
		if (StringUtil.isEmpty(licenseContent == null ? null : licenseContent.trim())) {
			throw new IscBizException("请输入灰度特性许可密钥。");
		}
		throw new IscBizException(String.format("许可密钥验证不通过：不是特性(%s)在本环境(环境特征码 %s)的有效密钥。",
				featureNumber, generateEnvSign(featureNumber)));
	}

	public static void checkLicenseState(String featureNumber) {
		checkNumber(featureNumber);
		throw new IscBizException(String.format("灰度特性(%s)在当前环境没有许可或许可已过期。", featureNumber));
	}

	/** Reads the licences again from the licence server. */
	public static void refreshLicenseState(String featureNumber) {
		checkNumber(featureNumber);
		LicenseCache.refreshTenant();
	}

	private static void checkNumber(String featureNumber) {
		if (StringUtil.isEmpty(featureNumber)) {
			throw new IscBizException("缺少灰度特性编码。");
		}
	}
}
