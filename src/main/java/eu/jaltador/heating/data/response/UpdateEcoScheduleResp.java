/*
 * Parses the reply to updating an eco schedule, returned as Object, and replaces a null Gson
 * result with a failure response.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

public class UpdateEcoScheduleResp extends BaseErrorResp {

	private static final long serialVersionUID = 3627656099739164731L;
	
	/**
	 * Filled only from a JSON key spelled exactly Slot.
	 */
	private String Slot;
		
	public UpdateEcoScheduleResp(){}
	
	public static Object fromJson(String json){
		UpdateEcoScheduleResp resp = new GsonBuilder().create().fromJson(json, UpdateEcoScheduleResp.class);
		if(resp == null){
			resp = new UpdateEcoScheduleResp();
			resp.setStatusCode(ERROR_REQUEST_FAILED);
			resp.setMsg(EMPTY_RESPONSE_MSG);
		}		
		return resp;		
	}
}
