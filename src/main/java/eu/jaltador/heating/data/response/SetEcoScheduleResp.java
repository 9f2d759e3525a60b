/*
 * Parses the reply to setting an eco schedule into this type, returned as Object, with a failure
 * fallback when the body is null or empty.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

public class SetEcoScheduleResp extends BaseErrorResp {

	private static final long serialVersionUID = 5086375864606780164L;
	
	/**
	 * Gson matches keys by exact field name, so only a JSON key spelled Slot, with the capital S,
	 * fills this.
	 */
	private String Slot;
	
	public SetEcoScheduleResp(){}
	
	public SetEcoScheduleResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}
		
	public static Object fromJson(String json){
		SetEcoScheduleResp resp = new GsonBuilder().create().fromJson(json, SetEcoScheduleResp.class);
		if(resp == null){
			resp = new SetEcoScheduleResp();
			resp.setStatusCode(ERROR_REQUEST_FAILED);
			resp.setMsg(EMPTY_RESPONSE_MSG);
		}	
		return resp;
	}

	public String getSlot() {
		return Slot;
	}
	
}
