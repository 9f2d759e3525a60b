/*
 * Parses the reply to a social-network registration, exposing the token and user the server
 * returns, or a failure response when Gson produces nothing.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

import eu.jaltador.heating.data.User;

public class SocialNetworkRegisterResp extends BaseErrorResp{
	
	private static final long serialVersionUID = -8942171717978066643L;
		
	/**
	 * Both this and user stay null on the fallback path, because only statusCode and msg are set
	 * there.
	 */
	private String token;
	private User user;	

	public SocialNetworkRegisterResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}
	
	public static SocialNetworkRegisterResp fromJson(String json){
		SocialNetworkRegisterResp resp = new GsonBuilder().create().fromJson(json, SocialNetworkRegisterResp.class);		
		if(resp == null){
			resp = new SocialNetworkRegisterResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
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
