/*
 * Parses the reply to setting house alarm limits, which carries only the inherited status code and
 * message.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

public class SetHouseAlarmLimitsResp extends BaseErrorResp {
	
	private static final long serialVersionUID = 2686394841746717776L;

	public SetHouseAlarmLimitsResp(){}
	
	public SetHouseAlarmLimitsResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}
		
	public static Object fromJson(String json){
		SetHouseAlarmLimitsResp resp = new GsonBuilder().create().fromJson(json, SetHouseAlarmLimitsResp.class);
		// A null or empty body makes Gson return null, and the fallback keeps callers from
		// receiving null.
		if(resp == null){
			resp = new SetHouseAlarmLimitsResp();
			resp.setStatusCode(ERROR_REQUEST_FAILED);
			resp.setMsg(EMPTY_RESPONSE_MSG);
		}	
		return resp;
	}	

}
