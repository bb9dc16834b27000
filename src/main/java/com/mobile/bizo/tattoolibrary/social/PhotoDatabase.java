/*
 * Keeps a local SQLite copy of shared photo data: photos with local like, report and delete flags,
 * categories, queued removals, queued uploads, and Global settings (version, last update, local
 * author). upgradeIfNeeded must run first. It compares the DBVersion stored in the existing file
 * with the number in the "photosVersion" asset, copies the bundled database when needed, migrates
 * local rows, and opens the `database` field. Every query and update method then works through
 * that one handle. List reads go through queryPhotos or queryIds, and photo rows are built by
 * cursorToPhoto.
 */
package com.mobile.bizo.tattoolibrary.social;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.mobile.bizo.common.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * onCreate and onUpgrade are empty and the helper version is fixed at 1, so the schema and its
 * versioning come only from the bundled asset and the Global.DBVersion value.
 */
public class PhotoDatabase extends SQLiteOpenHelper {
	private static final String DB_NAME = "photos.db";

	/**
	 * Static and reassigned by every constructor, so all instances share the paths from the most
	 * recent construction; readOldVersion, ensureOpen and upgradeIfNeeded read them.
	 */
	private static String databasePath;
	private static String tempDatabasePath;
	/**
	 * Chunk size for streaming the asset database to disk (10 KiB).
	 */
	private final static int bufferSize = 10 * 1024;

	private final Context context;
	/**
	 * Separate from the helper's own connection; it stays null until ensureOpen runs, and the
	 * query methods dereference it directly, so they need upgradeIfNeeded to have run.
	 */
	private SQLiteDatabase database;

	public PhotoDatabase(Context context) {
		super(context, DB_NAME, null, 1);
		this.context = context;
		databasePath = getDbPath(context);
		tempDatabasePath = getTempDbPath(context);

	}

	/**
	 * Deletes the destination file and moves the source file in its place.
	 */
	private void replaceFile(String dest, String src) {
		new File(dest).delete();
		new File(src).renameTo(new File(dest));
	}

	/**
	 * Opens the freshly copied asset file, attaches the current file as oldDB and copies user data
	 * into the new schema. Because of INSERT OR REPLACE, an old row whose key matches a bundled
	 * row overwrites it.
	 */
	private void migrateData(String oldFile, String newFile) throws IOException {
		SQLiteDatabase newDatabase = SQLiteDatabase.openDatabase(newFile, null, 0);

		// The old file's path is placed inside single quotes in the SQL text rather than bound as
		// a parameter.
		String attachSql = "ATTACH '" + oldFile + "' AS oldDB";
		newDatabase.execSQL(attachSql);

		String sql;

		// The old database may lack the ReportIssue column
		sql = "ALTER TABLE oldDB.Photos ADD COLUMN ReportIssue integer NOT NULL DEFAULT 0";
		// Fails with a duplicate-column error when the old file already has ReportIssue;
		// executeSafely only logs that, so migration goes on. The change lands in the old file,
		// which replaceFile deletes afterwards.
		executeSafely(newDatabase, sql);

		// Both column lists must stay identical and name every column copied; the old Photos table
		// must have all of them after the ALTER above.
		sql = "INSERT OR REPLACE INTO Photos("
				+ "Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted"
				+ ") SELECT "
				+ "Id, AuthorHash, Name, CategoryId, LikesCount, Important, PublishDatetime, Blocked, Reported, ReportIssue, ReportSended, Liked, LikeSended, Deleted"
				+ " FROM oldDB.Photos";

		newDatabase.execSQL(sql);

		sql = "INSERT OR REPLACE INTO Categories(" + "Id, Name"
				+ ") SELECT " + "Id, Name" + " FROM oldDB.Categories";
		newDatabase.execSQL(sql);

		sql = "INSERT OR REPLACE INTO Remove(" + "Id, Author, Deleted"
				+ ") SELECT " + "Id, Author, Deleted" + " FROM oldDB.Remove";
		newDatabase.execSQL(sql);

		sql = "INSERT OR REPLACE INTO Upload("
				+ "Author, Name, CategoryId, LocalPath, Accepted, Uploaded"
				+ ") SELECT "
				+ "Author, Name, CategoryId, LocalPath, Accepted, Uploaded"
				+ " FROM oldDB.Upload";
		newDatabase.execSQL(sql);

		// Global is updated rather than inserted, so the new file keeps its own row. The scalar
		// subquery yields NULL if oldDB.Global has no row.
		sql = "UPDATE Global SET LastUpdate=(SELECT LastUpdate FROM oldDB.Global)";
		newDatabase.execSQL(sql);

		sql = "UPDATE Global SET LocalAuthor=(SELECT LocalAuthor FROM oldDB.Global)";
		newDatabase.execSQL(sql);

		// Detach before closing, so the attached file is released before replaceFile deletes it.
		newDatabase.execSQL("DETACH oldDB");

		newDatabase.close();
	}

