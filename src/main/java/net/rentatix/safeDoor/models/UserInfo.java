/*
 * A plain bean for the logged-in user's id, name, roles, head image and unread count. Until the
 * setters fill them, the fields hold null or 0.
 */
package net.rentatix.safeDoor.models;

/**
 * The logged-in user as the login answer gives it.
 */
public class UserInfo {
	private int id;
	private String name;
	private String roles;
	private String headImg;
	/**
	 * The unread count, 0 until setUnread is called.
	 */
	private int unread;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRoles() {
		return roles;
	}

	public void setRoles(String roles) {
		this.roles = roles;
	}

	public String getHeadImg() {
		return headImg;
	}

	public void setHeadImg(String headImg) {
		this.headImg = headImg;
	}

	public int getUnread() {
		return unread;
	}

	public void setUnread(int unread) {
		this.unread = unread;
	}
}
