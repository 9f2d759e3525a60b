/*
 * Parses the reply to a social-network login, holding the session token and the user. An absent
 * body becomes a failure response built through the two-argument constructor.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.User;

public class SocialNetworkLoginResp extends BaseErrorResp{
	
	private static final long serialVersionUID = 172448049746195866L;
			
	private String token;
	private User user;	

	public SocialNetworkLoginResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}

	public static SocialNetworkLoginResp fromJson(String json){
		SocialNetworkLoginResp resp = new GsonBuilder().create().fromJson(json, SocialNetworkLoginResp.class);		
		if(resp == null){
			// This class has no no-argument constructor, so the fallback sets the code and message
			// in one call.
			resp = new SocialNetworkLoginResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
		}		
		return resp;		
	}
	
	public String getToken() {
		return token;
	}
	
	public User getUser() {
		return user;
	}
	
}
