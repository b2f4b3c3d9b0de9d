/*
 * Holds the recognition settings that startRecog copies field by field from BuCardBean and passes
 * to both BuCardAuthAndInit and BuCardRecogImage.
 */
package kernel.BusinessCard.android;

public class RecogParameterMessage {
	public boolean GetVersionInfo = true;
	public String lpFileName = "";
	public String sn = "";
	public String authfile = "";
	public boolean isAutoRecog;
	public String dateFilePath = "";
	public String devcode = "";
	public String versionfile = "";
	public boolean isCheckDevType = false;
	public int recogBytes_width = 0;
	public int recogBytes_height = 0;
	public String cutPicturePath = "";
	public boolean isSaveCut = false;
}
