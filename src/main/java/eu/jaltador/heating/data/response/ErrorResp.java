/*
 * Error reply from the server, decoded by Gson into message, type, slug, code and a list of error
 * objects, with tag and CID settable afterwards. The status and message accessors are redirected
 * to this class's own code and message fields.
 */
package eu.jaltador.heating.data.response;

import eu.jaltador.heating.api.Logger;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import eu.jaltador.heating.data.ErrorObject;

import java.util.ArrayList;

public class ErrorResp extends BaseErrorResp {

    private static final long serialVersionUID = 5163759056230427844L;

    /**
     * Gson fills message and code from the "message" and "code" keys; getStatusCode, setStatusCode
     * and setMsg read and write these, not the inherited statusCode and msg.
     */
    public String message;
    private String type;
    private String slug;
    public int code;
    private ArrayList<ErrorObject> errors;

    private String tag;
    private String CID;

    private static Logger log = Logger.getLogger(ErrorResp.class);


    /**
     * Stores the text in the inherited msg field, while setMsg and toString use message, so this
     * text does not show in toString.
     */
    public ErrorResp(String msg) {
        super();
        this.msg = msg;
    }

    /**
     * Starts from an empty-response object, so if a JsonSyntaxException occurs it is logged and
     * that object is returned; null or empty text also yields such an object. Its code stays 0 in
     * both cases.
     */
    public static ErrorResp fromJson(String data) {
        Gson gson = new GsonBuilder().create();
        ErrorResp errorResp = new ErrorResp(EMPTY_RESPONSE_MSG);
        try {
            errorResp = gson.fromJson(data, ErrorResp.class);
            if (errorResp == null) {
                errorResp = new ErrorResp(EMPTY_RESPONSE_MSG);
            }
        } catch (JsonSyntaxException e) {
            log.error("ErrorResp parse",e);
        }
        return errorResp;
    }

    @Override
    public int getStatusCode() {
        return code;
    }

    @Override
    public void setStatusCode(int statusCode) {
        this.code = statusCode;
    }

    @Override
    public void setMsg(String msg) {
        this.message = msg;
    }

    public ArrayList<ErrorObject> getErrors() {
        return errors;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getCID() {
        return CID;
    }

    public void setCID(String CID) {
        this.CID = CID;
    }

    @Override
    public String toString() {
        return "ErrorResp{" +
                "message='" + message + '\'' +
                ", type='" + type + '\'' +
                ", slug='" + slug + '\'' +
                ", code=" + code +
                ", errors=" + errors +
                ", tag='" + tag + '\'' +
                ", CID='" + CID + '\'' +
                '}';
    }
}
