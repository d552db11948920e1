/*
 * Sends each app action to one server endpoint. Every public method asks Utils.hasNet whether a
 * network is available. If so, it POSTs the caller's RequestParams to baseUrl plus a fixed path
 * through one shared AsyncHttpClient, and the JsonHttpResponseHandler deals with the reply. If
 * not, nothing is sent: a no-network tip is shown and the handler is never passed on, so a caller
 * waiting for a callback gets none. The class keeps no per-request state, so any call order
 * between endpoints is up to the callers.
 */
package net.rentatix.safeDoor.network;

import android.content.Context;

import net.rentatix.safeDoor.network.lib.AsyncHttpClient;
import net.rentatix.safeDoor.network.lib.JsonHttpResponseHandler;
import net.rentatix.safeDoor.network.lib.RequestParams;
import net.rentatix.safeDoor.tools.UIHelper;
import net.rentatix.safeDoor.tools.Utils;

public class PCApi {

	/**
	 * Public and not final. getAbsolute reads it on every call, so assigning a new value changes
	 * the host for all requests sent afterwards. It has no trailing slash because each path below
	 * starts with one: this value plus LOGIN yields the host followed by
	 * /rentatix/mobile/user/login.
	 */
	public static  String baseUrl =  "https://www.vendor.example";
	
	public static String IP = "";
	public static String PORT = "";
	public static String REALM = "www.vendor.example";
	
	
	/**
	 * Relative endpoint paths follow. Each is appended to baseUrl exactly as written, with no
	 * encoding or slash handling, so a new path must start with a single slash and must not
	 * include the host.
	 */
	static String REGIST = "/rentatix/mobile/user/register";
	static String LOGIN = "/rentatix/mobile/user/login";
	static String UPDATE_PWD = "/rentatix/mobile/user/changePassword";
	
	/**
	 * SETTIME and SET_DELAY_TIME hold the same path, so setTime and setDelayTime reach one
	 * endpoint and differ only in the params their callers supply.
	 */
	static String SETTIME = "/rentatix/mobile/device/updateDeviceTime";
	/**
	 * ACTIVIE_DOOR_LIMIT holds this same path, so activeDevice and activeDoorLimt post to one
	 * endpoint.
	 */
	static String ACTIVE_DEVICE = "/rentatix/mobile/device/activateDevice";
	static String ROOM_LIST = "/rentatix/mobile/device/getDeviceList";
	static String OPEN_DOOR = "/rentatix/mobile/device/openDoor";
	static String GET_RECORD = "/rentatix/mobile/deviceLog/getDeviceLogList";
	static String RECORD_DETAIL = "/rentatix/mobile/deviceLog/getDeviceLogDetail";
	static String GET_DEVICE_USERS = "/rentatix/mobile/userRoleDevice/getDeviceUserList";
	static String DEL_DEVICE_USER = "/rentatix/mobile/userRoleDevice/deleteDeviceUser";
	static String UPDATE_DEVICE_USER = "/rentatix/mobile/userRoleDevice/updateDeviceUserActived";
	static String GET_USER_AUTHOR =  "/rentatix/mobile/userRoleDevice/getDeviceUserRole";
	static String ADD_USER_DEVICE_AUTHOR = "/rentatix/mobile/userRoleDevice/addDeviceUser";
	static String SET_DELAY_TIME =  "/rentatix/mobile/device/updateDeviceTime";
	/**
	 * Used by both updateMark and updateDeviceNick, so those two methods send to one endpoint.
	 */
	static String UPDATE_DEVICE =  "/rentatix/mobile/device/updateDeviceName";
	static String OPEN_DOOR_TYPE =  "/rentatix/mobile/device/updateDeviceOpenWay";
	static String GET_FINGER_SPRINTS =  "/rentatix/mobile/device/getDeviceFingerList";
	static String REMOVE_FINGER =  "/rentatix/mobile/device/deleteDeviceFinger";
	static String UPDATE_FINGER =  "/rentatix/mobile/device/updateDeviceFingerNick";
	static String ADD_FINGER = "/rentatix/mobile/device/insertDeviceFinger";
	
	/**
	 * GET_DEVICEKEY_SN on the next line holds the identical path, so addDoorCard and getDoorCardSn
	 * reach one endpoint.
	 */
	static String ADD_DOOR_CARD =  "/rentatix/mobile/device/insertDeviceKey";
	static String GET_DEVICEKEY_SN = "/rentatix/mobile/device/insertDeviceKey";
	
