/*
 * Shared base for the server reply types: a status code and a message that subclasses set in their
 * constructors and that Gson fills from "statusCode" and "msg" keys, plus the codes and messages
 * used when a reply cannot be read.
 */
package eu.jaltador.heating.data.response;

import java.io.Serializable;

public abstract class BaseErrorResp implements Serializable {

    private static final long serialVersionUID = 6446630276726236414L;
    public static int STATUS_CODE_SUCCESSFUL = 200;
    /**
     * Status given to the fallback replies built when Gson yields nothing.
     */
    public static final int ERROR_REQUEST_FAILED = 1000;
    /**
     * Used instead of 1000 by the pairing and email-notification fallbacks.
     */
    public static final int ERROR_PAIRING_FAILED = 5;

    public static final String EMPTY_RESPONSE_MSG = "Server replied with an empty response";
    public static final String PAIRING_FAILED_MSG = "Pairing failed";
    public static final String REGISTER_PUSH_TOKEN_FAILED = "Register push token failed";

    public static final String UNKNOWN_ERROR_MSG = "Unknown error";

    public int statusCode;
    public String msg;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "BaseErrorResp{" +
                "message='" + msg + '\'' +
                ", code='" + statusCode + '\'' +
                '}';
    }
}
