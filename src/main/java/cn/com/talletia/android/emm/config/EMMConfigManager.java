/*
 * Keeps one cached configuration file for each configuration-server address and port. It asks that
 * server for fresh data only when the cache is missing or reports itself as expiring.
 * downloadConfig gives the handler this manager, the address and the context before it decides
 * anything, so every path drives the same handler. On a cache hit or a missing address the handler
 * only receives start and finish. Saving, reading and deleting share the instance lock and one
 * file-name rule, so none of them sees a half-written file from another call on this manager.
 */
package cn.com.talletia.android.emm.config;

import android.content.Context;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.DateUtil;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.common.util.StringUtil;
import cn.com.talletia.android.emm.config.http.EMMConfigHttpRequest;
import cn.com.talletia.android.emm.config.http.EMMConfigHttpResponse;
import cn.com.talletia.android.emm.config.http.EMMConfigHttpResponseHandler;
import cn.com.talletia.android.emm.config.vo.EMMConfigData;
import cn.com.talletia.android.http.HttpManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;

/**
 * EMM服务器配置管理：向配置服务器（GetSvrConfig）下载应用包/图标路径，按服务器地址缓存到应用私有目录，
 * 缓存有效期内不再下载。
 */
public class EMMConfigManager {

    private static final String TAG = EMMConfigManager.class.getSimpleName();

    /** 缓存目录（应用 files 目录下） */
    private static final String CONFIG_DIR = "emm_config";

    /** 时间戳格式，与 EMMConfigData 一致 */
    private static final String CONF_DATA_DATE_FORMART = "yyyyMMdd HH:mm:ss";

    /** 缓存有效期：24小时 */
    public static final long CONFIG_VALID_MILLIS = 24L * 60 * 60 * 1000;

    private final Context context;

    public EMMConfigManager(Context context) {
        this.context = context;
    }

    /**
     * 下载配置，结果保存到缓存（不弹出错误对话框）
     */
    public void downloadConfig(String token, boolean https, String ip, String port) {
        downloadConfig(token, https, ip, port, new EMMConfigHttpResponseHandler<EMMConfigHttpResponse>(false) {
        });
    }

    /**
     * 下载配置。缓存未过期时不发请求，处理器只收到开始与结束回调；否则向 ip:port 请求，
     * 成功时由处理器保存配置。
     */
    public void downloadConfig(String token, boolean https, String ip, String port,
            EMMConfigHttpResponseHandler<? extends EMMConfigHttpResponse> handler) {
        // Set before any branch, so that on every path the handler holds the manager it uses to
        // save a successful response, plus the server address that serves as the cache key.
        handler.setEmmConfigManager(this);
        handler.setConfigServerIp(ip);
        handler.setConfigServerPort(port);
        handler.setNativeContext(context);

        // The cache is checked before the address, so a valid cache filed under an empty address
        // still short-circuits; getConfigFile turns a null ip and port into the name _.cfg.
        EMMConfigData cached = readEMMConfigDataFromFile(ip, port);
        if (cached != null && !cached.isExpiring()) {
            Log.i(TAG, "EMMConfigData cache is valid, skip download");
            handler.sendStartMessage();
            handler.sendFinishMessage();
            return;
        }
        // Start and finish are still sent, so a caller waiting for the finish callback is released
        // even though no request is made.
        if (StringUtil.isEmpty(ip)) {
            Log.w(TAG, "config server ip is null, skip download");
            handler.sendStartMessage();
            handler.sendFinishMessage();
            return;
        }
        EMMConfigHttpRequest request = new EMMConfigHttpRequest(token, https, ip, port);
        HttpManager.post(context, request, handler);
    }

    /**
     * 保存配置到缓存；未设置时间戳时以当前时间加有效期作为过期时间
     */
    public synchronized boolean saveEMMConfigDataToFile(EMMConfigData data) {
        if (data == null) {
            return false;
        }
        // The stored timestamp is an expiry time, not a save time: saving at 08:00:00 writes
        // 08:00:00 of the next day in yyyyMMdd HH:mm:ss form. The passed object is changed, and a
        // timestamp it already has is kept.
        if (StringUtil.isEmpty(data.getTimestamp())) {
            data.setTimestamp(DateUtil.formatDate(new Date(System.currentTimeMillis() + CONFIG_VALID_MILLIS),
                    CONF_DATA_DATE_FORMART));
        }
        // The file is chosen from the address stored in data, so that address must match the ip
        // and port later given to readEMMConfigDataFromFile.
        File file = getConfigFile(data.getConfigServerIp(), data.getConfigServerPort());
        OutputStream os = null;
        try {
            File dir = file.getParentFile();
            // Creates emm_config under the files directory on the first save; if creating it
            // fails, false is returned and nothing is written.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                return false;
            }
            os = new FileOutputStream(file);
            os.write(JsonUtil.toJson(data).getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            Log.w(TAG, "saveEMMConfigDataToFile error", e);
            return false;
        } finally {
            closeQuietly(os);
        }
    }

    /**
     * 读取该配置服务器的缓存配置，不存在时为null
     */
    public synchronized EMMConfigData readEMMConfigDataFromFile(String ip, String port) {
        File file = getConfigFile(ip, port);
        if (!file.isFile()) {
            return null;
        }
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            // The buffer is sized from the file length. The loop repeats because read may return
            // fewer bytes than asked for, and if the file is shorter when read, the loop ends
            // early and only the bytes read are decoded.
            byte[] buf = new byte[(int) file.length()];
            int off = 0;
            while (off < buf.length) {
                int n = is.read(buf, off, buf.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            // Malformed JSON gives null from JsonUtil instead of an exception, so a corrupt cache
            // behaves like a missing one and leads to a download.
            return JsonUtil.fromJson(new String(buf, 0, off, "UTF-8"), EMMConfigData.class);
        } catch (IOException e) {
            Log.w(TAG, "readEMMConfigDataFromFile error", e);
            return null;
        } finally {
            closeQuietly(is);
        }
    }

    /**
     * 删除该配置服务器的缓存配置
     */
    public synchronized boolean deleteEMMConfigDataFile(String ip, String port) {
        File file = getConfigFile(ip, port);
        // A file that is already absent counts as deleted.
        return !file.exists() || file.delete();
    }

    private File getConfigFile(String ip, String port) {
        String name = (ip == null ? "" : ip) + "_" + (port == null ? "" : port);
        // Characters other than letters, digits, dot, underscore and hyphen become underscores, so
        // ip a:b with port 80 gives a_b_80.cfg; addresses that differ only in such characters
        // share one file.
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(new File(context.getFilesDir(), CONFIG_DIR), name + ".cfg");
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
