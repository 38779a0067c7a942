/*
 * Payment request fields, each set by its own setter; only the amount has a getter.
 */
package cn.uc.gamesdk.info;

// Stand-in for the UC game SDK's payment request.
public class PaymentInfo {
	public String customInfo;
	public int serverId;
	public String roleId;
	public String roleName;
	public String grade;
	public String notifyUrl;
	public float amount;

	public void setCustomInfo(String customInfo) {
		this.customInfo = customInfo;
	}

	public void setServerId(int serverId) {
		this.serverId = serverId;
	}

	public void setRoleId(String roleId) {
		this.roleId = roleId;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}

	public void setGrade(String grade) {
		this.grade = grade;
	}

	public void setNotifyUrl(String notifyUrl) {
		this.notifyUrl = notifyUrl;
	}

	public void setAmount(float amount) {
		this.amount = amount;
	}

	public float getAmount() {
		return amount;
	}
}
