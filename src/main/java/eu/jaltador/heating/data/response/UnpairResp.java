/*
 * Holds the result of unpairing a controller: the inherited status, an optional tag and the
 * identifier of the controller that was removed.
 */
package eu.jaltador.heating.data.response;

public class UnpairResp extends BaseErrorResp {

	private static final long serialVersionUID = -209507669890548332L;
	
	private String tag;
	private String deletedControllerCid;
		
	public UnpairResp(){}
	
	public UnpairResp(int statusCode, String msg){
		this.statusCode = statusCode;
		this.msg = msg;
	}
	
	/**
	 * Sets only the deleted identifier, so the status code and message keep whatever values the
	 * superclass gives them.
	 */
	public UnpairResp(String deletedCid){
		deletedControllerCid = deletedCid; 
	}
			
	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
	public String getDeletedControllerCid(){
		return deletedControllerCid;
	}
}
