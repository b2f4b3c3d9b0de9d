/*
 * Android bound service that keeps OCR engine data on external storage in step with the app's
 * assets and answers license checks for product type "12". onCreate collects the device ID,
 * ANDROID_ID and SIM serial, then compares the bundled ocr/version.txt with the copy under
 * AndroidWT/BuCard; when they differ, it recopies the data files and rebuilds a split library.
 * Clients bind, receive the authBinder, and call getBuCardAuth. That method reads the bundled mode
 * file and runs exactly one authorization route, chosen in a fixed order: version file, date file,
 * TF mode, project mode, then the procedure check. A zero result is then replaced by the device
 * check result, so the caller sees success only when both pass.
 */
package kernel.BusinessCard.android;

import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.kernal.lisence.Common;
import com.kernal.lisence.DateAuthFileOperate;
import com.kernal.lisence.MachineCode;
import com.kernal.lisence.ModeAuthFileOperate;
import com.kernal.lisence.ModeAuthFileResult;
import com.kernal.lisence.ProcedureAuthOperate;
import com.kernal.lisence.VersionAuthFileOperate;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class AuthService extends Service {
    /**
     * Created in onCreate and returned by every onBind call.
     */
    private authBinder authBinder;
    /**
     * Product type passed to every license and mode query below.
     */
    private static final String productType = "12";

    private Common common=new Common();
    private String deviceId;
    private String simId;
    private String androId;
    private String mcode;
    /**
     * Both paths are built from the external storage root when the service object is constructed.
     */
    private String bucardpath =common.getSDPath()+"/AndroidWT/BuCard/";
    private String rootpath = common.getSDPath()+"/AndroidWT";
    /**
     * Holds the result of the latest getBuCardAuth call; each call resets it to -1 before choosing
     * a route.
     */
    private int ReturnAuthority;
    /**
     * Set to true when the mode file marks TF mode; nothing shown resets it, so it stays true for
     * the life of the service.
     */
    private Boolean isTF=false;
    private ModeAuthFileResult mafr=new ModeAuthFileResult();

    @Override
    public void onCreate() {
        super.onCreate();
        authBinder = new authBinder();
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // Concatenating with "" turns a null identifier into the text "null", which is why the SIM
        // check later tests for that string.
        deviceId = tm.getDeviceId()+"";
        androId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID)+"";//Android获得ANDROID_ID
        simId = tm.getSimSerialNumber()+"";
        try {
            /**
             * 判断是否需要重新拷贝文件到SD卡中
             */
        	InputStream iStream = getAssets().open("ocr/version.txt");
			// Reads the whole asset in one call; the version text is compared verbatim, including
			// any trailing newline.
			byte[] byte_new = new byte[iStream.available()];
			iStream.read(byte_new);
			iStream.close();
			String versionName = new String(byte_new);

			String versiontxt = "";
			String paths = common.getSDPath();
			// Copying runs only when an external storage path is available.
			if (paths != null && !paths.equals("")) {
				String versionpath = bucardpath + "version.txt";
				File pathsfile = new File(versionpath);
				if (pathsfile.exists()) {
					FileReader fileReader = new FileReader(versionpath);
					BufferedReader br = new BufferedReader(fileReader);

					// Lines are joined without separators before the comparison.
					String line = br.readLine();
					while (line != null) {
						versiontxt += line;
						line = br.readLine();
					}
					br.close();
					fileReader.close();
				}

				// Any mismatch, including a missing local version.txt (which leaves versiontxt
				// empty), triggers a full recopy. copyDataBase must run first because it creates
				// the BuCard directory that mergeFile writes into.
				if (!versionName.equals(versiontxt)) {
					File destDir = new File(rootpath);
					if (!destDir.exists()) {
						destDir.mkdirs();
					}
					copyDataBase();
					copyBigFile();
					System.out.println("Copy assets files. versionName:" + versionName + " versiontxt:" + versiontxt);
				}
			}
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * 合并大文件
     * @throws java.io.IOException
     */
    public void copyBigFile() throws IOException {
    	// The library ships as two asset parts that are concatenated in array order, first part
    	// first.
    	String[] pntWTPENPDABC = new String[] {"pntWTPENPDABC1.lib","pntWTPENPDABC2.lib"};
		mergeFile(pntWTPENPDABC,"pntWTPENPDABC.lib");
    }
    
	/**
	 * Deletes any existing target, then appends each ocr/ asset in array order through a 1 KB
	 * buffer; the target directory must already exist, or opening the output stream throws.
	 */
	public void mergeFile(String files[],String filename) throws IOException
	  {
	    Common common = new Common();
	    String path = common.getSDPath()+"/AndroidWT/BuCard/";
	    String filepath = path+filename;
	    File newfile = new File(filepath);
	    if(newfile!=null && newfile.exists() && newfile.isFile())
	    {
	      newfile.delete();
	    }
	    OutputStream result = null;
	    InputStream in = null;
	    result = new FileOutputStream(filepath);
	    byte[] buffer = new byte[1024];
	    for(int i = 0; i < files.length; i++)
	    {
			in = this.getAssets().open("ocr/"+files[i]);
	      int count = -1;
	      while ((count = in.read(buffer)) != -1)
	      {
	        result.write(buffer, 0, count);
	      }
	      result.flush();
	      in.close();
	    }
	    result.close();
	  }

    /**
     * Each file is copied on its own, and a failure only prints a message and moves on to the next
     * one. The list includes version.txt, so a successful run also updates the marker that
     * onCreate compares.
     */
    public void copyDataBase() throws IOException {
        Common common=new Common();
        String dst=common.getSDPath() + "/AndroidWT/BuCard/";
        String[] filename={"Address.txt",
        				   "thocr_Driver_License.lib",
        				   "THOCR_LP.lib",
        				   "THOCR_pspt.lib",
        				   "version.txt",
        			       "wtdate.lsc",
        				   "wtversion.lsc",
                           "wintonexingkai.lib",
                           "BCCompany.lib"
        				   };

        int length;
        for (int i = 0; i < filename.length; i++)
        {
            String outFileName = dst + filename[i];
            // Creates the destination directory on the first pass if needed; later passes find it
            // already there.
            File file=new File(dst);
            if (!file.exists())
            {
                file.mkdirs();
            }
            File file1=new File(outFileName);
            // Deleting first means a file that fails to copy is left absent rather than stale.
            if(file1.exists()){
            	file1.delete();
            }
            try
            {
                 InputStream myInput = getAssets().open("ocr/" + filename[i]);
                OutputStream myOutput = new FileOutputStream(outFileName);
                byte[] buffer = new byte[1024];
                while ((length = myInput.read(buffer)) > 0)
                {
                    myOutput.write(buffer, 0, length);
                }
                myOutput.flush();
                myOutput.close();
                myInput.close();
            }
            catch (Exception e)
            {
                System.out.println(filename[i]+"is not fount");
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authBinder;
    }
    /**
     * Returns the asset text, or null on any read failure.
     */
    private String readAssetFile(AssetManager am,String filename) {
		String typeModeString = null;
		try {
			InputStream iStream = am.open("ocr/"+filename);
			int size_is = iStream.available();
			byte[] byte_new = new byte[size_is];
			iStream.read(byte_new);
			iStream.close();
			typeModeString = new String(byte_new);
		} catch (IOException e) {
		} catch (Exception e) {
		}
		return typeModeString;
	}

    /**
     * Binder handed to clients; each call to getBuCardAuth reads the service's identifier fields
     * and writes ReturnAuthority.
     */
    public class authBinder extends Binder {
        public int getBuCardAuth(AuthParameterMessage apm) {
            boolean isSIM = false;
            String sn=apm.sn;
            String datefile=apm.datefile;
            String devcode=apm.devcode;
            String authfile=apm.authfile;
            String productversionfile = apm.versionfile;
            String server = apm.server;
            ReturnAuthority = -1;
            MathRandom mathRandom = new MathRandom();
            
            // The TF and SIM flags are consulted only when the mode file could be read.
            String miwenxml = readAssetFile(getAssets(), "authmode.lsc");
            ModeAuthFileOperate mafo = new ModeAuthFileOperate();
			mafr = mafo.ReadAuthFile(miwenxml);
			if(miwenxml!=null)
			{
				if(mafr.isTF(productType)){
					
					isTF=true;
					
				}
			}
			if(miwenxml!=null)
			{
				if(mafr.isSIM(productType))
				{
					// In SIM mode a missing SIM serial ends the check at once with -10501.
					if(simId==null || simId.equals("") || simId.equals("null"))
		            {
		            	ReturnAuthority = -10501;
		            	return ReturnAuthority;
		            }
					else
					{
						// This overwrites the deviceId field, so later calls also use the SIM
						// serial.
						deviceId = simId;
			        	isSIM = true;
			        	Log.e("Debug__CPY","SIM激活方式");
					}
				}
			}
        	
            MachineCode machineCode = new MachineCode();
            mcode = machineCode.MachineNO("1.0", deviceId, androId, simId);
			
            // Stays 0 unless the mode file or the caller asks for a device check.
            int devCheck = 0;
            
			/**
			 * 固定设备的先检测设备
			 */
			if(mafr.isCheckDevType(productType)||apm.isCheckDevType){
				devCheck = mafr.isAllowDevTypeAndDevCode(productType,apm.devcode);
            }
            /**
             * 产品版本授权开始
             */
            if (productversionfile != null && !productversionfile.equals("")) {
                // The value "assets" points to the copy that copyDataBase placed on external
                // storage.
                if (productversionfile.equals("assets")) {
                    productversionfile = Environment.getExternalStorageDirectory().toString() + "/AndroidWT/BuCard/wtversion.lsc";
                }
                VersionAuthFileOperate versionafo = new VersionAuthFileOperate();
                ReturnAuthority = versionafo.getVersionAuthFile(productversionfile, devcode,productType, "", deviceId);
            } else if (datefile != null && !datefile.equals("")) {
                if (datefile.equals("assets")) {
                    datefile = Environment.getExternalStorageDirectory().toString() + "/AndroidWT/BuCard/wtdate.lsc";
                }
                // typeCheck picks between the two date-file formats, each read by its own method.
                Boolean typeCheck = DateAuthFileOperate.judgeDateAuthFileBoolean(datefile);
				DateAuthFileOperate dafo = new DateAuthFileOperate();
                //typeCheck true 代表为新授权文件  false代表老的授权文件
                if (typeCheck) {
                    ReturnAuthority = dafo.getDateAuth(datefile, devcode, productType,deviceId);
                    // A -10090 result is turned into success; when PercentageRandom returns 5, a
                    // toast shows the end date and warns that recognition will stop.
                    if (ReturnAuthority == -10090) {
                        if (mathRandom.PercentageRandom() == 5) {
                            Toast toast = Toast.makeText(getApplicationContext(), "您的授权已于" + dafo.getEndDateString() + "到期，请更新授权，否则识别功能将停止使用！", 3);
                            VdsAgent.showToast(toast);
                        }
                        ReturnAuthority = 0;
                    }

                } else {
                    ReturnAuthority = dafo.getOldDateAuth(datefile,devcode,deviceId);
                    if(ReturnAuthority == -10090)
                    {
                        if (mathRandom.PercentageRandom() == 5) {
                            Toast toast = Toast.makeText(getApplicationContext(), "您的授权已于"+dafo.getEndDateString()+"到期，请更新授权，否则识别功能将停止使用！", 3);
                            VdsAgent.showToast(toast);
                        }
                        ReturnAuthority=0;
                    }
                }
            } else if (isTF) {
                ReturnAuthority = 0;
            } else if (mafr.isCheckPRJMode(productType)) {
                String app_Name = null;
                String app_package = getPackageName();
                String company_name = null;

                PackageInfo myinfo = null;
                try {
                    myinfo = getPackageManager().getPackageInfo(getApplication().getPackageName(),0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                app_Name=myinfo.applicationInfo.loadLabel(getPackageManager()).toString();
                try {
                    // getIdentifier returns 0 when the resource is absent, so getString throws;
                    // company_name then stays null, the check below is skipped, and the result
                    // remains -1.
                    int id_company_name = getResources().getIdentifier("company_name","string",getPackageName());
                    company_name = getResources().getString(id_company_name);
                } catch (Exception e) {
                    Toast toast = Toast.makeText(getApplicationContext(), "在strings文件中未找到company_name字段", Toast.LENGTH_LONG);
                    VdsAgent.showToast(toast);
                }
                if(app_Name!=null && company_name!=null)
                {
                    ReturnAuthority = mafr.isCheckPRJOK(productType,apm.devcode,app_package,app_Name,company_name);
                    // 项目授权到期时，仅在设备检测通过的情况下提示并继续使用
                    if(ReturnAuthority == -10090 && devCheck == 0)
                    {
                        if (mathRandom.PercentageRandom() == 5) {
                            Toast toast = Toast.makeText(getApplicationContext(), "您的授权已于" + mafr.getExpiratioTime() + "到期，请更新授权，否则识别功能将停止使用！", Toast.LENGTH_SHORT);
                            VdsAgent.showToast(toast);
                        }
                        ReturnAuthority=0;
                    }
                }
            } else {
                ProcedureAuthOperate pao = new ProcedureAuthOperate(getApplicationContext());
                // In SIM mode the procedure check receives a fixed placeholder instead of an
                // identifier.
                if (isSIM) {
                    deviceId = "DeviceIdIsNull";
                }
                ReturnAuthority = pao.getWintoneAuth(productType,sn,authfile,mcode,deviceId,androId,simId,server);
            }
            /**
             * 产品版本授权结束
             */

            if (ReturnAuthority == 0) {
                ReturnAuthority = devCheck;
            }
            return ReturnAuthority;

        }
    }
}
