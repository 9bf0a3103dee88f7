/*
 * Holds an account's data and its devices as public-field objects, with Android Parcelable support
 * so the objects can be passed between components. MainInfo keeps the user's profile fields and a
 * list of Objs entries. Each Objs carries its settings objects, version and fault fields, and
 * three DeviceStatus lists for groups, zones and PGMs. DeviceStatus decodes its packed status and
 * extra integers into zone state, alarm, bypass and info-zone flags, and the static counters at
 * the end use these to tally zones per group. The settings classes turn their values into JSON
 * command objects through makeSetCmdJSON, and each Parcelable writes and reads its fields in one
 * fixed order that both sides must keep in step.
 */
package com.GarmeTra.SGControl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainInfo {
	// Zone type
	public static final byte ZONE_TYPE_INSTANT = 0; // Instant
	public static final byte ZONE_TYPE_ENTRY_EXIT = 1; // Entry-Exit
	public static final byte ZONE_TYPE_FIRE = 2; // Fire
	public static final byte ZONE_TYPE_MEDICAL = 3; // Medical
	public static final byte ZONE_TYPE_PANIC = 4; // Panic
	public static final byte ZONE_TYPE_24H = 5; // 24h
	public static final byte ZONE_TYPE_TAMPER= 6; // Tamper
	public static final byte ZONE_TYPE_CUSTOM = 7; // Custom
	public static final byte ZONE_TYPE_KEY_SWITCH = 8; // Key switch
	public static final byte ZONE_TYPE_FOLLOW = 9; // Follow
	/**
	 * isInfoZone compares DeviceStatus.extra >> 8 with ZONE_TYPE_INFO, so a zone's type travels in
	 * bits 8 and up of extra.
	 */
	public static final byte ZONE_TYPE_INFO = 10; // Info
	
	/**
	 * All limits start at 0, and nothing in this class changes them.
	 */
	public static class SystemLimits {
		public int maxSupportedGroups = 0;
		public int maxSupportedZones = 0;
		public int maxSupportedUsers = 0;
		public int maxSupportedPGMs = 0;
		public int maxSupportedTSlots = 0; // timeSlots
		public int maxLengthUserPass = 0;
		public int maxSupportedPirs = 0;
		public int maxSupportedMulti = 0;
		public int maxSupportedRemote = 0;
		public int maxSupportedRadioFM = 0;
	}
	
	// Response from different commands
	public static class ResultExecCmd {
		public int errCode = 0;
		public JSONArray array;
		
		/**
		 * The constructor creates the array, so a fresh result never holds a null array and
		 * errCode reads 0 until something stores a result.
		 */
		public ResultExecCmd() {
			array = new JSONArray();
		}
	}
	
	/**
	 * Pairs an error code with a list of UserActivity records. The constructor is package-private,
	 * so only code in this package builds one, and the list starts empty rather than null.
	 */
	public static class UserActivityResult {
		public int errCode = 0;
		public ArrayList<UserActivity> UAArr;
		
		UserActivityResult() {
			UAArr = new ArrayList<UserActivity>();
		}
	}
	
	// Activity Result data add one by one to array
	public static class UserActivity implements Parcelable {
		public String ts; // time stamp
		public String code;
		public String event;
		public String t1;
		public String t2;
		public String rt; // Record type
		public String refU; // reference user
		public String dt; // device type
		
		/**
		 * Every string starts empty rather than null, so a record that was never filled still
		 * parcels as eight empty strings.
		 */
		UserActivity() {
			this.ts = "";
			this.code = "";
			this.event = "";
			this.t1 = "";
			this.t2 = "";
			this.rt = "";
			this.refU = "";
			this.dt = "";
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(ts);
			dest.writeString(code);
			dest.writeString(event);
			dest.writeString(t1);
			dest.writeString(t2);
			dest.writeString(rt);
			dest.writeString(refU);
			dest.writeString(dt);
		}
		
		protected UserActivity(Parcel in) {
			ts = in.readString();
			code = in.readString();
			event = in.readString();
			t1 = in.readString();
			t2 = in.readString();
			rt = in.readString();
			refU = in.readString();
			dt = in.readString();
		}

		/**
		 * CREATOR is the static field Android looks up to rebuild the object from a Parcel;
		 * createFromParcel delegates to the protected Parcel constructor.
		 */
		public static final Parcelable.Creator<UserActivity> CREATOR = new Parcelable.Creator<UserActivity>() {
			@Override
			public UserActivity createFromParcel(Parcel in) {
				return new UserActivity(in);
			}
			
			@Override
			public UserActivity[] newArray(int size) {
				return new UserActivity[size];
			}
		};
	}
	
	// DevSetting
	public static class SDInputsSett implements Parcelable {
		/**
		 * Settings for one input. makeSetCmdJSON maps them to numbered p_ keys of a command
		 * object, and isEdited rides along only in the parcel.
		 */
		public int setCmd; // 0-none
		public int filter;
		public String name;
		public int smsOnR;
		public boolean isEdited;
		public int fromIn;
		public int bypassOn;
		
		/**
		 * fromIn and bypassOn start at -1 while the other numbers start at 0. If nothing sets
		 * them, these -1 values go out unchanged in p_3 and p_4.
		 */
		SDInputsSett() {
			this.setCmd = 0;
			this.filter = 0;
			this.name = "";
			this.smsOnR = 0;
			this.isEdited = false;
			this.fromIn = -1;
			this.bypassOn = -1;
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(setCmd);
			dest.writeInt(filter);
			dest.writeString(name);
			dest.writeInt(smsOnR);
			// The boolean goes through the parcel as an int, 1 for true and 0 for false. The
			// reader treats only 1 as true.
			dest.writeInt(isEdited ? 1 : 0);
			dest.writeInt(fromIn);
			dest.writeInt(bypassOn);
		}
		
		protected SDInputsSett(Parcel in) {
			setCmd = in.readInt();
			filter = in.readInt();
			name = in.readString();
			smsOnR = in.readInt();
			isEdited = in.readInt() == 1;
			fromIn = in.readInt();
			bypassOn = in.readInt();
		}

		public static final Parcelable.Creator<SDInputsSett> CREATOR = new Parcelable.Creator<SDInputsSett>() {
			@Override
			public SDInputsSett createFromParcel(Parcel in) {
				return new SDInputsSett(in);
			}
			
			@Override
			public SDInputsSett[] newArray(int size) {
				return new SDInputsSett[size];
			}
		};
		
		/**
		 * Builds the command with its parameters in fixed positions: p_0 filter, p_1 name, p_2
		 * smsOnR, p_3 fromIn, p_4 bypassOn. setCmd is copied as is, so a default object yields cmd
		 * 0. Any exception from put is swallowed, and the object is returned with whatever keys
		 * were added before it.
		 */
		public JSONObject makeSetCmdJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put("cmd", setCmd);
				// rcmd is fixed at 0 in each of the three builders in this file.
				json.put("rcmd", 0);
				json.put("p_0", filter);
				json.put("p_1", name);
				json.put("p_2", smsOnR);
				json.put("p_3", fromIn);
				json.put("p_4", bypassOn);
			} catch (Exception e) {}
			return json;
		}
	}
	
	/**
	 * Same shape as SDInputsSett but for an output, with its own parcel order: mode, pulse,
	 * setCmd, name, smsOnR, fromIn, isEdited. Here fromIn defaults to 0, not -1.
	 */
	public static class SDOutputsSett implements Parcelable {
		public int mode;
		public int pulse;
		public int setCmd; // 0-none
		public String name;
		public int smsOnR;
		public int fromIn;
		public boolean isEdited;
		
		SDOutputsSett() {
			this.mode = 0;
			this.pulse = 0;
			this.setCmd = 0;
			this.name = "";
			this.smsOnR = 0;
			this.fromIn = 0;
			this.isEdited = false;
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(mode);
			dest.writeInt(pulse);
			dest.writeInt(setCmd);
			dest.writeString(name);
			dest.writeInt(smsOnR);
			dest.writeInt(fromIn);
			dest.writeInt(isEdited ? 1 : 0);
		}
		
		protected SDOutputsSett(Parcel in) {
			mode = in.readInt();
			pulse = in.readInt();
			setCmd = in.readInt();
			name = in.readString();
			smsOnR = in.readInt();
			fromIn = in.readInt();
			isEdited = in.readInt() == 1;
		}

		public static final Parcelable.Creator<SDOutputsSett> CREATOR = new Parcelable.Creator<SDOutputsSett>() {
			@Override
			public SDOutputsSett createFromParcel(Parcel in) {
				return new SDOutputsSett(in);
			}
			
			@Override
			public SDOutputsSett[] newArray(int size) {
				return new SDOutputsSett[size];
			}
		};
		
		/**
		 * Parameters go out as p_0 mode, p_1 pulse, p_2 name, p_3 smsOnR and p_4 fromIn; isEdited
		 * is not sent. With the defaults this gives cmd 0, rcmd 0, zeros and an empty name.
		 */
		public JSONObject makeSetCmdJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put("cmd", setCmd);
				json.put("rcmd", 0);
				json.put("p_0", mode);
				json.put("p_1", pulse);
				json.put("p_2", name);
				json.put("p_3", smsOnR);
				json.put("p_4", fromIn);
			} catch (Exception e) {}
			return json;
		}
	}
	
	/**
	 * Device-wide settings sent as one command. Unlike the input and output classes, it starts
	 * with a non-zero setCmd, so makeSetCmdJSON on a fresh object already carries a command
	 * number.
	 */
	public static class SDDevSettings implements Parcelable {
		public int setCmd; // 622-Dev Settings
		public int maxTalkTime;
		public int callAttempts ;
		public int autoReportSms;
		public int powerFaultSms;
		public int dialingMode;
		public int smsReplyUnknown;
		public boolean isEdited;
		public int autoReportType; // -1-unknown
		
		SDDevSettings() {
			this.setCmd = 622;
			this.maxTalkTime = 0;
			this.callAttempts = 0;
			this.autoReportSms = 0;
			this.powerFaultSms = 0;
			this.dialingMode = 0;
			this.smsReplyUnknown = 0;
			this.isEdited = false;
			this.autoReportType = -1;
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(setCmd);
			dest.writeInt(maxTalkTime);
			dest.writeInt(callAttempts);
			dest.writeInt(autoReportSms);
			dest.writeInt(powerFaultSms);
			dest.writeInt(dialingMode);
			dest.writeInt(smsReplyUnknown);
			dest.writeInt(isEdited ? 1 : 0);
			dest.writeInt(autoReportType);
		}
		
		protected SDDevSettings(Parcel in) {
			setCmd = in.readInt();
			maxTalkTime = in.readInt();
			callAttempts = in.readInt();
			autoReportSms = in.readInt();
			powerFaultSms = in.readInt();
			dialingMode = in.readInt();
			smsReplyUnknown = in.readInt();
			isEdited = in.readInt() == 1;
			autoReportType = in.readInt();
		}

		public static final Parcelable.Creator<SDDevSettings> CREATOR = new Parcelable.Creator<SDDevSettings>() {
			@Override
			public SDDevSettings createFromParcel(Parcel in) {
				return new SDDevSettings(in);
			}
			
			@Override
			public SDDevSettings[] newArray(int size) {
				return new SDDevSettings[size];
			}
		};
		
		/**
		 * Seven parameters, p_0 to p_6, in the order maxTalkTime, callAttempts, autoReportSms,
		 * powerFaultSms, dialingMode, smsReplyUnknown, autoReportType. autoReportType is sent even
		 * while it is still -1, and isEdited stays out.
		 */
		public JSONObject makeSetCmdJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put("cmd", setCmd);
				json.put("rcmd", 0);
				json.put("p_0", maxTalkTime);
				json.put("p_1", callAttempts);
				json.put("p_2", autoReportSms);
				json.put("p_3", powerFaultSms);
				json.put("p_4", dialingMode);
				json.put("p_5", smsReplyUnknown);
				json.put("p_6", autoReportType);
			} catch (Exception e) {}
			return json;
		}
	}
	
	/**
	 * Inside MainInfo the simple name Log refers to this class.
	 */
	public static class Log implements Parcelable {
		public String ts; // timestamp
		public String event;
		public int group;
		public int zone;
		public String eventCID;
		public int ec; // Event code Optional
		public String phoneNum;
		
		// default
		Log() {
			this.ts = "";
			this.event = "";
			this.group = 0;
			this.zone = 0;
			this.eventCID = "";
			// ec starts at -1, unlike group and zone, so an entry whose event code was never set
			// can be told apart from code 0.
			this.ec = -1;
			this.phoneNum = "";
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		/**
		 * Strings and ints interleave in the order ts, event, group, zone, eventCID, ec, phoneNum.
		 * The reader must match both type and position, because a readInt at a string's slot
		 * misreads everything after it.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(ts);
			dest.writeString(event);
			dest.writeInt(group);
			dest.writeInt(zone);
			dest.writeString(eventCID);
			dest.writeInt(ec);
			dest.writeString(phoneNum);
		}
		
		protected Log(Parcel in) {
			ts = in.readString();
			event = in.readString();
			group = in.readInt();
			zone = in.readInt();
			eventCID = in.readString();
			ec = in.readInt();
			phoneNum = in.readString();
		}

		public static final Parcelable.Creator<Log> CREATOR = new Parcelable.Creator<Log>() {
			@Override
			public Log createFromParcel(Parcel in) {
				return new Log(in);
			}
			
			@Override
			public Log[] newArray(int size) {
				return new Log[size];
			}
		};
		
		/**
		 * Wraps a list of log entries with an error code; the list starts empty.
		 */
		public static class Result {
			public int errCode = 0;
			public ArrayList<Log> logArr;
			
			Result() {
				logArr = new ArrayList<Log>();
			}
		}
		
		/**
		 * Carries an error code and a record id string that starts empty. The constructor sets
		 * nothing beyond the field initialisers.
		 */
		public static class LogRequest {
			public int errCode = 0;
			public String recID = "";
			
			LogRequest() {
				
			}
		}
	}
	
	// Spinner for groups
	public static class SpinnerGroups {
		/**
		 * The no-argument constructor uses -1 and empty text; the other stores both values as
		 * given.
		 */
		public int val;
		public String text;
		
		SpinnerGroups() {
			this.val = -1;
			this.text ="";
		}
		
		SpinnerGroups(int value, String text) {
			this.val = value;
			this.text = text;
		}
	}
	
	// Status information
	public static class DeviceStatus implements Parcelable {
		/**
		 * status and extra are packed bit fields decoded by the methods below. The methods read
		 * bits 0-1 and bit 2 of status, and bit 0 and bits 8 and up of extra.
		 */
		public int id;
		public int status;
		public int groups;
		public int extra;
		
		public String text;
		/**
		 * inAction and tsClicked are only stored and parcelled in this class.
		 */
		public boolean inAction;
		public long tsClicked;
		
		// For devices
		public int temperature;
		public int batt;
		public int rssi;
		
		/**
		 * getZoneStatus derives these three states from the low two bits of status.
		 */
		public enum TZoneStatus {
			ZONE_IS_CLOSED, ZONE_IS_OPEN, ZONE_IS_BYPASS
		}
		
		DeviceStatus() {
			this.id = 0;
			this.status = 0;
			this.text = "";
			this.groups = 0;
			this.extra = 0;
			this.inAction = false;
			this.tsClicked = 0;
			
			// invalid / unknown values
			this.temperature = -127;
			this.batt = 255;
			this.rssi = 255;
		}
		
		@Override
		public int describeContents() {
			return 0;
		}
		
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(id);
			dest.writeInt(status);
			dest.writeString(text);
			dest.writeInt(groups);
			dest.writeInt(extra);
			dest.writeInt(inAction ? 1 : 0);
			dest.writeLong(tsClicked);
			
			dest.writeInt(temperature);
			dest.writeInt(batt);
			dest.writeInt(rssi);
		}
		
		protected DeviceStatus(Parcel in) {
			id = in.readInt();
			status = in.readInt();
			text = in.readString();
			groups = in.readInt();
			extra = in.readInt();
			inAction = in.readInt() == 1;
			tsClicked = in.readLong();
			
			temperature = in.readInt();
			batt = in.readInt();
			rssi = in.readInt();
		}

		public static final Parcelable.Creator<DeviceStatus> CREATOR = new Parcelable.Creator<DeviceStatus>() {
			@Override
			public DeviceStatus createFromParcel(Parcel in) {
				return new DeviceStatus(in);
			}
			
			@Override
			public DeviceStatus[] newArray(int size) {
				return new DeviceStatus[size];
			}
		};
		
		/**
		 * Reads only status & 3: 0 means closed, 1 and 2 both mean open, and 3 means bypass.
		 * Example: status 6 is binary 110, so status & 3 is 2 and the zone is open, while bit 2
		 * also makes inAlarmState true. The mask yields only 0 to 3, so the switch covers every
		 * value.
		 */
		public final TZoneStatus getZoneStatus() {
			TZoneStatus ret = TZoneStatus.ZONE_IS_CLOSED;
			
			switch (status & 3) {
				case 0:
					ret = TZoneStatus.ZONE_IS_CLOSED;
					break;
				case 1:
					ret = TZoneStatus.ZONE_IS_OPEN;
					break;
				case 2:
					ret = TZoneStatus.ZONE_IS_OPEN;
					break;
				case 3:
					ret = TZoneStatus.ZONE_IS_BYPASS;
					break;
			}
			return ret;
		}
		
		public final boolean isOpen() {
			return getZoneStatus() == TZoneStatus.ZONE_IS_OPEN;
		}
		
		/**
		 * Tests bit 0 of extra. Example: extra 0x0A01 gives true here, and because its bits 8 and
		 * up equal 10, isInfoZone is true as well.
		 */
		public final boolean isBypassEnabled() {
			return (extra & 1) == 1;
		}
		
		/**
		 * Bit 2 of status is independent of the open/closed bits, so a closed zone can still
		 * report alarm.
		 */
		public final boolean inAlarmState() {
			return (status & 4) == 4;
		}
		
		/**
		 * Shifts away the low byte of extra and compares the rest with ZONE_TYPE_INFO. Example:
		 * extra 2561 is 0x0A01, and 2561 >> 8 is 10, so the result is true. Any set bit above bit
		 * 15 makes the shifted value differ from 10.
		 */
		public final boolean isInfoZone() {
			return (extra >> 8) == ZONE_TYPE_INFO;
		}
		
		// Image for the zone's current state (closed, open or bypass)
		public final int getZoneImageResource() {
			// Info zones take the zi_ drawables; other zones take za_closed, za_open or bypass.
			// empty_img is only the starting value before the switch.
			int ret = R.drawable.empty_img;
			
			switch (getZoneStatus()) {
				case ZONE_IS_CLOSED:
					ret = isInfoZone() ? R.drawable.zi_closed : R.drawable.za_closed;
					break;
				case ZONE_IS_OPEN:
					ret = isInfoZone() ? R.drawable.zi_open : R.drawable.za_open;
					break;
				case ZONE_IS_BYPASS:
					ret = isInfoZone() ? R.drawable.zi_bypass : R.drawable.bypass;
					break;
			}
			return ret;
		}
	}
	
	public static class SGOneUsers implements Parcelable {
		/**
		 * One user slot with flags for master, fullArm, stay and disarm. Each boolean is parcelled
		 * as 1 or 0.
		 */
		public int num;
		public boolean use;
		public String name;
		public String rfKey;
		public String remoteControl;
		public int ts;
		public boolean master;
		public boolean fullArm;
		public boolean stay;
		public boolean disarm;
		public boolean isEdited;// will be set only when user change setting
		
		public SGOneUsers() {
			this.num = 0;
			this.use = false;
			this.name = "";
			this.rfKey = "";
			this.remoteControl = "";
			this.ts = 0;
			this.master = false;
			this.fullArm = false;
			this.stay = false;
			this.disarm = false;
			this.isEdited = false;
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		/**
		 * Writes eleven values in declaration order, and the Parcel constructor reads them back
		 * the same way.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeInt(num);
			dest.writeInt(use ? 1 : 0);
			dest.writeString(name);
			dest.writeString(rfKey);
			dest.writeString(remoteControl);
			dest.writeInt(ts);
			dest.writeInt(master ? 1 : 0);
			dest.writeInt(fullArm ? 1 : 0);
			dest.writeInt(stay ? 1 : 0);
			dest.writeInt(disarm ? 1 : 0);
			dest.writeInt(isEdited ? 1 : 0);
		}
		
		protected SGOneUsers(Parcel in) {
			num = in.readInt();
			use = in.readInt() == 1;
			name = in.readString();
			rfKey = in.readString();
			remoteControl = in.readString();
			ts = in.readInt();
			master = in.readInt() == 1;
			fullArm = in.readInt() == 1;
			stay = in.readInt() == 1;
			disarm = in.readInt() == 1;
			isEdited = in.readInt() == 1;
		}

		public static final Parcelable.Creator<SGOneUsers> CREATOR = new Parcelable.Creator<SGOneUsers>() {
			@Override
			public SGOneUsers createFromParcel(Parcel in) {
				return new SGOneUsers(in);
			}
			
			@Override
			public SGOneUsers[] newArray(int size) {
				return new SGOneUsers[size];
			}
		};
	}
	
	// Hardware version thresholds
	public static final float SD_HW_VER_4_30 = 4.3f;
	/**
	 * These thresholds are compared with the parsed hw and fw strings of Objs. Hardware from 4.30
	 * up to, but not including, 5.00 passes checkHW_In34Ver.
	 */
	public static final float SD_HW_VER_5 = 5.0f;
	
	public static final float SD_FW_4_VER_EN8128 = 4.18f; // FW version EN8128 for HW < 5.00
	public static final float SD_FW_5_VER_EN8128 = 5.05f; // FW version EN8128 HW >= 5.00
	
	public static class Objs implements Parcelable {
		/**
		 * All state for one device: the device settings, four input and three output settings
		 * objects, identity and version strings, fault fields, sd_ readings, and the group, zone
		 * and PGM status lists.
		 */
		public SDDevSettings sd_sett;
		public SDInputsSett sd_in1;
		public SDInputsSett sd_in2;
		public SDInputsSett sd_in3;
		public SDInputsSett sd_in4;
		public SDOutputsSett sd_out1;
		public SDOutputsSett sd_out2;
		public SDOutputsSett sd_out3;
		
		public int dt; // device type
		public String sn; // Serial number
		public String accNum;
		public int media;
		public String fw; // Firmware version
		public String hw; // Hardware version
		public String bl; // Boot loader version
		public String name;
		public String pin;
		public int RememberPass;
		public int uid;
		public int status;
		public String ts;
		public int iconIdx;
		public int acLoss;
		public int AUXShort;
		public int AUXLow;
		public int battHigh;
		public int battLow;
		public int battMissing;
		public int RFIDMissing;
		public int KBDMissing;
		public int EXPMissing;
		public int WL_ExpMissing;
		public int WL_PIRMissing;
		public int WL_MULTIMissing;
		public int battLowCapacity;
		public int WL_PIRLowBatt;
		public int WL_MULTILowBatt;
		public int memGroups;
		public int ntf; // Notification enabled
		public int userRole;
		public String sharedTo; // Shared with
		public int own_id; // Owner user ID
		public int share_id;
		public int state; // 0-default value
		
		public int sd_inputs;
		public int sd_outputs;
		public float sd_acPower; // (Volts)
		public float sd_battery; // (Volts)
		public float sd_powerSupply; // (Volts)
		public String sd_identifier;
		public String sd_verStatus;
		public String sd_verInfo;
		public String sd_verSettings;
		public int sd_inputsBypassAfter;
		public int sd_alarmSignal;
		public int sd_alarmSignalTimeout;
		public int sd_bypassInput;
		
		// Status lists
		public ArrayList<DeviceStatus> groupList;
		public ArrayList<DeviceStatus> zoneList;
		public ArrayList<DeviceStatus> pgmList;
		
		/**
		 * Every nested object and list is allocated, so writeToParcel never meets a null on a
		 * freshly built Objs. RememberPass and sd_inputsBypassAfter start at -1, all other numbers
		 * at 0, and all strings empty.
		 */
		public Objs() {
			this.sd_sett = new SDDevSettings();
			this.sd_in1 = new SDInputsSett();
			this.sd_in2 = new SDInputsSett();
			this.sd_in3 = new SDInputsSett();
			this.sd_in4 = new SDInputsSett();
			this.sd_out1 = new SDOutputsSett();
			this.sd_out2 = new SDOutputsSett();
			this.sd_out3 = new SDOutputsSett();
			
			this.dt = 0;
			this.sn = "";
			this.accNum = "";
			this.media = 0;
			this.fw = "";
			this.hw = "";
			this.bl = "";
			this.name = "";
			this.pin = "";
			this.RememberPass = -1;
			this.uid = 0;
			this.status = 0;
			this.ts = "";
			this.iconIdx = 0;
			this.acLoss = 0;
			this.AUXShort = 0;
			this.AUXLow = 0;
			this.battHigh = 0;
			this.battLow = 0;
			this.battMissing = 0;
			this.RFIDMissing = 0;
			this.KBDMissing = 0;
			this.EXPMissing = 0;
			this.WL_ExpMissing = 0;
			this.WL_PIRMissing = 0;
			this.WL_MULTIMissing = 0;
			this.battLowCapacity = 0;
			this.WL_PIRLowBatt = 0;
			this.WL_MULTILowBatt = 0;
			this.memGroups = 0;
			this.ntf = 0;
			this.userRole = 0;
			this.sharedTo = "";
			this.own_id = 0;
			this.share_id = 0;
			this.state = 0;
			
			this.sd_inputs = 0;
			this.sd_outputs = 0;
			this.sd_acPower = 0;
			this.sd_battery = 0;
			this.sd_powerSupply = 0;
			this.sd_identifier = "";
			this.sd_verStatus = "";
			this.sd_verInfo = "";
			this.sd_verSettings = "";
			this.sd_inputsBypassAfter = -1;
			this.sd_alarmSignal = 0;
			this.sd_alarmSignalTimeout = 0;
			this.sd_bypassInput = 0;
		
			this.groupList = new ArrayList<DeviceStatus>();
			this.zoneList = new ArrayList<DeviceStatus>();
			this.pgmList = new ArrayList<DeviceStatus>();
		}
		
		/**
		 * Reads in exactly the order writeToParcel writes. First come the eight settings objects
		 * through readParcelable with their class loader, then the scalars, then three typed lists
		 * rebuilt through DeviceStatus.CREATOR.
		 */
		protected Objs(Parcel in) {
			// classes
			sd_sett = (SDDevSettings)in.readParcelable(SDDevSettings.class.getClassLoader());
			sd_in1 = (SDInputsSett)in.readParcelable(SDInputsSett.class.getClassLoader());
			sd_in2 = (SDInputsSett)in.readParcelable(SDInputsSett.class.getClassLoader());
			sd_in3 = (SDInputsSett)in.readParcelable(SDInputsSett.class.getClassLoader());
			sd_in4 = (SDInputsSett)in.readParcelable(SDInputsSett.class.getClassLoader());
			sd_out1 = (SDOutputsSett)in.readParcelable(SDOutputsSett.class.getClassLoader());
			sd_out2 = (SDOutputsSett)in.readParcelable(SDOutputsSett.class.getClassLoader());
			sd_out3 = (SDOutputsSett)in.readParcelable(SDOutputsSett.class.getClassLoader());
			
			dt = in.readInt();
			sn = in.readString();
			accNum = in.readString();
			media = in.readInt();
			fw = in.readString();
			hw = in.readString();
			bl = in.readString();
			name = in.readString();
			pin = in.readString();
			RememberPass = in.readInt();
			uid = in.readInt();
			status = in.readInt();
			ts = in.readString();
			iconIdx = in.readInt();
			acLoss = in.readInt();
			AUXShort = in.readInt();
			AUXLow = in.readInt();
			battHigh = in.readInt();
			battLow = in.readInt();
			battMissing = in.readInt();
			RFIDMissing = in.readInt();
			KBDMissing = in.readInt();
			EXPMissing = in.readInt();
			WL_ExpMissing = in.readInt();
			WL_PIRMissing = in.readInt();
			WL_MULTIMissing = in.readInt();
			battLowCapacity = in.readInt();
			WL_PIRLowBatt = in.readInt();
			WL_MULTILowBatt = in.readInt();
			memGroups = in.readInt();
			ntf = in.readInt();
			userRole = in.readInt();
			sharedTo = in.readString();
			own_id = in.readInt();
			share_id = in.readInt();
			state = in.readInt();
			
			sd_inputs = in.readInt();
			sd_outputs = in.readInt();
			sd_acPower = in.readFloat();
			sd_battery = in.readFloat();
			sd_powerSupply = in.readFloat();
			sd_identifier = in.readString();
			sd_verStatus = in.readString();
			sd_verInfo = in.readString();
			sd_verSettings = in.readString();
			sd_inputsBypassAfter = in.readInt();
			sd_alarmSignal = in.readInt();
			sd_alarmSignalTimeout = in.readInt();
			sd_bypassInput = in.readInt();
			
			// createTypedArrayList builds new ArrayList instances, so a rebuilt Objs does not
			// share its lists with the sender.
			groupList = in.createTypedArrayList(DeviceStatus.CREATOR);
			zoneList = in.createTypedArrayList(DeviceStatus.CREATOR);
			pgmList = in.createTypedArrayList(DeviceStatus.CREATOR);
		}
		
		/**
		 * Copies field by field but shares every nested object and list with src, so editing
		 * sd_in1 or adding to zoneList on the copy also changes the source. Strings are immutable,
		 * so they behave as independent values.
		 */
		public Objs(Objs src) {
			sd_sett = src.sd_sett;
			sd_in1 = src.sd_in1;
			sd_in2 = src.sd_in2;
			sd_in3 = src.sd_in3;
			sd_in4 = src.sd_in4;
			sd_out1 = src.sd_out1;
			sd_out2 = src.sd_out2;
			sd_out3 = src.sd_out3;
			
			dt = src.dt;
			sn = src.sn;
			fw = src.fw;
			accNum = src.accNum;
			media = src.media;
			hw = src.hw;
			bl = src.bl;
			name = src.name;
			pin = src.pin;
			RememberPass = src.RememberPass;
			uid = src.uid;
			status = src.status;
			ts = src.ts;
			iconIdx = src.iconIdx;
			acLoss = src.acLoss;
			AUXShort = src.AUXShort;
			AUXLow = src.AUXLow;
			battHigh = src.battHigh;
			battLow = src.battLow;
			battMissing = src.battMissing;
			RFIDMissing = src.RFIDMissing;
			KBDMissing = src.KBDMissing;
			EXPMissing = src.EXPMissing;
			WL_ExpMissing = src.WL_ExpMissing;
			WL_PIRMissing = src.WL_PIRMissing;
			WL_MULTIMissing = src.WL_MULTIMissing;
			battLowCapacity = src.battLowCapacity;
			WL_PIRLowBatt = src.WL_PIRLowBatt;
			WL_MULTILowBatt = src.WL_MULTILowBatt;
			memGroups = src.memGroups;
			ntf = src.ntf;
			userRole = src.userRole;
			sharedTo = src.sharedTo;
			own_id = src.own_id;
			share_id = src.share_id;
			state = src.state;
			
			sd_inputs = src.sd_inputs;
			sd_outputs = src.sd_outputs;
			sd_acPower = src.sd_acPower;
			sd_battery = src.sd_battery;
			sd_powerSupply = src.sd_powerSupply;
			sd_identifier = src.sd_identifier;
			sd_verStatus = src.sd_verStatus;
			sd_verInfo = src.sd_verInfo;
			sd_verSettings = src.sd_verSettings;
			sd_inputsBypassAfter = src.sd_inputsBypassAfter;
			sd_alarmSignal = src.sd_alarmSignal;
			sd_alarmSignalTimeout = src.sd_alarmSignalTimeout;
			sd_bypassInput = src.sd_bypassInput;
			
			groupList = src.groupList;
			zoneList = src.zoneList;
			pgmList = src.pgmList;
		}
		
		/**
		 * Any index other than the three listed returns true. For the two status indexes, the
		 * object counts as empty only when all three lists are empty. For the version index it
		 * counts as empty when each stored version equals ver1, ver2 and ver3 ignoring case; a
		 * null argument makes equalsIgnoreCase return false.
		 */
		public boolean isEmpty(int index, String ver1, String ver2, String ver3) {
			boolean ret = true;
			
			switch(index) {
				case 55249:
				case 55255: // status requests: empty when no groups, zones or PGMs
					ret = groupList.size() == 0 && zoneList.size() == 0 && pgmList.size() == 0;
					break;
				case 55512: // empty while the stored versions still match the given ones
					ret = sd_verStatus.equalsIgnoreCase(ver1) && sd_verInfo.equalsIgnoreCase(ver2) && sd_verSettings.equalsIgnoreCase(ver3);
					break;
			}
			
			return ret;
		}
		
		/**
		 * Parses hw as a float and compares it with the minimum. An empty, null or non-numeric hw
		 * makes the parse throw, and the method returns false. Example: hw "4.30" parses to 4.3f,
		 * which equals SD_HW_VER_4_30, so checkHWVer(SD_HW_VER_4_30) is true.
		 */
		public boolean checkHWVer(float hwMinValue) {
			boolean ret = false;
			
			try {
				ret = Float.parseFloat(hw) >= hwMinValue;
			} catch (Exception e) {}
			
			return ret;
		}
		
		/**
		 * Works like checkHWVer but on fw. The strings compare as decimal numbers, so "4.2" counts
		 * as higher than "4.18".
		 */
		public boolean checkFWVer(float expectedValue) {
			boolean ret = false;
			
			try {
				ret = Float.parseFloat(fw) >= expectedValue;
			} catch (Exception e) {}
			
			return ret;
		}
		
		/**
		 * True for hw from 4.30 up to below 5.00. Example: "4.50" passes the first check and fails
		 * the second, so the result is true; "5.00" gives false.
		 */
		public boolean checkHW_In34Ver() {
			return checkHWVer(SD_HW_VER_4_30) && !checkHWVer(SD_HW_VER_5);
		}
		
		/**
		 * Picks the firmware threshold by hardware: hw of at least 5.00 requires fw of at least
		 * 5.05, and lower or unparsable hw requires 4.18. Examples: hw "4.50" with fw "4.20" gives
		 * true, and hw "5.10" with fw "5.04" gives false.
		 */
		public boolean checkFW_EN8128() {
			return checkFWVer(checkHWVer(SD_HW_VER_5) ? SD_FW_5_VER_EN8128 : SD_FW_4_VER_EN8128);
		}

		@Override
		public int describeContents() {
			return 0;
		}
		
		/**
		 * Nested settings go first with writeParcelable, which also records each object's class so
		 * readParcelable can recreate it; the scalar block and the three lists follow. A new field
		 * must be inserted at the same point here and in the Parcel constructor.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// classes
			dest.writeParcelable(sd_sett, flags);
			dest.writeParcelable(sd_in1, flags);
			dest.writeParcelable(sd_in2, flags);
			dest.writeParcelable(sd_in3, flags);
			dest.writeParcelable(sd_in4, flags);
			dest.writeParcelable(sd_out1, flags);
			dest.writeParcelable(sd_out2, flags);
			dest.writeParcelable(sd_out3, flags);
			
			dest.writeInt(dt);
			dest.writeString(sn);
			dest.writeString(accNum);
			dest.writeInt(media);
			dest.writeString(fw);
			dest.writeString(hw);
			dest.writeString(bl);
			dest.writeString(name);
			dest.writeString(pin);
			dest.writeInt(RememberPass);
			dest.writeInt(uid);
			dest.writeInt(status);
			dest.writeString(ts);
			dest.writeInt(iconIdx);
			dest.writeInt(acLoss);
			dest.writeInt(AUXShort);
			dest.writeInt(AUXLow);
			dest.writeInt(battHigh);
			dest.writeInt(battLow);
			dest.writeInt(battMissing);
			dest.writeInt(RFIDMissing);
			dest.writeInt(KBDMissing);
			dest.writeInt(EXPMissing);
			dest.writeInt(WL_ExpMissing);
			dest.writeInt(WL_PIRMissing);
			dest.writeInt(WL_MULTIMissing);
			dest.writeInt(battLowCapacity);
			dest.writeInt(WL_PIRLowBatt);
			dest.writeInt(WL_MULTILowBatt);
			dest.writeInt(memGroups);
			dest.writeInt(ntf);
			dest.writeInt(userRole);
			dest.writeString(sharedTo);
			dest.writeInt(own_id);
			dest.writeInt(share_id);
			dest.writeInt(state);
			
			dest.writeInt(sd_inputs);
			dest.writeInt(sd_outputs);
			dest.writeFloat(sd_acPower);
			dest.writeFloat(sd_battery);
			dest.writeFloat(sd_powerSupply);
			dest.writeString(sd_identifier);
			dest.writeString(sd_verStatus);
			dest.writeString(sd_verInfo);
			dest.writeString(sd_verSettings);
			dest.writeInt(sd_inputsBypassAfter);
			dest.writeInt(sd_alarmSignal);
			dest.writeInt(sd_alarmSignalTimeout);
			dest.writeInt(sd_bypassInput);
			
			dest.writeTypedList(groupList);
			dest.writeTypedList(zoneList);
			dest.writeTypedList(pgmList);
		}

		public static final Parcelable.Creator<Objs> CREATOR = new Parcelable.Creator<Objs>() {
			@Override
			public Objs createFromParcel(Parcel in) {
				return new Objs(in);
			}
			
			@Override
			public Objs[] newArray(int size) {
				return new Objs[size];
			}
		};
	}
	
	/**************Public data*****************/
	public ArrayList<Objs> objsL;
	/**
	 * objsL holds the Objs entries, and errCode starts at 0.
	 */
	public int errCode =  0;
	
	/**************User data*******************/
	public int userID = -1;
	/**
	 * userID starts at -1, while all profile strings start empty.
	 */
	public String email ="";
	public String phone = "";
	public String fName = "";
	public String lName = "";
	public String address = "";
	public String regTS = "";
	public String lastTS = "";
	public String lastIP = "";
	public String lastAgent = "";
	public String lastPanelID = "";
	public String lastPanelSN = "";
	public String lastPanelModel = "";
	
	/**
	 * Sets the same defaults as the field initialisers, so a fresh object has an empty device
	 * list, userID -1 and empty strings.
	 */
	public MainInfo() {
		this.objsL = new ArrayList<Objs>();
		this.errCode = 0;
		this.userID = -1;
		this.email ="";
		this.phone = "";
		this.fName = "";
		this.lName = "";
		this.address = "";
		this.regTS = "";
		this.lastTS = "";
		this.lastIP = "";
		this.lastAgent = "";
		this.lastPanelID = "";
		this.lastPanelSN = "";
		this.lastPanelModel = "";
	}
	
	/**
	 * Copies every field but shares the objsL list with collect, so adding or removing entries on
	 * one is seen by the other.
	 */
	public MainInfo(MainInfo collect) {
		this.objsL = collect.objsL;
		this.errCode = collect.errCode;
		this.userID = collect.userID;
		this.email = collect.email;
		this.phone = collect.phone;
		this.fName = collect.fName;
		this.lName = collect.lName;
		this.address = collect.address;
		this.regTS = collect.regTS;
		this.lastTS = collect.lastTS;
		this.lastIP = collect.lastIP;
		this.lastAgent = collect.lastAgent;
		this.lastPanelID = collect.lastPanelID;
		this.lastPanelSN = collect.lastPanelSN;
		this.lastPanelModel = collect.lastPanelModel;
	}
	
	/**
	 * Counts zones that are open and not info zones. numGroup 0 counts across all groups;
	 * otherwise the zone must pass Globals.TEST_BIT on its groups mask at index numGroup - 1, so
	 * group 1 checks index 0. Closed and bypassed zones are not counted, and an empty list gives
	 * 0.
	 */
	public static int countActiveZones(ArrayList<DeviceStatus> list, int numGroup) {
		int ret = 0;

		for (DeviceStatus stat : list) {
			if (numGroup == 0 || (numGroup != 0 && Globals.TEST_BIT(stat.groups, numGroup - 1))) {
				if (stat.isOpen()) {
					if (!stat.isInfoZone()) {
						++ret;
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Uses the same group filter as countActiveZones, but counts info zones in any state: open,
	 * closed or bypassed.
	 */
	public static int countInfoZones(ArrayList<DeviceStatus> list, int numGroup) {
		int ret = 0;
		
		for (DeviceStatus stat : list) {
			if (numGroup == 0 || (numGroup != 0 && Globals.TEST_BIT(stat.groups, numGroup - 1))) {
				if (stat.isInfoZone()) {
					++ret;
				}
			}
		}
		
		return ret;
	}
}