	/**
	 * The version is concatenated as text; a null newVersion produces the SQL keyword null, so
	 * DBVersion becomes NULL.
	 */
	private void setDbVersion(SQLiteDatabase db, Integer newVersion) {
		db.execSQL("UPDATE Global SET DBVersion=" + newVersion);
	}

	/**
	 * Parses the first line of the "photosVersion" asset. A missing asset, an empty file (readLine
	 * gives null and parseInt throws) or non-numeric text all return null, which upgradeIfNeeded
	 * treats as no newer version.
	 */
	private Integer readAssetVersion() {
		BufferedReader versionReader = null;

		try {
			versionReader = new BufferedReader(new InputStreamReader(context
					.getAssets().open("photosVersion")));
			return Integer.parseInt(versionReader.readLine());
		} catch (Exception ex) {
			return null;
		} finally {
			if (versionReader != null) {
				try {
					versionReader.close();
				} catch (IOException e) {}
			}
		}
	}

	/**
	 * Returns null when the file is absent, cannot be opened, or its Global query throws
	 * SQLiteException; upgradeIfNeeded answers null by copying the bundled database over the path.
	 */
	private Integer readOldVersion() {
		if(!context.getDatabasePath(DB_NAME).exists()){
			return null;
		}
		
		SQLiteDatabase db;
		try {
			db = SQLiteDatabase
					.openDatabase(databasePath, null, 0);
		} catch (SQLiteException e1) {
			return null;
		}
		Cursor c = null;

		try {
			String sql = "SELECT * FROM Global";
			c = db.rawQuery(sql, null);
			c.moveToFirst();
			int oldVersion = c.getInt(c.getColumnIndex("DBVersion"));
			return oldVersion;
		} catch (SQLiteException e) {
			Logger.debug("UsersContentDB", "old version exc", e);
			return null;
		} finally {
			if (c != null) {
				c.close();
			}
			// Closed here so the file is free to be overwritten, attached or deleted later in
			// upgradeIfNeeded.
			db.close();
		}

	}


	/**
	 * Overwrites outputFileName with the bundled asset of the same name. The helper call first
	 * creates the database file, with its directory, if absent, so the FileOutputStream has a
	 * folder to write into.
	 */
	private void copyAssetDatabase(String outputFileName) throws IOException {

		// Open the helper's database before copying over it
		this.getReadableDatabase();

		InputStream in = null;
		OutputStream out = null;

		try {
			in = context.getAssets().open(DB_NAME);
			out = new FileOutputStream(outputFileName);

			// Transfer bytes from in to out
			byte[] buffer = new byte[bufferSize];
			int length;
			// read returns -1 at end of stream, which ends the loop; each pass writes only the
			// bytes actually read.
			while ((length = in.read(buffer)) > 0) {
				out.write(buffer, 0, length);
			}
			out.flush();

		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}

	}

	/**
	 * Any SQLException is logged and swallowed; use it only for statements whose failure is
	 * acceptable.
	 */
	private void executeSafely(SQLiteDatabase db, String sql) {
		try {
			db.execSQL(sql);
		} catch (SQLException exception) {
			Logger.error("execSQLSafely", "Exception: " + exception);
		}
	}

