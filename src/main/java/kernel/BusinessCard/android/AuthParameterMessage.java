package kernel.BusinessCard.android;

/**
 * Holds licence settings; BuCardBean sets every field before passing it to AuthService's binder.
 */
public class AuthParameterMessage {
	public String sn = "";
	public String authfile = "";
	public String devcode = "";
	public String datefile = "";
	public String versionfile = "";
	public String server = "";
	public boolean isCheckDevType = false;
}
