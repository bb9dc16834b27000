package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.common.StringUtils;

/**
 * A queued upload (row of table Upload). The author is the raw account name; the server knows the
 * photo's author only by its hash.
 */
public class PendingUpload {
	private final String author;
	private final String name;
	private final int categoryId;
	private final String localPath;
	private final boolean accepted;
	private final boolean uploaded;

	public PendingUpload(String author, String name, int categoryId, String localPath, boolean accepted, boolean uploaded) {
		this.author = author;
		this.name = name;
		this.categoryId = categoryId;
		this.localPath = localPath;
		this.accepted = accepted;
		this.uploaded = uploaded;
	}

	public PendingUpload(String author, String name, int categoryId, String localPath, boolean accepted) {
		this(author, name, categoryId, localPath, accepted, false);
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * The hash the server stores as the photo's AuthorHash (and the viewer compares with the hash
	 * of the local author).
	 */
	public String getAuthorHash() {
		return StringUtils.hash(author);
	}

	public String getName() {
		return name;
	}

	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * The local photo's Uri string.
	 */
	public String getLocalPath() {
		return localPath;
	}

	public boolean isAccepted() {
		return accepted;
	}

	public boolean isUploaded() {
		return uploaded;
	}
}
