/*
 * Declares the native entry points of the business-card recognizer, which include init, side-line
 * detection, clarity checks, recognition, per-field results, version info and freeing. All bodies
 * live in the native library loaded by the static block, and callers get results through the
 * return values and through int arrays such as sideline.
 */
package kernel.BusinessCard.android;

import android.telephony.TelephonyManager;

import com.kernal.lisence.DeviceFP;

public class BusinessCardAPI
{     
  	public native int InitBusinessCard(int trade, String sLanguageFilePath, TelephonyManager self, DeviceFP df);
    	public native boolean DetectSideLine(byte[] ImagePathName, int imagewidth, int imageheight, int imagechannel, int sideline[], int imagetype);
    	public native boolean CheckPicIsClear(byte[] ImagePathName, int imagewidth, int imageheight, int imagechannel);
	public native int RecogMemory(int[] pBookPageImage, int imagewidth, int imageheight, int imagechannel, int imagetype);
  	public native int RecogSideLineImage(byte[] ImagePathName, int imagewidth, int imageheight, int imagechannel, int imagetype);
	public native int RecogImage(String ImagePathName, int nLanguageID); 
	public native int SetSaveImagePath(String fieldName);
    	public native int SetCardROI (int left, int top, int right, int bottom);
    	public native int ObtainResultCount(int languageID);
    	public native String ObtainFieldName(int fieldID);
    	public native String ObtainRecogResult(int languageID, int fieldID);
    	public native void FreeBusinessCard();
    	public native String ObtainVersionInfo();
  	
  	static {
		// Runs once when the class is first initialized; if the library cannot be found, the load
		// throws UnsatisfiedLinkError.
		System.loadLibrary("BusinessCardAndroid");
	}
}
