package cn.uc.gamesdk;

import android.app.Activity;
import android.content.Context;

import org.json.JSONObject;

import java.util.UUID;

import cn.uc.gamesdk.info.GameParamInfo;
import cn.uc.gamesdk.info.OrderInfo;
import cn.uc.gamesdk.info.PaymentInfo;

// Stand-in for the UC game SDK (sign-in, billing, float button, exit dialog); pay answers unpaid.
public class UCGameSDK {
	private static UCGameSDK sdk = new UCGameSDK();
	private String sid = "";
	private UCCallbackListener<String> logoutListener;
	private int exitAnswer = -703;
	private boolean nextPaymentPaid;
	public boolean debugMode;
	public GameParamInfo gameParamInfo;
	public String extendDataType;
	public JSONObject extendData;
	public String zoneName;
	public String roleId;
	public String roleName;

	public static UCGameSDK defaultSDK() {
		return sdk;
	}

	public void initSDK(Context ctx, boolean debugMode, GameParamInfo info, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		this.debugMode = debugMode;
		gameParamInfo = info;
		listener.callback(0, "init success");
	}

	/**
	 * Gives a random sid and reports success at once, with no sign-in screen as in the UC SDK.
	 */
	public void login(Context ctx, UCCallbackListener<String> listener) throws UCCallbackListenerNullException {
		sid = UUID.randomUUID().toString();
		listener.callback(0, "login success");
	}

	public String getSid() {
		return sid;
	}

	public void setLogoutNotifyListener(UCCallbackListener<String> l) throws UCCallbackListenerNullException {
		if (l == null) {
			throw new UCCallbackListenerNullException();
		}
		logoutListener = l;
	}

	public void logout() throws UCCallbackListenerNullException {
		if (logoutListener == null) {
			throw new UCCallbackListenerNullException();
		}
		logoutListener.callback(0, "logout success");
	}

	public void exitSDK(Activity a, UCCallbackListener<String> l) {
		l.callback(exitAnswer, "exit");
	}

	public void setExitAnswer(int code) {
		exitAnswer = code;
	}

	/**
	 * Does nothing here; the UC SDK adds a floating button.
	 */
	public void createFloatButton(Activity a, UCCallbackListener<String> l) throws UCCallbackListenerNullException, UCFloatButtonCreateException {
	}

	public void showFloatButton(Activity a, double x, double y, boolean visible) throws UCCallbackListenerNullException {
	}

	public void destoryFloatButton(Activity a) {
	}

	public void submitExtendData(String type, JSONObject data) {
		extendDataType = type;
		extendData = data;
	}

	public void notifyZone(String zoneName, String roleId, String roleName) {
		this.zoneName = zoneName;
		this.roleId = roleId;
		this.roleName = roleName;
	}

	/**
	 * Without setNextPaymentPaid first, answers -500 at once; the UC SDK shows its payment screen
	 * instead.
	 */
	public void pay(Context ctx, PaymentInfo info, UCCallbackListener<OrderInfo> l) throws UCCallbackListenerNullException {
		if (!nextPaymentPaid) {
			l.callback(-500, null);
			return;
		}
		nextPaymentPaid = false;
		l.callback(0, new OrderInfo(UUID.randomUUID().toString(), info.getAmount(), 1, "stand-in"));
	}

	public void setNextPaymentPaid() {
		nextPaymentPaid = true;
	}
}
