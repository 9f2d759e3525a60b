/*
 * Parses the reply to setting zone parameters, falling back to a failure response when Gson yields
 * null, and lets a tag be set afterwards.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

public class SetZoneParametersResp extends BaseErrorResp{
	
	private static final long serialVersionUID = -2824279480300169268L;
	
	/**
	 * Gson fills it from a JSON key tag, and it is otherwise written only by setTag.
	 */
	private String tag;
	
	public SetZoneParametersResp(){}
	
	public SetZoneParametersResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}

	public static SetZoneParametersResp fromJson(String json){
		SetZoneParametersResp resp = new GsonBuilder().create().fromJson(json, SetZoneParametersResp.class);		
		if(resp == null){
			resp = new SetZoneParametersResp();
			resp.setStatusCode(ERROR_REQUEST_FAILED);
			resp.setMsg(EMPTY_RESPONSE_MSG);
		}		
		return resp;		
	}

	public void setTag(String tag) {
		this.tag = tag;
	}	
}
