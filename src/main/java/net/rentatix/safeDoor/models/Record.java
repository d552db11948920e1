/*
 * One access record, with its id, name, time and method, built from JSON and serializable. The
 * time is turned into readable text as the record is built, using isNum to choose between
 * formatting and keeping the text.
 */
package net.rentatix.safeDoor.models;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

/**
 * Turns off the lint warning about creating SimpleDateFormat without a locale.
 */
@SuppressLint("SimpleDateFormat")
public class Record implements Serializable{
	private static final long serialVersionUID = 1L;
	
	public int id;//访问记录id
	
	public String name;//访问名称

	public String logDate;//访问时间（根据指定格式返回）
	public String way;//访问方式

	public Record() {
	}
	
	public Record(JSONObject object) {
		id = object.optInt("id");
		name = object.optString("name");
		// Converted once at construction, so logDate already holds display text and not the raw
		// value.
		logDate = changeDateFormat(object.optString("logDate"));
		way = object.optString("way");
	}

	/**
	 * Like the fragment's version but without the weekday. A digit string such as "0" is formatted
	 * as epoch milliseconds in the default time zone, and other text is kept as it is.
	 */
	public String changeDateFormat(String str) {
		String result = null;
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd HH:mm:ss");
		if (Record.isNum(str)) {
			result = simpleDateFormat.format(Long.parseLong(str));
		} else {
			result = str;
		}
		return result;
	}

	/**
	 * Returns true only if every character is an ASCII digit '0' to '9'. So "123" is true, while
	 * "-5", "1.5" and " 7" are false. A null argument throws NullPointerException.
	 */
	public static boolean isNum(String str) {
		// an empty string has no digits and cannot be parsed as a number
		if (str.length() == 0) {
			return false;
		}
		boolean result = true;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) < 48 || str.charAt(i) > 57) {
				result = false;
				break;
			}
		}
		return result;
	}
}
