package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.content.ContentUpdater;

/**
 * Schedules the users' content sync (UsersContentDownloadingService).
 */
public class UsersContentUpdater extends ContentUpdater {

	public UsersContentUpdater() {
		super(new UsersContentWorkConfig());
	}
}
