/*
 * Result of unregistering a push token, which reports success by comparing the status code with
 * the shared success constant.
 */
package eu.jaltador.heating.data.response;

public class UnregisterPushTokenResp extends BaseErrorResp {	
	private static final long serialVersionUID = 4363492287237553791L;
	
	public UnregisterPushTokenResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}
	
	public boolean isSuccessful(){
		return statusCode == BaseErrorResp.STATUS_CODE_SUCCESSFUL;
	}
}