	public static String getDbPath(Context context) {
		return context.getDatabasePath(DB_NAME).getAbsolutePath();
	}

	private static String getTempDbPath(Context context) {
		// "photos.db" becomes "photos_temp.db" in the same databases folder; the temp file is
		// later renamed over the main one.
		return context.getDatabasePath(DB_NAME.replace(".", "_temp.")).getAbsolutePath();
	}

	// METHODS

	private boolean ensureOpen() {
		// Reopens read-write (flags 0) only when the handle is null or closed, so repeat calls
		// reuse the open connection.
		if (!isDatabaseOpen()) {
			database = SQLiteDatabase.openDatabase(databasePath, null, 0); // open
			if (database == null) {
				return false; // failed to open
			}
		}
		return true; // opened
	}

	public synchronized String getLocalAuthor() {
		String sql = "SELECT LocalAuthor FROM Global";
		// Reads the first Global row and returns null when the table is empty.
		Cursor c = database.rawQuery(sql, null);
		if (c.moveToFirst()) {
			String result = c.getString(c.getColumnIndex("LocalAuthor"));
			c.close();
			return result;
		}
		return null;
	}

	/**
	 * Marks a queued removal as done; getRemovedPhotos only returns entries whose Deleted is 0.
	 */
	public synchronized void setRemoveDeleted(int id, boolean value) {
		String sql = "UPDATE Remove SET Deleted=? WHERE Id=?";
		String[] params = { String.valueOf(value ? 1 : 0), String.valueOf(id) };
		database.execSQL(sql, params);
	}

	public synchronized void fillPhotosByAuthor(boolean showDeleted,
			boolean showBlocked, String authorHash, List<UsersContentItem> result) {
		// The `<=` trick: a show flag of true binds 1 and matches both 0 and 1, while false binds
		// 0 and matches only 0, filtering those rows out.
		String sql = "SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=? AND AuthorHash=?";
		String[] params = { String.valueOf(showBlocked ? 1 : 0),
				String.valueOf(showDeleted ? 1 : 0), authorHash };
		queryPhotos(sql, params, result);
	}

	public synchronized void setLastUpdate(String val) {
		String sql = "UPDATE Global SET LastUpdate=?";
		String[] params = { val };
		database.execSQL(sql, params);
	}

	public synchronized void setLocalAuthor(String val) {
		String sql = "UPDATE Global SET LocalAuthor=?";
		String[] params = { val };
		database.execSQL(sql, params);
	}

