/*
 * Keeps the app's local SQLite store: the signed-in user, group calls, phone contacts, and two
 * further tables (RequestPerformence, weblists) that are created and upgraded here but not read or
 * written by these methods. The constructor opens one writable connection into the database field,
 * and every read and write method goes through it; closeDatabase and reopenDatabase let callers
 * release and regain it. Saves of contacts and group calls are upserts: they look a row up by its
 * outside id, then update that row by both ids or insert a new one. Readers copy cursor columns
 * into model objects, by position for the older group call columns and by name for the rest. A
 * schema version bump drops and recreates the group call, weblists and contact tables and clears
 * two sync timestamps in shared preferences so that data is fetched again.
 */
package com.mobile.android.grptalk.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.gson.Gson;
import com.mobile.android.grptalk.model.Contact;
import com.mobile.android.grptalk.model.GroupCall;
import com.mobile.android.grptalk.model.GroupCall.GroupCallDetails;
import com.mobile.android.grptalk.model.LoginResponse;
import com.mobile.android.grptalk.model.PhoneNumber;

import java.util.ArrayList;

/**
 * As a SQLiteOpenHelper, the platform calls onCreate when the file does not yet exist and
 * onUpgrade when its stored version is below DATABASE_VERSION; both happen inside the
 * getWritableDatabase call in the constructor or in reopenDatabase.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	// Context object
	public Context context;

	// An sql database object
	public SQLiteDatabase database;

	/**
	 * Always the same object as this; the constructor and reopenDatabase open the connection
	 * through it.
	 */
	public DatabaseHelper self = this;

	/*
	 * Users table
	 */
	// Create table query
	private static final String USER_TABLE_CREATE = "CREATE TABLE Users"
			+ "(localuserid INTEGER PRIMARY KEY"
			+ ",accesstoken TEXT "
			+ ",name TEXT "
			+ ",email TEXT "
			+ ",mobile TEXT "
			+ ",worknumnaber TEXT "
			+ ",company TEXT "
			+ ",website TEXT "
			+ ",role TEXT "
			+ ",imagepath TEXT "
			+ ",dndnumber TEXT "
			+ ",balance TEXT "
			+ ",serviceprovider TEXT" + ")";

	/**
	 * Every column but the key is TEXT, so flags, counts and dates are all stored as strings.
	 * Order matters: the readers take columns 0 (localGroupID) to 36 (IsSecondaryModerator) by
	 * position from SELECT *, so a new column must be appended after them, where columns are read
	 * by name.
	 */
	private static final String GRP_TABLE_CREATE = "CREATE TABLE GroupCALLS"
			+ "(localGroupID INTEGER PRIMARY KEY" + ",serverGroupID TEXT"
			+ ",GroupName TEXT" + ",TotalMembers TEXT" + ",CreatedTime TEXT"
			+ ",BatchId TEXT" + ",LastGroupCall TEXT" + ",StartDateTime TEXT"
			+ ",SchduledDate TEXT " + ",SchduledTime TEXT " + ",IsStarted TEXT "
			+ ",TimeToGo TEXT " + ",LastDate TEXT " + ",SchType TEXT "
			+ ",IsMuteDial TEXT " + ",GrpCallRoom TEXT " + ",Link TEXT "
			+ ",Duration TEXT " + ",WeekDays TEXT " + ",TimeZone TEXT "
			+ ",CalanderSync TEXT " + ",IsCreated TEXT " + ",CreatedBy TEXT "
			+ ",ParticipantNames TEXT " + ",History TEXT " + ",Participants TEXT "
			+ ",Upcoming TEXT " + ",CreatedByMobile TEXT " + ",LeavedParticipants TEXT "
			+ ",IsGroupCallModified TEXT " + ",WebLists TEXT " + ",IsCallFromLists TEXT "
			+ ",OpenLineBefore TEXT " + ",IsOnlyDialIn TEXT " + ",IsAllowNonMembers TEXT "
			+ ",GroupCallPin TEXT " + ",IsSecondaryModerator TEXT " + ",SecondaryModeratorName TEXT "
			+ ",SecondaryModerNumber TEXT " + ",enddate TEXT "+",endtime TEXT "+",isquickcall TEXT "
			+ ",GroupImagePath TEXT " + ",CallUUID TEXT " + ")";

	
	/*
	 * Stores the contacts read from the phone
	 */
	// create table query for phone contacts table
	private static final String PHONE_CONTACTS_TABLE = "CREATE TABLE phonecontacts"
			+ "(localcontactid INTEGER PRIMARY KEY" + ",contactid TEXT"
			+ ",full_name TEXT" + ",mobile_number TEXT" + ",email_id TEXT"
			+ ",mobile_type TEXT" + ",profile_pic TEXT" + ",version INTEGER"
			+ ",sync TEXT " + ")";

	/*
	 * To store the RequestPerformence data
	 */
	// create table query for Request performence table
	private static final String REQUEST_PERFORMENCE_CREATE = "CREATE TABLE RequestPerformence"
			+ "(localid INTEGER PRIMARY KEY"
			+ ",reuestSatrtTime TEXT "
			+ ",reuestResponseTime TEXT "
			+ ",reuestParsingTime TEXT "
			+ ",reuestbytes TEXT "
			+ ",reusetname TEXT "
			+ ",responsebytes TEXT " + ")";

	/*
	 * WebLists table - To store the contact lists
	 */
	// create table query
	private static final String WEBLISTS_TABELL_CREATE = "CREATE TABLE weblists"
			+ "(localid INTEGER PRIMARY KEY" + ",serverid INTEGER "
			+ ",ListName TEXT " + ",ContactsCount INTEGER" + ")";

	/**
	 * An absolute path in the app's data folder (/data/data/com.mobile.android.grptalk on a device),
	 * not a bare name. deleteDatabaseFile() passes the same string, so both refer to the one file.
	 */
	private static String databaseName(Context context) {
		return context.getApplicationInfo().dataDir + "/GrpTalk";
	}
	/**
	 * Raising this makes the next open run onUpgrade, which rebuilds GroupCALLS, weblists and
	 * phonecontacts empty but leaves Users and RequestPerformence as they are.
	 */
	private static final int DATABASE_VERSION = 9;

	public DatabaseHelper(Context context) {
		super(context, databaseName(context), null, DATABASE_VERSION);
		// Must be set before the database is opened below, because onUpgrade, which that open may
		// trigger, reads context to reach shared preferences.
		this.context = context;

		/** open the database */
		if (database == null) {
			// Creates the file and tables, or upgrades them, before returning the connection that
			// all other methods use.
			database = self.getWritableDatabase();
		}
	}

	/**
	 * Never returns null: with an empty Users table the caller gets a LoginResponse with nothing
	 * set. With several rows only the first one the query yields is read.
	 */
	public LoginResponse getUser() {
		LoginResponse login = new LoginResponse();
		Cursor mUsersCursor = database.rawQuery("SELECT * FROM Users", null);

		/** read the first item from the database */
		if (mUsersCursor.moveToFirst()) {
			// Reads by position in the Users column order, 0 localuserid through 12
			// serviceprovider, so the order in USER_TABLE_CREATE must not change.
			login.setLocalUserId(Integer.parseInt(mUsersCursor.getString(0)));// localuserid
			login.setAccessToken(mUsersCursor.getString(1)); // accesstoken
			login.setUsername(mUsersCursor.getString(2)); // name
			login.setEmail(mUsersCursor.getString(3)); // email
			login.setMobileNumber(mUsersCursor.getString(4)); // mobile
			login.setWorkNumber(mUsersCursor.getString(5)); // worknumnaber
			login.setCompany(mUsersCursor.getString(6)); // company
			login.setWebsiteUrl(mUsersCursor.getString(7)); // website
			login.setRole(mUsersCursor.getString(8)); // role
			login.setProfileImagePath(mUsersCursor.getString(9)); // imagepath
			login.setDndNumber(mUsersCursor.getString(10)); // dndnumber
			login.setUserBal(mUsersCursor.getString(11)); // balance
			login.setServiceProviderNumber(mUsersCursor.getString(12)); // serviceprovider
			new Gson();
		}
		mUsersCursor.close();
		return login;
	}

	/*
	 * Save contact to database, updating it when it already exists
	 */
	public Boolean saveContact(Contact contact) {
		// Upsert keyed on contactid. The lookup finds an existing row and its localcontactid
		// (column 0) narrows the update to that one row; with no match a new row is inserted and
		// SQLite assigns localcontactid.
		Boolean result = true;
		ContentValues values = new ContentValues();
		values.put("contactid", contact.contactId);
		values.put("full_name", contact.name);
		values.put("mobile_number", contact.mobileNumber);
		values.put("email_id", contact.emailId);
		values.put("sync", contact.syncStatus);
		values.put("profile_pic", contact.imagePath);
		values.put("mobile_type", contact.mobileType);
		values.put("version", contact.version);
		Cursor mContactsCursor = database.query("phonecontacts", null,
				"contactid" + "=?", new String[] { contact.contactId }, null, null,
				null);
		// updating the contact when it is already stored
		if (mContactsCursor.moveToFirst()) {
			// If several rows share a contactid, only the first one the cursor yields is updated.
			int rowsAffected = database.update("phonecontacts", values,
					"contactid = ? AND localcontactid = ?", new String[] {
							contact.contactId, mContactsCursor.getString(0) });
			result = rowsAffected == -1 ? false : true;
		} else {
			// Insering into phone contacs table
			long rowid = database.insert("phonecontacts", null, values);
			// insert returns the new row id, or -1 when the row could not be written, which is the
			// only case reported as false here.
			result = rowid == -1 ? false : true;
		}
		mContactsCursor.close();
		return result;
	}

	/*
	 * Save User login response data to the database
	 */
	public Boolean saveUser(LoginResponse login) {
		// Always inserts, writing six columns; worknumnaber, company, website, role, dndnumber and
		// serviceprovider stay NULL until updateUser fills them. A second call adds a second row
		// rather than replacing the first.
		Boolean result = true;
		long rowId;
		ContentValues usersValues = new ContentValues();
		usersValues.put("accesstoken", login.getAccessToken());
		usersValues.put("mobile", login.getMobileNumber());
		usersValues.put("email", login.getEmail());
		usersValues.put("name", login.getUsername());
		usersValues.put("imagepath", login.getProfileImagePath());
		usersValues.put("balance", login.getUserBal());
		rowId = database.insert("Users", null, usersValues);
		if (rowId == -1) {
			result = false;
		}
		return result;
	}

	/*
	 * Delete contacts from the database
	 */
	public Boolean deleteContact(String id) {

		// Starts true and only the delete branch can change it, so an id with no stored row still
		// returns true.
		boolean result = true;
		int rowsAffected;
		Cursor mContactsCursor = database.query("phonecontacts", // a. table
				null, // b. column names
				"contactid" + "=?", // c. selections
				new String[] { id }, // d. selections args
				null, // e. group by
				null, // f. having
				null); // g. order by

		if (mContactsCursor.moveToFirst()) {
			// Removes only the first row found for this contactid, identified by its
			// localcontactid.
			rowsAffected = database.delete("phonecontacts",
					"contactid = ? AND localcontactid = ?", new String[] { id,
							mContactsCursor.getString(0) });
			result = rowsAffected == -1 ? false : true;
		}
		mContactsCursor.close();
		return result;
	}

	/*
	 * Delete database from phone
	 */
	public void deleteDatabaseFile(Context context) {
		// Uses the same path string as the constructor, so it targets the file this helper opens.
		context.deleteDatabase(databaseName(context));
	}

	/*
	 * Save Groupcall data to database, updating it when it already exists
	 */
	public boolean saveGroupCall(GroupCallDetails grpc) {

		// Same upsert pattern as saveContact, keyed on serverGroupID. outcome holds either the
		// insert row id or 1/-1 from the update branch, so the single check below decides the
		// result for both.
		Boolean result = true;
		long outcome;
		// Columns not put here (BatchId, TimeToGo, Link, Duration, TimeZone, CalanderSync,
		// ParticipantNames, History, Participants, SecondaryModeratorName) keep their stored
		// values on update and are NULL on insert.
		ContentValues grpcValues = new ContentValues();
		grpcValues.put("serverGroupID", grpc.getGroupId());
		grpcValues.put("GroupName", grpc.getGroupName());
		grpcValues.put("TotalMembers", grpc.getTotalMembers());
		grpcValues.put("CreatedTime", grpc.getCreatedTime());
		grpcValues.put("LastGroupCall", grpc.getLastGroupCall());
		grpcValues.put("StartDateTime", grpc.getStartDateTime());
		// SchduledDate, SchduledTime and LastDate are written as empty strings on every save, so
		// an update replaces whatever those columns held.
		grpcValues.put("SchduledDate", "");
		grpcValues.put("SchduledTime", "");
		grpcValues.put("IsStarted", grpc.getIsStarted());
		grpcValues.put("LastDate", "");
		grpcValues.put("SchType", grpc.getSchType());
		grpcValues.put("IsMuteDial", grpc.getIsMuteDial());
		grpcValues.put("GrpCallRoom", grpc.getGrpCallRoom());
		grpcValues.put("WeekDays", grpc.getWeekDays());
		grpcValues.put("IsCreated", grpc.getIsCreated());
		grpcValues.put("CreatedBy", grpc.getCreatedBy());
		grpcValues.put("Upcoming", grpc.upcoming);
		grpcValues.put("CreatedByMobile", grpc.getCreatedByMobile());
		grpcValues.put("LeavedParticipants", grpc.getLeavedParticipents());
		grpcValues.put("IsGroupCallModified", grpc.getIsGrpcallModified());
		grpcValues.put("WebLists", grpc.getWeblists());
		grpcValues.put("IsCallFromLists", grpc.getIsCallFromLists());
		grpcValues.put("OpenLineBefore", grpc.getOpenLineBefore());
		grpcValues.put("IsOnlyDialIn", grpc.getIsOnlyDialIn());
		grpcValues.put("IsAllowNonMembers", grpc.getIsAllowNonMembers());
		grpcValues.put("GroupCallPin", grpc.groupCallPin);
		grpcValues.put("IsSecondaryModerator", grpc.getIsSecondaryModerator());
		// Like the scheduled date columns, this is blanked on every save.
		grpcValues.put("SecondaryModerNumber", "");
		
		grpcValues.put("enddate", grpc.getEndDate());
		grpcValues.put("endtime", grpc.getEndTime());
		// Stored as "1" or "0"; both readers treat NULL or "0" as false and any other value as
		// true.
		grpcValues.put("isquickcall", grpc.isQuickCall?"1":"0");
		grpcValues.put("GroupImagePath", grpc.groupImagePath);
		grpcValues.put("CallUUID", grpc.callUuid);
		
		Cursor mGrpCallCursor = database.query("GroupCALLS", null,
				"serverGroupID" + "=?", new String[] { grpc.getGroupId() },
				null, null, null);
		// updation process
		if (mGrpCallCursor.moveToFirst()) {
			// updaing GroupCall table
			int rowsAffected = database.update("GroupCALLS",grpcValues,
					"serverGroupID = ? AND localGroupID = ?", new String[] {
							grpc.getGroupId(), mGrpCallCursor.getString(0) });
			// Turns the update count into 1 or -1 so the shared check below can treat it like an
			// insert row id.
			outcome = rowsAffected == -1 ? -1 : 1;

		} else {
			// adding to database
			outcome = database.insert("GroupCALLS", null, grpcValues);

		}

		if (outcome == -1) {
			result = false;
		}
		// The cursor stays open through the update so column 0 can be read for the where clause,
		// and is closed only here.
		mGrpCallCursor.close();
		return result;
	}

	/*
	 * Update the stored user data
	 */
	public Boolean updateUser(LoginResponse login) {
		// Rows are matched by the accesstoken in login, which is also written back, so only a row
		// already holding that token changes. With no match nothing is written and the result is
		// still true, because zero is not -1.
		Boolean result = true;
		int rowsAffected;
		ContentValues usersValues = new ContentValues();
		usersValues.put("accesstoken", login.getAccessToken());
		usersValues.put("name", login.getUsername());
		usersValues.put("email", login.getEmail());
		usersValues.put("mobile", login.getMobileNumber());
		usersValues.put("worknumnaber", login.getWorkNumber());
		usersValues.put("company", login.getCompany());
		usersValues.put("website", login.getWebsiteUrl());
		usersValues.put("imagepath", login.getProfileImagePath());
		usersValues.put("dndnumber", login.getDndNumber());
		usersValues.put("balance", login.getUserBal());
		usersValues.put("serviceprovider", login.getServiceProviderNumber());
		usersValues.put("role", login.getRole());

		// Updates every row holding this token, not just the first, unlike the contact and group
		// call paths.
		rowsAffected = database.update("Users", usersValues,
				"accesstoken" + " = ? ", new String[] { login.getAccessToken() });
		result = rowsAffected == -1 ? false : true;

		return result;
	}

	/*
	 * Delete the records with the given comma separated server ids from Groupcall table
	 */
	public Boolean deleteGroupCalls(String groupcallids) {
		// Result turns false only when a delete reports -1; ids with no stored row are skipped
		// without affecting it.
		Boolean result = true;
		int rowsAffected;
		// Splits without trimming, so "12, 13" looks up "12" and " 13", and the second, with its
		// leading space, matches no row unless one is stored that way. An empty string gives one
		// empty id.
		String[] grpcidArr = groupcallids.split(",");
		for (int i = 0; i < grpcidArr.length; i++) {
			Cursor mGrpCallCursor = database.query("GroupCALLS", // a. table
					null, // b. column names
					"serverGroupID" + "=?", // c. selections
					new String[] { grpcidArr[i] }, // d. selections args
					null, // e. group by
					null, // f. having
					null); // g. order by
			// For each id only the first matching row is deleted, by its localGroupID.
			if (mGrpCallCursor.moveToFirst()) {
				// delete query
				rowsAffected = database.delete("GroupCALLS",
						"serverGroupID = ? AND localGroupID = ?", new String[] {
								grpcidArr[i], mGrpCallCursor.getString(0) });
				if (rowsAffected == -1) {
					result = false;
				}
			}
			// Closed inside the loop, so each id's cursor is released before the next query.
			mGrpCallCursor.close();
		}
		return result;
	}

	/*
	 * Drop phone contacts table and create it
	 */
	public void recreatePhoneContactsTable() {
		// Wipes every stored contact. The schema here repeats PHONE_CONTACTS_TABLE and has to be
		// kept in step with it, or contacts saved after this call would go into a different
		// layout.
		String DROP_PHONE_CONTACTS_TABLE = "DROP TABLE IF EXISTS phonecontacts";
		String PHONE_CONTACTS_TABLE = "CREATE TABLE phonecontacts"
				+ "(localcontactid INTEGER PRIMARY KEY" + ",contactid TEXT"
				+ ",full_name TEXT" + ",mobile_number TEXT" + ",email_id TEXT"
				+ ",mobile_type TEXT" + ",profile_pic TEXT" + ",version INTEGER"
				+ ",sync TEXT " + ")";
		database.execSQL(DROP_PHONE_CONTACTS_TABLE);
		database.execSQL(PHONE_CONTACTS_TABLE);
	}

	/*
	 * Return the GrpTalk call details for the given server id
	 */
	public GroupCallDetails getGroupCall(String serverId) {
		GroupCallDetails grpcall = null;
		// a null id matches no row
		if (serverId == null) {
			return grpcall;
		}
		// The id is passed as a bound argument rather than joined into the SQL text.
		String query = "SELECT * FROM GroupCALLS WHERE serverGroupID=?";
		Cursor mGroupCallsCursor = database.rawQuery(query, new String[] { serverId });

		/** read the first item from the database */
		if (mGroupCallsCursor.moveToFirst()) {
			// GroupCallDetails is an inner class of GroupCall, so an outer instance is made just
			// to construct it.
			grpcall = new GroupCall().new GroupCallDetails();
			grpcall.localGroupId = Integer.parseInt(mGroupCallsCursor
					.getString(0));
			grpcall.groupId = mGroupCallsCursor.getString(1);
			grpcall.groupName = mGroupCallsCursor.getString(2);
			grpcall.totalMembers = mGroupCallsCursor.getString(3);
			grpcall.createdTime = mGroupCallsCursor.getString(4);
			grpcall.batchId = mGroupCallsCursor.getString(5);
			grpcall.lastGroupCall = mGroupCallsCursor.getString(6);
			grpcall.startDateTime = mGroupCallsCursor.getString(7);
			// Columns 8, 9 and 12 (SchduledDate, SchduledTime, LastDate) are not read, and neither
			// are SecondaryModeratorName and SecondaryModerNumber.
			grpcall.isStarted = mGroupCallsCursor.getString(10);
			grpcall.timeToGo = mGroupCallsCursor.getString(11);
			grpcall.schType = mGroupCallsCursor.getString(13);
			grpcall.isMuteDial = mGroupCallsCursor.getString(14);
			grpcall.grpCallRoom = mGroupCallsCursor.getString(15);
			grpcall.link = mGroupCallsCursor.getString(16);
			grpcall.duration = mGroupCallsCursor.getString(17);
			grpcall.weekDays = mGroupCallsCursor.getString(18);
			grpcall.timeZone = mGroupCallsCursor.getString(19);
			grpcall.calanderSync = mGroupCallsCursor.getString(20);
			grpcall.isCreated = mGroupCallsCursor.getString(21);
			grpcall.createdBy = mGroupCallsCursor.getString(22);
			grpcall.participantNames = mGroupCallsCursor.getString(23);
			grpcall.history = mGroupCallsCursor.getString(24);
			grpcall.participants = mGroupCallsCursor.getString(25);
			grpcall.upcoming = mGroupCallsCursor.getString(26);
			grpcall.createdByMobile = mGroupCallsCursor.getString(27);
			grpcall.leavedParticipents = mGroupCallsCursor.getString(28);
			grpcall.isGrpcallModified = mGroupCallsCursor.getString(29);
			grpcall.weblists = mGroupCallsCursor.getString(30);
			grpcall.isCallFromLists = mGroupCallsCursor.getString(31);
			grpcall.openLineBefore = mGroupCallsCursor.getString(32);
			grpcall.isOnlyDialIn = mGroupCallsCursor.getString(33);
			grpcall.isAllowNonMembers = mGroupCallsCursor.getString(34);
			grpcall.groupCallPin = mGroupCallsCursor.getString(35);
			grpcall.isSecondaryModerator = mGroupCallsCursor.getString(36);
			
			// From here columns are found by name, so their position after IsSecondaryModerator
			// does not matter.
			grpcall.endTime = mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("endtime"));
			grpcall.endDate = mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("enddate"));
			// NULL or "0" gives false; "1", as saveGroupCall writes for a quick call, gives true.
			grpcall.isQuickCall=mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("isquickcall"))==null||mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("isquickcall")).equals("0")?false:true;
			
			grpcall.groupImagePath=mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("GroupImagePath"));
			grpcall.callUuid=mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("CallUUID"));
		}

		mGroupCallsCursor.close();
		// null when no row has this serverGroupID, otherwise the first matching row.
		return grpcall;
	}

	/*
	 * Return the list of contact ids stored in the phone contacts table
	 */
	public ArrayList<Integer> getContactIds() {
		// contactid is TEXT, so each value is parsed; a null or non-numeric id makes
		// Integer.parseInt throw NumberFormatException. An empty table gives an empty list.
		ArrayList<Integer> result = new ArrayList<Integer>();
		Cursor mContactsCursor = database.query("phonecontacts", // a. table
				new String[] { "contactid" }, // b. column names
				null, // c. selections
				null, // d. selections args
				null, // e. group by
				null, // f. having
				null); // g. order by

		while (mContactsCursor.moveToNext()) {
			int contactId = Integer.parseInt(mContactsCursor
					.getString(mContactsCursor.getColumnIndex("contactid")));
			result.add(contactId);
		}
		mContactsCursor.close();
		return result;
	}

	/**
	 * Returns one two-element array per contact row, id first then version; a row ("42", 3)
	 * becomes {42, 3}. The id is parsed from TEXT just as in getContactIds.
	 */
	public ArrayList<int[]> getContactIdVersions() {
		ArrayList<int[]> result = new ArrayList<int[]>();
		Cursor mContactsCursor = database.query("phonecontacts", // a. table
				new String[] { "contactid", "version" }, // b. column names
				null, // c. selections
				null, // d. selections args
				null, // e. group by
				null, // f. having
				null); // g. order by

		while (mContactsCursor.moveToNext()) {
			int contactId = Integer.parseInt(mContactsCursor
					.getString(mContactsCursor.getColumnIndex("contactid")));
			int version = mContactsCursor.getInt(mContactsCursor
					.getColumnIndex("version"));
			result.add(new int[] { contactId, version });
		}
		mContactsCursor.close();
		return result;
	}

	/*
	 * Return the contacts count available in table
	 */
	public long getContactCount() {
		// Counts every row in phonecontacts, synced or not.
		return DatabaseUtils.queryNumEntries(database, "phonecontacts");
	}

	/*
	 * Get the contact properties which are not synced
	 */
	public ArrayList<Contact> getUnsyncedContacts() {
		// Only rows whose sync column holds the string "0" are returned; other values, including
		// NULL, are left out.
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor mContactsCursor = database.query("phonecontacts", // a. table
				new String[] { "localcontactid", "contactid", "full_name",
						"mobile_number", "email_id", "mobile_type", "sync",
						"version", "profile_pic" }, // b. column names
				"sync=?", // c. selections
				new String[] { "0" }, // d. selections args
				null, // e. group by
				null, // f. having
				null); // g. order by

		// moveToNext from before the first row visits every match; none gives an empty list.
		while (mContactsCursor.moveToNext()) {
			Contact contact = new Contact();
			contact.localContactId = mContactsCursor.getInt(mContactsCursor
					.getColumnIndex("localcontactid"));
			contact.contactId = mContactsCursor.getString(mContactsCursor
					.getColumnIndex("contactid"));
			contact.name = mContactsCursor.getString(mContactsCursor
					.getColumnIndex("full_name"));
			contact.mobileNumber = mContactsCursor.getString(mContactsCursor
					.getColumnIndex("mobile_number"));
			contact.mobileType = mContactsCursor.getString(mContactsCursor
					.getColumnIndex("mobile_type"));
			contact.emailId = mContactsCursor.getString(mContactsCursor
					.getColumnIndex("email_id"));
			contact.syncStatus = mContactsCursor.getString(mContactsCursor
					.getColumnIndex("sync"));
			contact.imagePath = mContactsCursor.getString(mContactsCursor
					.getColumnIndex("profile_pic"));
			contact.version = mContactsCursor.getInt(mContactsCursor
					.getColumnIndex("version"));
			// mobile_number and mobile_type hold the contact's numbers and their types, joined by commas in the same order.
			String[] numbers = contact.mobileNumber == null ? new String[0] : contact.mobileNumber.split(",");
			// A null number or type string gives an empty array, so a contact with no
			// mobile_number gets no PhoneNumber entries.
			String[] types = contact.mobileType == null ? new String[0] : contact.mobileType.split(",");
			for (int i = 0; i < numbers.length; i++) {
				PhoneNumber number = new PhoneNumber();
				number.number = numbers[i];
				// Pairs numbers with types by index; numbers "111,222" with types "home" give 111
				// as home and 222 with an empty type.
				number.type = i < types.length ? types[i] : "";
				contact.numbers.add(number);
			}

			contacts.add(contact);
		}
		mContactsCursor.close();
		return contacts;
	}

	/*
	 * Return the list of all group calls
	 */
	public ArrayList<GroupCallDetails> getAllGroupCalls() {
		// Builds one GroupCallDetails per row with the same column mapping as getGroupCall; an
		// empty table gives an empty list.
		ArrayList<GroupCallDetails> result = new ArrayList<GroupCallDetails>();

		Cursor mGroupCallsCursor = database.rawQuery(
				"SELECT * FROM GroupCALLS", null);

		/** read the first item from the database */
		if (mGroupCallsCursor.moveToFirst()) {
			// do-while after moveToFirst, so the first row is read before moveToNext advances.
			do {
				GroupCallDetails grpCall = new GroupCall().new GroupCallDetails();
				grpCall.localGroupId = Integer.parseInt(mGroupCallsCursor
						.getString(0));
				grpCall.groupId = mGroupCallsCursor.getString(1);
				grpCall.groupName = mGroupCallsCursor.getString(2);
				grpCall.setGroupName(mGroupCallsCursor.getString(2));
				grpCall.totalMembers = mGroupCallsCursor.getString(3);
				grpCall.createdTime = mGroupCallsCursor.getString(4);
				grpCall.batchId = mGroupCallsCursor.getString(5);
				grpCall.lastGroupCall = mGroupCallsCursor.getString(6);
				grpCall.startDateTime = mGroupCallsCursor.getString(7);
				grpCall.isStarted = mGroupCallsCursor.getString(10);
				grpCall.timeToGo = mGroupCallsCursor.getString(11);
				grpCall.schType = mGroupCallsCursor.getString(13);
				grpCall.isMuteDial = mGroupCallsCursor.getString(14);
				grpCall.grpCallRoom = mGroupCallsCursor.getString(15);
				grpCall.link = mGroupCallsCursor.getString(16);
				grpCall.duration = mGroupCallsCursor.getString(17);
				grpCall.weekDays = mGroupCallsCursor.getString(18);
				grpCall.timeZone = mGroupCallsCursor.getString(19);
				grpCall.calanderSync = mGroupCallsCursor.getString(20);
				grpCall.isCreated = mGroupCallsCursor.getString(21);
				grpCall.createdBy = mGroupCallsCursor.getString(22);
				grpCall.participantNames = mGroupCallsCursor.getString(23);
				grpCall.history = mGroupCallsCursor.getString(24);
				grpCall.participants = mGroupCallsCursor.getString(25);
				grpCall.upcoming = mGroupCallsCursor.getString(26);
				grpCall.createdByMobile = mGroupCallsCursor.getString(27);
				grpCall.leavedParticipents = mGroupCallsCursor.getString(28);
				grpCall.isGrpcallModified = mGroupCallsCursor.getString(29);
				grpCall.weblists = mGroupCallsCursor.getString(30);
				grpCall.isCallFromLists = mGroupCallsCursor.getString(31);
				grpCall.openLineBefore = mGroupCallsCursor.getString(32);
				grpCall.isOnlyDialIn = mGroupCallsCursor.getString(33);
				grpCall.isAllowNonMembers = mGroupCallsCursor.getString(34);
				grpCall.groupCallPin = mGroupCallsCursor.getString(35);
				grpCall.isSecondaryModerator = mGroupCallsCursor.getString(36);
				
				grpCall.endTime = mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("endtime"));
				grpCall.endDate = mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("enddate"));
				grpCall.isQuickCall=mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("isquickcall"))==null||mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("isquickcall")).equals("0")?false:true;
				
				grpCall.groupImagePath=mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("GroupImagePath"));
				grpCall.callUuid=mGroupCallsCursor.getString(mGroupCallsCursor.getColumnIndex("CallUUID"));
				result.add(grpCall);
			} while (mGroupCallsCursor.moveToNext());
		}

		mGroupCallsCursor.close();
		return result;
	}

	/*
	 * Reopen the database connection when it has been closed
	 */
	public void reopenDatabase() {
		// Only acts when a connection was opened and later closed; getWritableDatabase then
		// returns a new open connection.
		if (database != null && !database.isOpen()) {
			database = self.getWritableDatabase();
		}
	}

	/*
	 * To close the database connection
	 */
	public void closeDatabase() {
		// The other methods use database directly, so after this they cannot run queries until
		// reopenDatabase is called.
		if (database != null && database.isOpen()) {
			database.close();
		}
	}

	/**
	 * Runs once, when the database file does not yet exist, and creates all five tables.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.e("create", "created.....................................................");
		// Creating new tables
		db.execSQL(USER_TABLE_CREATE);
		// Builds GroupCALLS with the column order that the positional reads in getGroupCall and
		// getAllGroupCalls rely on.
		db.execSQL(GRP_TABLE_CREATE);
		db.execSQL(PHONE_CONTACTS_TABLE);
		db.execSQL(REQUEST_PERFORMENCE_CREATE);
		db.execSQL(WEBLISTS_TABELL_CREATE);
	}

	/**
	 * Runs for any older version, the same way for each, with no per-version steps. Users and
	 * RequestPerformence are not touched, so the stored login survives an upgrade.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.e("onUpgrade",
				"onUpgrade..................................." + oldVersion + ","
						+ newVersion + "..................");
		// drop table and create again
		String DROP_GRP_TABLE = "DROP TABLE IF EXISTS GroupCALLS";
		// Dropping first means rows stored under the old schema are discarded rather than
		// migrated.
		db.execSQL(DROP_GRP_TABLE);
		db.execSQL(GRP_TABLE_CREATE);
		
		String DROP_WEBLISTS_TABELL = "DROP TABLE IF EXISTS weblists";
		db.execSQL(DROP_WEBLISTS_TABELL);
		db.execSQL(WEBLISTS_TABELL_CREATE);

		String DROP_PHONE_CONTACTS_TABLE = "DROP TABLE IF EXISTS phonecontacts";
		db.execSQL(DROP_PHONE_CONTACTS_TABLE);
		db.execSQL(PHONE_CONTACTS_TABLE);

		// reset the sync timestamps so the data is fetched again
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor edit = null;
		edit = preferences.edit();
		// Keys are set to empty strings rather than removed, so readers see them present but
		// blank.
		edit.putString("contactstimestamp", "");
		edit.putString("weblisttimestampgrpcall", "");
		// apply writes the change in the background, so the upgrade does not wait for the disk
		// write.
		edit.apply();
	}

}
