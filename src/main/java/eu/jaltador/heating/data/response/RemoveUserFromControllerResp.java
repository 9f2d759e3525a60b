/*
 * Turns the server's JSON reply to a remove-user request into a response object and never returns
 * null: an absent reply becomes a failure response carrying the empty-response message.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

public class RemoveUserFromControllerResp extends BaseErrorResp {

	private static final long serialVersionUID = -5767985575683097781L;
	
	public RemoveUserFromControllerResp(){}
	
	public RemoveUserFromControllerResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}
	
	public static RemoveUserFromControllerResp fromJson(String json){
		RemoveUserFromControllerResp resp = new GsonBuilder().create().fromJson(json, RemoveUserFromControllerResp.class);
		// Gson returns null for a null or empty string, so that case is mapped to a failure
		// instead.
		if(resp == null){
			resp = new RemoveUserFromControllerResp();
			resp.setStatusCode(ERROR_REQUEST_FAILED);
			resp.setMsg(EMPTY_RESPONSE_MSG);
		}
		return resp;		
	}

}
