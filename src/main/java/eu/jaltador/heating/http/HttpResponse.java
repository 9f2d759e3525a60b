package eu.jaltador.heating.http;

import java.io.InputStream;

/**
 * Task representing HTTP response. Contains streams to obtain the error or body
 * contents, as well as fields for additional information.
 */
public class HttpResponse {

	// provides the streams for the task
	protected InputStream bodyStream;
	protected InputStream errorStream;

	// provides the status code and message
	protected int statusCode;
	protected String statusMessage;

	// provides the carrier of the exception
	protected Exception exception;

	// opaque object for a user of the task
	private Object dataObject;
	// provides the parsed data
	protected Object parsedData;

	/**
	 * Either stream may be null. Parsed data starts as null and is filled in later by the
	 * request's onResponseReceived.
	 */
	public HttpResponse(InputStream stream, InputStream error, int code,
			String message, Exception e) {
		this.bodyStream = stream;
		this.errorStream = error;
		this.statusCode = code;
		this.statusMessage = message;
		this.exception = e;

		// will pass the parsed data at a later time
		this.parsedData = null;
	}

	/**
	 * Carries only the exception: no streams, status code -1 and no status message.
	 */
	public HttpResponse(Exception e) {
		this(null, null, -1, null, e);
	}

	public Object getParsedData() {
		return parsedData;
	}

	public void setBodyStream(InputStream bodyStream) {
		this.bodyStream = bodyStream;
	}

	public void setParsedData(Object parsedData) {
		this.parsedData = parsedData;
	}

	public InputStream getBodyStream() {
		return bodyStream;
	}

	public void setErrorStream(InputStream errorStream) {
		this.errorStream = errorStream;
	}

	public void setDataObject(Object dataObject) {
		this.dataObject = dataObject;
	}

	public InputStream getErrorStream() {
		return errorStream;
	}

	public Exception getException() {
		return exception;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusMessage() {
		return statusMessage;
	}

	public Object getDataObject() {
		return dataObject;
	}

	@Override
	public String toString() {
		// The printed "dataobject" is parsedData, not the dataObject field.
		return this.getClass().getSimpleName() + " with statusCode: "
				+ statusCode + ", statusMessage: " + statusMessage
				+ " and with a dataobject: " + parsedData;
	}

}
