/*
 * Signs the player in through the UC game SDK before the game runs. onCreate initialises the SDK
 * with UCSdkConfig's cpId, gameId and serverId. A code of 0 leads on to ucSdkLogin, and a 0 from
 * its login stores the session id in GameConfig.authcode, opens bloodgolduc and closes this
 * screen. Any other code, or a null-listener exception, only shows a failure toast and leaves the
 * screen open.
 */
package com.soldeza.zuiwuxia.uc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import cn.uc.gamesdk.UCCallbackListener;
import cn.uc.gamesdk.UCCallbackListenerNullException;
import cn.uc.gamesdk.UCGameSDK;
import cn.uc.gamesdk.info.GameParamInfo;

public class LoginActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		GameParamInfo gpi = new GameParamInfo();
		gpi.setCpId(UCSdkConfig.cpId);
		gpi.setGameId(UCSdkConfig.gameId);
		gpi.setServerId(UCSdkConfig.serverId);
		try {
			UCGameSDK.defaultSDK().initSDK(this, UCSdkConfig.debugMode, gpi, new UCCallbackListener<String>() {
				@Override
				public void callback(int code, String msg) {
					if (code == 0) {
						ucSdkLogin();
					} else {
						loginFailed();
					}
				}
			});
		} catch (UCCallbackListenerNullException e) {
			loginFailed();
		}
	}

	private void ucSdkLogin() {
		try {
			UCGameSDK.defaultSDK().login(this, new UCCallbackListener<String>() {
				@Override
				public void callback(int code, String msg) {
					if (code == 0) {
						GameConfig.authcode = UCGameSDK.defaultSDK().getSid();
						startActivity(new Intent(LoginActivity.this, bloodgolduc.class));
						LoginActivity.this.finish();
					} else {
						loginFailed();
					}
				}
			});
		} catch (UCCallbackListenerNullException e) {
			loginFailed();
		}
	}

	private void loginFailed() {
		Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show();
	}
}
