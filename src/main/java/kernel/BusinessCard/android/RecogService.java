/*
 * Runs an Android bound service that prepares a business-card recognition engine and exposes it
 * through a binder. When the service is created, it copies the engine's data files from the app
 * assets to external storage, but only if the bundled version text differs from the stored copy.
 * It then picks one of several license paths and initializes the engine, keeping the result code
 * in ReturnInitBuCard. Each call to recogBinder.getVicardRecogResult checks the license again,
 * recognizes the image named by the static byteDataType, and turns the engine's fields into a list
 * of maps. The binder methods pass state between them through the instance fields mafr, mcode,
 * ReturnInitBuCard and resultMessage.
 */
package kernel.BusinessCard.android;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.kernal.lisence.CDKey;
import com.kernal.lisence.Common;
import com.kernal.lisence.DateAuthFileOperate;
import com.kernal.lisence.DeviceFP;
import com.kernal.lisence.MachineCode;
import com.kernal.lisence.ModeAuthFileOperate;
import com.kernal.lisence.ModeAuthFileResult;
import com.kernal.lisence.ProcedureAuthOperate;
import com.kernal.lisence.SqliteHelperUtils;
import com.kernal.lisence.VersionAuthFileOperate;
import com.kernal.lisence.WintoneAuthOperateTools;
import com.kernal.lisence.WintoneLSCOperateTools;
import com.kernal.lisence.WintoneLSCXMLInformation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class RecogService extends Service{

	static final int RECOGTYPE = 0;
	private recogBinder rgBinder;
	private String TAG = "RecogService";
	private ResultMessage resultMessage;
	/**
	 * Stays at -10012 unless onCreate reaches an init call or sets an error code, so binder
	 * methods see a non-zero init status whenever no license path initialized the engine.
	 */
	private int ReturnInitBuCard = -10012;
	private Common common = new Common();
	/**
	 * Both paths are built once when the object is constructed; bucardpath ends with a slash
	 * because file names are appended to it directly.
	 */
	private String bucardpath = common.getSDPath()+"/AndroidWT/BuCard/";
	private String rootpath = common.getSDPath()+"/AndroidWT";
	private static final String projectType = "12";
	/**
	 * Set in onCreate when the mode file marks projectType as TF; BuCardAuthAndInit then accepts
	 * the license without reading any file.
	 */
	private Boolean isTF = false;
	/**
	 * onCreate replaces this with the parsed authmode.lsc asset, and the binder queries it by
	 * projectType for the mode, device-type and expiry checks.
	 */
	private ModeAuthFileResult mafr = new ModeAuthFileResult();
	private int ReturnAuthority = -10012;
	/**
	 * Image buffers the caller fills before each recognition: byteDataType 0 reads recogBytes and
	 * 2 reads recogInts. Both are set to null after a successful result read.
	 */
	public static byte[] recogBytes;
	public static int[] recogInts;
	
	/***
	 * 读取bucard.cfg配置文件内容
	 * @return
	 * @throws IOException
	 */
	   public String readtxt() throws IOException {
		   Common common = new Common();
		   String paths = common.getSDPath();
	        File file = null;
	        String str ="";
	        // Returns "" when the storage root is unknown or bucard.cfg is missing; otherwise all
	        // lines are joined with the line breaks dropped, so lines "a" and "b" give "ab".
	        if (paths != null && !paths.equals("")) {
	        	String fullpath = paths+"/AndroidWT/bucard.cfg";
	        	file = new File(fullpath);
		        if (file.exists()) {
		        	FileReader fileReader = new FileReader(fullpath);
					BufferedReader br = new BufferedReader(fileReader);
					String r = br.readLine();
		            while(r != null){
		            	str = str + r;
		            	r = br.readLine();
		            }
		            br.close();
		            fileReader.close();
		        }
		    }
	        
	        return str;
	    }
	
	/**
	 * Built in onCreate on the non-TF path from the device identifiers; every legacy check in
	 * BuCardAuthAndInit compares license codes against it.
	 */
	private String mcode;
	/**
	 * A non-empty result for row 1 of old_lsc means a legacy license has been stored in the app
	 * database.
	 */
	private static String query_old_lsc="select * from old_lsc where _id=1";
	
	// 识别数据类型(0：字节数组数据，1：图片文件路径，2：int数组内存数据)
	// 说明：当byteDataType=0 时，调用识别图像接口RecogSideLineImage；当byteDataType=1 时，调用识别图像接口RecogImage；当byteDataType=2 时，调用识别图像接口RecogMemory
	public static int byteDataType = 0;
	
	@Override
	public void onCreate(){
		super.onCreate();
		boolean isSIM = false;
		// The binder is created before any early return, so onBind can hand out a binder even when
		// initialization stops with -10501.
		rgBinder = new recogBinder();
	 
		// readAssetFile yields null when ocr/authmode.lsc can't be read, which is why later mode
		// checks test miwenxml for null first.
		String miwenxml = readAssetFile(getAssets(), "authmode.lsc");
		mafr=new ModeAuthFileOperate().ReadAuthFile(miwenxml);
		
		/*******************获取设备标识****************************/
		
		String versiontxt = "";
		TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		// Prefixing with "" turns a null identifier into the text "null", so the SIM check below
		// also compares against "null".
		String deviceId=""+telephonyManager.getDeviceId();
		String androId=""+Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		String simId=""+telephonyManager.getSimSerialNumber();
		
		try {
			InputStream iStream = this.getAssets().open("ocr/version.txt");
			// Uses available() as the asset size and reads it in one call.
			int size_is = iStream.available();
			byte[] byte_new = new byte[size_is];
			iStream.read(byte_new);
			iStream.close();
			String versionName = new String(byte_new);

	        String paths = common.getSDPath();
	        String fullpath =null;
	        File file=null;
	       
	        if (paths != null && !paths.equals("")) {
	        	fullpath=bucardpath+"version.txt";
	            file = new File(fullpath);
	            // When the stored version.txt is absent, versiontxt stays "", so any non-empty
	            // bundled version causes a copy.
	            if (file.exists()) {
	            	FileReader in = new FileReader(fullpath);
					BufferedReader br = new BufferedReader(in);
					String r = br.readLine();
					while(r != null){
						versiontxt = versiontxt+r;
						r = br.readLine();
				    }
					br.close();
					in.close();
	            }
		        // version.txt is in copyDataBase's list, so after one successful copy the next
		        // start finds equal strings and skips copying.
		        if(!versionName.equals(versiontxt)){			
			    	File dir = new File(rootpath);
			        if (!dir.exists()) {
			            dir.mkdirs();
			        }		        	
					copyDataBase();	
					
					copyBigFile();
					System.out.println("Copy assets files. versionName:"+ versionName +" versiontxt:"+ versiontxt);
		        }	        
	        }
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		
		
		// TF mode initializes with no device check. Engine mode 11 is used for byteDataType 0 and
		// mode 10 for 1 or 2; any other value leaves ReturnInitBuCard at -10012.
		if(miwenxml!=null&&mafr.isTF(projectType)){	
			isTF=true;
			BusinessCardAPI BuCard = new BusinessCardAPI();
			DeviceFP deviceFP = new DeviceFP();			
			if(byteDataType==0){
				ReturnInitBuCard = BuCard.InitBusinessCard(11, bucardpath , telephonyManager, deviceFP);
			}else if(byteDataType==1||byteDataType==2){
			    ReturnInitBuCard= BuCard.InitBusinessCard(10, bucardpath , telephonyManager, deviceFP);
			}
		}else{		
			String path = null;
			ProcedureAuthOperate pao = null;
			String[] str = new String[4];
			CDKey cdKey = new CDKey();			
			for(int i = 0; i<4; i++){
				str[i] = "";
			}
			DeviceFP deviceFP = new DeviceFP();
			com.kernal.lisence.Common common=new com.kernal.lisence.Common();
			String typestr = null;
			Boolean bool = false;	

			try {
				// In SIM mode the SIM serial takes the place of the device id in the machine code,
				// and a missing serial ends onCreate with -10501 and no init.
				if(miwenxml!=null && mafr.isSIM(projectType)){
					if(simId==null || simId.equals("") || simId.equals("null")){
						ReturnInitBuCard = -10501;
						return;
					}	
					deviceId=simId;
					isSIM=true;
					Log.e(TAG, "SIM激活方式");
				}													
				//构造机器码
				MachineCode machineCode = new MachineCode();
				// Combines the device id (or SIM serial), the Android ID and the SIM serial;
				// checkjhm later tests license codes against this value.
				mcode = machineCode.MachineNO("1.0", deviceId, androId, simId);
			
				// Project mode does no local check here: it sets a placeholder device id and
				// allows init, and the real check happens per request in BuCardAuthAndInit.
				if (miwenxml!=null && mafr.isCheckPRJMode(projectType)) {		
					deviceFP.deviceid="DeviceIdIsNull";
					bool = true;					
					Log.e(TAG, "执行项目授权");					
				}else{
					// A version-init file allows init when the device id is null, or when it
					// equals the decoded first line of that file.
					String versionInitFilePatnString = Environment.getExternalStorageDirectory()+"/AndroidWT/wtversioninit.lsc";
					if(new File(versionInitFilePatnString).exists()){
					    Log.e(TAG, "执行版本授权");
				    	if(telephonyManager.getDeviceId()==null){
				    		bool = true;
				    	}else{
				    		if(telephonyManager.getDeviceId().equals(readInitFileString(versionInitFilePatnString))){
				    			deviceFP.deviceid = readInitFileString(versionInitFilePatnString);
				    		    bool = true;
				    		}
				    	}
	
					} else {
						// For the date-init files, the file under /wintone/ is checked ahead of
						// the AndroidWT one when both exist.
						String oldDateInitFilePath = Environment.getExternalStorageDirectory()+"/wintone/bucarddateinit.lsc";
						String newDateInitFilePath = Environment.getExternalStorageDirectory()+"/AndroidWT/wtdateinit.lsc";
						File oldDateInitFile = new File(oldDateInitFilePath);
						if (new File(newDateInitFilePath).exists()||oldDateInitFile.exists()) {
						    Log.e(TAG, "执行时间授权");
					    	if(telephonyManager.getDeviceId()==null){
					    		bool = true;
					    	}else{
					    		if(oldDateInitFile.exists()){
	    				    		Log.e(TAG, "执行旧时间授权");
					    			if(telephonyManager.getDeviceId().equals(readInitFileString(oldDateInitFilePath))){
					    				deviceFP.deviceid = readInitFileString(oldDateInitFilePath);
					    				bool = true;
					    			}
					    		} else {
    								Log.e(TAG, "执行新时间授权");
									if(telephonyManager.getDeviceId().equals(readInitFileString(newDateInitFilePath))){
					    				deviceFP.deviceid = readInitFileString(newDateInitFilePath);
					    				bool = true;
									}
							    }
	    					} 
						} else {
							// With no init files, the database row decides: if it is empty, wt.lsc
							// is read, keyed by the device id or, when that is empty, the Android
							// ID.
							SqliteHelperUtils sqliteHelperUtils = 
									new SqliteHelperUtils(getApplicationContext(), "wt.db", 2);							
							pao = new ProcedureAuthOperate(getApplicationContext());
							// 获取授权文件存储路径
							path = pao.getOriginalAuthFilePathByProjectType(projectType);
							typestr = sqliteHelperUtils.queryData(query_old_lsc,null);	
							cdKey = new CDKey();
							if(typestr==null||typestr.equals("") ){
																		
								TelephonyManager telephonyManager2 = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
								WintoneLSCXMLInformation wlxi;
								if(telephonyManager2.getDeviceId()==null||telephonyManager2.getDeviceId().equals("")){
									wlxi=WintoneLSCOperateTools.ReadAuthFile(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
								}else{
									wlxi=WintoneLSCOperateTools.ReadAuthFile(telephonyManager2.getDeviceId());
								}										
								if (wlxi != null) {
									//lsc授权码
									bool = cdKey.checkjhm(wlxi.anoString,mcode, wlxi.snoString);
									if(deviceFP.deviceid==null || deviceFP.deviceid.equals(" ") || deviceFP.deviceid.equals("null")){
										deviceFP.deviceid = wlxi.deviceIdString;
								    }												 
								}              
								
							} else {		
								// The stored row is decrypted and split on commas, and fields 2
								// and 1 go to checkjhm; for example "a,b,c" gives result[2]="c"
								// and result[1]="b".
								try {
									
									common = new Common();
									String SysCertVersion = "wtversion5_5";
									String aesjie = common.getSrcPassword(typestr, SysCertVersion);
									String[] result = aesjie.split(",");
							        bool = cdKey.checkjhm(result[2],mcode, result[1]);
							        if(deviceFP.deviceid==null || deviceFP.deviceid.equals(" ") || deviceFP.deviceid.equals("null")){
										if(deviceId.equals(str[3])){
											deviceFP.deviceid = str[3];
										} else {
											bool = false;
										}			
									}
								    if(!bool){
									    if(str.length >= 8){
									        if(str[8] != null && str[7] != null){
									        	bool = cdKey.checkjhm(str[8],mcode, str[7]);
									        }
									        if(deviceFP.deviceid==null || deviceFP.deviceid.equals(" ") || deviceFP.deviceid.equals("null")){
											    if(deviceId.equals(str[9])){
												    deviceFP.deviceid = str[9];
											    } else {
												    bool = false;
										    	}			
										    }
								        }
								
								    }
									// The database license text is written to the per-project file
									// path, creating /wintone/ first; BuCardAuthAndInit reads that
									// file before it looks at the database.
									File originalAuthRootFile = 
											new File (
													Environment.getExternalStorageDirectory()
													.toString()+"/wintone/");
									// 判断该文件夹路径是否存在不存在则创建文件夹
									if (!originalAuthRootFile.exists()) {
										originalAuthRootFile.mkdirs();
									}								
									FileOutputStream outStream = new FileOutputStream(path);
									outStream.write(typestr.getBytes());
									outStream.close();	
								
								} catch (Exception e) {
									e.printStackTrace();
								}
							}						
						
						}	    					    					    					   
					}		
				}
			} catch (Exception e) {
				// Any exception during selection leaves bool false, so the engine isn't
				// initialized and ReturnInitBuCard keeps its default.
				bool=false;
			}
			try {
				if (bool) {
					// Before init, a null device id or SIM mode replaces deviceFP.deviceid with
					// the placeholder used by the other no-device paths.
					if(telephonyManager.getDeviceId()==null){
						deviceFP.deviceid="DeviceIdIsNull";
					}
					BusinessCardAPI BuCard = new BusinessCardAPI();
					if(isSIM){
						deviceFP.deviceid="DeviceIdIsNull";
					}
					if(byteDataType==0){
						System.out.println("初始化");
						ReturnInitBuCard= BuCard.InitBusinessCard(11, bucardpath, telephonyManager, deviceFP);
						System.out.println("ReturnInitBuCard:"+ReturnInitBuCard);
					}else if(byteDataType==1 || byteDataType==2){
						System.out.println("初始化++++++++++");
					    ReturnInitBuCard= BuCard.InitBusinessCard(10, bucardpath, telephonyManager, deviceFP);
					    System.out.println("ReturnInitBuCard:"+ReturnInitBuCard);
					}
					
				}			
			} catch (Exception e) {
				e.printStackTrace();
				// An exception thrown by the engine's init is recorded as -10003.
				ReturnInitBuCard = -10003;
			}				
		}
	}
	
	/**
	 * Rebuilds pntWTPENPDABC.lib in the BuCard folder by joining its two asset parts in order;
	 * mergeFile does the work.
	 */
	private void copyBigFile() throws IOException
	{
		String pntWTPENPDA[] = new String[]{"pntWTPENPDABC1.lib", "pntWTPENPDABC2.lib"};
		mergeFile(pntWTPENPDA, "pntWTPENPDABC.lib");
		
	}
	
	/**
	 * Copies each listed file from the asset root (not ocr/) into the BuCard folder, deleting any
	 * old copy first; a missing asset only prints a message, and the loop goes on to the next
	 * name.
	 */
	private void copyDataBase()
	{
			Common common = new Common();
			String dst = common.getSDPath()+"/AndroidWT/BuCard/";
			
			String[] filename = new String[]{"Address.txt","thocr_Driver_License.lib","THOCR_LP.lib","THOCR_pspt.lib", "version.txt","wtdate.lsc", "wtversion.lsc", "wintonexingkai.lib","BCCompany.lib"};
			for(int i = 0; i < filename.length; i++)
			{
				
	    	    String outFileName = dst + filename[i];	    	 
	    	    
	            //判断安装target位置是否存在的判断         
	            File file = new File(dst);           
	            if (!file.exists()) {                
	                file.mkdirs();            
	            } 	    
	    	    
	    	    File file1 = new File(outFileName);
	    	    if(file1.exists()) {	    	   
	    	    	file1.delete();   	    	  
	    	    }			
	    		InputStream myInput;	    	 
	    		try {
	    			myInput = this.getAssets().open(filename[i]);
	    			OutputStream myOutput = new FileOutputStream(outFileName);
	    			byte[] buffer = new byte[1024];
		    	    int length;
	    		    // Copies in 1024-byte chunks until read reports no more bytes.
	    		    while ((length = myInput.read(buffer))>0){    		    	   
		    		    myOutput.write(buffer, 0, length);    		    	        		    	  
		    	    }   		    	
	   		    	myOutput.flush();  	  
			    	myOutput.close();			    	
			    	myInput.close();			    	
	    		}  catch (Exception e) {
	    			System.out.println(filename[i]+"is not fount"); 	    			
	    		}			    
			}	
	}	
	/**
	 * Deletes any existing output, then appends each part from assets/ocr in array order, so the
	 * order of names decides the byte layout. A failing open throws to the caller.
	 */
	public void mergeFile(String file[], String filename) throws IOException{
		Common common = new Common();
		String filepath = common.getSDPath()+"/AndroidWT/BuCard/"+filename;
		File newfile = new File(filepath);
		if(newfile != null && newfile.exists() && newfile.isFile()){
			newfile.delete();
		}
		OutputStream out = new FileOutputStream(filepath);
		for(int i = 0; i < file.length; i++){
			InputStream in = this.getAssets().open("ocr/"+file[i]);
			byte[] buffer = new byte[1024];
			int readLen = 0;
			while((readLen= in.read(buffer))!=-1){
				out.write(buffer, 0, readLen);
			}
			out.flush();
			in.close();
		}
		out.close();
		
	}
	
	// 读取记录版本授权或时间授权信息文件(读取时间授权文件中保存的设备识别码)
	public String readInitFileString(String filePathString) {
		// Only the first line is read and decrypted with the same key version used for the
		// database row. An absent file or any failure returns "", which never equals a real device
		// id in the callers' comparisons.
		String SysCertVersion = "wtversion5_5";
	    String deviceidString = "";
			File dateInitFile = 
					new File(filePathString);
			if (dateInitFile.exists()) {
				BufferedReader bfReader;
				try {
					bfReader = new BufferedReader(new FileReader(dateInitFile));
					deviceidString = bfReader.readLine();
					bfReader.close();
					deviceidString = common.getSrcPassword(deviceidString, SysCertVersion);
				} catch (FileNotFoundException e) {
					deviceidString = "";
					e.printStackTrace();
				} catch (IOException e) {
					deviceidString = "";
					e.printStackTrace();
				} catch(Exception e) {
					deviceidString = "";
					e.printStackTrace();
				}				
			}
        return deviceidString;                   							
	}
	
	private String readAssetFile(AssetManager am,String filename){
		String typeModeString=null;
		// Returns the whole asset under ocr/ as text in the default charset, or null on any
		// failure.
		try {
			InputStream iStream = am.open("ocr/"+filename);
			int size_is = iStream.available();
			byte[] byte_new = new byte[size_is];
			iStream.read(byte_new);
			iStream.close();
			typeModeString=new String(byte_new);
		} catch (IOException ioe) {
		} catch (Exception e) {			
		}
		return typeModeString;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same binder, which was created in onCreate.
		return rgBinder;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	//定义类继承 Binder  通过该对象访问服务提供的方法
	public class recogBinder extends Binder{	
		BusinessCardAPI BuCard = new BusinessCardAPI();
		/**
		 * Runs the full request: license check, then recognition and result extraction, but only
		 * when both the license and the init codes are 0; otherwise the returned message carries
		 * the two codes and no data.
		 */
		public ResultMessage getVicardRecogResult(RecogParameterMessage rpm ) {			
			// 授权验证
				ReturnAuthority = this.BuCardAuthAndInit(rpm);
			
			// Treats -10090 as a pass here as well, matching the expiry handling inside
			// BuCardAuthAndInit.
			if(ReturnAuthority == -10090){
				ReturnAuthority = 0;
			}
			ResultMessage resultMessage;
			if(ReturnAuthority == 0 && this.BuCardGetInit() == 0){				
				//识别
				this.BuCardRecogImage(rpm);
				//获取结果
				resultMessage = this.BuCardReturnRecognitionResult();
			}else{
				resultMessage = new ResultMessage();
				resultMessage.ReturnAuthority = ReturnAuthority;
				resultMessage.ReturnInitBuCard = this.BuCardGetInit();
				
			}
			return resultMessage;
		}
		
		/**********************
		 * @功能 验证授权，并记录初始化结果
		 * @return 0验证通过
		 */
		public int BuCardAuthAndInit(RecogParameterMessage rpm){
			// Replaces the shared resultMessage on each call. BuCardRecogImage and
			// BuCardReturnRecognitionResult then fill and read this same object, so they must run
			// after this method and in that order.
			resultMessage = new ResultMessage();	
			resultMessage.ReturnAuthority = 0;
			boolean typebool = true;
			MathRandom mathRandom = new MathRandom();
			int devCheck=0;
			// devCheck is computed when the mode file or the caller asks for a device-type check;
			// at the end it replaces a 0 result, so an otherwise passing license still fails when
			// devCheck is non-zero.
			if(mafr.isCheckDevType(projectType)||rpm.isCheckDevType){
				devCheck=mafr.isAllowDevTypeAndDevCode(projectType,rpm.devcode);
			}
			// Sources are tried in a fixed order: version file, date file, TF mode, project mode,
			// then legacy licenses.
			if (rpm.versionfile != null && !rpm.versionfile.equals("")) {
			    // The value "assets" selects the wtversion.lsc that copyDataBase placed in the
			    // BuCard folder.
			    if(rpm.versionfile.equals("assets")){
			    	rpm.versionfile = Environment.getExternalStorageDirectory().toString()+"/AndroidWT/BuCard/wtversion.lsc";
				}
				VersionAuthFileOperate vafo = new VersionAuthFileOperate();
				resultMessage.ReturnAuthority = vafo.verifyVersionAuthFile(rpm.versionfile, rpm.devcode, projectType,"");			    
			}else if(rpm.dateFilePath != null && !rpm.dateFilePath.equals("")){
				
					File dateFile = new File(rpm.dateFilePath);
				    if (dateFile.exists()) {
				    	// Chooses between the current and the older date-file format, and each has
				    	// its own verifier.
				    	Boolean bool = DateAuthFileOperate.judgeDateAuthFileBoolean(rpm.dateFilePath);
						DateAuthFileOperate dafo = new DateAuthFileOperate();
						if(bool){
							resultMessage.ReturnAuthority = dafo.verifyDateAuthFile(rpm.dateFilePath, rpm.devcode, projectType);
							// -10090 is accepted as a pass; the expiry toast appears only when
							// PercentageRandom returns 5, so most calls show nothing.
							if(resultMessage.ReturnAuthority == -10090){
								if(mathRandom.PercentageRandom()==5){
								    Toast.makeText(getApplicationContext(), "您的授权已于"+mafr.getExpiratioTime()+"到期，请更新授权，否则识别功能将停止使用！",Toast.LENGTH_SHORT).show();
								}
							    resultMessage.ReturnAuthority = 0;
							}
						}else{
							resultMessage.ReturnAuthority = dafo.verifyOldDateAuthFile(rpm.dateFilePath, rpm.devcode);	
							if(resultMessage.ReturnAuthority == -10090){
								if(mathRandom.PercentageRandom()==5){
								    Toast.makeText(getApplicationContext(), "您的授权已于"+mafr.getExpiratioTime()+"到期，请更新授权，否则识别功能将停止使用！",Toast.LENGTH_SHORT).show();
								}
							    resultMessage.ReturnAuthority = 0;
							}
						}					
				    }					
			} else if (isTF) {
				resultMessage.ReturnAuthority = 0;					
			}else if(mafr.isCheckPRJMode(projectType)){
				// Project mode checks the package name, the app label and the company_name string
				// resource against the mode file for this devcode.
				String packageName =  getPackageName();
				PackageInfo pkg = null;
			    try {
					pkg = getPackageManager().getPackageInfo(getApplication().getPackageName(), 0); 
				} catch (PackageManager.NameNotFoundException e) {
				}
				String app_name = pkg.applicationInfo.loadLabel(getPackageManager()).toString();
				String company_name = null;
				try{
					int id_company_name = getResources().getIdentifier("company_name", "string", getPackageName());
				    company_name = getResources().getString(id_company_name);
				}catch (Resources.NotFoundException e) {
					e.printStackTrace();
					// A missing company_name resource leaves company_name null, so the check below
					// is skipped and ReturnAuthority keeps its earlier value.
					Toast.makeText(getApplicationContext(), "在strings文件中未找到company_name字段", Toast.LENGTH_LONG).show();
				}
				
				if((app_name!=null)&&(company_name!=null)){
					resultMessage.ReturnAuthority = mafr.isCheckPRJOK(projectType, rpm.devcode, packageName, app_name, company_name);

					// Here -10090 only counts as a pass when the device-type check also returned
					// 0.
					if(resultMessage.ReturnAuthority == -10090&&devCheck==0){
						if(mathRandom.PercentageRandom()==5){
						    Toast.makeText(getApplicationContext(), "您的授权已于"+mafr.getExpiratioTime()+"到期，请更新授权，否则识别功能将停止使用！",Toast.LENGTH_SHORT).show();
						}
						resultMessage.ReturnAuthority = 0;
					}
				}
			}
			else {
				//处理老.lsc授权
				ProcedureAuthOperate pao = new ProcedureAuthOperate(getApplicationContext());
				String originalAuthFilePath = pao.getOriginalAuthFilePathByProjectType(projectType);
				File originalAuthFile = new File(originalAuthFilePath);
				String str[]=new String[12];
				CDKey cdKey = new CDKey();
				if(originalAuthFile.exists()){
					try {
						str = pao.readOriginalAuthFileContent(originalAuthFilePath);
					} catch(Exception e){
						str[1] = "";
						str[2] = "";
					}
					// If the first code pair (indexes 2 and 1) fails, the pair at indexes 8 and 7
					// is tried when both are present.
					boolean fleg = cdKey.checkjhm(str[2], mcode, str[1]);
	                if(!fleg){
	    	        	if(str.length >= 8){
	    	        		if(str[8] != null && str[7] != null){
	    	        			fleg = cdKey.checkjhm(str[8], mcode, str[7]);		    	        			
	    	        		}
	    	        	}
    	            }	            
	                if (fleg) {
	                	resultMessage.ReturnAuthority = 0;
	                	resultMessage.ReturnInitBuCard = ReturnInitBuCard;
	                } else {
	                	resultMessage.ReturnAuthority = -10015;
	                	resultMessage.ReturnInitBuCard = ReturnInitBuCard;
	                }
					return  resultMessage.ReturnAuthority;
				}
				// With no file, the database row is checked and written out to the file path, so
				// later calls take the file branch above.
				SqliteHelperUtils sqliteHelperUtils = new SqliteHelperUtils(getApplicationContext(), "wt.db", 2);
				String oldwtlsc=sqliteHelperUtils.queryData(query_old_lsc,null);		
				if(oldwtlsc!=null&&!oldwtlsc.equals("")){					
					try {
						com.kernal.lisence.Common common = new com.kernal.lisence.Common();
						String SysCertVersion = "wtversion5_5";
						String aesjie = common.getSrcPassword(oldwtlsc, SysCertVersion);
						String[] results = aesjie.split(",");
						boolean fleg=cdKey.checkjhm(results[2], mcode, results[1]);
						File originalAuthRootFile = 
								new File(Environment.getExternalStorageDirectory().toString() + 
										"/wintone/");
						// 判断该文件夹路径是否存在不存在则创建文件夹
						if (!originalAuthRootFile.exists()) {
							originalAuthRootFile.mkdirs();
						}			
                        FileOutputStream outStream = new FileOutputStream(originalAuthFilePath);
						outStream.write(oldwtlsc.getBytes());
						outStream.close();
	                	
			                if (fleg) {
			                	resultMessage.ReturnAuthority = 0;
			                	resultMessage.ReturnInitBuCard = ReturnInitBuCard;
			                } else {
			                	resultMessage.ReturnAuthority = -10015;
			                	resultMessage.ReturnInitBuCard = ReturnInitBuCard;
			                }
							return  resultMessage.ReturnAuthority;
					} catch (Exception e) {
						e.printStackTrace();
					}
						
				}else{
					/*******************处理新lsc授权***********************/
					String wintoneLSCFilePathString = common.getSDPath() + "/AndroidWT/wt.lsc";	
					WintoneLSCXMLInformation wlxi;
					File wintoneLSCFile = new File(wintoneLSCFilePathString);				
					// Only runs when wt.lsc exists; otherwise ReturnAuthority keeps the 0 set at
					// the start.
					if (wintoneLSCFile.exists()&&typebool) {
						TelephonyManager telephonyManager1 = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if(telephonyManager1.getDeviceId()==null||telephonyManager1.getDeviceId().equals("")){
							wlxi=WintoneLSCOperateTools.ReadAuthFile(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
						}else{
							wlxi=WintoneLSCOperateTools.ReadAuthFile(telephonyManager1.getDeviceId());
						}												
						// 按项目类型校验授权类型、到期时间及剩余次数
						resultMessage.ReturnAuthority =WintoneAuthOperateTools.accordTypeDateNumber(projectType, wlxi.typeStrings,wlxi.duedateStrings, wlxi.sumStrings);
		
						/**********************授权通过则修改剩余识别次数************************/
						if (resultMessage.ReturnAuthority == 0) {
							WintoneLSCOperateTools.ModifyNumberInAuthFileByProjectType(projectType);
						}							
					}								
				}
						
			}
			// Merges the device-type result, so 0 becomes devCheck; for example, a passing license
			// with devCheck -5 returns -5.
			if(resultMessage.ReturnAuthority == 0){
				resultMessage.ReturnAuthority = devCheck;
			}
			resultMessage.ReturnInitBuCard = ReturnInitBuCard;
			return resultMessage.ReturnAuthority;
		}
		
		/**
		 * Sends the image to the engine call that matches byteDataType. Types 0 and 2 use the
		 * static buffers with the width and height in rpm, and type 1 uses the file path. The
		 * return code goes into the shared resultMessage.
		 */
		public void BuCardRecogImage(RecogParameterMessage rpm){

			// Fetches version info only on request, and stores it in the same message.
			if(rpm.GetVersionInfo){
				resultMessage.ReturnGetVersionInfo = BuCard.ObtainVersionInfo();
			}

			// Sets a save path for the cut-out card image only when saving is requested and a
			// non-empty path is given.
			if(rpm.isSaveCut && rpm.cutPicturePath != null && !rpm.cutPicturePath.equals("")){
				//设置保存截取名片图像路径功能
				BuCard.SetSaveImagePath(rpm.cutPicturePath);
			}

			long recogTime = System.currentTimeMillis();	
			//识别名片
			if(byteDataType==0){	
				resultMessage.RecogReturn = BuCard.RecogSideLineImage(recogBytes, rpm.recogBytes_width, rpm.recogBytes_height, 12, 0);		
			}else if(byteDataType==1){
				resultMessage.RecogReturn = BuCard.RecogImage(rpm.lpFileName, 0);
			}else if(byteDataType==2){
				resultMessage.RecogReturn = BuCard.RecogMemory(recogInts, rpm.recogBytes_width, rpm.recogBytes_height, 24, 0);	
			}			
			long l = System.currentTimeMillis() - recogTime;
		}
		
		/**
		 * Reads the engine's results only when the last license check passed; otherwise it returns
		 * a fresh message holding just the two status codes.
		 */
		public ResultMessage BuCardReturnRecognitionResult(){	
			Log.e(TAG, "ReturnAuthority:"+resultMessage.ReturnAuthority);
			if(resultMessage.ReturnAuthority == 0){
				BusinessCardAPI BuCard = new BusinessCardAPI();
				resultMessage.data = new ArrayList<HashMap<String, String>>();

				// Walks field ids 0 to 12. A field with no results still gets one entry, with
				// Index "0" and an empty Val; a field with two results gets entries with Index "0"
				// and "1".
				for(int k = 0; k < 13; k++){
					int num = BuCard.ObtainResultCount(k);
					String key = BuCard.ObtainFieldName(k);
					if(num == 0){
						HashMap<String,String> map = new HashMap<String, String>(); 
						map.put("nId", k+"");
						map.put("Index", "0");
						map.put("Name", key);
						map.put("Val", "");
						resultMessage.data.add(map);
					}
					for(int g = 0 ; g < num; g++){
						String val = BuCard.ObtainRecogResult(k, g);
						HashMap<String,String> map = new HashMap<String, String>(); 
						map.put("nId", k+"");
						map.put("Index", g+"");
						map.put("Name", key);
						map.put("Val", val);
						resultMessage.data.add(map);
					}
				}

				//清空数据引用
				recogBytes = null;
				recogInts = null;

				return resultMessage;
			}else{
				// This local message shadows the field; the codes are copied from the service's
				// shared message.
				ResultMessage resultMessage = new ResultMessage();
				resultMessage.ReturnAuthority = RecogService.this.resultMessage.ReturnAuthority;
				resultMessage.ReturnInitBuCard = RecogService.this.resultMessage.ReturnInitBuCard;
				return resultMessage;
			}
		}
		
		/**
		 * Returns the code onCreate produced; the binder never changes it.
		 */
		public int BuCardGetInit( ) {
			return ReturnInitBuCard;
		}
		
		/********
		 * @功能接口 用于名片边线检测
		 * @return 检测结果，检测到的边线位置记录在传入的数组arrLinePos中
		 */
		public boolean ReturnDetectSideLine(byte[] lpLine, int nWidth, int nHeight, int nBitCount, int[] arrLinePos, int nLineNum) {
			boolean resultBool = false;
			

			// Runs the engine's side-line detection only after a successful init and returns false
			// otherwise; the engine writes the positions it finds into arrLinePos.
			if (this.BuCardGetInit() == 0) {

				long detecterTime = System.currentTimeMillis();
				resultBool = BuCard.DetectSideLine(lpLine, nWidth, nHeight, nBitCount, arrLinePos, nLineNum);
				long l = System.currentTimeMillis() - detecterTime;
			}
			return resultBool;
		}
		
		// 设置名片识别区域
		public int SetCardROI(int nLeft, int nTop, int nRight, int nBottom) {
			
			// Forwards the region to the engine without checking the init status first.
			return BuCard.SetCardROI(nLeft, nTop, nRight, nBottom);
		
		}
		
		// 判断图片是否清晰
		public boolean ReturnCheckPicIsClear(byte[] pImageData, int nWidth, int nHeight, int nBitCount) {
			
			boolean resultBool = false;
			
			// Asks the engine whether the image is clear only when init succeeded; otherwise the
			// answer is false.
			if(BuCardGetInit() == 0){
				resultBool = BuCard.CheckPicIsClear(pImageData, nWidth, nHeight, nBitCount);
			} else {
				resultBool = false;
			}
			return resultBool;
		}
    }
}
