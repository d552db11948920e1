package net.rentatix.safeDoor.models;

import java.util.Date;

/**
 * One line of the feedback list: a question the user sent (OUTCOMING) or a reply to it
 * (INCOMING, pid is the question's id).
 */
public class Message {
	public enum Type {
		INCOMING, OUTCOMING
	}

	/**
	 * Plain holder. Nothing is checked, so id and pid stay 0 and msg, date and type stay null
	 * until set.
	 */
	private int id;
	private int pid;
	private String msg;
	private Date date;
	private Type type;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getPid() {
		return pid;
	}

	public void setPid(int pid) {
		this.pid = pid;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}
}
