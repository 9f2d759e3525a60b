/*
 * Parses the reply to a login into the session token and the user, falls back to a failure
 * response when Gson returns null, and logs the outcome at debug level.
 */
package eu.jaltador.heating.data.response;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.User;
import eu.jaltador.heating.api.Logger;

public class UserAuthenticatedResponse extends BaseErrorResp {
	
	private static final long serialVersionUID = -7743601280269995763L;
			
	private String token;
	private User user;
	
	public UserAuthenticatedResponse(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}

	public static UserAuthenticatedResponse fromJson(String json){
		// The json holds the token, so only its presence is logged
		Logger.getLogger("UserAuthenticatedResp").debug("json received: " + (json != null));
		// Gson returns null for a null or empty string, while malformed JSON makes it throw, and
		// that exception is not caught here.
		UserAuthenticatedResponse resp =  new GsonBuilder().create().fromJson(json, UserAuthenticatedResponse.class);
		if(resp == null){
			resp = new UserAuthenticatedResponse(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
		}		
		Logger.getLogger("UserAuthenticatedResp").debug("has token: "+resp.hasToken()+" user : "+resp.getUser());
		Logger.getLogger("UserAuthenticatedResp").debug("return resp: "+resp.toString());
		return resp;		
	}
	
	public String getToken() {
		return token;
	}
	
	public User getUser() {
		return user;
	}

	/**
	 * TextUtils.isEmpty treats null and an empty string alike, so either a missing token or an
	 * empty one gives false.
	 */
	public boolean hasToken(){
		return !TextUtils.isEmpty(token);
	}

}
