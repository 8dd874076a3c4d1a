/*
 * Encodes this system's domain URL for use as an OAuth redirect_uri, decodes a returned URL, and
 * reads a single parameter value out of a URL.
 */
package kd.isc.iscb.formplugin.dc.oauth;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.url.UrlService;

/**
 * 文档类连接OAuth认证的地址工具：授权回调地址（本系统域名）的编码、认证页返回地址的解码和参数读取
 */
public class OauthUtil {

	private OauthUtil() {
	}

	/**
	 * 授权回调地址redirect_uri：本系统的域名地址，已做URL编码
	 */
	public static String getEnDomainContextUrl() {
		return URLEncoder.encode(UrlService.getDomainContextUrl(), StandardCharsets.UTF_8);
	}

	/**
	 * 认证页跳转回的地址（URL编码），解码后返回
	 */
	public static String getDeDomainContextUrl(String url) {
		return url == null ? null : URLDecoder.decode(url, StandardCharsets.UTF_8);
	}

	/**
	 * 地址中参数的值：key为“参数名=”，取其后至下一个&amp;或#为止；没有该参数时返回null
	 */
	public static String getSubstringUrl(String key, String url) {
		if (url == null) {
			return null;
		}
		for (int at = url.indexOf(key); at >= 0; at = url.indexOf(key, at + 1)) {
			// A match counts only at the start or right after ?, & or #, so the key code= does not
			// match inside state_code=.
			if (at == 0 || "?&#".indexOf(url.charAt(at - 1)) >= 0) {
				int from = at + key.length();
				int end = from;
				// For example, the key code= in ?code=abc&state=1 gives abc, and a parameter at
				// the end runs to the end of the string.
				while (end < url.length() && url.charAt(end) != '&' && url.charAt(end) != '#') {
					end++;
				}
				return url.substring(from, end);
			}
		}
		return null;
	}
}
