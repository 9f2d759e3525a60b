/*
 * Parses the reply to setting a timer and exposes the timer index the server echoes back, with a
 * failure fallback for an empty body.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

public class SetTimerResp extends BaseErrorResp {
	
	private static final long serialVersionUID = -6863422988218949023L;
	
	/**
	 * Matched to the JSON key Index with exact case, and left null on the fallback path.
	 */
	private String Index;
	
	public SetTimerResp(){}
	
	public SetTimerResp(String index, int statusCode, String msg){
		Index = index;
		this.statusCode = statusCode;
		this.msg = msg;
	}
	
	public static SetTimerResp fromJson(String json){
		SetTimerResp resp = new GsonBuilder().create().fromJson(json, SetTimerResp.class);		
		if(resp == null){
			resp = new SetTimerResp();
			resp.setStatusCode(ERROR_REQUEST_FAILED);
			resp.setMsg(EMPTY_RESPONSE_MSG);
		}		
		return resp;		
	}
	
	public String getIndex(){
		return Index;
	}
	
}
