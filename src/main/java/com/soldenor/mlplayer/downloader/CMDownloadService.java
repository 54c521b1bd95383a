/*
 * Runs HTTP file downloads inside an Android service, one AsyncTask per URL, and shows each one as
 * a custom progress notification whose pause, resume and cancel buttons send intents back to
 * onStartCommand. startDownload loads or creates a Downloader record through
 * Downloader.getOrCreateFromDB, stores a DownAsyc in the tasks map keyed by URL and runs it on the
 * thread pool. The background task writes into a ".tmp" file in the app update directory, resuming
 * from currSize with a range request. It checks its state field between reads, so pause and cancel
 * requests made on the main thread stop it. onPostExecute turns the result code into a file
 * rename, notification changes, map removal, a saved status and listener callbacks.
 */
package com.soldenor.mlplayer.downloader;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.utils.FileOpenUtils;
import com.soldenor.mlplayer.utils.FileUtils;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

/**
 * Update Service
 */
public class CMDownloadService extends Service {
    private static final String tag = "CMDownloadService";

    /**
     * Fetched lazily in startDownload; resumeDown, pauseDown and cancelDown only touch it when a
     * map entry exists, and only startDownload adds entries, after it has set this field.
     */
    private NotificationManager updateNotificationManager = null;
    /**
     * One entry per download URL, holding the live task and its Downloader. Finished, cancelled
     * and failed tasks are removed, but paused ones stay, so a resume reuses the same Downloader
     * record and notification.
     */
    private HashMap<String, DownAsyc> tasks = new HashMap<String, DownAsyc>();
    
    /**
     * These values travel as the "state" intent extra from notification buttons and are also
     * written into DownAsyc.state; a state of 0 means no request is pending.
     */
    public static final int PAUSE = 5;
    public static final int RESUME = 6;
    public static final int CANCEL = 7;

    /**
     * Binder
     */
    public class DownBind extends Binder {
        /**
         * Lets a bound client call startDownload, pauseDown and the other public methods directly
         * instead of sending intents.
         */
        public CMDownloadService getService() {
            return CMDownloadService.this;
        }
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder object, but they all return the same service instance.
        IBinder ibind = new DownBind();
        return ibind;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Intents without a "state" extra read as -1 and are ignored, so a plain start request
        // only keeps the service alive.
        int state = intent.getIntExtra("state", -1);
        if (state > -1) {
            String downUrl = intent.getStringExtra("downUrl");
            switch (state) {
            case PAUSE:
                pauseDown(downUrl);
                break;
            case RESUME:
                resumeDown(downUrl, null);
                break;
            case CANCEL:
                cancelDown(downUrl);
                break;
            default:
                break;
            }
        }
        // The system will not recreate the service with an empty intent after killing it, so the
        // notification buttons are the only way these commands arrive after startup.
        return START_NOT_STICKY;
    }

    /**
     * Prefers the Downloader held by an active task, because its currSize is updated live by the
     * download loop. Otherwise it falls back to the stored record, which startDownload treats as
     * possibly null.
     */
    public Downloader findDownloader(String downUrl) {
        if (tasks == null) {
            tasks = new HashMap<String, DownAsyc>();
        }
        Downloader downloader = null;
        DownAsyc asyc = tasks.get(downUrl);
        if (asyc == null) {
            downloader = Downloader.getOrCreateFromDB(downUrl);
        } else {
            downloader = asyc.downloader;
        }
        return downloader;
    }
    
