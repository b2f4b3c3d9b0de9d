package kernel.BusinessCard.android;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Recognition result handed back to the caller. lpFileName keeps the literal "lpFileName" until
 * set, which tells BuCardBean to return the path it was given instead.
 */
public class ResultMessage {
	public int ReturnAuthority = -1;   //授权返回值，0为成功
	public int ReturnInitBuCard = -1;  //核心初始化返回值，0为成功
	public int RecogReturn = -1;       //识别返回值
	public String ReturnGetVersionInfo = "";
	public String time = "";
	public String lpFileName = "lpFileName";
	public ArrayList<HashMap<String, String>> data;
}
