/*
 * Describes one error by numeric code, message, field and slug. Code and message have getters,
 * slug appears only in toString, and field is read nowhere in this class.
 */
package eu.jaltador.heating.data;

import java.io.Serializable;

public class ErrorObject implements Serializable{

    private static final long serialVersionUID = -3644897913175972466L;

    /**
     * Known code values that callers can compare getCode() against; for example, 2009 means
     * invalid credentials.
     */
    public static final int ERROR_CODE_USER_NOT_REGISTERED = 2026;
    public static final int ERROR_CODE_INVALID_CREDENTIALS = 2009;
    public static final int ERROR_CODE_INVALID_PASSWORD = 2019;

    private int code;
    private String message;
    private String field;
    private String slug;


    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorObject{" +
                "code=" + code +
                ", message='" + message + '\'' +
                ", slug='" + slug + '\'' +
                '}';
    }
}
