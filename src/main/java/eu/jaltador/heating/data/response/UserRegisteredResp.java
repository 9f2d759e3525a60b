/*
 * Parses the reply to a user registration and keeps the email the server echoes, with a failure
 * response when Gson yields null.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.GsonBuilder;

public class UserRegisteredResp extends BaseErrorResp
{
	private static final long serialVersionUID = -2058993595648770090L;
	
	private String email;

    public UserRegisteredResp(int statusCode, String msg)
    {
        this.statusCode = statusCode;
        this.msg = msg;
    }

	public static UserRegisteredResp fromJson(String json)
	{
		UserRegisteredResp resp = new GsonBuilder().create().fromJson(json, UserRegisteredResp.class);
		if(resp == null)
		{
			resp = new UserRegisteredResp(ERROR_REQUEST_FAILED, EMPTY_RESPONSE_MSG);
		}
		return resp;
	}

	/**
	 * Only null counts as missing, so an email that is an empty string still makes this true.
	 */
	public boolean hasEmail(){
		return email != null;
	}

}
