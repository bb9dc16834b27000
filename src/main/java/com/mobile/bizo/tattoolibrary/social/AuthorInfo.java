package com.mobile.bizo.tattoolibrary.social;

import java.io.Serializable;

/**
 * An author of the users' gallery, as the server lists it (getAuthor.py, getAuthorRanks.py). The id
 * is the author hash, the same value as the AuthorHash of the author's photos.
 */
public class AuthorInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final int rank;
	private final String name;
	private final String photoUri;
	private final int allLikesCount;
	private final String authorHash;
	private final boolean me;

	public AuthorInfo(int rank, String name, String photoUri, int allLikesCount, String authorHash, boolean me) {
		this.rank = rank;
		this.name = name;
		this.photoUri = photoUri;
		this.allLikesCount = allLikesCount;
		this.authorHash = authorHash;
		this.me = me;
	}

	public int getRank() {
		return rank;
	}

	public String getName() {
		return name;
	}

	/** Null when the author has no photo (the server keeps it as ""). */
	public String getPhotoUrl() {
		return photoUri == null || photoUri.length() == 0 ? null : photoUri;
	}

	public int getAllLikesCount() {
		return allLikesCount;
	}

	public String getId() {
		return authorHash;
	}

	public boolean isMe() {
		return me;
	}
}
