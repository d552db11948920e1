/*
 * Plain data holder for one login device. LoadUsersCallback fills it from JSON fields of the same
 * names, and LoginUserAdapter displays it.
 */
package net.rentatix.safeDoor.bean;

/**
 * A login device of the account, as the login device list gives it.
 */
public class LoginUserInfo {
	/**
	 * The id that DeleteUserCallback matches against when removing a deleted device.
	 */
	private int id;
	// 0 为电脑登录
	private int loginType;
	/**
	 * Date and time are kept as the strings the server sent and are shown joined with two spaces.
	 */
	private String loginDate;
	private String loginTime;
	private String deviceName;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getLoginType() {
		return loginType;
	}

	public void setLoginType(int loginType) {
		this.loginType = loginType;
	}

	public String getLoginDate() {
		return loginDate;
	}

	public void setLoginDate(String loginDate) {
		this.loginDate = loginDate;
	}

	public String getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(String loginTime) {
		this.loginTime = loginTime;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}
}
