/*
 * Runs a startup update screen: it shows a progress bar, hands mHandler to the native JniInterFace
 * layer, and then takes one of three paths. If the update sign file exists, the native update runs
 * on a worker thread. Otherwise the version in the bundled version.txt asset is compared with the
 * cached version file. A newer bundle or a missing cache makes copyfiles unpack the assets before
 * the native update runs. Status, progress and result messages arrive in mHandler, which updates
 * the two text views and the bar, then opens the login, game or new-version download screen.
 */
package com.soldeza.zuiwuxia.uc;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.soldeza.bloodgold.JniInterFace;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class updateActivity extends Activity {
	private static ProgressDialog pdialog;
	/**
	 * Holds the new client URL from the last APK_DOWNLOAD message, which the dialog's continue
	 * button later passes to updateVersion.
	 */
	protected static String clienturl ="";
	static TextView tv=null;
	static TextView tv1=null;
	private Map apk_map;
	private Map cache_map;
	/**
	 * Marker file from GameConfig.update_sign_filepath: init runs the native update at once when
	 * it exists, and NOTNEED_UPDATE deletes it.
	 */
	public File sign;
	
	static{
		// Loads libcheck.so when the class is first initialised, so it is in place before onCreate
		// makes any JniInterFace call.
		System.loadLibrary("check");
	}
	
	/**
	 * Values of Message.what that mHandler switches on; STATE_INFO carries a further status code
	 * in arg1.
	 */
	public static final int UPDATE_SUCCESS=1;//下载线程返回成功
	public static final int STATE_INFO=2;//下载状态消息
	public static final int RES_MAXSIZE=3;//下载总大小
	public static final int RES_DOWNLOADSIZE=4; //下载done的size
	public static final int RES_DOWNLOADNAME=5; //正在下载的资源名
	public static final int APK_DOWNLOAD=6; //需要下载新版本apk
	public static final int NOTNEED_UPDATE=7; //不需要更新版本
	
	
	/**
	 * Static, so its value outlives a single activity instance; init and checkversion set it to
	 * true just before copyfiles.
	 */
	private static boolean copyenable=false; 
	 @Override  
	    protected void onCreate(Bundle savedInstanceState) {  
	        super.onCreate(savedInstanceState);  
	     
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        //显示界面
	        setContentView(R.layout.activity_main); 
	        // Registers the handler before getupdateinfo and update are called, so later status
	        // messages have somewhere to go.
	        JniInterFace.init(mHandler);
	        // Appends the device model and auth code as query parameters, e.g.
	        // updatelist_url?model=X&id=Y; this must run before init, which passes list_url on.
	        list_url=GameConfig.updatelist_url+"?model="+GameConfig.mobile_model+"&id="+GameConfig.authcode;
	        init();
	    }  
	
	public void init(){
		 // Must come first because it assigns the static tv, tv1 and pb that every later branch
		 // writes to.
		 showprogressbar();
		  JniInterFace.getupdateinfo(GameConfig.platform_value, list_url, GameConfig.root, GameConfig.download_info_path, GameConfig.version_filepath);
	       sign=new File(GameConfig.update_sign_filepath);
	       if(sign.exists()){
     		   new Thread(new Runnable(){
     				public void run(){
     					 JniInterFace.update();
     				}
     			   }).start(); 
	       }else{
		   File file=new File(GameConfig.version_filepath);
		   if(file.exists()){
		     apk_map=file2keyval("version.txt");
		     cache_map=path2keyval(GameConfig.version_filepath);
		       checkversion(apk_map,cache_map);
		      }else{
		    	 copyenable=true;
		    	 copyfiles();
		    	 tv.setText(getResources().getString(R.string.first_play)); 
		    	 tv1.setText(""); 
		      }
	       }
		
	}
	/**
	 * Reads a file from the file system as "key value" lines; a directory path or an unreadable
	 * file yields an empty map.
	 */
	public HashMap<String,String> path2keyval( String strFilePath) {
		HashMap<String, String> hash= new HashMap<String,String>();
	    //打开文件
	    File file = new File(strFilePath);
	    //如果path是传递过来的参数，可以做一个非目录的判断
	    if(file.isDirectory()){
	        Log.d("TestFile", "The File doesn't not exist.");
	    }else{
	        try {
	            InputStream instream = new FileInputStream(file);
	            if (instream != null) {
	                InputStreamReader inputreader = new InputStreamReader(instream);
	                BufferedReader buffreader = new BufferedReader(inputreader);
	                String line;
	                //分行读取
	                while ((line = buffreader.readLine()) != null) {
	                    if(!line.isEmpty()){
	                    	String new_string=line.trim();
	                    	 if(new_string.length()>0){
	                    		 // Splits the untrimmed line on single spaces, so a leading space
	                    		 // or a third field gives more than two parts and the line is
	                    		 // skipped; trailing spaces are dropped by split. A repeated key
	                    		 // keeps its last value.
	                    		 String[] s = line.split(" ");
	                    		 if(s.length==2){
	                    		 hash.put(s[0],s[1]);
	                    		 }
	                    	 }
	                    }
	                }                
	                instream.close();
	            }
	        } 
	        catch (java.io.FileNotFoundException e) {
	    				tv.setText(getResources().getString(R.string.file_not_exist));
	    		   		tv1.setText("");
	            Log.d("TestFile", "The File doesn't not exist.");
	        } 
	        catch (IOException e) {
	            Log.d("TestFile", e.getMessage());
	        }
	    }
	    return hash;
	}
	
	/**
	 * Same parsing as path2keyval, but it reads a named file from the APK's assets instead of a
	 * path.
	 */
	public HashMap<String,String> file2keyval(String strFileName) {
		 HashMap<String, String> hash= new HashMap<String,String>();
	        try {
	        	InputStream instream = getAssets().open(strFileName);  
	            if (instream != null) {
	                InputStreamReader inputreader = new InputStreamReader(instream);
	                BufferedReader buffreader = new BufferedReader(inputreader);
	                String line;
	                //分行读取
	                while ((line = buffreader.readLine()) != null) {
	                	if(!line.isEmpty()){
                	    	String new_string=line.trim();
                	    	 if(new_string.length()>0){
                	    		 String[] s = line.split(" ");
                	    		 if(s.length==2){
                	    		 hash.put(s[0],s[1]);
                	    		 }
                	    	 }
                	    }
	                }                
	                instream.close();
	            }
	        } 
	        catch (java.io.FileNotFoundException e) {
				tv.setText(getResources().getString(R.string.file_not_exist));
		   		tv1.setText("");
	            Log.d("TestFile", "The File doesn't not exist.");
	        } 
	        catch (IOException e) {
	            Log.d("TestFile", e.getMessage());
	        }
	    return hash;
	}
	
	 
	 private void checkversion(Map<String,String> apk_ver,  Map<String,String> cache_ver){
		   // Both maps must hold the key "vserion"; if either lacks it, no copy or update starts
		   // and only the file-missing text is shown.
		   if(null != apk_ver.get("vserion") && null != cache_ver.get("vserion")) {    
			   // Only the part after the last dot is compared as an int: bundled 1.0.12 against
			   // cached 1.0.9 gives 12 > 9, so the assets are recopied. A non-numeric tail throws
			   // NumberFormatException.
			   int apk_ver_res_value=Integer.parseInt(afterLastDot(apk_ver.get("vserion")));
			   int cache_ver_res_value=Integer.parseInt(afterLastDot(cache_ver.get("vserion")));
	       		if(apk_ver_res_value>cache_ver_res_value){
	       			copyenable=true;
	       			copyfiles();
			    	 tv.setText(getResources().getString(R.string.first_play)); 
			    	 tv1.setText(""); 
	       		}else{
	       		  new Thread(new Runnable(){
						public void run(){
					      JniInterFace.update();
						}
					 }).start();

	       		}
		   }else{
			  	    	 tv.setText(getResources().getString(R.string.file_not_exist));
			    		   		tv1.setText("");
			}
	 }
	   
	 public String beforeLastDot(String s){
			// With no dot, lastIndexOf returns -1 and substring(0, -1) throws
			// StringIndexOutOfBoundsException.
			int w=s.lastIndexOf(".");
			return s.substring(0, w);
	} 
	    
	  public String afterLastDot(String s){
		// With no dot, w is -1, so the whole string is returned.
		int w=s.lastIndexOf(".");
		return s.substring(w+1,s.length());
       }
	 
    private void copyfiles(){
    	  new Thread(new Runnable(){
   			public void run(){
   			 	String LOCAL_PATH = getPackageResourcePath();
   		        // The installed APK's size plus one is used as the space needed; getAvailMemory
   		        // compares it against free memory in megabytes.
   		        int FILE_SIZE=(int) FileSizeUtil.getAutoFileOrFilesSize(LOCAL_PATH)+1;
   				if(getAvailMemory(FILE_SIZE)){
   			   	  File dir=new File(GameConfig.SRC_PATH);
   	      		   // copyenable forces the copy even when SRC_PATH already exists; both callers set
   	      		   // it before calling copyfiles.
   	      		   if(!(dir.exists()) || copyenable==true ) {
   	      		   try {
   		               // Lists only top-level asset names; version.txt goes to DST_PATH and every
   		               // other entry goes to SRC_PATH.
   		               for (String file:getAssets().list("")) { 
   		            	    if(file.equals("version.txt")){
   		            	         CopyAssets.copy(updateActivity.this,file,GameConfig.DST_PATH,file);
   		            	    }else{
   		            	    	CopyAssets.copy(updateActivity.this,file,GameConfig.SRC_PATH,file);
   		            	    }
   		               }
   	               } catch (IOException e) {
   	                   e.printStackTrace();
   	                   // Resources copied only in part are not updated; the failure is shown.
   	                   runOnUiThread(new Runnable() {
   	                       public void run() {
   	                           tv.setText(getResources().getString(R.string.open_error));
   	                           tv1.setText("");
   	                       }
   	                   });
   	                   return;
   	               }
   	      		   }
   	      		 // Runs on this worker thread after a successful copy, or straight away when no
   	      		 // copy was needed.
   	      		 JniInterFace.update();
		     }else{
				 runOnUiThread(new Runnable() {
					public void run() {
						tv.setText(getResources().getString(R.string.memory_not_enough));
						tv1.setText("");
					}
				 });
		   }
   		}
   	 }).start();
    }

   
    /**
     * Set in onCreate from GameConfig before init uses it.
     */
    private String list_url="";
     /* 定义一个Handler对象
    * 当有消息发送出来的时候就执行Handler的handleMessage()方法
    */
   private Handler mHandler = new Handler(){
       public void handleMessage(Message msg) {
       	switch(msg.what){
        	case UPDATE_SUCCESS:
        		// Stops the simulated progress loop in showprogressbar.
        		isdownload=false;
        		runOnUiThread(new Runnable() { 
					public void run() {
					   Intent intent = new Intent(updateActivity.this,LoginActivity.class);
        	    	   startActivity(intent);
        	    	   overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        	    	   updateActivity.this.finish();
					}
				});
        		
        		break;
        	case RES_MAXSIZE:
        		// Replaces the bar's initial maximum of 100 with the real total in KB, so later
        		// RES_DOWNLOADSIZE values are scaled against it.
        		maxprogress=msg.arg1;
				 pb.setMax(maxprogress);
        		break;
        	case RES_DOWNLOADSIZE:
				curprogress=msg.arg1;
				pb.setProgress(curprogress);
				tv1.setText(getResources().getString(R.string.cur_process)+curprogress+"KB/"+maxprogress+"KB");  
        		break;
        	case RES_DOWNLOADNAME:
        		tv.setText(getResources().getString(R.string.update_res)+msg.obj);
        		tv1.setText(getResources().getString(R.string.cur_process)+curprogress+"KB/"+maxprogress+"KB");
        		break;
        	case APK_DOWNLOAD:
        		   clienturl= (String)msg.obj;
        		    AlertDialog dialog =update_tips_dialog();
                	dialog.show();
                	break;
        	case STATE_INFO:
        		// arg1 selects the status text; values outside 0 to 7 change nothing.
        		switch(msg.arg1){
        		case 0:
        			tv.setText(getResources().getString(R.string.check)); 
        			tv1.setText("");  
        			break;
        		case 1:
        			tv.setText(getResources().getString(R.string.update)); 
        			tv1.setText("");  
        			break;
        	    case 2:
        	    	tv.setText(getResources().getString(R.string.open_error)); 
        			tv1.setText("");  
        			break;
        		case 3:
        			tv.setText(getResources().getString(R.string.connect_error)); 
        			tv1.setText("");  
        			break;
        		case 4:
       			 tv.setText(getResources().getString(R.string.download_error)); 
       			 tv1.setText("");  
       			 break;
        		case 5:
        		 tv.setText(getResources().getString(R.string.version_error)); 
        		 tv1.setText("");  
        		 break;
        		case 6:
        			tv.setText(getResources().getString(R.string.updatelist)); 
        			tv1.setText("");  
        			break;
        		case 7:
        		  	// arg2 is appended to the unzip error text, e.g. a value of 3 shows the
        		  	// message followed by 3.
        		  	tv.setText(getResources().getString(R.string.unzip_error)+msg.arg2); 
        			tv1.setText(""); 
        			break;
        		}
        		break;
        	case NOTNEED_UPDATE:
        		// Removes the marker so the next launch does not go straight to the native update.
        		if(sign.exists()){
        			sign.delete();
        		}
        		   Intent intent = new Intent(updateActivity.this,bloodgolduc.class);
    	    	   startActivity(intent);
    	    	   overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    	    	   updateActivity.this.finish();
    	    	   break;
       	}
       }
   };
        
      /**
       * A dialog that cannot be cancelled: continue opens updateVersion with the URL and target
       * path, and cancel ends the whole process with System.exit(0).
       */
      private AlertDialog update_tips_dialog(){
   	     return new AlertDialog.Builder(this).setCancelable(false).setOnKeyListener(new  DialogInterface.OnKeyListener(){
   	 	      public boolean onKey(DialogInterface dialog,int keyCode,KeyEvent event){
   	 	      
   	 	      // Returning true consumes only the search key; other keys pass through, and
   	 	      // setCancelable(false) keeps back from dismissing the dialog.
   	 	      return keyCode==KeyEvent.KEYCODE_SEARCH;
   	 	      }
   	 	    }).setTitle(getResources().getString(R.string.wifi_dialog_title))			   
   		   .setPositiveButton(getResources().getString(R.string.dialog_continue), new DialogInterface.OnClickListener(){
   			   public void onClick(DialogInterface dialog,int whichButton ){
   				   Bundle bundle = new Bundle();    
   				   bundle.putString("url", clienturl); 
   				   bundle.putString("path", GameConfig.DOWN_APK_PATH); 
   				   Intent update_ver = new Intent(updateActivity.this, updateVersion.class);
   				   update_ver.putExtras(bundle);
   				   startActivity(update_ver);
       	    	   overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
       	    	   updateActivity.this.finish(); 
   			   }
   		   }).setNegativeButton(getResources().getString(R.string.wifi_dialog_cancel), new DialogInterface.OnClickListener(){
   			   public void onClick(DialogInterface dialog,int whichButton){
   				    System.exit(0); 
   			   }
   		   }).create();
         }
      
      /**
       * availMem is in bytes, so dividing twice by 1024 gives whole megabytes, truncated:
       * 314572800 bytes is 300, and 300 > 41 returns true. Equal values return false.
       */
      private boolean getAvailMemory(int file_size) {
    	 ActivityManager  am = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE); 
    	 boolean enough=false;
    	 MemoryInfo mi = new MemoryInfo();  
       am.getMemoryInfo(mi);  
       long mem=mi.availMem/1024/1024;
       if(mem>file_size){
    	   enough=true;
       }
    	 return enough;
      }
      protected void onDestroy() {  
		  super.onDestroy();
	      finish();
	  }
      
 
       /**
        * Shared between the simulated progress thread and mHandler, which both set the bar's
        * progress.
        */
       ProgressBar pb =null;
       int maxprogress=0;
       int curprogress=0;
       int progress_num=0;
       boolean isdownload=true;
       /**
        * Shows simulated progress until the real download messages arrive: one step per second,
        * with an extra 5 second pause at each threshold.
        */
       private void showprogressbar(){
         pb=(ProgressBar)findViewById(R.id.down_pb);
         tv=(TextView)findViewById(R.id.tv);
         tv1=(TextView)findViewById(R.id.tv1);
			 pb.setMax(100);
         int[] progressThresholds = new int[] { 23,43,63,70,82,94};
			new Thread(new Runnable(){
			int i=0;
				public void run(){
				    // Each threshold raises i by one; after 94, i becomes 6 and the loop exits, so
				    // the simulated bar stops at 94 unless UPDATE_SUCCESS stops it earlier.
				    while(isdownload==true&&i<=5){  
				    	 if(progress_num==progressThresholds[i]){
				    		i++;
				    		 try{
	            				 Thread.sleep(5000);
	            			 }catch(Exception e){
	            			 }
				    	 }
	              	 pb.setProgress(progress_num);
	                      progress_num++;
	                      if(progress_num==99){
	                    	  break;
	                      }
	                  try{
	                     Thread.sleep(1000);
	                     }catch(Exception e){
	                     }
	                 }
			  }
			}).start();

       }    
       @Override
       public boolean dispatchKeyEvent(KeyEvent event) {
        	// Consumes the first down event of the back key, so this screen cannot be left with
        	// back while the update runs.
        	if((event.getKeyCode()==KeyEvent.KEYCODE_BACK)&&(event.getAction()==KeyEvent.ACTION_DOWN)&&(event.getRepeatCount()==0)){
        		return true;
        	}
        	return super.dispatchKeyEvent(event);
        }//禁止返回键  


   
}
