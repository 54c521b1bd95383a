/*
 * Stores one download per URL as a row in the downloads table: the URL, bytes received so far,
 * total size, file name, suffix and a status code. The notification id, listener and notification
 * fields carry no DatabaseField annotation, so they live only in memory. getOrCreateFromDB finds
 * or inserts the row for a URL and then corrects stale state before returning it. All three static
 * helpers reach the table through the DAO from XmppConnection's helper, and they print
 * SQLExceptions rather than throw them.
 */
package com.soldenor.mlplayer.downloader;

import android.app.Notification;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.j256.ormlite.table.DatabaseTable;
import com.soldenor.mlplayer.hudong.XmppConnection;
import com.soldenor.mlplayer.utils.FileUtils;

import java.io.File;
import java.sql.SQLException;

@DatabaseTable(tableName = "downloads")
public class Downloader {
    /**
     * Values stored in status; the listener methods below match these states one to one.
     */
    public static final int STATE_COMPLETE = 0;
    public static final int STATE_PAUSE = 1;
    public static final int STATE_CANCEL = 2;
    public static final int STATE_FAIL = 3;
    public static final int STATE_DOWNING = 4;
    @DatabaseField(generatedId = true)
    public int id;
    //需要下载的文件地址
    @DatabaseField(canBeNull = false)
    public String downUrl;
    //已经下载的文件大小
    @DatabaseField(canBeNull = true)
    public long currSize = 0;
    @DatabaseField(canBeNull = true)
    public long totalSize = 0;
    //文件名称
    @DatabaseField(canBeNull = true)
    public String filename = null;
    @DatabaseField(canBeNull = true)
    public String suffix = null;
    @DatabaseField(canBeNull = true)
    public int status = -1;

    /**
     * These three fields have no DatabaseField annotation, so they are lost when the row is
     * reloaded or refreshed.
     */
    public int notificationId = 0;
    public OnDownloadListener listener = null;
    public Notification notification = null;

    /**
     * Looks up the first row whose downUrl equals the argument and inserts a new row if none
     * exists, so one URL maps to one row. If the query throws, the result is null. If create or
     * update throws, the object is returned as built so far.
     */
    public static Downloader getOrCreateFromDB(String downUrl) {
        Downloader downloader = null;
        try {
            Dao<Downloader, Integer> dao = XmppConnection.getInstance().getHelper().getDownloaderDao();
            QueryBuilder<Downloader, Integer> qb = dao.queryBuilder();
            Where<Downloader, Integer> where = qb.where();
            where.eq("downUrl", downUrl);
            PreparedQuery<Downloader> pq = qb.prepare();
            downloader = dao.queryForFirst(pq);
            if (downloader == null) {
                downloader = new Downloader(downUrl);
                dao.create(downloader);
            }
            if (downloader.status == Downloader.STATE_COMPLETE && downloader.filename != null && downloader.filename.length() > 0) {
                // For example, filename "app" and suffix "apk" give the file "app.apk" in the app
                // update directory.
                File file = new File(FileUtils.getAppUpdateDir(), downloader.filename + "." + downloader.suffix);
                // The row says complete but the file is gone, so progress is cleared and the
                // download must start from zero.
                if (file.exists() == false) {
                    downloader.status = -1;
                    downloader.currSize = 0;
                }
                dao.update(downloader);
            }
            //同步的时候如果是正在下载则改为暂停
            if (downloader.status == Downloader.STATE_DOWNING) {
                downloader.status = Downloader.STATE_PAUSE;
                dao.update(downloader);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return downloader;
    }

    /**
     * Reloads every persisted field of the given object from its row, matched by id.
     */
    public static void refresh(Downloader downloader) {
        try {
            Dao<Downloader, Integer> dao = XmppConnection.getInstance().getHelper().getDownloaderDao();
            dao.refresh(downloader);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes every persisted field back to the row with the same id.
     */
    public static void update(Downloader downloader) {
        try {
            Dao<Downloader, Integer> dao = XmppConnection.getInstance().getHelper().getDownloaderDao();
            dao.update(downloader);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public Downloader() {
    }

    public Downloader(String downUrl) {
        this.downUrl = downUrl;
    }

    public interface OnDownloadListener {
        void onStart();

        void onDowning();

        void onProgress(int percent);

        void onSuccess(String result);

        void onFail();

        void onPause();

        void onCancel();
    }
}
