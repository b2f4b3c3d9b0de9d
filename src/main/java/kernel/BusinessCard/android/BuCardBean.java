/*
 * Runs a business-card recognition screen: onCreate reads the caller's intent extras, decodes a
 * downsampled copy of the image at lpFileName for display, sizes the views from the screen width
 * and the image ratio, and binds AuthService. When authConn connects it checks the license and, on
 * 0, binds RecogService; recogConn then runs startRecog on a new thread, which initializes,
 * recognizes and posts messages to handler to drive the animations and the vibration on the main
 * thread. Results go through ReturnResultToActivity, which packs a Bundle and either returns it
 * with setResult or starts an activity for the "bucard.receiver" action, then finishes.
 * ReturnAuthority is written both on the main thread and on the recognition thread.
 */
package kernel.BusinessCard.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.growingio.android.sdk.agent.VdsAgent;
import com.kernal.lisence.Common;
import com.kernal.lisence.MachineCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BuCardBean extends Activity{
	static String GROWINGIONAME = "kernel/BusinessCard/android/BuCardBean";
	private String lpFileName;  //接收来自调用方的图片地址
	private String versionfile=""; //传递进来的versionfile.txt的路径
	private ImageView stripView;
	private ImageView jpgView,shapView;
	public Animation scale, translate,scaleReduce;
	/**
	 * Height divided by width of the decoded image; findView uses it for the view heights, e.g. a
	 * 324x243 bitmap gives 0.75.
	 */
	private float ratio;
	/**
	 * Only isUpData starts true here; GetVersionInfo takes its value from the intent in
	 * getDataFormIntent, where it defaults to true.
	 */
	private boolean GetVersionInfo,isUpData = true;//是否需要获取版本信息判断是否要更新文件
	private int width;
	private int height;
	/**
	 * Set in recogConn and read by startRecog on the recognition thread; onDestroy unbinds only
	 * while it is non-null.
	 */
	private RecogService.recogBinder recogBinder;
	private AuthService.authBinder authBinder;
	private Bitmap bitmNew,bitmLp;
	private int outwidth,outheight;
	private String sn,deviceId,androId,simId,logo,mcode,datefile;
	private String devcode;
	private String server;
	private String authfile,returntype="";
	/**
	 * Stays -1 until authConn stores the license result; startRecog then overwrites it with the
	 * init result, mapping -10090 to 0.
	 */
	private int ReturnAuthority = -1; //授权反馈
	private RecogParameterMessage rpm;
	public static final String TAG = "BuCardBean";
	
	private boolean isAutoRecog = false ,isCheckDevType = false;
	/**
	 * Monitor held by recogConn while it stores recogBinder and starts the recognition thread.
	 */
	private String lock = "lock";
	private boolean isSaveCut=false;
	private String cutPicturePath="";
	
	private int recogBytes_width,recogBytes_height;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
				WindowManager.LayoutParams.FLAG_FULLSCREEN); 		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// The layout and every view id below are looked up by name at run time, so they must exist
		// in the host package's resources.
		int layout = getResources().getIdentifier("bucardbean", "layout", this.getPackageName());
		setContentView(layout);	
		loadAnimation();
		getMyCode();
		// Must run before the decode below, which reads lpFileName from the extras.
		getDataFormIntent();
		// The size and ratio below come from the decoded bitmap; an unreadable lpFileName leaves
		// them 0 and the result still goes back to the caller.
		bitmLp = compressImageView(lpFileName);
		if (bitmLp != null) {
			outwidth =  bitmLp.getWidth();
			outheight =  bitmLp.getHeight();
		}
		ratio=(float) outheight/outwidth;
		System.out.println("图片的宽度为:"+outwidth+"图片的高度为:"+outheight+"高度和宽度的比率为:"+ratio);
		// An image path containing "_cut.jpg" sets isAutoRecog, which startRecog passes on to the
		// recognizer in rpm.
		if(lpFileName.contains("_cut.jpg")){
			isAutoRecog = true;
		}
		// Must follow the ratio computation, since the view sizes depend on it.
		findView();
		stripView.setVisibility(View.INVISIBLE);
        jpgView.setImageBitmap(bitmLp);
		initAnimation();	
		// Nothing else starts until this binding connects; authConn drives the rest of the flow.
		Intent authIntent = new Intent(getApplicationContext(), AuthService.class);
		bindService(authIntent, authConn, BIND_AUTO_CREATE);
	}
	
	
	/**
	 * 接收Activity传递过来的数据
	 */
	private void getDataFormIntent() {
		// A missing sn becomes "", while missing logo and returntype become the text "null"
		// through string concatenation; other missing strings stay null. Missing booleans default
		// to GetVersionInfo true, isCheckDevType false and isSaveCut false.
		Intent mIntent = getIntent();
		lpFileName = mIntent.getStringExtra("lpFileName");
		GetVersionInfo = mIntent.getBooleanExtra("GetVersionInfo", true);
		sn = mIntent.getStringExtra("sn");
		if (sn==null){
			sn="";
		}
		isCheckDevType=mIntent.getBooleanExtra("isCheckDevType", false);
		server = mIntent.getStringExtra("server");
		logo = "" + mIntent.getStringExtra("logo");
		authfile =mIntent.getStringExtra("authfile");
		returntype=""+mIntent.getStringExtra("returntype");
		datefile = mIntent.getStringExtra("datefile");
		devcode = mIntent.getStringExtra("devcode");
		versionfile = mIntent.getStringExtra("versionfile");
		isSaveCut=mIntent.getBooleanExtra("isSaveCut", false);
		cutPicturePath=mIntent.getStringExtra("cutPicturePath");
		recogBytes_width=mIntent.getIntExtra("recogBytes_width",00);
		recogBytes_height=mIntent.getIntExtra("recogBytes_height",0);
	}
	
	private void getMyCode() {
		// 获取手机机器码
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Concatenating with "" turns a null ID into "null"; getDeviceId and getSimSerialNumber
		// need the READ_PHONE_STATE permission.
		this.deviceId = telephonyManager.getDeviceId()+"";
		androId = android.provider.Settings.Secure.getString(
				this.getContentResolver(), Settings.Secure.ANDROID_ID)+"";
		simId = telephonyManager.getSimSerialNumber()+""; // 获得sim卡串号
		MachineCode machineCode = new MachineCode();
		mcode = machineCode.MachineNO("1.0", deviceId, androId, simId);
	}

	// 加载动画
	private void loadAnimation() {
		// Stretches the x scale from 0 to 1 with y fixed, pivoting at the left edge by default, so
		// the strip sweeps in from the left.
		this.translate = new ScaleAnimation(0, 1f, 1f, 1f);
		
		int id = getResources().getIdentifier("scale_animation", "anim", this.getPackageName());
		this.scale = AnimationUtils.loadAnimation(this, id);
	}

	// 调用底层接口，执行识别操作
	public void startRecog() {
		rpm=new RecogParameterMessage();	
		rpm.lpFileName=lpFileName;
		rpm.GetVersionInfo=GetVersionInfo;
		rpm.sn=sn;
		rpm.authfile=authfile;
		rpm.isAutoRecog = isAutoRecog;
		rpm.devcode=devcode;
		rpm.versionfile=versionfile;
		rpm.dateFilePath=datefile;
		rpm.isCheckDevType=isCheckDevType;
		rpm.isSaveCut=isSaveCut;
		rpm.cutPicturePath=cutPicturePath;
		rpm.recogBytes_width=recogBytes_width;
		rpm.recogBytes_height=recogBytes_height;
		ReturnAuthority = recogBinder.BuCardAuthAndInit(rpm);
		// The code treats -10090 the same as success.
		if(ReturnAuthority == -10090){
			ReturnAuthority =0;
		}
		// Recognition runs only when both the license/init result and BuCardGetInit are 0.
		if (ReturnAuthority == 0&&recogBinder.BuCardGetInit()==0) {
			try {
			// Message 3 starts the scale animation before the blocking BuCardRecogImage call, and
			// message 90 vibrates once it has finished.
			Message mesg = new Message();
			mesg.what = 3;
			handler.sendMessage(mesg);
			recogBinder.BuCardRecogImage(rpm);
				Message mesg1 = new Message();
				mesg1.what = 90;
				handler.sendMessage(mesg1);
				ResultMessage resultMessage = recogBinder.BuCardReturnRecognitionResult();
					ReturnResultToActivity(resultMessage);	
			}catch (Exception e) {
				e.printStackTrace();
			}
		}else if(ReturnAuthority!=0){
			ResultMessage resultMessage = new ResultMessage();
			resultMessage.ReturnAuthority = ReturnAuthority;	
			resultMessage.ReturnInitBuCard=recogBinder.BuCardGetInit();
			ReturnResultToActivity(resultMessage);
		}else{
			ResultMessage resultMessage = new ResultMessage();
			resultMessage.ReturnAuthority = ReturnAuthority;	
			resultMessage.ReturnInitBuCard=recogBinder.BuCardGetInit();
			ReturnResultToActivity(resultMessage);
		}
	}
	
	 //依次寻找各个需要操作的控件
	public void findView() {
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		width = displaymetrics.widthPixels;
		height = displaymetrics.heightPixels;	
		int img = getResources().getIdentifier("imgview", "id", this.getPackageName());
		jpgView=(ImageView) findViewById(img);
		int shape = getResources().getIdentifier("shape", "id", this.getPackageName());
		shapView = (ImageView) findViewById(shape);
		int strip = getResources().getIdentifier("strip", "id", this.getPackageName());
		stripView = (ImageView) findViewById(strip);
		// Image views take 40% of the screen width and keep the image's aspect ratio; the strip is
		// 1.3 times larger. Example: a 1080-pixel width with a ratio of 0.75 gives 432x324 views
		// and a 561x421 strip.
		FrameLayout.LayoutParams flparams=new FrameLayout.LayoutParams((int) (width*0.4), (int) (ratio*0.4*width));
		flparams.gravity=Gravity.CENTER;
		shapView.setLayoutParams(flparams);
		jpgView.setLayoutParams(flparams);
		FrameLayout.LayoutParams flparams1=new FrameLayout.LayoutParams((int) (width*0.4*1.3), (int) (0.52*ratio*width));
		flparams1.gravity=Gravity.CENTER;
		stripView.setLayoutParams(flparams1);
	}
	
	// 初始化图片的动画效果
	public void initAnimation() {
		// The branches differ only in the scale duration, 600 ms or 1500 ms. scale plays twice
		// (one repeat) and holds its last frame; translate loops every 700 ms until onDestroy
		// clears it.
		if(Util.isCPUInfo64()){
			System.out.println("64位cpu的动画效果");
			scale.setDuration(600);// 设置缩放动画的时间
			scale.setInterpolator(this,android.R.anim.accelerate_interpolator);
			scale.setRepeatCount(1);
			scale.setFillAfter(true);
			
			translate.setDuration(700);
			translate.setInterpolator(new LinearInterpolator());
			translate.setRepeatCount(Animation.INFINITE);
			translate.setRepeatMode(Animation.RESTART);
		}else{
			System.out.println("32位cpu的动画效果");
			scale.setDuration(1500);// 设置缩放动画的时间
			scale.setInterpolator(this,android.R.anim.accelerate_interpolator);
			scale.setRepeatCount(1);
			scale.setFillAfter(true);
			
			translate.setDuration(700);
			translate.setInterpolator(new LinearInterpolator());
			translate.setRepeatCount(Animation.INFINITE);
			translate.setRepeatMode(Animation.RESTART);
		}

	}
	public ServiceConnection authConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {// 断开服务
			authBinder = null;
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {// 链接服务
			// Runs on the main thread, so getBuCardAuth blocks it until the license check returns.
			authBinder = (AuthService.authBinder) service;
			try {
				AuthParameterMessage apm = new AuthParameterMessage();
				apm.authfile = authfile;
				apm.sn = sn;
				apm.devcode = devcode;
				apm.datefile = datefile;
				apm.versionfile = versionfile;
				apm.server = server;
				apm.isCheckDevType=isCheckDevType;
				ReturnAuthority = authBinder.getBuCardAuth(apm);//获取授权返回值
				System.out.println("初始化:"+ReturnAuthority);
				if (ReturnAuthority==0) {//成功
					Intent recogIntent = new Intent(getApplicationContext(), RecogService.class);
					// Recognition is bound only after a license result of 0; any other code is
					// returned to the caller at once.
					bindService(recogIntent, recogConn, BIND_AUTO_CREATE);
				} else {//授权失败
					ResultMessage resultMessage = new ResultMessage();
					resultMessage.ReturnAuthority = ReturnAuthority;							
					ReturnResultToActivity(resultMessage);
				}
			} catch (Exception e) {
				// An exception leaves ReturnAuthority at -1 and binds no recognition service.
				ReturnAuthority = -1;
			} finally {
				// Unbinds after every license attempt, pass or fail; the authBinder field keeps
				// its reference.
				if (authBinder != null) {
					unbindService(authConn);
				}
			}
		}
	};// 授权验证

	public ServiceConnection recogConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			recogBinder = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try {
				synchronized (lock) {
					recogBinder = (RecogService.recogBinder) service;
					if (recogBinder != null) {
						// Recognition blocks, so it runs off the main thread so the animations
						// keep playing.
						new Thread() {
							@Override
							public void run() {
								startRecog();
							}
						}.start();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Created on the main thread, so handleMessage runs there even for messages sent from the
	 * recognition and Timer threads.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 10) {
				stripView.setVisibility(View.VISIBLE);	
				// Alpha 100 on the 0–255 scale makes the strip background partly transparent.
				stripView.getBackground().setAlpha(100);
				stripView.startAnimation(translate);
			}
			if (msg.what == 90) {
				Util.Vibrate(BuCardBean.this, 500);
			}
			if (msg.what==3) {
				shapView.startAnimation(scale);
				jpgView.startAnimation(scale);
				// After scale starts, message 10 shows the looping strip 1500 ms later when
				// Util.isCPUInfo64() is true, otherwise 2000 ms later.
				if(Util.isCPUInfo64()){
					new Timer().schedule(new TimerTask() {
						public void run() {
							handler.sendEmptyMessage(10);
						}
					}, 1500);
				}else{
					new Timer().schedule(new TimerTask() {
						public void run() {
							handler.sendEmptyMessage(10);
						}
					}, 2000);
				}
				
			}
		}
	};
	/**
	 * 压缩ImageView中待处理的jpg文件
	 * @param path
	 * @return
	 */

	public Bitmap compressImageView(String path) {
		Bitmap bitmap = null;
		InputStream is = null;
		try {
			is = new FileInputStream(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the image size; the stream is then closed and reopened
			// because decoding consumed it.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(is, null, options);
			is.close();
			// Finds the smallest power-of-two shift that brings width to at most 640 and height to
			// at most 480. Example: 2592x1944 gives shifts 648x486 at 2, then 324x243 at 3, so
			// inSampleSize is 8.
			int scale = 0;
			while ((options.outWidth >> scale > 640)
					|| (options.outHeight >> scale > 480)) {
				scale++;
			}
			is = new FileInputStream(path);
			options.inSampleSize = (int) Math.pow(2.0D, scale);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (IOException e) {
			// A file that cannot be opened or read returns null.
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * 读取配置文件
	 * @return
	 * @throws IOException
	 */
	public String readtxt() throws IOException {
        // Reads bucard.cfg in the AndroidWT folder under Common.getSDPath() and joins its lines
        // without separators, so "a" and "b" give "ab". Returns "" when there is no SD path or no
        // file.
        String str="";
        String fullpath="";
    	Common common=new Common();
    	String sdPath =common.getSDPath();
    	if(sdPath!=null&&!sdPath.equals("")){
    		fullpath =sdPath+"/AndroidWT/bucard.cfg";
        	File file = new File(fullpath);
        	if(file.exists()) 
        	{
        		FileReader fr=new FileReader(fullpath);
        		BufferedReader br=new BufferedReader(fr);
        		String line=br.readLine();
        		while(line!=null)
        		{
        			str+=line;
        			line=br.readLine();
        		}
        		br.close();
        		fr.close();
        	}
    	}
        return str;
	}
	/**
	 * 传递数据到调用的Activity
	 */
	public void ReturnResultToActivity(ResultMessage resultMessage) {
		try{
			Intent intent = new Intent("bucard.receiver");
			Bundle bundle = new Bundle();
			// The recognition data is attached only when the license result is 0.
			if (resultMessage.ReturnAuthority == 0) {
				ArrayList<HashMap<String, String>> data = resultMessage.data;
				ArrayList data2 = new ArrayList();
				// The list holds a single element, the whole data list of field maps.
				data2.add(data);
				bundle.putParcelableArrayList("list", data2);
			}
			bundle.putString("ReturnTime",resultMessage.time);
			bundle.putInt("RecogReturn",resultMessage.RecogReturn);
			bundle.putInt("ReturnInitBuCard", resultMessage.ReturnInitBuCard);
			bundle.putInt("ReturnAuthority", resultMessage.ReturnAuthority);
			bundle.putString("ReturnGetVersionInfo", resultMessage.ReturnGetVersionInfo);
			// The literal "lpFileName" in the result means this activity's own lpFileName is sent
			// instead.
			if(!resultMessage.lpFileName.equals("lpFileName")){
				bundle.putString("ReturnLPFileName", resultMessage.lpFileName);
			}else{
				bundle.putString("ReturnLPFileName", lpFileName);
			}
			intent.putExtra("GetRecogResult", bundle);
			// Only "withvalue" returns through setResult; any other value, including "null" from a
			// missing extra, starts a new activity.
			if(returntype.equals("withvalue")){
				// The result goes to the caller that started this activity.
				setResult(RESULT_OK, intent);
				finish();
			}else{
			    VdsAgent.startActivity(this, intent);// 要传递的目标界面
				finish();
			}
		}catch(Exception e){
			e.printStackTrace();
			// Reached when no activity handles "bucard.receiver". Recognition returns its result
			// from its own thread, so the toast is shown on the main thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast toast = Toast.makeText(getApplicationContext(), "没有找到应用程序", Toast.LENGTH_LONG);
					VdsAgent.showToast(toast);
				}
			});
		}	
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the infinite strip animation and frees both bitmaps before the activity goes away.
		jpgView.clearAnimation();
		shapView.clearAnimation();
		stripView.clearAnimation();
		jpgView.destroyDrawingCache();
		shapView.destroyDrawingCache();
		stripView.destroyDrawingCache();
		if (bitmLp != null) {
			bitmLp.recycle();
			System.gc();
		}
		if (bitmNew != null) {
			bitmNew.recycle();
			System.gc();
		}
		
		// Only the recognition service is unbound here; authConn unbinds itself after the license
		// check.
		if (recogBinder != null) {
			unbindService(recogConn);
		}
		finish();
	}
	
	private static final String PROC_CPU_INFO_PATH = "/proc/cpuinfo";
	

		 
}
