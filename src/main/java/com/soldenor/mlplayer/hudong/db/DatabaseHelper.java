/*
 * Opens the local hudong.db SQLite database through ORMLite and hands out one DAO for each of the
 * eight stored classes. Each getter builds its DAO on the first call and returns the cached one
 * afterwards. Android calls onCreate to make all eight tables when the file is new, and onUpgrade
 * when the stored version is below DATABASE_VERSION; the upgrade either adds only the downloader
 * table or rebuilds every table.
 */
package com.soldenor.mlplayer.hudong.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.soldenor.mlplayer.downloader.Downloader;
import com.soldenor.mlplayer.hudong.AdminMessage;
import com.soldenor.mlplayer.hudong.CMChat;
import com.soldenor.mlplayer.hudong.CMMessage;
import com.soldenor.mlplayer.hudong.CMUser;
import com.soldenor.mlplayer.hudong.SendPhoto;
import com.soldenor.mlplayer.hudong.ShareCourse;
import com.soldenor.mlplayer.hudong.ShareQuestion;

import java.sql.SQLException;

/**
 * Database Accessor & Creator
 * 
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

	private static final String DATABASE_NAME = "hudong.db";

	/**
	 * Raising this number makes onUpgrade run on existing installs; with the current branches, a
	 * move from 6 to 7 would drop and recreate every table.
	 */
	private static final int DATABASE_VERSION = 6;
	private Dao<CMUser, String> userDao;
	private Dao<CMChat, Integer> chatDao;
	private Dao<CMMessage, Integer> msgDao;
	private Dao<AdminMessage, Integer> adminMessage;
	private Dao<ShareCourse, Integer> shareCourse;
	private Dao<ShareQuestion, Integer> shareQuestion;
	private Dao<SendPhoto, Integer> sendPhoto;
	private Dao<Downloader, Integer> downloader;
	
	/**
	 * Tag used for the error logs written by onCreate and onUpgrade.
	 */
	private static final String LOG_NAME = DatabaseHelper.class.getName();

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * The DAO is created by getDao on first use and kept in the field, so later calls return the
	 * same instance; each getter below follows the same pattern for its own class.
	 */
	public Dao<CMUser, String> getUserDao() throws SQLException {
		if (userDao == null) {
			userDao = getDao(CMUser.class);
		}
		return userDao;
	}

	public Dao<CMChat, Integer> getChatDao() throws SQLException {
		if (chatDao == null) {
			chatDao = getDao(CMChat.class);
		}
		return chatDao;
	}

	public Dao<CMMessage, Integer> getMsgDao() throws SQLException {
		if (msgDao == null) {
			msgDao = getDao(CMMessage.class);
		}
		return msgDao;
	}

	public Dao<AdminMessage, Integer> getAdminMsgDao() throws SQLException {
		if (adminMessage == null) {
			adminMessage = getDao(AdminMessage.class);
		}
		return adminMessage;
	}

	public Dao<ShareCourse, Integer> getShareCourseDao() throws SQLException {
		if (shareCourse == null) {
			shareCourse = getDao(ShareCourse.class);
		}
		return shareCourse;
	}

	public Dao<SendPhoto, Integer> getSendPhotoDao() throws SQLException {
		if (sendPhoto == null) {
			sendPhoto = getDao(SendPhoto.class);
		}
		return sendPhoto;
	}

	public Dao<ShareQuestion, Integer> getShareQuestionDao()
			throws SQLException {
		if (shareQuestion == null) {
			shareQuestion = getDao(ShareQuestion.class);
		}
		return shareQuestion;
	}

	public Dao<Downloader, Integer> getDownloaderDao() throws SQLException {
		if (downloader == null) {
			downloader = getDao(Downloader.class);
		}
		return downloader;
	}

	@Override
	public void onCreate(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource) {
		// All eight tables are created inside one try block, so an SQLException logs the error and
		// skips every table after the one that failed.
		try {
			// ===创建用户表
			TableUtils.createTable(connectionSource, CMUser.class);
			// ===创建会话表
			TableUtils.createTable(connectionSource, CMChat.class);
			// ===创建消息表
			TableUtils.createTable(connectionSource, CMMessage.class);
			//===创建系统消息表
			TableUtils.createTable(connectionSource, AdminMessage.class);
			//=== 课程分享
			TableUtils.createTable(connectionSource, ShareCourse.class);
			//=== 分享答疑
			TableUtils.createTable(connectionSource, ShareQuestion.class);
			//=== 发送图片
			TableUtils.createTable(connectionSource, SendPhoto.class);
			//=== 下载器
			TableUtils.createTable(connectionSource, Downloader.class);
		} catch (SQLException e) {
			Log.e(LOG_NAME, "Could not create new table", e);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase sqLiteDatabase,
			ConnectionSource connectionSource, int oldVersion, int newVersion) {
		try {
			// Only the step from version 5 to 6 keeps existing data, by adding the downloader
			// table alone.
			if(newVersion == 6 && oldVersion == 5){// 升级数据库到版本6
				// ===创建下载表
				TableUtils.createTable(connectionSource, Downloader.class);
			}else{
				// Any other pair, for example 4 to 6, drops each table with errors ignored so that
				// absent tables do not stop the sequence, then recreates them all through
				// onCreate, losing every stored row.
				TableUtils.dropTable(connectionSource, AdminMessage.class, true);
				TableUtils.dropTable(connectionSource, ShareCourse.class, true);
				TableUtils.dropTable(connectionSource, CMMessage.class, true);
				TableUtils.dropTable(connectionSource, CMChat.class, true);
				TableUtils.dropTable(connectionSource, CMUser.class, true);
				TableUtils.dropTable(connectionSource, SendPhoto.class, true);
				TableUtils.dropTable(connectionSource, ShareQuestion.class, true);
				TableUtils.dropTable(connectionSource, Downloader.class, true);
				onCreate(sqLiteDatabase, connectionSource);
			}
		} catch (SQLException e) {
			// Failures are only logged and are not rethrown to the caller.
			Log.e(LOG_NAME, "Could not upgrade the table", e);
		}
	}
}
