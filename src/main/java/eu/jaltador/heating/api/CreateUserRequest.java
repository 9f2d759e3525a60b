/*
 * Registers a new account in three steps. createUser builds a JSON POST to the users endpoint,
 * stores the callback and starts the request. onResponseReceived parses the body or the error body
 * into the response's parsed data. onPostExecute then calls onSuccess or onError from that data.
 * The callback is kept in a field, so a second createUser on the same instance replaces the
 * callback that the first reply would reach.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.UserRegisteredResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Create new user request
 */
public class CreateUserRequest extends BaseRequest {

    /**
     * Set just before the request starts. When it is null, the reply is parsed but reported to no
     * one.
     */
    private UserRegisteredCallback callback;

    public CreateUserRequest(Context context) {super(context);}

    private void setCallback(UserRegisteredCallback callback) {
        this.callback = callback;
    }

    /**
     * Posts the new-user fields to "/users" with default headers only, and no session token is
     * read. putOpt drops null values, so a null invitationCode sends no "invitation_code" key. The
     * boolean terms is always sent.
     */
    public void createUser(String email, String password, String passwordConfirmation, String firstname, String lastname, boolean terms, String invitationCode, UserRegisteredCallback callback) {

        HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + "/users");
        req.setMethod("POST");
        req.setFollowRedirects(false);
        addDefaultHeaders(req);

        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.putOpt("email", email);
            jsonObject.putOpt("password", password);
            jsonObject.putOpt("password_confirmation", passwordConfirmation);
            jsonObject.putOpt("firstname", firstname);
            jsonObject.putOpt("lastname", lastname);
            jsonObject.putOpt("terms", terms);
            jsonObject.putOpt("invitation_code", invitationCode);
        } catch (JSONException e) {
            Logger.debug("Failed to make json string");
            // On a JSON error nothing is sent and the callback is never called.
            return;
        }

        req.setBody(jsonObject.toString());
        // The body holds the password, so it is not logged
        Logger.debug("AuthenticateUser body set");
        // Stored only after the body is built, so a JSON failure leaves any earlier callback in
        // place.
        setCallback(callback);

        super.execute(req);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse resp) throws IOException {
        // The base handler runs first. Its return value is ignored, and this method always returns
        // true.
        super.onResponseReceived(resp);
        Logger.debug("onResponseReceived");

        if (NetUtils.isSuccessful(resp)) {
            // A successful reply parses the body stream as a UserRegisteredResp. A failed one with
            // an error stream parses that stream as an ErrorResp.
            resp.setParsedData(UserRegisteredResp.fromJson(NetUtils.readString(resp.getBodyStream())));
        } else if (resp.getErrorStream() != null) {
            resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
        } else {
            // Without an error stream, the reply becomes a UserRegisteredResp with code 1000 and
            // an empty message.
            resp.setParsedData(new UserRegisteredResp(BaseErrorResp.ERROR_REQUEST_FAILED, ""));
        }

        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        // The base onPostExecute is empty, so this call has no effect.
        super.onPostExecute(result);

        // A network failure gives a fixed "Unknown error". Otherwise a non-null UserRegisteredResp
        // with an email succeeds, and anything else, including the placeholder built without an
        // error stream, goes through toErrorResp.
        Logger.debug("onPostExecute");

        // Success requires hasEmail(). A UserRegisteredResp without an email goes to onError.
        if (callback != null) {

            // Pass the result to the callback

            if (NetUtils.isNetworkFailure(result))
                callback.onError(new ErrorResp("Unknown error"));
            else if (NetUtils.isSameClass(result.getParsedData(), UserRegisteredResp.class) && result.getParsedData() != null &&
                    ((UserRegisteredResp) result.getParsedData()).hasEmail())
                callback.onSuccess((UserRegisteredResp) result.getParsedData());
            else callback.onError(toErrorResp(result.getParsedData()));

        }
    }

    /**
     * When a callback is set, each reply reaches exactly one of these two methods.
     */
    public interface UserRegisteredCallback {

        void onSuccess(UserRegisteredResp response);
        void onError(ErrorResp error);

    }

}
