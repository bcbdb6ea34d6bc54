/*
 * Carries one Bluetooth unit's name and address across processes as a Parcelable. The private
 * Parcel constructor, reached through CREATOR, reads the two strings in the order writeToParcel
 * writes them, so name must stay first on both sides.
 */
package com.valdania.minidigi.common.android.coreservice.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A DTS unit seen over Bluetooth: its name and address.
 */
public class DTSDevice implements Parcelable {

	private String name;
	private String address;

	public DTSDevice() {
	}

	/**
	 * Reads name, then address; changing the order here or in writeToParcel alone would swap the
	 * two fields in the rebuilt copy.
	 */
	private DTSDevice(Parcel in) {
		name = in.readString();
		address = in.readString();
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(name);
		dest.writeString(address);
	}

	public static final Parcelable.Creator<DTSDevice> CREATOR = new Parcelable.Creator<DTSDevice>() {
		@Override
		public DTSDevice createFromParcel(Parcel in) {
			return new DTSDevice(in);
		}

		@Override
		public DTSDevice[] newArray(int size) {
			return new DTSDevice[size];
		}
	};
}
