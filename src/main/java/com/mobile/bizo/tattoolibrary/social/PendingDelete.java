package com.mobile.bizo.tattoolibrary.social;

/**
 * A queued deletion of one of the user's photos (row of table Remove). The author is the raw
 * account name; the server checks its hash against the photo's AuthorHash.
 */
public class PendingDelete {
	private final int id;
	private final String author;
	private final boolean deleted;

	public PendingDelete(int id, String author, boolean deleted) {
		this.id = id;
		this.author = author;
		this.deleted = deleted;
	}

	public PendingDelete(int photoId, String userId) {
		this(photoId, userId, false);
	}

	public int getId() {
		return id;
	}

	public String getAuthor() {
		return author;
	}

	public boolean isDeleted() {
		return deleted;
	}
}
