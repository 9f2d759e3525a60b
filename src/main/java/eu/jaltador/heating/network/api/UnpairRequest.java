/*
 * Sends an authenticated DELETE for one controller and turns the reply into an UnpairResp or an
 * ErrorResp for a listener. unpair builds the request, keeps the CID and the listener in fields,
 * and hands the request to BaseRequest.execute. onResponseReceived reads the stream and chooses
 * the parsed data. onPostExecute then picks the listener method. Both fields are read back when
 * the reply arrives, so they hold the values from the latest unpair call.
 */
package eu.jaltador.heating.network.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.api.BaseRequest;
import eu.jaltador.heating.api.Logger;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.UnpairResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

import java.io.IOException;

/**
 * Unpairs a controller from the cloud. The reply body is not parsed: success is reported as an
 * UnpairResp carrying the unpaired CID.
 */
public class UnpairRequest extends BaseRequest {

    public interface UnpairListener {
        void onSuccess(UnpairResp data);
        void onError(ErrorResp data);
    }

    private UnpairListener callback;
    private String cid;

    public UnpairRequest(Context context) {
        super(context);
    }

    public void setCallback(UnpairListener callback) {
        this.callback = callback;
    }

    public void unpair(String cid, UnpairListener callback) {
        // The CID goes into the path as given; for example, cid "A1" gives apiBaseUrl +
        // "/controllers/A1".
        HttpRequest req = new HttpRequest(AppConfig.apiBaseUrl + String.format("/controllers/%1$s", cid));
        req.setMethod("DELETE");
        req.setFollowRedirects(false);
        addSessionHeader(SharedPrefsHelper.getSessionToken(context), req);
        // Kept for onResponseReceived, which builds the success result from it instead of from the
        // reply.
        this.cid = cid;
        setCallback(callback);

        super.execute(req);
    }

    @Override
    protected boolean onResponseReceived(HttpResponse resp) throws IOException {
        super.onResponseReceived(resp);
        Logger.debug("onResponseReceived()");

        if (NetUtils.isSuccessful(resp)) {
            // The body is read and its content discarded, so only the status decides success here.
            NetUtils.readString(resp.getBodyStream());
            resp.setParsedData(new UnpairResp(cid));
        } else if (resp.getErrorStream() != null) {
            resp.setParsedData(ErrorResp.fromJson(NetUtils.readString(resp.getErrorStream())));
        } else {
            // With a failed status and no error stream, the result still has the UnpairResp class.
            // Only the status check in onPostExecute keeps it away from onSuccess.
            resp.setParsedData(new UnpairResp(BaseErrorResp.ERROR_REQUEST_FAILED, "Server replied with an empty response"));
        }
        return true;
    }

    @Override
    protected void onPostExecute(HttpResponse result) {
        super.onPostExecute(result);
        Logger.debug("onPostExecute called: " + result);

        if (callback != null) {
            // A network failure gives a generic error before the parsed data is looked at.
            if (NetUtils.isNetworkFailure(result))
                callback.onError(new ErrorResp("Unknown error"));
            else if (NetUtils.isSameClass(result.getParsedData(), UnpairResp.class) && result.getStatusCode() == 200) {
                // Success needs both the UnpairResp class and a status of exactly 200. Any other
                // status that isSuccessful accepts, such as 204, still goes to onError.
                callback.onSuccess((UnpairResp) result.getParsedData());
            } else callback.onError(toErrorResp(result.getParsedData()));
        }
    }
}
