package net.rentatix.safeDoor.models;

import java.io.Serializable;

import org.json.JSONObject;

/**
 * A user authorised on a door, from one row of the door's user list.
 */
public class AuthUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String nick;
	private boolean actived;

	/**
	 * object must not be null. Missing keys give id 0, empty strings and actived false.
	 */
	public AuthUser(JSONObject object) {
		id = object.optInt("id");
		name = object.optString("name");
		nick = object.optString("nick");
		actived = object.optBoolean("actived");
	}

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getNick() {
		return nick;
	}

	public boolean isActived() {
		return actived;
	}
}
