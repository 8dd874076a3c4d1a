// Stand-in for the kd.bos platform's WebApiContext: a web API request (url, query string, body).
package kd.bos.entity.api;

import java.util.Map;

public class WebApiContext {
	private String requestURL;
	private Map<String, Object> queryString;
	private Map<String, Object> data;

	public String getRequestURL() {
		return requestURL;
	}

	public void setRequestURL(String requestURL) {
		this.requestURL = requestURL;
	}

	public Map<String, Object> getQueryString() {
		return queryString;
	}

	public void setQueryString(Map<String, Object> queryString) {
		this.queryString = queryString;
	}

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