    /**
     * If the task is still in the map (a paused download), the existing notification is switched
     * back to "downloading" with a pause button. An earlier listener is kept when none is given,
     * and startDownload then reuses the same Downloader record.
     */
    public void resumeDown(String downUrl, Downloader.OnDownloadListener listener) {
        DownAsyc asyc = tasks.get(downUrl);
        if (asyc != null) {

            // Each PendingIntent gets a random request code so that pause, resume and cancel
            // intents, which differ only in extras, do not collapse into one shared PendingIntent.
            Intent it = new Intent(this, CMDownloadService.class);
            it.putExtra("state", PAUSE);// pause
            it.putExtra("downUrl", downUrl);
            asyc.downloader.notification.contentView.setTextViewText(R.id.textStatus,
                    getString(R.string.we_downing));
            asyc.downloader.notification.contentView.setImageViewResource(R.id.btn_pause,
                    R.drawable.noti_but_pause);
            asyc.downloader.notification.contentView.setOnClickPendingIntent(R.id.btn_pause,
                    PendingIntent.getService(this, UUID.randomUUID().hashCode(), it, 0));
            updateNotificationManager.notify(asyc.downloader.notificationId,
                    asyc.downloader.notification);
            if (listener == null) {
                listener = asyc.downloader.listener;
            }
        }
        // Always runs, even for an unknown URL, so resuming a download that is not in the map
        // starts it fresh with a new notification.
        startDownload(downUrl, listener);
    }

    /**
     * Pause download
     * 
     * @param downUrl
     */
    public void pauseDown(String downUrl) {
        // Unknown URLs are ignored; only tasks still in the map can be paused.
        DownAsyc asyc = tasks.get(downUrl);
        if (asyc != null) {
            // A running task is only flagged: the download loop sees PAUSE before its next write
            // and returns 1, and onPostExecute then shows the resume button. Hiding the pause
            // button meanwhile keeps it from being pressed twice.
            if (asyc.getStatus().equals(AsyncTask.Status.RUNNING)) {
                asyc.downloader.notification.contentView.setViewVisibility(R.id.btn_pause,
                        View.GONE);
                asyc.downloader.notification.contentView.setTextViewText(R.id.textStatus,
                        getString(R.string.we_pause_ing));
                asyc.state = PAUSE;

            } else if (asyc.getStatus().equals(AsyncTask.Status.PENDING)) {
                // A task that has not started yet is cancelled, so onPostExecute will never run
                // for it. The paused bookkeeping (status 1, resume button, save, onPause)
                // therefore happens here.
                asyc.downloader.status = 1;// paused
                asyc.downloader.notification.contentView.setTextViewText(R.id.textStatus,
                        getString(R.string.we_pause));
                asyc.downloader.notification.contentView.setImageViewResource(R.id.btn_pause,
                        R.drawable.noti_but_resume);
                Intent its = new Intent(this, CMDownloadService.class);
                its.putExtra("state", RESUME);// resume
                its.putExtra("downUrl", asyc.downloader.downUrl);
                asyc.downloader.notification.contentView.setOnClickPendingIntent(R.id.btn_pause,
                        PendingIntent.getService(this, UUID.randomUUID().hashCode(), its, 0));
                asyc.cancel(true);
                asyc.downloader.status = 1;
                Downloader.update(asyc.downloader);
                if (asyc.downloader.listener != null) {
                    asyc.downloader.listener.onPause();
                }
            }
            // RemoteViews changes only appear once the notification is posted again, so every
            // branch ends with a notify.
            updateNotificationManager.notify(asyc.downloader.notificationId,
                    asyc.downloader.notification);
        }
    }

