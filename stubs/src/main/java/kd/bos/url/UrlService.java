// Stand-in for the kd.bos platform's UrlService: the address of this server (setting ISC_DOMAIN_URL, else localhost).
package kd.bos.url;

import kd.bos.util.SystemProperties;

public class UrlService {
	public static String getDomainContextUrl() {
		String url = SystemProperties.getWithEnv("ISC_DOMAIN_URL");
		return url != null ? url : "http://localhost:8080/ierp";
	}
}
