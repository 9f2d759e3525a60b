/*
 * Gives API requests their shared JSON headers and result routing. Subclasses build an
 * HttpRequest, add headers with addDefaultHeaders or one of the session-token helpers, and start
 * it with execute or sendRequest, which both call executeAsync. When the base client calls
 * onAsyncResponse, the response is passed to onPostExecute, which subclasses override to hand
 * parsed data to their callbacks. toErrorResp turns whatever parsed data a failed request left
 * into an ErrorResp.
 */
package eu.jaltador.heating.api;

import android.content.Context;
import android.text.TextUtils;

import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.http.BaseHttpClient;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;

/**
 * Base of the API requests: JSON headers, the session token header, and the asynchronous run of
 * {@link BaseHttpClient#executeAsync}, whose result comes back on the main thread through
 * {@link #onPostExecute(HttpResponse)}.
 */
public class BaseRequest extends BaseHttpClient {

    /** Header that carries the session token of the logged-in user. */
    public static final String SESSION_TOKEN_HEADER = "X-Session-Token";

    protected final Logger logger = Logger.getLogger(this);

    public BaseRequest(Context context) {
        super(context);
    }

    /**
     * Both headers declare a JSON body and a JSON reply, and every session helper below starts by
     * adding them.
     */
    protected void addDefaultHeaders(HttpRequest request) {
        request.addHeader("Content-Type", "application/json");
        request.addHeader("Accept", "application/json");
    }

    /**
     * Default headers plus the session token; an empty token (logged out) sends no token header.
     */
    protected void addSessionHeader(String sessionToken, HttpRequest request) {
        addDefaultHeaders(request);
        if (!TextUtils.isEmpty(sessionToken)) {
            request.addHeader(SESSION_TOKEN_HEADER, sessionToken);
        }
    }

    /**
     * Same effect as addSessionHeader and addSessionToken.
     */
    protected void applySessionToken(String sessionToken, HttpRequest request) {
        addSessionHeader(sessionToken, request);
    }

    protected void addSessionToken(String sessionToken, HttpRequest request) {
        addSessionHeader(sessionToken, request);
    }

    /**
     * execute and sendRequest both only call executeAsync and return without waiting for the
     * reply.
     */
    protected void execute(HttpRequest request) {
        executeAsync(request);
    }

    protected void sendRequest(HttpRequest request) {
        executeAsync(request);
    }

    @Override
    protected void onAsyncResponse(HttpResponse response) {
        onPostExecute(response);
    }

    /**
     * Called on the main thread with the response whose parsed data onResponseReceived has set.
     */
    protected void onPostExecute(HttpResponse response) {
    }

    /**
     * The parsed error of a failed request; a reply parsed as the success type (an empty or
     * missing body, or a status other than 200) becomes an ErrorResp with its status and message.
     */
    protected static ErrorResp toErrorResp(Object parsedData) {
        // An ErrorResp is returned as is. Any other value, null included, is wrapped in a new one.
        if (parsedData instanceof ErrorResp) {
            return (ErrorResp) parsedData;
        }
        // Example: a BaseErrorResp with msg m and status s gives ErrorResp(m) with status s. Null
        // or a non-BaseErrorResp gives UNKNOWN_ERROR_MSG with ERROR_REQUEST_FAILED.
        ErrorResp error = new ErrorResp(parsedData instanceof BaseErrorResp
                ? ((BaseErrorResp) parsedData).msg : BaseErrorResp.UNKNOWN_ERROR_MSG);
        error.setStatusCode(parsedData instanceof BaseErrorResp
                ? ((BaseErrorResp) parsedData).getStatusCode() : BaseErrorResp.ERROR_REQUEST_FAILED);
        return error;
    }
}
