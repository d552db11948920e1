/*
 * Serializable holder for one door device's settings and state, filled and read only through plain
 * getters and setters. The times and the fortify state are kept as server strings and are not
 * parsed or checked here.
 */
package net.rentatix.safeDoor.models;

import java.io.Serializable;

public class Device implements Serializable {
    /**
     * A fixed version id keeps serialized devices readable as long as the fields change in
     * compatible ways.
     */
    private static final long serialVersionUID = -3192685894895177365L;
    private String adminId;//是否是设备管理员

    private String id;

    private String name;

    private boolean isOpen;// 门是否开启:false没有开启，true有开启

    /**
     * Kept as a String rather than a boolean, so it holds whatever value the server sends.
     */
    private String isfortify; //防撬状态

    private String openDoorWayId; //该设备开门方式id

    /**
     * Stored as text and never converted here, so the format is whatever the source supplies.
     */
    private String alarmTime;//防撬时间

    private String autoCloseTime;//自动关门时间

    private String permissionId;
    private String sn;

    /**
     * A double, so versions compare numerically; "1.10" would be read as 1.1.
     */
    private double version;//当前系统版本

    /**
     * A plain long with no default beyond 0 and no conversion in this class.
     */
    private long currentTimeMillis;

    private String videoServerAddress;

    private String phone;

    public String getPhone() {
        return phone;
    }
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getVideoServerAddress() {
        return videoServerAddress;
    }

    public void setVideoServerAddress(String videoServerAddress) {
        this.videoServerAddress = videoServerAddress;
    }

    public double getVersion() {
        return version;
    }

    public void setVersion(double version) {
        this.version = version;
    }

    public long getCurrentTimeMillis() {
        return currentTimeMillis;
    }

    public void setCurrentTimeMillis(long currentTimeMillis) {
        this.currentTimeMillis = currentTimeMillis;
    }

    public String getSn() {
        return sn;
    }

    public String getPermissionId() {
        return permissionId;
    }

    public void setPermissionId(String permissionId) {
        this.permissionId = permissionId;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public String getAutoCloseTime() {
        return autoCloseTime;
    }

    public void setAutoCloseTime(String autoCloseTime) {
        this.autoCloseTime = autoCloseTime;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    public void setAlarmTime(String alarmTime) {
        this.alarmTime = alarmTime;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The getter and setter drop the "is" prefix of the field, as isOpen and setOpen, and callers
     * must use these names.
     */
    public boolean isOpen() {
        return isOpen;
    }

    public void setOpen(boolean isOpen) {
        this.isOpen = isOpen;
    }

    public String getIsfortify() {
        return isfortify;
    }

    public void setIsfortify(String isfortify) {
        this.isfortify = isfortify;
    }

    public String getOpenDoorWayId() {
        return openDoorWayId;
    }

    public void setOpenDoorWayId(String openDoorWayId) {
        this.openDoorWayId = openDoorWayId;
    }

    public String getAdminId() {
        return adminId;
    }

    public void setAdminId(String adminId) {
        this.adminId = adminId;
    }

}
