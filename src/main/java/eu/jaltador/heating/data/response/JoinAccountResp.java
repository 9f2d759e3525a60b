/*
 * Reply to joining an account, carrying a controller object and a tag that the caller can set and
 * read.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.Controller;

public class JoinAccountResp extends BaseErrorResp {

    private static final long serialVersionUID = 7286516806859566099L;

    private String tag;

    private Controller controller;

    public JoinAccountResp(int statusCode, String msg) {
        this.msg = msg;
        this.statusCode = statusCode;
    }

    /**
     * A null Gson result becomes code 1000 with the empty-response message and a null controller.
     */
    public static JoinAccountResp fromJson(String json) {
        Gson gson = new GsonBuilder().create();
        JoinAccountResp resp = gson.fromJson(json, JoinAccountResp.class);
        if (resp == null) {
            resp = new JoinAccountResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public Controller getController() {
        return controller;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Prints no field at all, so it shows neither the controller nor the status.
     */
    @Override
    public String toString() {
        return "JoinAccountResp{" +
                '}';
    }
}
