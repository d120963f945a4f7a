/*
 * Holds a list of favourite-user records, and each record can be sent between Android components
 * as a Parcelable. The record's Parcel constructor reads eight strings in exactly the order
 * writeToParcel writes them, and CREATOR rebuilds records from that stream.
 */
package com.talbeVel;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FavUserBean {
    
ArrayList<FavUserInfo> userInfo;

    public ArrayList<FavUserInfo> getUserInfo() {
	return userInfo;
}

    public static class FavUserInfo implements Parcelable{

        String mobileNo;
        String display_name;
        String age;
        String gender;
	String number;
	String userId;

/**
 * The two block flags are kept as raw strings; this class never interprets their values.
 */
String is_block;
	String is_block_other;

	


	/**
	 * Reads fields in the same order writeToParcel writes them; reordering or adding a field on
	 * only one side shifts every later value into the wrong field.
	 */
	protected FavUserInfo(Parcel in) {
	    mobileNo = in.readString();
	    display_name = in.readString();
	    age = in.readString();
	    gender = in.readString();
	    number = in.readString();
	    userId = in.readString();
		is_block = in.readString();
		is_block_other = in.readString();

	}
	
	public String getIs_block() {
		return is_block;
	}

	public void setIs_block(String is_block) {
		this.is_block = is_block;
	}

	public String getIs_block_other() {
		return is_block_other;
	}

	public void setIs_block_other(String is_block_other) {
		this.is_block_other = is_block_other;
	}



	public String getMobileNo() {
	    return mobileNo;
	}
	
	public String getDisplay_name() {
	    return display_name;
	}
	
	public String getAge() {
	    return age;
	}
	
	public String getGender() {
	    return gender;
	}
	
	public String getNumber() {
	    return number;
	}
	
	public String getUserId() {
	    return userId;
	}

	/**
	 * Android looks this field up by the exact name CREATOR when unparcelling, so it must stay
	 * public static and keep that name.
	 */
	public static final Parcelable.Creator<FavUserInfo> CREATOR = new Parcelable.Creator<FavUserInfo>() {
	        @Override
	        public FavUserInfo createFromParcel(Parcel in) {
	                return new FavUserInfo(in);
	        }
	
	        @Override
	        public FavUserInfo[] newArray(int size) {
	                return new FavUserInfo[size];
	        }
	};
	
	@Override
	public int describeContents() {
	        // Zero because the record holds only strings and no file descriptors.
	        return 0;
	}
	
	@Override
	 public void writeToParcel(Parcel parcel, int flags) {
		// Write order must match the Parcel constructor field for field.
		parcel.writeString(mobileNo);
		parcel.writeString(display_name);
		parcel.writeString(age);
		parcel.writeString(gender);
		parcel.writeString(number);
		parcel.writeString(userId);
		parcel.writeString(is_block);
		parcel.writeString(is_block_other);

	}
    }
}