	static String GET_DOOR_CARDS = "/rentatix/mobile/device/getDeviceKeyList";
	static String REMOVE_DOOR_CARDS = "/rentatix/mobile/device/deleteDeviceKey";
	static String UPDATE_DOOR_CARDS = "/rentatix/mobile/device/updateDeviceKeyStates";
	static String UPATE_DOOR_CARDS_NICK = "/rentatix/mobile/device/updateDeviceKeyNick";
	static String ACTIVIE_DOOR_LIMIT = "/rentatix/mobile/device/activateDevice";
	static String NOTIFY_SETTING = "/rentatix/mobile/userRoleDevice/updateDeviceUserHint";
	static String NOTIFY_STATE = "/rentatix/mobile/userRoleDevice/getDeviceUserHintList";
	static String OPINON = "/rentatix/mobile/user/insertFeeBack";
	
	static String MMS = "/rentatix/mobile/validCode/getValidCode";
	
	static String SAFESETTING = "/rentatix/mobile/device/updateDeviceFortify";
	
	static String REPORTPUSH = "/rentatix/mobile/message/messageReceivedReport";
	
	static String GETSOUNDVOLUME = "/rentatix/mobile/device/getSoundVolume";
	
	static String SETSOUNDVOLUME = "/rentatix/mobile/device/setSoundVolume";
	
	static String GETVERSION = "/rentatix/mobile/version/getVersion";
	
	static String UPDATEHEADIMG = "/rentatix/mobile/user/setUserFaceImg";
	
	static String GETQUESTIONLIST = "/rentatix/mobile/user/getQuestionList";
	
	/**
	 * The only path here whose first segment is not /rentatix; getValidateCode posts here, while
	 * messageVerifyCode uses MMS instead.
	 */
	static String GETVALIDATECODE = "/merise/mobile/validCode/getValidCode2";
	
	/**
	 * regist posts here, while register still posts to REGIST, so the two registration methods
	 * reach different endpoints.
	 */
	static String REGIST2 = "/rentatix/mobile/user/register2";
	
	static String GETAGREEMENT = "/rentatix/mobile/user/getAgreement";
	
	static String GETQUESTIONBYUSERID = "/rentatix/mobile/user/getQuestionByUserID";
	
	static String FINDPASSWORDFIRST = "/rentatix/mobile/user/getNextFirst";
	
	static String FINDPASSWORDSECOND = "/rentatix/mobile/user/getNextSecond";
	
	static String FINDPASSWORDTHIRD = "/rentatix/mobile/user/getNextThird";
	
	static String FORGETANSWER = "/rentatix/mobile/user/forgetAnswer";
	
	static String STARTORFORBIDFINGERPRINT = "/rentatix/mobile/device/updateDeviceFingerStates";
	
	static String GETMENCISTATUS = "/rentatix/mobile/device/getDeviceStatus";
	
	static String UNBIND = "/rentatix/mobile/device/initializeDevice";
	
	static String SETDEVICEADDRESS = "/rentatix/mobile/device/setDeviceAddress";
	
	static String GETOPINION = "/rentatix/mobile/userFeedBack/getUserFeedBackList";
	
	static String DELETEQUESTION = "/rentatix/mobile/userFeedBack/deleteFeedBack";
	
	static String SETEMERGENCYCALL = "/rentatix/mobile/userRoleDevice/setEmergencyNumber";
	
	static String UNBINDALLDEVICE = "/rentatix/mobile/device/initializeDevices";
	
	static String SENDBINDCODE = "/rentatix/mobile/user/sendBindCode";
	
	static String UPDATEMOBILE = "/rentatix/mobile/user/updateMobile";
	
	static String GETLOGINUSERS = "/rentatix/mobile/user/getLoginUsers";
	
	static String DELETELOGINUSER = "/rentatix/mobile/user/deleteLoginUser";
	

	/**
	 * Created once when the class loads and shared by every request method, so any configuration
	 * applied to it elsewhere affects all endpoints at once.
	 */
	static AsyncHttpClient client = new AsyncHttpClient();
	
