/*
 * Pairing reply holding a CID, read from the "CID" key, and a tag the caller can set and read.
 */
package eu.jaltador.heating.data.response;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class PairResp extends BaseErrorResp {

    private static final long serialVersionUID = -7923881433567508564L;

    private String CID;

    private String tag;

    public PairResp(String CID, int statusCode, String errorMsg) {
        this.statusCode = statusCode;
        this.msg = errorMsg;
        this.CID = CID;
    }

    /**
     * Null or empty text gives code 5 (ERROR_PAIRING_FAILED) with the pairing-failed message and a
     * null CID.
     */
    public static PairResp fromJson(String data) {
        Gson gson = new GsonBuilder().create();
        PairResp pairResp = gson.fromJson(data, PairResp.class);
        if (pairResp == null) {
            pairResp = new PairResp(null, ERROR_PAIRING_FAILED, PAIRING_FAILED_MSG);
        }
        return pairResp;
    }

    public String getCID() {
        return CID;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }
}
