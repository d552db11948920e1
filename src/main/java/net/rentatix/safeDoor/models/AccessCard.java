/*
 * Serializable holder for an access card's id, nickname and activation flag, with one getter and
 * one setter per field.
 */
package net.rentatix.safeDoor.models;

import java.io.Serializable;

public class AccessCard implements Serializable {

	/**
	 * A fixed version id keeps serialized cards readable as long as the fields change in
	 * compatible ways.
	 */
	private static final long serialVersionUID = 5042336942977765910L;
	private String id;
	private String keyNick;// 备注名称
	private boolean actived;// 是否已激活

	public boolean isActived() {
		return actived;
	}

	public void setActived(boolean actived) {
		this.actived = actived;
	}

	public String getKeyNick() {
		return keyNick;
	}

	public void setKeyNick(String keyNick) {
		this.keyNick = keyNick;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