	 /**
	  * Plain string concatenation, e.g. baseUrl followed by OPEN_DOOR gives the full open-door
	  * URL; if baseUrl were null the result would begin with the text null.
	  */
	 static String getAbsolute(String api){
	 	return baseUrl+api;
	}
	
   
	/**
	 * Posts to SENDBINDCODE. As in every method below, the network check happens first, and when
	 * it fails the params and handler are simply dropped.
	 */
	public static void sendBindCode(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(SENDBINDCODE), params, handler);
		}else{
			// A notice that there is currently no network. The same literal is repeated in every
			// method, so changing the wording means editing each branch.
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to UPDATEMOBILE. No value from sendBindCode is stored here, so anything linking the
	 * two calls must travel in the caller's params.
	 */
	public static void updateMobile(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(UPDATEMOBILE), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to GETLOGINUSERS; deleteLoginUser below uses a separate path, so the list and the
	 * delete are independent requests.
	 */
	public static void getLoginUsers(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(GETLOGINUSERS), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to DELETELOGINUSER; which entry to remove is defined only by the caller's params.
	 */
	public static void deleteLoginUser(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(DELETELOGINUSER), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to UNBINDALLDEVICE, which differs from UNBIND only by its trailing s, so take care not
	 * to swap the two when editing.
	 */
	public static void unBindAllDevice(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(UNBINDALLDEVICE), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to SETEMERGENCYCALL, a path under userRoleDevice rather than device.
	 */
	public static void setEmergencyCall(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(SETEMERGENCYCALL), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to DELETEQUESTION, which lives under userFeedBack like GETOPINION, while sendOpinon
	 * submits to OPINON under user.
	 */
	public static void deleteQuestion(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(DELETEQUESTION), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to GETOPINION to list earlier feedback; it shares no state with sendOpinon.
	 */
	public static void getOpionions(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(GETOPINION), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to UNBIND for a single device; unBindAllDevice uses the plural path instead.
	 */
	public static void unBindDevice(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(UNBIND), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	
	/**
	 * Posts to SETDEVICEADDRESS with whatever fields the caller placed in params.
	 */
	public static void setDeviceAddress(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(SETDEVICEADDRESS), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	
	/**
	 * Posts to GETMENCISTATUS; like the others, it returns immediately, and any status arrives
	 * only through the handler.
	 */
	public static void getMenciStatus(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(GETMENCISTATUS), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
   /**
    * Posts to STARTORFORBIDFINGERPRINT; whether the fingerprint is enabled or disabled is carried
    * entirely in params.
    */
   public static void startOrForbidFingerprint(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(STARTORFORBIDFINGERPRINT), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
   
   
   /**
    * Posts to FORGETANSWER, separate from the three numbered password steps below.
    */
   public static void forgetAnswer(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(FORGETANSWER), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
   
   /**
    * Third of the FINDPASSWORD endpoints. Each step is an independent method with no shared state,
    * so the caller must call them in order and carry any result from one step into the next step's
    * params.
    */
   public static void findPasswordThirdStep(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(FINDPASSWORDTHIRD), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
   
   /**
    * Second step; it posts to FINDPASSWORDSECOND and nothing here checks that the first step ran.
    */
   public static void findPasswordSecondStep(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(FINDPASSWORDSECOND), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
   
   /**
    * First step of the sequence; it posts to FINDPASSWORDFIRST.
    */
   public static void findPasswordFirstStep(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(FINDPASSWORDFIRST), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
   
   
   /**
    * Posts to GETAGREEMENT; params may be empty, but the network check still applies.
    */
   public static void getAgreement(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(GETAGREEMENT), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	
	/**
	 * Despite the shorter name, this posts to REGIST2; the REGIST path is reached only through
	 * register further down.
	 */
	public static void regist(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(REGIST2), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to GETVALIDATECODE, whose path begins with a different first segment than every other
	 * constant.
	 */
	public static void getValidateCode(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(GETVALIDATECODE), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	
	/**
	 * Posts to GETQUESTIONLIST under the user path.
	 */
	public static void getQuestionList(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(GETQUESTIONLIST), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to UPDATEHEADIMG; any image data must already be in params, since this method adds
	 * nothing to them.
	 */
	public static void updateHeadImg(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(UPDATEHEADIMG), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	
	/**
	 * Posts to GETVERSION; when offline the caller receives no callback, so a version check simply
	 * does not happen.
	 */
	public static void getVersion(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(GETVERSION), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to GETSOUNDVOLUME; setSoundVolume below writes the value through its own path.
	 */
	public static void getSoundVolume(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(GETSOUNDVOLUME), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to SETSOUNDVOLUME with the level supplied by the caller.
	 */
	public static void setSoundVolume(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(SETSOUNDVOLUME), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Posts to REPORTPUSH; an offline call shows the tip rather than queuing the report, so it is
	 * not sent later.
	 */
	public static void ReportPush(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(REPORTPUSH), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}	
	
	
	/**
	 * Posts to SAFESETTING.
	 */
	public static void doorSafeSetting(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(SAFESETTING), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	
	/**
	 * Posts to MMS, not GETVALIDATECODE, so this and getValidateCode reach different endpoints.
	 */
	public static void messageVerifyCode(Context context, RequestParams params,JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(MMS), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	
	public static void login(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			// Only login shows a loading indicator, and only on the online branch. Nothing here
			// dismisses it, so the handler passed in must hide it on both success and failure.
			UIHelper.showLoading(context, "登录中..");
			client.post(getAbsolute(LOGIN), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}

	/**
	 * Posts to the REGIST path, unlike regist above, which uses REGIST2.
	 */
	public static void register(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(REGIST), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}

	/**
	 * Posts to UPDATE_PWD.
	 */
	public static void updatePassword(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(UPDATE_PWD), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
		
	}
	
	/**
	 * Shares its path with activeDoorLimt.
	 */
	public static void activeDevice(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(ACTIVE_DEVICE), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to ROOM_LIST.
	 */
	public static void getRoomList(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(ROOM_LIST), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to OPEN_DOOR. Like every other call, it is sent only once, with no retry when the
	 * request fails.
	 */
	public static void openDoor(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(OPEN_DOOR), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Posts to GET_RECORD; getRecordDetail below fetches a single entry from a sibling path under
	 * deviceLog.
	 */
	public static void getRecordList(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			client.post(getAbsolute(GET_RECORD), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Posts to RECORD_DETAIL; which entry to fetch is defined by the caller's params.
	 */
	public static void getRecordDetail(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(RECORD_DETAIL), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	
	
	
	/**
	 * Posts to GET_DEVICE_USERS; the next four methods act on the same userRoleDevice area.
	 */
	public static void getDeviceUsers(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(GET_DEVICE_USERS), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Posts to DEL_DEVICE_USER.
	 */
	public static void deleteDeviceUser(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(DEL_DEVICE_USER), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	
	
	/**
	 * Posts to UPDATE_DEVICE_USER.
	 */
	public static void updateDeviceUser(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(UPDATE_DEVICE_USER), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	
	/**
	 * Posts to GET_USER_AUTHOR to read a user's role on a device.
	 */
	public static void getDeviceUserAuthorInfo(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(GET_USER_AUTHOR), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to ADD_USER_DEVICE_AUTHOR; the method name covers both adding and updating, and one
	 * path serves both.
	 */
	public static void addUpdateUserDeviceAuhtor(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(ADD_USER_DEVICE_AUTHOR), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Reaches the same endpoint as setTime, because SET_DELAY_TIME equals SETTIME.
	 */
	public static void setDelayTime(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(SET_DELAY_TIME), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to UPDATE_DEVICE, the same endpoint as updateDeviceNick.
	 */
	public static void updateMark(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(UPDATE_DEVICE), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to OPEN_DOOR_TYPE.
	 */
	public static void setOpenDoorType(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(OPEN_DOOR_TYPE), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Posts to GET_FINGER_SPRINTS; the three methods that follow change entries in that list.
	 */
	public static void getFingerSprings(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(GET_FINGER_SPRINTS), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Posts to REMOVE_FINGER.
	 */
	public static void deleteFingerSprings(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(REMOVE_FINGER), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to UPDATE_FINGER.
	 */
	public static void updateFingerSprings(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(UPDATE_FINGER), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to ADD_FINGER.
	 */
	public static void addFingerSprings(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(ADD_FINGER), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Uses the same path as addDoorCard, so the two methods reach one endpoint and only the
	 * caller's params tell them apart.
	 */
	public static void getDoorCardSn(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(GET_DEVICEKEY_SN), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to ADD_DOOR_CARD.
	 */
	public static void addDoorCard(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(ADD_DOOR_CARD), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Posts to GET_DOOR_CARDS.
	 */
	public static void getDoorCards(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(GET_DOOR_CARDS), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Posts to REMOVE_DOOR_CARDS.
	 */
	public static void deleteDoorCard(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(REMOVE_DOOR_CARDS), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	

	/**
	 * Identical in effect to updateMark: both post the caller's params to UPDATE_DEVICE.
	 */
	public static void updateDeviceNick(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(UPDATE_DEVICE), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to UPATE_DOOR_CARDS_NICK.
	 */
	public static void updateCardNick(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(UPATE_DOOR_CARDS_NICK), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Posts to UPDATE_DOOR_CARDS to change a card's state rather than its nickname.
	 */
	public static void updateCardStatus(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(UPDATE_DOOR_CARDS), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Same endpoint as activeDevice, because ACTIVIE_DOOR_LIMIT and ACTIVE_DEVICE hold one path.
	 */
	public static void activeDoorLimt(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(ACTIVIE_DOOR_LIMIT), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to SETTIME, which setDelayTime also uses.
	 */
	public static void setTime(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(SETTIME), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Posts to NOTIFY_SETTING to write a user's notification choice; notifyStates reads the list
	 * back.
	 */
	public static void notifySetting(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(NOTIFY_SETTING), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	/**
	 * Posts to NOTIFY_STATE.
	 */
	public static void notifyStates(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(NOTIFY_STATE), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
	
	/**
	 * Posts to OPINON under the user path, while listing and deleting feedback use userFeedBack
	 * paths.
	 */
	public static void sendOpinon(Context context, RequestParams params,
			JsonHttpResponseHandler handler) {
		if(Utils.hasNet(context)){
			
			client.post(getAbsolute(OPINON), params, handler);
		}else{
			Utils.showTip(context, "当前没有网络");
		}
	}
	
}