    /**
     * Cancel download
     * 
     * @param downUrl
     */
    public void cancelDown(String downUrl) {
        // Cancelling removes the notification immediately, whatever state the task is in.
        DownAsyc asyc = tasks.get(downUrl);
        if (asyc != null) {
            updateNotificationManager.cancel(asyc.downloader.notificationId);

            // A running task is only flagged: the loop returns 2, and onPostExecute deletes the
            // partial file, resets currSize and calls onCancel.
            if (asyc.getStatus().equals(AsyncTask.Status.RUNNING)) {
                asyc.state = CANCEL;
            } else if (asyc.getStatus().equals(AsyncTask.Status.PENDING)) {
                // A pending task is cancelled and cleaned up here, because a cancelled AsyncTask
                // does not reach onPostExecute.
                asyc.cancel(true);
                asyc.downloader.status = 2;// cancelled
                asyc.downloader.currSize = 0;
                File updateFile = new File(FileUtils.getAppUpdateDir(),
                        asyc.downloader.filename + ".tmp");
                if (updateFile.exists()) {
                    updateFile.delete();
                }
                Downloader.update(asyc.downloader);
                if (asyc.downloader.listener != null) {
                    asyc.downloader.listener.onCancel();
                }
            } else {
                // A finished task, for example a paused one that returned 1, is cleaned up
                // directly. currSize is reset and the ".tmp" file deleted, so a later start begins
                // at byte 0.
                asyc.downloader.currSize = 0;
                asyc.downloader.status = 2;
                File updateFile = new File(FileUtils.getAppUpdateDir(), asyc.downloader.filename
                        + ".tmp");
                if (updateFile.exists()) {
                    updateFile.delete();
                }
                Downloader.update(asyc.downloader);
                if (asyc.downloader.listener != null) {
                    asyc.downloader.listener.onCancel();
                }
            }
            // The entry is dropped in every branch; onPostExecute removing it again for a running
            // task has no further effect.
            tasks.remove(downUrl);
        }
    }

