package com.mobile.bizo.tattoolibrary.social;

import com.mobile.bizo.tattoolibrary.AppResources;

/**
 * One piece of users' content. Only liked, reported and categoryName can change after construction.
 */
public class UsersContentItem {
	/**
	 * The explicit id, not the ordinal, identifies a reason, so constants can be reordered without
	 * changing ids.
	 */
	public enum ReportReason {
		VIOLENCE(0, AppResources.StringRes.users_content_report_issue_violence),
		RIGHTS(1, AppResources.StringRes.users_content_report_issue_rights),
		SEX(2, AppResources.StringRes.users_content_report_issue_sex),
		ABUSE(3, AppResources.StringRes.users_content_report_issue_abuse),
		HARMFUL(4, AppResources.StringRes.users_content_report_issue_harmful),
		CHILD(5, AppResources.StringRes.users_content_report_issue_child),
		SPAM(6, AppResources.StringRes.users_content_report_issue_spam);
		
		public final int id;
		public final int messageRes;
		
		ReportReason(int id, int messageRes) {
			this.id = id;
			this.messageRes = messageRes;
		}
	}
	
	private int id;
	private String authorHash;
	private String name;
	private int categoryId;
	private int likes;
	private boolean important;
	private String publishDatetime;
	private boolean blocked;
	private boolean deleted;
	private boolean reportSended;
	private boolean likeSended;
	private boolean liked;
	private boolean reported;
	private int reportIssue;
	private String categoryName;
	
	public UsersContentItem(int id, String authorHash, String name, int categoryId, int likes, boolean important, String publishDatetime, boolean blocked, boolean deleted) {
		// Defaults are not reported, report issue 0, and not report-sent, liked or like-sent.
		this(id, authorHash, name, categoryId, likes, important, publishDatetime, blocked, false, 0, false, false, false, deleted);
	}
	
	public String getAuthorHash() {
		return authorHash;
	}
	
	public int getSortKey() {
		return categoryId;
	}

	/**
	 * The category id.
	 */
	public int getCategoryId() {
		return categoryId;
	}

	/**
	 * Null for photos from PhotoDatabase (Photos keeps only the category id); built-in photos set it.
	 */
	public String getCategoryName() {
		return categoryName;
	}

	public void setCategoryName(String categoryName) {
		this.categoryName = categoryName;
	}
	
	public int getId() {
		return id;
	}

	public int getLikes() {
		return likes;
	}
	
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the part of the publish datetime before the first space (the date), e.g.
	 * "2024-05-01 12:30:00" gives "2024-05-01". A leading space or a datetime of only spaces gives "",
	 * and a null datetime gives null.
	 */
	public String getPublishDate() {
		if(publishDatetime == null)
			return null;
		String[] result = publishDatetime.split(" ");
		return result.length > 0 ? result[0] : "";
	}

	public String getPublishDatetime() {
		return publishDatetime;
	}
	
	public int getReportIssue() {
		return reportIssue;
	}
	
	public boolean isBlocked() {
		return blocked;
	}

	public boolean isDeleted() {
		return deleted;
	}
	
	public boolean isImportant() {
		return important;
	}

	public boolean isLikeSended() {
		return likeSended;
	}
	
	public boolean isLiked() {
		return liked;
	}
	
	public boolean isReportSended() {
		return reportSended;
	}

	public boolean isReported() {
		return reported;
	}
	
	public void setLiked(boolean liked) {
		this.liked = liked;
	}
	
	public void setReported(boolean reported) {
		this.reported = reported;
	}
	
	/**
	 * The booleans are positional. Their order here (reported, reportSended, liked, likeSended, deleted)
	 * differs from the field order, so match it with care at call sites.
	 */
	public UsersContentItem(int id, String authorHash, String name, int categoryId, int likes, boolean important,
			String publishDatetime, boolean blocked, boolean reported, int reportIssue, boolean reportSended, boolean liked,
			boolean likeSended, boolean deleted) {
		this.id = id;
		this.authorHash = authorHash;
		this.name = name;
		this.categoryId = categoryId;
		this.likes = likes;
		this.important = important;
		this.publishDatetime = publishDatetime;
		this.blocked = blocked;
		this.reported = reported;
		this.reportIssue = reportIssue;
		this.reportSended = reportSended;
		this.liked = liked;
		this.likeSended = likeSended;
		this.deleted = deleted;
	}
}
