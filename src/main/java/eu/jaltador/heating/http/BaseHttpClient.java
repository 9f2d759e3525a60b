package eu.jaltador.heating.http;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.message.BasicNameValuePair;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.api.Logger;

public class BaseHttpClient
{
    protected final Context context;

    public boolean debugLogging = AppConfig.debugBuild;

    /**
     * Volatile so that a cancel set on another thread is seen by the request thread at its next
     * throwIfCanceled check.
     */
    protected volatile boolean canceled = false;

    protected Logger log = Logger.getLogger(this);

    public BaseHttpClient(Context context) {
        this.context = context;
        configureKeepAlive();
    }

    /**
     * Disables HTTP keep-alive on devices older than Android 2.2 (Froyo).
     */
    private void configureKeepAlive() {
        // http.keepAlive is a process-wide system property, so this affects every connection in
        // the app, not just this client.
        if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Retrieves the amount of retries this request should have, depending on the exception
     * thrown by the connection, and how many times the request was retried until now.
     * <p/>
     * By default, the retry count configured on the request is returned
     *
     * @param retries           number of retries that have been made until now
     * @param request       the request upon which the retry is being made
     * @param exception   exception that was thrown by the last retry
     * @return number of retries to be done for this request
     */
    protected int getRetryCount(final int retries, final HttpRequest request, final IOException exception) {
        log.debug("getRetryCount for " + exception + " is " + request.getRetryCount());
        // The loop retries while the attempt index is below this value, so a count of 2 gives 3
        // attempts: indexes 0, 1 and 2.
        return request.getRetryCount();
    }

    /**
     * Retrieves the delay that should pass between the failure of the initial request
     * to the next retry, depending on the exception thrown by the connection, and how
     * many times the request was retried until now.
     * <p/>
     * By default, the delay configured on the request is returned
     *
     * @param retries           number of retries that have been made until now
     * @param totalRetries      total number of retries made for this request
     * @param request       the request upon which the retry is being made
     * @param exception   exception that was thrown by the last retry
     * @return delay in milliseconds before the next retry
     */
    protected long getRetryDelay(final int retries, final int totalRetries, final HttpRequest request, final IOException exception) {
        // The returned value is slept, in milliseconds, before each retry.
        return request.getRetryDelay();
    }

    /**
     * An invocation of this method blocks until a {@link HttpResponse} is available back
     * from the server.
     * <p/>
     * Failed requests are retried as often as {@link #getRetryCount} allows, unless
     * the request is canceled. Errors are reported inside the returned {@link HttpResponse}.
     * <p/>
     * This method should be invoked from a background thread, and
     * not from the UI thread.
     *
     * @param request a {@link HttpRequest} object containing the data needed for performing the request
     * @return {@link HttpResponse} object containing all of the data
     *         returned from the server, or null if no request was performed
     */
    protected HttpResponse performRequest(final HttpRequest request) {
        // A null request returns null without touching the network; executeAsync still delivers
        // that null to onAsyncResponse.
        if (request != null) {
            // Here we retry, if needed, failed requests
            for (int x = 0; ; x++) {
                HttpURLConnection urlConnection = null;
                OutputStream postStream = null;
                // Configuring the network request first
                try {
                    // A cancel surfaces as an IOException, so it takes the IOException branch,
                    // where the canceled flag blocks any retry.
                    throwIfCanceled();
                    URL u = new URL(request.getUrl());
                    urlConnection = (HttpURLConnection) u.openConnection();
                    urlConnection.setRequestMethod(request.getMethod());
                    // Adding timeouts
                    urlConnection.setConnectTimeout(request.getConnectTimeout());
                    urlConnection.setReadTimeout(request.getReadTimeout());
                    urlConnection.setDefaultUseCaches(request.getCacheEnabled());
                    urlConnection.setInstanceFollowRedirects(request.getFollowRedirects());
                    // A non-empty getContentType() is sent as Content-Type; a header of the same name
                    // in getHeaders() replaces it, as setRequestProperty overwrites.
                    if (!TextUtils.isEmpty(request.getContentType()))
                    {
                        urlConnection.setRequestProperty("Content-Type", request.getContentType());
                    }
                    // Letting subclasses configure the opened connection
                    HttpsURLConnection secureUrlConnection = null;
                    // Hooks run after timeouts and before headers and connect(), because request
                    // properties cannot be changed once connected.
                    if (urlConnection instanceof HttpsURLConnection){
                        secureUrlConnection = (HttpsURLConnection) urlConnection;
                        onSecureConnectionOpened(secureUrlConnection);
                        log.debug("blockingRequest: We are using a HttpsURLConnection");
                    }else{
                        log.debug("blockingRequest: We are using a HttpURLConnection");
                    }
                    onConnectionOpened(urlConnection);

                    // Taking care of adding desired headers
                    if (request.getHeaders() != null)
                        for (BasicNameValuePair nv : request.getHeaders()) {
                            urlConnection.setRequestProperty(nv.getName(), nv.getValue());
                            // Header values may carry credentials, so only the name is logged
                            log.debug("blockingRequest: Add header " + nv.getName());
                        }

                    if (request.getBodySource() != null) {
                        log.debug("blockingRequest: Request does output!");
                        urlConnection.setDoOutput(true);
                        // Chunked mode must be set before connect(); chunk length 0 asks for the
                        // default size and the body is not buffered to compute a length.
                        if (request.getKeepAlive())
                        {
                            urlConnection.setChunkedStreamingMode(0);
                            urlConnection.setRequestProperty("Transfer-Encoding", "chunked");
                        }
                    }
                    throwIfCanceled();
                    log.debug("blockingRequest:  Firing a " + request.getMethod() + " request to " + request.getUrl());
                    urlConnection.connect();

                    throwIfCanceled();
                    // Once connected, we might need to send some data
                    if (request.getBodySource() != null)
                    {
                        log.debug("blockingRequest:  Sending body object: " + request.getBodySource() + " to " + urlConnection.getURL());
                        // The body is written after connect(); copyStream flushes the buffered
                        // stream, and skips silently if no output stream could be opened.
                        postStream = openOutputStream(urlConnection);
                        NetUtils.copyStream(request.getBodySource().openStream(), postStream);
                    }

                    // Checking for cookies, the subclass is notified even if there are none
                    List<String> cookies = NetUtils.getCookies(urlConnection);
                    // Reading headers waits for the response; the hook gets null when there are no
                    // Set-Cookie headers.
                    onCookiesReceived(cookies);

                    // And finally extracting the data
                    HttpResponse resp = new HttpResponse(openInputStream(urlConnection), openErrorStream(urlConnection), urlConnection
                            .getResponseCode(), urlConnection.getResponseMessage(), null);
                    // The request's data object and tag are copied onto every response, including
                    // the exception responses below, so callers can match them.
                    resp.setParsedData(request.getDataObject());
                    resp.setDataObject(request.getTag());
                    if(secureUrlConnection != null)
                    {
                        log.debug("blockingRequest: secureUrlConnection CipherSuite: "+ secureUrlConnection.getCipherSuite() + " for "+urlConnection.getURL());
                    }
                    if(!request.getFollowRedirects()){
                        // Only a 302 is offered to onRedirectReceived; other 3xx codes go straight
                        // to onResponseReceived. Returning false turns into a retry.
                        if (resp.getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP && !onRedirectReceived(urlConnection, request, resp)){
                            throw new RetryException("onRedirectReceived asks for a retry!");
                        }
                    }
                    if (!onResponseReceived(resp)){
                        // RetryException is an IOException, so it enters the retry branch and is
                        // bounded by getRetryCount like network errors.
                        throw new RetryException("onResponseReceived asks for a retry!");
                    }
                    disconnectAndClose(urlConnection);
                    closeRequestBody(request);
                    return resp;
                } catch (IOException exception) {
                	log.warn("blockingRequest - Got an IOException", exception);
                    disconnectAndClose(urlConnection);
                    // The body source is closed after every failed attempt, and the next attempt
                    // calls openStream() on it again, so it must support reopening.
                    closeRequestBody(request);

                    // Seems like we need to parse an exception. To discover if we have
                    // a retry to do.
                    int retry = getRetryCount(x, request, exception);
                    // Retry only while attempts remain and the request is not canceled; otherwise
                    // the exception is returned inside a response.
                    if (x < retry && !canceled == true) {
                        // Now retry our request
                        try {
                            // We sleep for a specified time
                            Thread.sleep(getRetryDelay(x, retry, request, exception));
                        } catch (InterruptedException e) {
                            log.error("blockingRequest", e);
                        }

                    } else {
                        HttpResponse httpResp = new HttpResponse(exception);
                        httpResp.setParsedData(request.getDataObject());
                        httpResp.setDataObject(request.getTag());
                        // Right now we have only an exception
                        return httpResp;
                    }
                } catch (IllegalStateException e) {
                    // Non-IO failures end the loop at once with no retry.
                    log.error("blockingRequest", e);
                    disconnectAndClose(urlConnection);
                    closeRequestBody(request);
                    HttpResponse httpResp = new HttpResponse(e);
                    httpResp.setParsedData(request.getDataObject());
                    httpResp.setDataObject(request.getTag());
                    // Right now we have only an exception
                    return httpResp;
                } catch (NullPointerException e) {
                    log.error("blockingRequest", e);
                    disconnectAndClose(urlConnection);
                    closeRequestBody(request);
                    HttpResponse httpResp = new HttpResponse(e);
                    httpResp.setParsedData(request.getDataObject());
                    httpResp.setDataObject(request.getTag());
                    return httpResp;
                } catch (Exception e){
                    log.error("blockingRequest", e);
                    disconnectAndClose(urlConnection);
                    closeRequestBody(request);
                    HttpResponse httpResp = new HttpResponse(e);
                    httpResp.setParsedData(request.getDataObject());
                    httpResp.setDataObject(request.getTag());
                    // Right now we have only an exception
                    return httpResp;
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Throws IOException rather than a runtime exception so cancellation uses the same exit as
     * network errors.
     */
    private void throwIfCanceled() throws IOException {
        if (canceled) {
            throw new IOException("Request was canceled!");
        }
    }

    private void disconnectAndClose(HttpURLConnection urlConnection)
    {
        if (urlConnection != null){
            try
            {
                // Each stream is fetched again from the connection and closed; failures to open
                // give null, which closeQuietly ignores.
                NetUtils.closeQuietly(openInputStream(urlConnection));
                NetUtils.closeQuietly(openErrorStream(urlConnection));
                NetUtils.closeQuietly(openOutputStream(urlConnection));
                urlConnection.disconnect();
            } catch (Exception e)
            {
                log.warn("disconnectAndCloseStreams", e);
            }
        }
    }

    private InputStream openInputStream(HttpURLConnection conn) {
        InputStream ret = null;
        // doInput is true by default. getInputStream throws for status 400 and above; that
        // exception is swallowed, so such responses carry a null body stream and their content
        // comes through the error stream.
        if (conn != null && conn.getDoInput()) {
            try {
                if (conn.getInputStream() != null)
                    ret = new BufferedInputStream(conn.getInputStream());
            } catch (Exception e) {
            }
        }
        return ret;
    }

    private void closeRequestBody(HttpRequest request){
        if(request != null && request.getBodySource() != null)
        {
            NetUtils.closeQuietly(request.getBodySource());
        }
    }

    private OutputStream openOutputStream(HttpURLConnection conn) {
        OutputStream ret = null;
        // doOutput is set only when the request has a body, so bodiless requests never open an
        // output stream.
        if (conn != null && conn.getDoOutput()) {
            try {
                if (conn.getOutputStream() != null)
                    ret = new BufferedOutputStream(conn.getOutputStream());
            } catch (Exception e) {
            }
        }
        return ret;
    }

    private InputStream openErrorStream(HttpURLConnection conn) {
        InputStream ret = null;
        if (conn != null) {
            try {
                // getErrorStream is null unless the server answered with an error status and sent
                // a body.
                if (conn.getErrorStream() != null)
                    ret = new BufferedInputStream(conn.getErrorStream());
            } catch (Exception e) {
            }
        }
        return ret;
    }

    /**
     * This method should be overridden if a subclass wants to be
     * notified upon the creation and configuration of the {@link HttpURLConnection}.
     * It is invoked after the timeouts are set and before the headers are added
     * and the connection is connected
     *
     * @param conn {@link HttpURLConnection} that was opened
     */
    protected void onConnectionOpened(HttpURLConnection conn) {
        // We don't do nothing here
    }

    /**
     * This method should be overridden if a subclass wants to be
     * notified upon the creation and configuration of the {@link HttpURLConnection}.
     * It is invoked before the response is analysed and only if it is a {@link HttpsURLConnection}
     *
     * @param conn {@link HttpsURLConnection} that was opened
     */
    protected void onSecureConnectionOpened(HttpsURLConnection conn) {
        // We don't do nothing here
    }

    /**
     * This method should be overridden if a subclass wants to be
     * notified every time a response is received. As this is called in the background thread,
     * it cannot perform any UI operations.
     * <p/>
     * If false is returned, the request is treated as failed and retried if retries are left.
     *
     * @param response {@link HttpResponse} object containing the response
     * @return true if the response was handled
     */
    protected boolean onResponseReceived(HttpResponse response) throws IOException {
        // Logging reads the stream, so bufferResponseBody replaces it with a copy the caller can
        // still read. Only the first matching branch logs.
        if (debugLogging && response.getBodyStream() != null)
        {
            log.debug("onResponseReceived with statusCode " + response.getStatusCode() + " and statusMessage: "+response.getStatusMessage()+" and with content:");
            log.debug(new String(NetUtils.bufferResponseBody(response)));
        }else if(debugLogging && response.getErrorStream() != null){
            log.warn("onResponseReceived with statusCode " + response.getStatusCode() + " and statusMessage: "+response.getStatusMessage()+" and with error content:");
            log.warn(new String(NetUtils.bufferErrorBody(response)));
        }else if(debugLogging){
            log.debug("onResponseReceived with statusCode " + response.getStatusCode() + " and statusMessage: "+response.getStatusMessage()+" and with no content");
        }
        return true;
    }

    /**
     * This method should be overridden if a subclass wants to be notified via callback when
     * any cookies are received in a response.
     *
     * @param cookies - a list of received cookies, or null if there are none
     */
    protected void onCookiesReceived(List<String> cookies) {
        // We don't do anything here
    }

    /**
     * This method should be overridden if a subclass wants to be notified via callback when
     * a redirect is received in a response.
     *
     * @param urlConnection that was opened
     * @param request   the request upon which the retry is being made
     * @param resp          the {@link HttpResponse} you received
     * @return true if the subclass wants to perform a redirect request
     */
    protected boolean onRedirectReceived(HttpURLConnection urlConnection, HttpRequest request, HttpResponse resp) {
        // by default, we just follow the redirect request
        return true;
    }

    /**
     * Performs the request on a new background thread and reports
     * the response on the UI thread
     *
     * @param request the Requests to be sent to the server
     */
    protected void executeAsync(final HttpRequest request) {
        log.debug("execute request: "+request);
        
        // Bound to the main looper, so onAsyncResponse runs on the UI thread whichever thread
        // called executeAsync.
        Handler handler = new Handler(Looper.getMainLooper());
        // Each call starts a new thread; concurrent calls on one client share the canceled flag.
        new Thread(new Runnable() {
            @Override
            public void run() {
            	// Both the Java and the Android thread priorities are lowered so request work
            	// yields to the UI thread.
            	Thread.currentThread().setPriority(Thread.MIN_PRIORITY);
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                final HttpResponse resp = performRequest(request);

                if(resp == null){
                	log.debug("resp == null");
                }else{
                	log.debug("resp != null");
                }
                
                handler.post(new Runnable() {          
                    @Override
                    public void run() {
                        // Posted even when resp is null, so the hook must handle null.
                        onAsyncResponse(resp);
                    }
                });
            }
        }).start();       
    }

    /**
     * Subclasses should implement this method for callback of request completion,
     * this will be called from UI thread
     *
     * @param response the parsed response
     */
    protected void onAsyncResponse(HttpResponse response) {

    }

    /**
     * Extends IOException so that hook-requested retries share the IOException retry path in
     * performRequest.
     */
    protected static class RetryException extends IOException {
        public RetryException(String detailMessage) {
            super(detailMessage);
        }
    }
	
}
