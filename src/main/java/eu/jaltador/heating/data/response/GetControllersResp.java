/*
 * Reply listing controllers, filled by Gson from a "controllers" array, with a tag that callers
 * can set and read back.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.Controller;

import java.util.ArrayList;

public class GetControllersResp extends BaseErrorResp {

    private static final long serialVersionUID = -3152390810651200718L;

    private ArrayList<Controller> controllers;
    private String tag;

    public GetControllersResp(int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
    }

    /**
     * Gson yields null for null or empty text; that case becomes code 1000 with the empty-response
     * message, and getControllers then returns null.
     */
    public static GetControllersResp fromJson(String data) {
        Gson gson = new GsonBuilder().create();
        GetControllersResp resp = gson.fromJson(data, GetControllersResp.class);
        if (resp == null) {
            resp = new GetControllersResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
        }
        return resp;
    }

    public ArrayList<Controller> getControllers() {
        return controllers;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Shows only the controller list.
     */
    @Override
    public String toString() {
        return "GetControllersResp{" +
                "controllers=" + controllers +
                '}';
    }
}
