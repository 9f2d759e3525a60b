/*
 * Parses the reply to setting system parameters and, like its siblings, replaces a null Gson
 * result with a failure response carrying the empty-response message.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

public class SetSystemParametersResp extends BaseErrorResp {
	
	private static final long serialVersionUID = 3507008069391059772L;
		
	/**
	 * Read from a JSON key tag when present, and callers may also set it to label the response.
	 */
	private String tag;
	
	public SetSystemParametersResp(){}
	
	public SetSystemParametersResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}
	
	public static Object fromJson(String json){
		SetSystemParametersResp resp = new GsonBuilder().create().fromJson(json, SetSystemParametersResp.class);		
		if(resp == null){
			resp = new SetSystemParametersResp();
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
