/*
 * Holds one answer of the service as a Bundle of typed values under string keys, plus a flag
 * saying the call failed, and crosses process bounds as a Parcelable. writeToParcel writes the
 * Bundle first and then the flag as 1 or 0, and the private Parcel constructor reads them back in
 * that same order. For an absent key the getters give Bundle's defaults: 0 from getInt, null from
 * the array and list getters.
 */
package com.valdania.minidigi.common.android.coreservice.api;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An answer of the service: its values under their keys, and whether the call failed.
 */
public class DTSResultSet implements Parcelable {

	private Bundle values = new Bundle();
	private boolean failed;

	public DTSResultSet() {
	}

	private DTSResultSet(Parcel in) {
		// This package's class loader is passed so that Parcelable elements stored by putList,
		// such as DTSDevice, can be rebuilt when the Bundle is read in another process.
		values = in.readBundle(DTSResultSet.class.getClassLoader());
		failed = in.readInt() != 0;
	}

	public void putInt(String key, int value) {
		values.putInt(key, value);
	}

	public int getInt(String key) {
		return values.getInt(key);
	}

	public void putBytes(String key, byte[] value) {
		values.putByteArray(key, value);
	}

	public byte[] getBytes(String key) {
		return values.getByteArray(key);
	}

	public void putStringArray(String key, String[] value) {
		values.putStringArray(key, value);
	}

	public String[] getStringArray(String key) {
		return values.getStringArray(key);
	}

	public void putIntArray(String key, int[] value) {
		values.putIntArray(key, value);
	}

	public int[] getIntArray(String key) {
		return values.getIntArray(key);
	}

	/**
	 * className names the elements' class, which this package's class loader reads back.
	 */
	public void putList(String key, String className, List<? extends Parcelable> list) {
		// The elements are copied into a new ArrayList, the only list type putParcelableArrayList
		// takes, so any List implementation can be passed in.
		values.putParcelableArrayList(key, new ArrayList<Parcelable>(list));
	}

	public <T extends Parcelable> ArrayList<T> getList(String key) {
		return values.getParcelableArrayList(key);
	}

	public void setFailed() {
		failed = true;
	}

	public boolean isFailed() {
		return failed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeBundle(values);
		dest.writeInt(failed ? 1 : 0);
	}

	public static final Parcelable.Creator<DTSResultSet> CREATOR = new Parcelable.Creator<DTSResultSet>() {
		@Override
		public DTSResultSet createFromParcel(Parcel in) {
			return new DTSResultSet(in);
		}

		@Override
		public DTSResultSet[] newArray(int size) {
			return new DTSResultSet[size];
		}
	};
}
