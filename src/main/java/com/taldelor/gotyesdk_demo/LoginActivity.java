/*
 * Collects a username, server IP and port, passes the address to the Taldelor singleton, and
 * starts a login through TaldelorService. It then waits for onLogin to move on to the room list.
 * When the screen resumes and TaldelorService already holds an api, it skips straight to the room
 * list. The loadingDialog field doubles as a guard: while it is non-null, further login taps are
 * ignored, and onLogin clears it whichever way the attempt ended.
 */
package com.taldelor.gotyesdk_demo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taldelor.api.Taldelor;
import com.taldelor.api.TaldelorAPI;
import com.taldelor.api.TaldelorLoginListener;
import com.taldelor.gotyeapi.demo.R;

/**
 * 登录界面<br>
 * 用户可以在此输入用户名和服务器地址进行登录
 *
 */
public class LoginActivity extends Activity implements TaldelorLoginListener {
	
	private EditText usernameEdit;
	private EditText ipEdit;
	private EditText portEdit;
    private Button loginBtn;
    private AsyncDialog loadingDialog;
    private Handler handler =new Handler();
	    
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_login);
		
		// Any touch on the background hides the keyboard. Returning false lets the touch continue
		// to the normal handling.
		findViewById(R.id.mainView).setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard();
				return false;
			}
		});
		
		usernameEdit = (EditText) findViewById(R.id.username);
		loginBtn = (Button) findViewById(R.id.start);
		ipEdit = (EditText) findViewById(R.id.ip); 
		portEdit = (EditText) findViewById(R.id.port);
		
		
		loginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				hideKeyboard();
				
				String ip = ipEdit.getText().toString(); 
				String port = portEdit.getText().toString();
				String username = usernameEdit.getText().toString();
				
				login(username, ip, port);
				
			}
		});
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		checkLastLogin();
	}
	
	/**
	 * TaldelorService.api is set by TaldelorService.login and cleared only by
	 * TaldelorService.logout, so a session already started elsewhere, such as by appStart,
	 * bypasses this screen.
	 */
	private void checkLastLogin() {
		if (TaldelorService.api != null) {
			startRoomActivity();
			finish();
		}
	}
	
	/**
	 * Holds the instance returned by TaldelorService.login, so that onDestroy can unregister this
	 * listener from it.
	 */
	private TaldelorAPI api;
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (api != null) {
			api.removeLoginListener(this);
		}
	}
	
	
	/**
	 * 尝试登陆服务器
	 * @param username 用户名
	 * @param ip 服务器IP
	 * @param port 服务器端口
	 */
	private void login(String username, String ip, String port) {
		// A non-null dialog means an attempt is still waiting for onLogin, so the tap is dropped.
		if (loadingDialog == null) {
			try {
				// If the port text is empty or not a number, parseInt throws before either setter
				// runs, so the singleton keeps its previous port and IP.
				Taldelor.getInstance().setLoginPort(Integer.parseInt(port));
				Taldelor.getInstance().setLoginIP(ip);
			} catch (Exception e) {}
			
			// A leftover api from an earlier attempt is logged out first, which also removes its
			// listeners and the saved username.
			if (api != null) {
				TaldelorService.logout(this);
			}
			api = TaldelorService.login(this, username);
			api.addLoginListener(this);
			
			// The dialog's task does nothing here; onLogin is what dismisses it.
			loadingDialog = new AsyncDialog(this);
			
			loadingDialog.runAsync(new Runnable() {
				
				@Override
				public void run() {
				}
			}, null, R.string.loading_login);
		}
	}
	
	/**
	 * 转到房间列表并关闭本页面
	 */
	private void startRoomActivity() {
		Intent intent = new Intent(this, RoomListActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	public void onLogin(String appKey, String username, int code) {
		// Code 0 is treated as success. Any other value logs out and shows a toast.
		if (code == 0) {
			startRoomActivity();
		} else {
			// The handler was created with the activity, so the logout and the toast run on the
			// thread that created the activity.
			handler.post(new Runnable() {
				
				@Override
				public void run() {
					TaldelorService.logout(LoginActivity.this);
					Toast.makeText(LoginActivity.this, R.string.toast_login_failed, Toast.LENGTH_SHORT).show();
				}
			});
		}
		
		if (loadingDialog != null) {
			loadingDialog.dismissDialog();
		}
		// Clearing the field re-enables the login button for the next attempt.
		loadingDialog = null;
	}

	@Override
	public void onLogout(String appKey, String username, int code) {
		
	}
	
	
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);  
		imm.hideSoftInputFromWindow(usernameEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(ipEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
		imm.hideSoftInputFromWindow(portEdit.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
	}
}
