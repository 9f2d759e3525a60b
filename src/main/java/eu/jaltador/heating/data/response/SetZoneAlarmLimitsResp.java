/*
 * Parses the reply to setting zone alarm limits into a status-only response and never returns
 * null.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

public class SetZoneAlarmLimitsResp extends BaseErrorResp {

	private static final long serialVersionUID = -2294397510995965085L;

	public SetZoneAlarmLimitsResp(){}
	
	public SetZoneAlarmLimitsResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}
		
	public static Object fromJson(String json){
		SetZoneAlarmLimitsResp resp = new GsonBuilder().create().fromJson(json, SetZoneAlarmLimitsResp.class);
		// Gson returns null for a null or empty string, and the replacement carries the
		// request-failed code.
		if(resp == null){
			resp = new SetZoneAlarmLimitsResp();
			resp.setStatusCode(ERROR_REQUEST_FAILED);
			resp.setMsg(EMPTY_RESPONSE_MSG);
		}	
		return resp;
	}	

}
