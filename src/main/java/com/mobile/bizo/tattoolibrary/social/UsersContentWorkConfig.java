/*
 * Describes the background users-content job for the content framework. It is built with 1 and a
 * UsersContentProvider, names UsersContentDownloadingService as its worker class, uses
 * "UsersContentHelper" as its tag, and returns a null refresh interval. CREATOR and the Parcel
 * constructor let it travel through parcels, rebuilding its state through ContentBase's Parcel
 * constructor.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.os.Parcel;
import android.os.Parcelable;

import com.mobile.bizo.content.ContentBase;

public class UsersContentWorkConfig extends ContentBase implements Parcelable {

	private static final long serialVersionUID = 1L;
	public static final Parcelable.Creator<UsersContentWorkConfig> CREATOR = new Parcelable.Creator<UsersContentWorkConfig>() {

		@Override
		public UsersContentWorkConfig createFromParcel(Parcel source) {
			return new UsersContentWorkConfig(source);
		}

		@Override
		public UsersContentWorkConfig[] newArray(int size) {
			return new UsersContentWorkConfig[size];
		}
	};

	public UsersContentWorkConfig() {
		super(1, new UsersContentProvider());
	}

	public UsersContentWorkConfig(Parcel in) {
		super(in);
	}

	@Override
	protected String getTag() {
		return "UsersContentHelper";
	}

	@Override
	public Long getRefreshInterval() {
		return null;
	}

	@Override
	protected Class<? extends androidx.work.ListenableWorker> getWorkerClass() {
		return UsersContentDownloadingService.class;
	}
}