	/**
	 * The query must select a column named Id. Ids are appended to result, or to a new list sized
	 * to the row count when result is null. An empty cursor has count 0, so the loop body never
	 * runs.
	 */
	protected synchronized List<Integer> queryIds(String query,
			String[] queryParams, List<Integer> result) {

		Cursor c = database.rawQuery(query, queryParams);

		if (result == null) {
			result = new ArrayList<Integer>(c.getCount());
		}

		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			int id = c.getInt(c.getColumnIndex("Id"));

			result.add(id);
			c.moveToNext();
		}
		c.close();
		return result;

	}

	public synchronized void setDeleted(int id, boolean value) {
		setPhotoFlag("Deleted", id, value);
	}

	public synchronized void setLikeSended(int id, boolean value) {
		setPhotoFlag("LikeSended", id, value);
	}

	public synchronized void setLiked(int id, boolean value) {
		setPhotoFlag("Liked", id, value);
	}

	/**
	 * flagName is concatenated as a column name, so callers pass fixed Photos column names. There
	 * is no locking here, so the synchronized public wrappers provide it. An unknown Id updates
	 * nothing and raises no error.
	 */
	protected void setPhotoFlag(String flagName, int photoId, boolean value)
			throws RuntimeException {
		String sql = "UPDATE Photos SET " + flagName + "=? WHERE Id=?";
		String[] params = { String.valueOf(value ? 1 : 0),
				String.valueOf(photoId) };
		database.execSQL(sql, params);
	}

	/**
	 * Stores the issue code as given; cursorToPhoto reads it back as an int, not a boolean.
	 */
	public synchronized void setReportIssue(int photoId, int value){
		String sql = "UPDATE Photos SET ReportIssue=? WHERE Id=?";
		String[] params = { String.valueOf(value), String.valueOf(photoId) };
		database.execSQL(sql, params);
	}

	public synchronized void setReportSended(int id, boolean value) {
		setPhotoFlag("ReportSended", id, value);
	}

	public synchronized List<Integer> getIdsSortedByLikes(boolean showDeleted,
			boolean showBlocked, Integer categoryId, String authorHash,
			Integer offset, Integer limit, List<Integer> result) {
		return queryPhotoIds(showDeleted, showBlocked, "LikesCount", categoryId,
				authorHash, offset, limit, result);
	}

	public synchronized void setReported(int id, boolean value) {
		setPhotoFlag("Reported", id, value);
	}

	/**
	 * Matches by Name only, so every upload row with that name is updated.
	 */
	public synchronized void setUploaded(String fileName, boolean uploaded) {
		String sql = "UPDATE Upload SET Uploaded=? WHERE Name=?";
		String[] params = { String.valueOf(uploaded ? 1 : 0), fileName };
		database.execSQL(sql, params);
	}

	/**
	 * Returns null when no photo has this Id.
	 */
	public synchronized String getAuthorHash(int id) {
		String sql = "SELECT AuthorHash FROM Photos WHERE Id=?";
		String[] params = { String.valueOf(id) };
		Cursor c = database.rawQuery(sql, params);
		if (c.moveToFirst()) {
			String result = c.getString(c.getColumnIndex("AuthorHash"));
			c.close();
			return result;
		}
		c.close();
		return null;
	}

	/**
	 * Placeholders are filled in the order blocked, deleted, category, author, offset, limit, so
	 * params must be added in that order. Example: both show flags false, categoryId 3, no author,
	 * offset 20, limit 10 gives "...Deleted<=? AND CategoryId=? ORDER BY LikesCount DESC LIMIT ?,
	 * ?" with ["0","0","3","20","10"], which skips 20 rows and returns 10.
	 */
	protected synchronized List<Integer> queryPhotoIds(boolean showDeleted,
			boolean showBlocked, String orderCol, Integer categoryId,
			String authorHash, Integer offset, Integer limit,
			List<Integer> result) {
		List<String> params = new ArrayList<String>();
		params.add(String.valueOf(showBlocked ? 1 : 0));
		params.add(String.valueOf(showDeleted ? 1 : 0));

		String categoryQuery = "";
		if (categoryId != null) {
			categoryQuery += "AND CategoryId=? ";
			params.add(String.valueOf(categoryId));
		}
		String authorQuery = "";
		if (authorHash != null) {
			authorQuery += "AND AuthorHash=? ";
			params.add(authorHash);
		}

		String limitQuery = "";
		// Paging applies only when offset and limit are both non-null; otherwise every matching Id
		// is returned.
		if (offset != null && limit != null) {
			limitQuery = " LIMIT ?, ?";
			params.add(String.valueOf(offset));
			params.add(String.valueOf(limit));
		}

		// Each optional fragment ends with a space so it joins cleanly before ORDER BY. orderCol
		// is concatenated, not bound.
		String sql = "SELECT Id FROM Photos WHERE Blocked<=? AND Deleted<=? "
				+ categoryQuery + authorQuery + "ORDER BY " + orderCol
				+ " DESC" + limitQuery;
		String[] paramsArray = params.toArray(new String[params.size()]);
		return queryIds(sql, paramsArray, result);
	}

	public synchronized List<Integer> getIdsSortedByDate(boolean showDeleted,
			boolean showBlocked, Integer categoryId, String authorHash,
			Integer offset, Integer limit, List<Integer> result) {
		return queryPhotoIds(showDeleted, showBlocked, "PublishDatetime",
				categoryId, authorHash, offset, limit, result);
	}
	
	@Override
	public synchronized void close() {
		// Closes this class's own connection before the helper closes any connection it opened.
		if (isDatabaseOpen()) database.close();
		super.close();
	}
	
	/**
	 * Returns null when the Id is not stored.
	 */
	public synchronized UsersContentItem getPhoto(int id) {
		String sql = "SELECT * FROM Photos WHERE Id=?";
		String[] params = { String.valueOf(id) };
		Cursor c = database.rawQuery(sql, params);
		UsersContentItem item = null;
		if (c.moveToFirst()) {
			item = cursorToPhoto(c);
		}
		c.close();
		return item;
	}

	/**
	 * Same filter building as queryPhotoIds, but it always pages and returns full rows, so offset
	 * and limit are required ints.
	 */
	public synchronized void fillPhotosPage(boolean showDeleted,
			boolean showBlocked, String columnName, Integer categoryId,
			int offset, int limit, String authorHash,
			List<UsersContentItem> result) {
		List<String> params = new ArrayList<String>();
		params.add(String.valueOf(showBlocked ? 1 : 0));
		params.add(String.valueOf(showDeleted ? 1 : 0));

		String categoryQuery = "";
		if (categoryId != null) {
			categoryQuery += "AND CategoryId=? ";
			params.add(String.valueOf(categoryId));
		}
		String authorQuery = "";
		if (authorHash != null) {
			authorQuery += "AND AuthorHash=? ";
			params.add(authorHash);
		}

		params.add(String.valueOf(offset));
		params.add(String.valueOf(limit));

		String sql = "SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=? "
				+ categoryQuery + authorQuery + "ORDER BY " + columnName
				+ " DESC" + " LIMIT ?, ?";
		String[] paramsArray = params.toArray(new String[params.size()]);
		queryPhotos(sql, paramsArray, result);
	}

	/**
	 * Only entries with Deleted=0 are selected, so every returned PendingDelete has deleted false.
	 */
	public synchronized List<PendingDelete> getRemovedPhotos() {
		String sql = "SELECT * FROM Remove WHERE Deleted=?";
		String[] params = { String.valueOf(0) };
		Cursor c = database.rawQuery(sql, params);

		List<PendingDelete> result = new ArrayList<PendingDelete>(c.getCount());
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			int id = c.getInt(c.getColumnIndex("Id"));
			String author = c.getString(c.getColumnIndex("Author"));
			boolean deleted = c.getInt(c.getColumnIndex("Deleted")) > 0;
			result.add(new PendingDelete(id, author, deleted));
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Reads the cursor's current row without moving it. It needs every Photos column, so callers
	 * use SELECT *. Integer flags become true when greater than 0.
	 */
	protected UsersContentItem cursorToPhoto(Cursor c) {
		UsersContentItem item = new UsersContentItem(c.getInt(c.getColumnIndex("Id")),
				c.getString(c.getColumnIndex("AuthorHash")), c.getString(c.getColumnIndex("Name")),
				c.getInt(c.getColumnIndex("CategoryId")),
				c.getInt(c.getColumnIndex("LikesCount")),
				c.getInt(c.getColumnIndex("Important")) > 0,
				c.getString(c.getColumnIndex("PublishDatetime")),
				c.getInt(c.getColumnIndex("Blocked")) > 0,
				c.getInt(c.getColumnIndex("Reported")) > 0,
				c.getInt(c.getColumnIndex("ReportIssue")),
				c.getInt(c.getColumnIndex("ReportSended")) > 0,
				c.getInt(c.getColumnIndex("Liked")) > 0,
				c.getInt(c.getColumnIndex("LikeSended")) > 0,
				c.getInt(c.getColumnIndex("Deleted")) > 0);

		return item;
	}

	/**
	 * Returns only uploads still marked Uploaded=0.
	 */
	public synchronized List<PendingUpload> getPendingUploads() {
		String sql = "SELECT * FROM Upload WHERE Uploaded=?";
		String[] params = { String.valueOf(0) };
		Cursor c = database.rawQuery(sql, params);

		List<PendingUpload> result = new ArrayList<PendingUpload>(c.getCount());
		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			PendingUpload item = new PendingUpload(c.getString(c
					.getColumnIndex("Author")), c.getString(c
					.getColumnIndex("Name")), c.getInt(c
					.getColumnIndex("CategoryId")), c.getString(c
					.getColumnIndex("LocalPath")), c.getInt(c
					.getColumnIndex("Accepted")) > 0, c.getInt(c
					.getColumnIndex("Uploaded")) > 0);

			result.add(item);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Same pattern as queryIds, with each row mapped through cursorToPhoto.
	 */
	protected synchronized List<UsersContentItem> queryPhotos(String sql,
			String[] params, List<UsersContentItem> result) {

		Cursor c = database.rawQuery(sql, params);

		if (result == null) {
			result = new ArrayList<UsersContentItem>(c.getCount());
		}

		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			UsersContentItem item = cursorToPhoto(c);

			result.add(item);
			c.moveToNext();
		}
		c.close();
		return result;
	}

	/**
	 * Photos liked locally whose like has not been sent yet.
	 */
	public synchronized List<UsersContentItem> getLikedNotSent() {
		String sql = "SELECT * FROM Photos WHERE Liked=? AND LikeSended=?";
		String[] params = { String.valueOf(1), String.valueOf(0) };
		return queryPhotos(sql, params, null);
	}

	/**
	 * Photos reported locally whose report has not been sent yet.
	 */
	public synchronized List<UsersContentItem> getReportedNotSent() {
		String sql = "SELECT * FROM Photos WHERE Reported=? AND ReportSended=?";
		String[] params = { String.valueOf(1), String.valueOf(0) };
		return queryPhotos(sql, params, null);
	}

	/**
	 * A local bump only; a later savePhotos overwrites LikesCount with the value carried by the
	 * item.
	 */
	public synchronized void incrementLikes(int photoId) {
		String sql = "UPDATE Photos SET LikesCount=LikesCount+1 WHERE Id=?";
		String[] params = { String.valueOf(photoId) };
		database.execSQL(sql, params);
	}

	public synchronized List<Category> getCategories() {
		String sql = "SELECT * FROM Categories";
		Cursor c = database.rawQuery(sql, null);
		List<Category> categories = new ArrayList<Category>(c.getCount());

		c.moveToFirst();
		for (int i = 0; i < c.getCount(); i++) {
			categories.add(new Category(c.getInt(c.getColumnIndex("Id")), c
					.getString(c.getColumnIndex("Name"))));
			c.moveToNext();
		}
		c.close();

		return categories;
	}

	/**
	 * Each category is written on its own, with no transaction, and an existing Id is replaced.
	 */
	public synchronized void saveCategories(List<Category> categories) {
		for (Category category : categories) {
			String[] params = { String.valueOf(category.getId()), category.getName() };
			database.execSQL("INSERT OR REPLACE INTO Categories (Id, Name) VALUES (?,?)", params);
		}
	}

	/**
	 * @return true when succesfully saved
	 */
	public synchronized boolean savePhotos(List<UsersContentItem> photos) {
		// All rows are committed together. If a statement throws, endTransaction runs without
		// setTransactionSuccessful, so the batch rolls back and the exception propagates; true is
		// returned only after a commit.
		database.beginTransactionNonExclusive();

		try {
			for (UsersContentItem item : photos) {
				String id = String.valueOf(item.getId());
				// Order must match the placeholders: eight server values, then five copies of the
				// Id for the subqueries, then Deleted.
				String[] params = {
						id,
						item.getAuthorHash(),
						item.getName(),
						String.valueOf(item.getCategoryId()),
						String.valueOf(item.getLikes()),
						String.valueOf(item.isImportant() ? 1 : 0),
						item.getPublishDatetime(),
						String.valueOf(item.isBlocked() ? 1 : 0),
						// Ids for the subqueries that keep the local flags
						id,
						id,
						id,
						id,
						id,

						String.valueOf(item.isDeleted() ? 1 : 0), };

				// The subqueries read the row before it is replaced, so local Reported,
				// ReportIssue, ReportSended, Liked and LikeSended survive a refresh. For a photo
				// not yet stored they find no row and yield NULL.
				String sql = "INSERT OR REPLACE INTO Photos "
						+ "(Id, AuthorHash, Name, CategoryId, LikesCount, "
						+ "Important, PublishDatetime, Blocked, Reported, ReportIssue," +
								" ReportSended, Liked, LikeSended, Deleted) VALUES "
						+ "(?,?,?,?,?,?,?,?,"
						+ "(SELECT Reported FROM Photos WHERE Id=?),"
						+ "(SELECT ReportIssue FROM Photos WHERE Id=?)," +
								"(SELECT ReportSended FROM Photos WHERE Id=?)," +
								"(SELECT Liked FROM Photos WHERE Id=?),"
						+ "(SELECT LikeSended FROM Photos WHERE Id=?),"
						+ "?)";
				database.execSQL(sql, params);
			}
			database.setTransactionSuccessful();
		} finally {
			database.endTransaction();
		}
		return true;
	}

	/**
	 * Queues a removal with Deleted=0 using a plain INSERT, not INSERT OR REPLACE.
	 */
	public synchronized void addRemovedPhoto(PendingDelete item) {
		String[] params = { String.valueOf(item.getId()), item.getAuthor(),
				String.valueOf(0) };
		database.execSQL("INSERT INTO Remove (Id, Author, Deleted) VALUES (?,?,?)", params);
	}

	/**
	 * Uploaded is always written as 0 whatever the item holds, so the upload shows up in
	 * getPendingUploads.
	 */
	public synchronized void addUpload(PendingUpload item) {
		String[] params = { item.getAuthor(), item.getName(),
				String.valueOf(item.getCategoryId()), item.getLocalPath(),
				String.valueOf(item.isAccepted() ? 1 : 0), String.valueOf(0) };
		database.execSQL(
				"INSERT INTO Upload (Author, Name, CategoryId, LocalPath, Accepted, Uploaded) VALUES (?,?,?,?,?, ?)",
				params);
	}

    /**
     * Takes showBlocked before showDeleted, unlike fillPhotos and the other query methods, and
     * forwards them by name in the right order.
     */
    public synchronized List<UsersContentItem> getPhotos(boolean showBlocked, boolean showDeleted) {
        ArrayList<UsersContentItem> result = new ArrayList<UsersContentItem>();
        fillPhotos(showDeleted, showBlocked, result);
        return result;
    }

	@Override
	public void onCreate(SQLiteDatabase db) {}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

	/**
	 * Not synchronized; it only checks the field set by ensureOpen.
	 */
	public boolean isDatabaseOpen() {
		return database != null && database.isOpen();
	}

	public synchronized boolean isDeleted(int id) {
		return isFlagSet("Deleted", id);
	}

	/**
	 * Applies only to connections the helper opens (as in copyAssetDatabase). The handle from
	 * ensureOpen is opened directly and does not pass through this callback.
	 */
	@Override
	public void onConfigure(SQLiteDatabase db) {
		super.onConfigure(db);
		db.disableWriteAheadLogging();
	}

	/** Whether the query finds any row; the cursor is closed before returning. */
	private boolean hasRow(String sql, String[] params) {
		Cursor c = database.rawQuery(sql, params);
		boolean result = c.moveToFirst();
		c.close();
		return result;
	}

	/**
	 * Any Remove row counts, whether or not its Deleted flag is set.
	 */
	public synchronized boolean isRemoved(int id) {
		String sql = "SELECT * FROM Remove WHERE Id=?";
		String[] params = { String.valueOf(id) };
		return hasRow(sql, params);
	}

	public synchronized void fillPhotos(boolean showDeleted, boolean showBlocked, List<UsersContentItem> result) {
		String sql = "SELECT * FROM Photos WHERE Blocked<=? AND Deleted<=?";
		String[] params = { String.valueOf(showBlocked ? 1 : 0),
				String.valueOf(showDeleted ? 1 : 0) };
		queryPhotos(sql, params, result);
	}

	public synchronized boolean hasPhoto(String name, String authorHash) {
		String sql = "SELECT * FROM Photos WHERE Name=? AND AuthorHash=?";
		String[] params = { name, authorHash };
		return hasRow(sql, params);
	}

	public synchronized boolean isLikeSended(int id) {
		return isFlagSet("LikeSended", id);
	}

	public synchronized boolean isLiked(int id) {
		return isFlagSet("Liked", id);
	}

	/**
	 * True only when the stored value is exactly 1, while cursorToPhoto treats any value above 0
	 * as true. An unknown Id throws SQLiteException instead of returning false.
	 */
	protected boolean isFlagSet(String flagName, int photoId)
			throws SQLiteException {
		String sql = "SELECT " + flagName + " FROM Photos WHERE Id=?";
		String[] params = { String.valueOf(photoId) };
		Cursor c = database.rawQuery(sql, params);
		if (c.moveToFirst()) {
			boolean result = c.getInt(c.getColumnIndex(flagName)) == 1;
			c.close();
			return result;
		} else {
			c.close();
			throw new SQLiteException("Is " + flagName + " enabled: Id="
					+ photoId + " not found in db");
		}
	}

    public synchronized boolean isReportSended(int id) {
        return isFlagSet("ReportSended", id);
    }

    public synchronized void fillPhotosSortedByLikes(boolean showDeleted, boolean showBlocked, Integer categoryId, int offset, int limit, String authorHash, List<UsersContentItem> result) {
        fillPhotosPage(showDeleted, showBlocked, "LikesCount", categoryId, offset, limit, authorHash, result);
    }

    public synchronized boolean isReported(int id) {
        return isFlagSet("Reported", id);
    }

    public synchronized boolean hasUpload(String fileName) {
		String sql = "SELECT * FROM Upload WHERE Name=?";
		String[] params = { fileName };
		return hasRow(sql, params);
	}

    public synchronized void fillPhotosSortedByDate(boolean showDeleted, boolean showBlocked, Integer categoryId, int offset, int limit, String authorHash, List<UsersContentItem> result) {
        fillPhotosPage(showDeleted, showBlocked, "PublishDatetime", categoryId, offset, limit, authorHash, result);
    }

    public synchronized boolean hasUploadByAuthor(String fileName, String author) {
		String sql = "SELECT * FROM Upload WHERE Name=? AND Author=?";
		String[] params = { fileName, author };
		return hasRow(sql, params);
	}

	public synchronized List<UsersContentItem> getPhotosByAuthor(boolean showDeleted,
			boolean showBlocked, String authorHash) {
		ArrayList<UsersContentItem> result = new ArrayList<UsersContentItem>();
		fillPhotosByAuthor(showDeleted, showBlocked, authorHash, result);
		return result;
	}

	/**
	 * Returns the first Global row's LastUpdate text, or null when the table is empty.
	 */
	public synchronized String getLastUpdate() {
		String sql = "SELECT LastUpdate FROM Global";
		Cursor c = database.rawQuery(sql, null);
		if (c.moveToFirst()) {
			String result = c.getString(c.getColumnIndex("LastUpdate"));
			c.close();
			return result;
		}
		return null;
	}

	/**
	 * Copies the bundled database when none exists yet, or migrates the local
	 * data into a newer bundled database, then opens it.
	 * 
	 * @throws IOException 
	 */
	public synchronized void upgradeIfNeeded() throws IOException {
		// Example: an existing file at version 3 and an asset at 4 copy the asset to
		// photos_temp.db, migrate photos.db into it, delete photos.db and rename the temp file. An
		// asset version that is null, 3 or lower copies nothing.
		Integer oldVersion = readOldVersion();
		Integer newVersion = readAssetVersion();
		boolean dbUpgraded = false;

		if (oldVersion == null) { // no exists
			copyAssetDatabase(databasePath);
			dbUpgraded = true;
		} else if (newVersion != null && newVersion > oldVersion) {
			copyAssetDatabase(tempDatabasePath);// replace old database
			migrateData(databasePath, tempDatabasePath);
			replaceFile(databasePath, tempDatabasePath);
			dbUpgraded = true;
		}

		// Runs after any file swap so the handle points at the final photos.db.
		ensureOpen();

		if (dbUpgraded) {
			// Records the asset version so the next launch sees the two versions as equal and
			// skips the copy. On the first-copy path this is the asset's own number, or NULL if it
			// could not be read.
			setDbVersion(database, newVersion);
		}

	}

}