    public void startDownload(String downUrl,
            com.soldenor.mlplayer.downloader.Downloader.OnDownloadListener listener) {

        if (updateNotificationManager == null) {
            updateNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        }
        if (tasks == null) {
            tasks = new HashMap<String, DownAsyc>();
        }

        Downloader downloader = null;
        // An existing entry means the URL is paused or still active in this service instance.
        DownAsyc asyc = tasks.get(downUrl);
        if (asyc != null) {
            downloader = asyc.downloader;
            if (listener != null) {
                downloader.listener = listener;
            }
            // When a listener is supplied and the task has not finished, the new listener is
            // attached and told the download is in progress. No second task is started.
            if (listener != null && (asyc.getStatus().equals(AsyncTask.Status.RUNNING) || asyc.getStatus().equals(AsyncTask.Status.PENDING))) {
                downloader.status = 4;// downloading
                Downloader.update(downloader);
                listener.onDowning();
                return;
            }
        } else {
            // A new download gets a fresh notification: a custom layout with a 0-of-100 progress
            // bar, plus pause and cancel buttons that each send a service intent carrying the URL.
            Notification noti = new Notification();
            noti.icon = R.drawable.noti_icon;
            noti.tickerText = getString(R.string.we_startdown);
            noti.contentView = new RemoteViews(this.getPackageName(), R.layout.pros_notifi);
            noti.contentView.setTextViewText(R.id.textStatus, getString(R.string.we_startdown));
            noti.contentView.setProgressBar(R.id.progressBar, 100, 0, false);
            noti.contentView.setImageViewResource(R.id.btn_pause, R.drawable.noti_but_pause);
            Intent it = new Intent(this, CMDownloadService.class);
            it.putExtra("state", PAUSE);// pause
            it.putExtra("downUrl", downUrl);
            noti.contentView.setOnClickPendingIntent(R.id.btn_pause,
                    PendingIntent.getService(this, UUID.randomUUID().hashCode(), it, 0));
            Intent itc = new Intent(this, CMDownloadService.class);
            itc.putExtra("state", CANCEL);// cancel
            itc.putExtra("downUrl", downUrl);
            noti.contentView.setOnClickPendingIntent(R.id.btn_cancel,
                    PendingIntent.getService(this, UUID.randomUUID().hashCode(), itc, 0));
            // The body tap gets a placeholder intent until a successful download replaces it with
            // an intent that opens the file.
            noti.contentIntent = PendingIntent.getActivity(this, 0, new Intent(),
                    PendingIntent.FLAG_CANCEL_CURRENT);
            // Reusing the stored record keeps currSize and filename, which doInBackground needs to
            // send a range request and continue an earlier partial file.
            downloader = Downloader.getOrCreateFromDB(downUrl);
            if (downloader == null) {
                downloader = new Downloader(downUrl);
            }
            // The id is chosen once per new download; resumes keep it because they reuse the
            // Downloader from the map.
            downloader.notificationId = UUID.randomUUID().hashCode();
            updateNotificationManager.notify(downloader.notificationId, noti);
            downloader.downUrl = downUrl;
            downloader.listener = listener;
            downloader.notification = noti;
        }
        // Status 4 (downloading) is saved before the task starts, so the stored record reflects
        // the active download.
        downloader.status = 4;
        Downloader.update(downloader);

        // A new AsyncTask is created each time because an instance can execute only once. It
        // replaces any older entry for the URL.
        asyc = new DownAsyc(downloader);
        tasks.put(downUrl, asyc);

        if (downloader.listener != null) {
            downloader.listener.onStart();
        }
        // The thread-pool executor lets several downloads run in parallel rather than queueing on
        // the serial default; the empty string parameter is not read.
        asyc.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Result codes: 0 finished, 1 paused, 2 cancelled, 3 failed.
     */
    private class DownAsyc extends AsyncTask<String, Long, Integer> {
        /**
         * Shared between threads: the main thread writes state and serviceDestory, the background
         * loop reads state, and both read and write downloader fields.
         */
        public Downloader downloader = null;
        public int state = 0;
        /**
         * Set by onDestroy so that a task which later returns "paused" does not re-post the
         * notification onDestroy just removed.
         */
        public boolean serviceDestory = false;

        /**
         * Public Construction
         * @param downloader
         */
        public DownAsyc(Downloader downloader) {
            this.downloader = downloader;
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Starts as 3 (failed); any exception below also ends in 3.
            int result = 3;

            InputStream is = null;
            RandomAccessFile fos = null;
            long currentPosition = 0;
            HttpURLConnection conn = null;
            try {
                URL downUrl = new URL(downloader.downUrl);
                conn = (HttpURLConnection) downUrl.openConnection();
                conn.setRequestProperty("User-Agent", "PacificHttpClient");
                // download start position
                if (downloader.currSize > 0
                        && downloader.filename != null
                        && downloader.filename.length() > 0
                        && (new File(FileUtils.getAppUpdateDir(), downloader.filename + ".tmp"))
                                .exists()) {
                    // The range header is only sent when there is earlier progress and its ".tmp"
                    // file still exists. For example, currSize 1000 and totalSize 5000 give
                    // "bytes=1000-5000".
                    conn.setRequestProperty("RANGE", "bytes=" + downloader.currSize + "-"
                            + downloader.totalSize);
                }
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(20000);
                // Asking for the response code sends the request. Any reply other than 206 Partial
                // Content means the server is not continuing from the offset, so writing restarts
                // at 0.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_PARTIAL) {
                    downloader.currSize = 0;
                }

                // getRealName always returns a name with a dot after its first character, so the
                // index is never -1. For example, "my.app.apk" splits into filename "my.app" and
                // suffix "apk".
                String name = getRealName(conn);
                int index = name.lastIndexOf(".");
                downloader.filename = name.substring(0, index);
                downloader.suffix = name.substring(index + 1, name.length());
                // For a ranged reply the content length is only the remaining bytes, so adding
                // currSize gives the full size. For example, 1000 already saved plus 4000
                // remaining makes 5000.
                downloader.totalSize = conn.getContentLength() + downloader.currSize;

                File updateFile = new File(FileUtils.getAppUpdateDir(), downloader.filename
                        + ".tmp");
                // When starting from byte 0, any leftover temp file from an earlier attempt is
                // deleted, so old bytes cannot remain past the new data.
                if ((updateFile.exists()) && (downloader.currSize == 0)) {
                    updateFile.delete();
                }

                // A 404 ends the task as failed before any file is created; other error codes make
                // getInputStream throw, which also ends in result 3.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
                    if (conn != null) {
                        conn.disconnect();
                    }
                    result = 3;
                    return result;
                }

                is = conn.getInputStream();
                if (!updateFile.exists()) {
                    updateFile.createNewFile();
                }
                // RandomAccessFile is used so writing can start at the resume offset instead of
                // truncating the file.
                fos = new RandomAccessFile(updateFile, "rw");// "r", "rw", "rws",
                                                             // and "rwd"
                fos.seek(downloader.currSize);
                currentPosition = downloader.currSize;
                long lastSize = downloader.currSize;

                // save data
                int readsize = 0;
                byte[] bytes = new byte[4096];
                long lastUpdate = System.currentTimeMillis();
                long nowTime;
                // Reads 4096-byte chunks until the stream ends. The pause and cancel flags are
                // checked before each write, so a chunk read after a request is dropped and
                // currSize stays equal to the bytes actually written.
                while ((readsize = is.read(bytes)) > 0) {
                    if (state == PAUSE) {
                        is.close();
                        fos.close();
                        result = 1;
                        return result;
                    } else if (state == CANCEL) {
                        is.close();
                        fos.close();
                        result = 2;
                        return result;
                    }

                    fos.write(bytes, 0, readsize);
                    currentPosition += readsize;
                    // Keeping currSize current on every chunk lets a pause save the exact resume
                    // offset.
                    downloader.currSize = currentPosition;

                    nowTime = System.currentTimeMillis();
                    // Progress is published at most about once a second. It carries the bytes and
                    // milliseconds since the last update, for example 300000 bytes over 1200 ms,
                    // so onProgressUpdate can compute a speed.
                    if (nowTime - 1000 >= lastUpdate) {
                        publishProgress(currentPosition, downloader.totalSize, currentPosition
                                - lastSize, nowTime - lastUpdate);
                        lastSize = currentPosition;
                        lastUpdate = nowTime;
                    }
                }

                if (conn != null) {
                    conn.disconnect();
                }

                // Success is only reached when the stream reports its end without an exception or
                // a pause or cancel request.
                result = 0;
            } catch (Exception e) {
                e.printStackTrace();
                result = 3;
            } finally {
                try {
                    if (is != null) {
                        is.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // A cancel request overrides whatever the task returned, including success, so the
            // partial or complete temp file is discarded.
            if (state == CANCEL) {
                result = 2;
            }
            // The saved status equals the result code: 0 finished, 1 paused, 2 cancelled, 3
            // failed.
            downloader.status = result;
            if (result == 0) {
                // The finished temp file is renamed to filename.suffix, first deleting any
                // existing file with that name.
                File oldFile = new File(FileUtils.getAppUpdateDir(), downloader.filename + ".tmp");
                File newFile = new File(FileUtils.getAppUpdateDir(), downloader.filename + "."
                        + downloader.suffix);
                if (newFile.exists()) {
                    newFile.delete();
                }
                oldFile.renameTo(newFile);

                downloader.notification.flags |= Notification.FLAG_AUTO_CANCEL;
                // When FileOpenUtils gives no intent, a toast names the file and the notification
                // keeps a placeholder tap intent.
                Intent it = FileOpenUtils.openFileIntent(newFile, CMDownloadService.this);
                PendingIntent updatePendingIntent;
                if (it == null) {
                    Toast.makeText(
                            CMDownloadService.this,
                            getString(R.string.we_openfail,
                                    newFile.getName()), Toast.LENGTH_SHORT).show();
                    updatePendingIntent = PendingIntent.getActivity(CMDownloadService.this, 0,
                            new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
                } else {
                    updatePendingIntent = PendingIntent
                            .getActivity(CMDownloadService.this, 0, it, 0);
                }
                downloader.notification.defaults = Notification.DEFAULT_SOUND;
                downloader.notification.contentIntent = updatePendingIntent;
                downloader.notification.contentView.setTextViewText(R.id.textStatus,
                        getString(R.string.we_finishdown));
                downloader.notification.contentView.setViewVisibility(R.id.progressBar, View.GONE);
                downloader.notification.contentView.setViewVisibility(R.id.textProgress, View.GONE);
                downloader.notification.contentView.setViewVisibility(R.id.btn_pause, View.GONE);
                downloader.notification.contentView.setViewVisibility(R.id.btn_cancel, View.GONE);
                updateNotificationManager.notify(downloader.notificationId, downloader.notification);
                // Removing the finished entry makes a later startDownload for the same URL build a
                // new notification and task.
                tasks.remove(downloader.downUrl);
                Downloader.update(downloader);
                if (downloader.listener != null) {
                    downloader.listener.onSuccess(newFile.getPath());
                }
            } else if (result == 1) {
                // After onDestroy the notification has already been cancelled, so it is not
                // re-posted; the status is still saved and the listener told.
                if (!serviceDestory) {
                    downloader.notification.contentView.setTextViewText(R.id.textStatus,
                            getString(R.string.we_pause));
                    downloader.notification.contentView.setImageViewResource(R.id.btn_pause,
                            R.drawable.noti_but_resume);
                    downloader.notification.contentView.setViewVisibility(R.id.btn_pause,
                            View.VISIBLE);
                    Intent it = new Intent(CMDownloadService.this, CMDownloadService.class);
                    it.putExtra("state", RESUME);// resume
                    it.putExtra("downUrl", downloader.downUrl);
                    downloader.notification.contentView.setOnClickPendingIntent(R.id.btn_pause,
                            PendingIntent.getService(CMDownloadService.this, UUID.randomUUID()
                                    .hashCode(), it, 0));
                    updateNotificationManager.notify(downloader.notificationId,
                            downloader.notification);
                }
                // The paused entry stays in tasks, so resumeDown can reuse its Downloader, offset
                // and notification.
                Downloader.update(downloader);
                if (downloader.listener != null) {
                    downloader.listener.onPause();
                }
            } else if (result == 2) {
                // Cancelling discards all progress: notification, temp file and offset.
                updateNotificationManager.cancel(downloader.notificationId);
                File updateFile = new File(FileUtils.getAppUpdateDir(), downloader.filename
                        + ".tmp");
                if (updateFile.exists()) {
                    updateFile.delete();
                }
                downloader.currSize = 0;
                Downloader.update(downloader);
                tasks.remove(downloader.downUrl);
                if (downloader.listener != null) {
                    downloader.listener.onCancel();
                }
            } else if (result == 3) {
                // On failure the notification becomes a dismissible "failed" message. The temp
                // file and offset are cleared, so a retry downloads from the start.
                Toast.makeText(getApplicationContext(), R.string.we_downfail, Toast.LENGTH_SHORT).show();
                downloader.notification.flags |= Notification.FLAG_AUTO_CANCEL;
                downloader.notification.contentView.setTextViewText(R.id.textStatus,
                        CMDownloadService.this.getString(R.string.we_downfail));
                downloader.notification.contentView.setViewVisibility(R.id.progressBar, View.GONE);
                downloader.notification.contentView.setViewVisibility(R.id.textProgress, View.GONE);
                downloader.notification.contentView.setViewVisibility(R.id.btn_pause, View.GONE);
                downloader.notification.contentView.setViewVisibility(R.id.btn_cancel, View.GONE);
                updateNotificationManager.notify(downloader.notificationId, downloader.notification);
                tasks.remove(downloader.downUrl);
                File updateFile = new File(FileUtils.getAppUpdateDir(), downloader.filename
                        + ".tmp");
                if (updateFile.exists()) {
                    updateFile.delete();
                }
                downloader.currSize = 0;
                Downloader.update(downloader);
                if (downloader.listener != null) {
                    downloader.listener.onFail();
                }
            }
        }

        @Override
        protected void onProgressUpdate(Long... progress) {
            // The values arrive in the order publishProgress sent them: bytes so far, total size,
            // bytes since the last update, and elapsed milliseconds.
            Long currSize = progress[0];
            Long totalSize = progress[1];
            Long readSize = progress[2];
            Long cutTime = progress[3];
            // Computed in long arithmetic before the int cast; for example, 2500 of 5000 bytes
            // gives 50.
            int iProgress = (int) (currSize * 100 / totalSize);
            downloader.notification.contentView.setTextViewText(R.id.textStatus,
                    getString(R.string.we_downing));
            downloader.notification.contentView.setProgressBar(R.id.progressBar, 100, iProgress,
                    false);
            // The speed is bytes per second: readSize * 1000 / cutTime, for example 300000 * 1000
            // / 1200 = 250000. The throttle in doInBackground keeps cutTime at 1000 or more, so it
            // is never zero.
            downloader.notification.contentView.setTextViewText(R.id.textProgress,
                    FileUtils.FormetFileSize(readSize * 1000 / cutTime) + "/s" + "  -  "
                            + FileUtils.FormetFileSize(currSize) + "/"
                            + FileUtils.FormetFileSize(totalSize));
            downloader.notification.contentView.setTextViewText(R.id.textName, downloader.filename
                    + "." + downloader.suffix);
            updateNotificationManager.notify(downloader.notificationId, downloader.notification);
            if (downloader.listener != null) {
                downloader.listener.onProgress(iProgress);
            }
        }
    }

    /**
     * Get correct save file
     * 
     * @param conn
     * @return
     */
    public String getRealName(HttpURLConnection conn) {
        // The name is the text after the last "/" of the connection's URL, read after the
        // response.
        String name = "";
        String imgurl = conn.getURL().toString();
        name = imgurl.substring(imgurl.lastIndexOf("/") + 1);
        // Names with no dot, a leading dot only, or an empty last segment (a URL ending in "/")
        // all fall back to "unknown.tmp".
        if (name.lastIndexOf(".") <= 0) {
            name = "unknown.tmp";
        }
        return name;
    }

    /**
     * Collapse the notification bar
     * 
     * @param context
     */
    public static void collapseStatusBar(Context context) {
        // StatusBarManager is not public API, so it is reached by reflection; any failure is only
        // printed and the panel stays open.
        try {
            Object statusBarManager = context.getSystemService("statusbar");
            Method collapse;
            // The collapse method name changed after that API level: "collapse" up to it,
            // "collapsePanels" from then on.
            if (Build.VERSION.SDK_INT <= 16) { // 16为JELLY_BEAN
                collapse = statusBarManager.getClass().getMethod("collapse");
            } else {
                collapse = statusBarManager.getClass().getMethod("collapsePanels");
            }
            collapse.invoke(statusBarManager);
        } catch (Exception localException) {
            localException.printStackTrace();
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        // Running tasks are only flagged to pause; they still finish on their own and return 1.
        // Pending tasks are cancelled. Every record is saved as paused (status 1) and its
        // notification removed before the map is emptied.
        if (tasks != null) {
            Iterator<Map.Entry<String, DownAsyc>> iter = tasks.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<String, CMDownloadService.DownAsyc> entry = iter.next();
                CMDownloadService.DownAsyc asyc = entry.getValue();
                if (asyc.getStatus().equals(AsyncTask.Status.RUNNING)) {
                    asyc.state = PAUSE;
                } else if (asyc.getStatus().equals(AsyncTask.Status.PENDING)) {
                    asyc.cancel(true);
                }
                asyc.serviceDestory = true;
                asyc.downloader.status = 1;
                Downloader.update(asyc.downloader);
                updateNotificationManager.cancel(asyc.downloader.notificationId);
            }
            tasks.clear();
        }
        super.onDestroy();
    }
}
