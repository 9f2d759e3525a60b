/*
 * Parses the reply to marking an alarm as read, substituting a failure response when Gson yields
 * nothing, and lets the caller attach a tag.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

public class SetAlarmStatusReadResp extends BaseErrorResp {
	
	private static final long serialVersionUID = 6340794888112881744L;
	
	/**
	 * Filled from a JSON key named tag when one is present, or set afterwards through setTag.
	 */
	private String tag;
	
	public SetAlarmStatusReadResp(){}
	
	public SetAlarmStatusReadResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}

	public static SetAlarmStatusReadResp fromJson(String json){
		SetAlarmStatusReadResp resp = new GsonBuilder().create().fromJson(json, SetAlarmStatusReadResp.class);		
		if(resp == null){
			resp = new SetAlarmStatusReadResp();
			resp.setStatusCode(ERROR_REQUEST_FAILED);
			resp.setMsg(EMPTY_RESPONSE_MSG);
		}		
		return resp;		
	}
	
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
}
