package eu.jaltador.heating.http;

import android.text.TextUtils;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * Task describing a generic HTTP(S) request with some extra configuration
 * parameters.
 */
public class HttpRequest {

	// provides the url address for the request
	protected String url;

	// provides the method for the request
	protected String method;

	// provides the retry count for the task
	protected int retryCount;

	// provides the connection timeout
	protected int connectTimeout;

	// provides the read timeout for reading from stream
	protected int readTimeout;

	// provides the delay in milliseconds before a retry
	protected int retryDelay;

	// a byte source for streaming the body of the request
	private BodySource bodySource;

	// a list of base name-value pair headers
	private ArrayList<BasicNameValuePair> headers;

	// provides the Content-Type of the request
	private String contentType;
	// flag telling whether HTTP cache is enabled for this request
	private boolean cacheEnabled;
	// flag telling whether HTTP redirects should be followed
	private boolean followRedirects;
	// flag telling if the user of the request wishes to keep the connection
	// alive
	private boolean keepAlive;
	// provides a bookkeeping opaque object for task requester
	private Object tag;
	// provides the associated data object for the request
	private Object dataObject;

	/**
	 * Shorthand for a GET request with the defaults set by the two-argument constructor.
	 */
	public HttpRequest(String url) {
		this(url, "GET");
	}

	/**
	 * Defaults are 3 retries, connect timeout 10000 and read timeout 30000, with caching off,
	 * redirects followed and keep-alive off. Body, headers, tag and data object stay null until
	 * set.
	 */
	public HttpRequest(String url, String method) {
		this.url = url;
		this.method = method;
		retryCount = 3;
		connectTimeout = 10000;
		readTimeout = 30000;
		retryDelay = 3123;

		cacheEnabled = false;
		followRedirects = true;
		keepAlive = false;
		contentType = null;
	}

	public BodySource getBodySource() {
		return bodySource;
	}

	public void setBodySource(BodySource bodySource) {
		this.bodySource = bodySource;
	}

	// expose basic setters
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * The list is created on first use, so getHeaders returns null until a header is added.
	 * Repeated names are kept as separate entries, in insertion order.
	 */
	public void addHeader(String headerName, String headerValue) {
		if (headers == null) {
			headers = new ArrayList<BasicNameValuePair>();
		}
		headers.add(new BasicNameValuePair(headerName, headerValue));
	}

	public void setFollowRedirects(boolean followRedirects) {
		this.followRedirects = followRedirects;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getMethod() {
		return this.method;
	}

	/**
	 * A null or empty body clears any earlier body source instead of wrapping empty text, which
	 * StringBody would refuse when opened.
	 */
	public void setBody(String body) {
		if (TextUtils.isEmpty(body)) {
			setBodySource(null);
		} else {
			setBodySource(new StringBody(body));
		}
	}

	// provide the getters
	public String getUrl() {
		return this.url;
	}

	public int getReadTimeout() {
		return this.readTimeout;
	}

	public int getConnectTimeout() {
		return this.connectTimeout;
	}

	public int getRetryDelay() {
		return this.retryDelay;
	}

	public Object getDataObject() {
		return this.dataObject;
	}

	public String getContentType() {
		return this.contentType;
	}

	/**
	 * Returns the live list, not a copy, and null if no header was ever added.
	 */
	public ArrayList<BasicNameValuePair> getHeaders() {
		return this.headers;
	}

	// provides a method for determining whether the request may use HTTP
	// caching
	public boolean getCacheEnabled() {
		return this.cacheEnabled;
	}

	// provides a method for finding if the request allows HTTP redirects
	public boolean getFollowRedirects() {
		return this.followRedirects;
	}

	// provides a method for finding if the request allows to use persistent
	// HTTP connections
	public boolean getKeepAlive() {
		return this.keepAlive;
	}

	// returns the tag object
	public Object getTag() {
		return this.tag;
	}

	@Override
	public String toString() {
		// Only url, method and data object are printed; headers and body are left out.
		return this.getClass().getSimpleName() + " with url: " + this.url
				+ ", method: " + this.method + ", dataobject: "
				+ this.dataObject;
	}

}
