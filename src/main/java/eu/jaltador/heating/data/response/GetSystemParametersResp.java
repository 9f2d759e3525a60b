/*
 * Reply holding the system parameters object, which Gson reads from a capitalised "Parameters"
 * key, and a tag that callers can set and read.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.SystemParameters;

public class GetSystemParametersResp extends BaseErrorResp {

    private static final long serialVersionUID = 937320569576342088L;

    private SystemParameters Parameters;
    private String tag;

    public GetSystemParametersResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * A null Gson result, for null or empty text, becomes code 1000 with the empty-response
     * message and null parameters; malformed JSON throws JsonSyntaxException.
     */
    public static GetSystemParametersResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        GetSystemParametersResp resp = gson.fromJson(json, GetSystemParametersResp.class);
        if (resp == null) {
            resp = new GetSystemParametersResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public SystemParameters getParameters() {
        return Parameters;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Leaves out the status code and the message.
     */
    @Override
    public String toString() {
        return "GetSystemParametersResp{" +
                "Parameters=" + Parameters +
                ", tag='" + tag + '\'' +
                '}';
    }
}
