// Stand-in for the kd.bos platform's ServiceFactory: the platform's services by name; it lists those whose stand-ins exist here.
package kd.bos.service;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.id.IDService;
import kd.bos.url.UrlService;

public class ServiceFactory {
	private static final Map<String, Class<?>> SERVICES = new LinkedHashMap<>();
	static {
		SERVICES.put("IDService", IDService.class);
		SERVICES.put("UrlService", UrlService.class);
	}
}
