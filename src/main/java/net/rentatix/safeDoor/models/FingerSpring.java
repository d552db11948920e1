/*
 * Serializable holder for a fingerprint's id, nickname and activation flag, built empty or from a
 * JSON object.
 */
package net.rentatix.safeDoor.models;

import java.io.Serializable;

import org.json.JSONObject;

public class FingerSpring implements Serializable{

    private static final long serialVersionUID = 1L;

    public int id;//指纹id
    public String fingerprintNick;//指纹昵称
    public boolean actived;//是否激活


    public FingerSpring(){};

    /**
     * The opt* reads give 0, "" or false for missing keys, so a partial object does not throw.
     */
    public FingerSpring(JSONObject object) {
        id = object.optInt("id");
        fingerprintNick = object.optString("fingerprintNick");
        actived = object.optBoolean("actived");
    }

}
