/*
 * Response for registering a push token, carrying only the inherited status fields.
 */
package eu.jaltador.heating.data.response;

public class SetPushTokenResp extends BaseErrorResp {

	private static final long serialVersionUID = -2298690883034016745L;
}
