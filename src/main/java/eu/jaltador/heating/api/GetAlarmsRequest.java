/*
 * Retrieves the alarm list with a GET on /alarms and hands the result to a listener. getAlarms
 * attaches the session token, stores the listener and sends. onResponseReceived parses the body or
 * error stream into the response's parsed data, and onPostExecute checks that data and the status
 * code before calling onSuccess or onError.
 */
package eu.jaltador.heating.api;

import android.content.Context;

import eu.jaltador.heating.AppConfig;
import eu.jaltador.heating.data.response.BaseErrorResp;
import eu.jaltador.heating.data.response.ErrorResp;
import eu.jaltador.heating.data.response.GetAlarmsResp;
import eu.jaltador.heating.http.HttpRequest;
import eu.jaltador.heating.http.HttpResponse;
import eu.jaltador.heating.http.NetUtils;
import eu.jaltador.heating.util.SharedPrefsHelper;

public class GetAlarmsRequest extends BaseRequest {
  ////////////////////////////////////
  // Members
  ////////////////////////////////////
  private GetAlarmsListener callback;

  ////////////////////////////////////
  // Constructor
  ////////////////////////////////////
  public GetAlarmsRequest(Context context) {
    super(context);
  }

  public void getAlarms(GetAlarmsListener callback) {

    HttpRequest request = new HttpRequest(AppConfig.apiBaseUrl + "/alarms");

    request.setMethod("GET");
    request.setFollowRedirects(false);
    applySessionToken(SharedPrefsHelper.getSessionToken(context), request);
    // Stored before sending so onPostExecute can reach it; with a null listener the reply is
    // parsed but nobody is told.
    setCallback(callback);

    sendRequest(request);
  }

  @Override
  protected boolean onResponseReceived(HttpResponse response) {
    Logger.debug("onResponseReceiver GetAlarms: " + response);

    if (NetUtils.isSuccessful(response)) {
      String responseData = NetUtils.readString(response.getBodyStream());
      GetAlarmsResp parsedData = GetAlarmsResp.fromJson(responseData);
      response.setParsedData(parsedData);

    } else if (response.getErrorStream() != null) {
      String responseData = NetUtils.readString(response.getErrorStream());
      ErrorResp parsedData = ErrorResp.fromJson(responseData);
      response.setParsedData(parsedData);

    } else {
      // Used for a failed reply that has no error stream and carries ERROR_REQUEST_FAILED; being a
      // GetAlarmsResp it passes the class check, so only the status test can send it to onError.
      GetAlarmsResp parsedData = new GetAlarmsResp(BaseErrorResp.ERROR_REQUEST_FAILED, "");
      response.setParsedData(parsedData);
    }

    return true;
  }

  public void setCallback(GetAlarmsListener callback) {
    this.callback = callback;
  }

  @Override
  protected void onPostExecute(HttpResponse response) {
    super.onPostExecute(response);

    Logger.debug("onPostExecute called: " + response);
    if (callback != null) {
      if (NetUtils.isNetworkFailure(response)) {
        callback.onError(new ErrorResp("Unknown error"));
      } else {

        // onSuccess needs a non-null GetAlarmsResp and status exactly 200, so a different 2xx
        // status also goes to onError.
        if (!NetUtils.isSameClass(response.getParsedData(), GetAlarmsResp.class) ||
            response.getParsedData() == null ||
            response.getStatusCode() != 200) {
          callback.onError(toErrorResp(response.getParsedData()));

        } else {
          callback.onSuccess(((GetAlarmsResp) response.getParsedData()));

        }
      }
    }
  }

  ////////////////////////////////////
  // Inner classes
  ////////////////////////////////////
  public interface GetAlarmsListener {
    void onSuccess(GetAlarmsResp data);

    void onError(ErrorResp data);
  }
}
