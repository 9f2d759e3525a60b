package eu.jaltador.heating.data;

public class QRHWID extends DataObject {

	private static final long serialVersionUID = -2071486707073915108L;
	/**
	 * When hwid type is gprs
	 */
	public static final int HWID_TYPE_GPRS = 2;
	/**
	 * When hwid type is wifi
	 */
	public static final int HWID_TYPE_WIFI = 1;
	/**
	 * When hwid type is wifi2
	 */
	public static final int HWID_TYPE_WIFI_2 = 3;
	/**
	 * Default type before one is set
	 */
	public static final int HWID_UNKNOWN = -1;
	/**
	 * When hwid type is unknown
	 */
	public static final int HWID_TYPE_UNKNOWN = 0;

	/**
	 * Starts at HWID_UNKNOWN (-1), not HWID_TYPE_UNKNOWN (0), so a type that was never set can be
	 * told apart from one reported as unknown.
	 */
	private int type = HWID_UNKNOWN;
	private String hwid;

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setHwid(String hwid) {
		this.hwid = hwid;
	}

	public String getHwid() {
		return hwid;
	}

}
