/*
 * Serializable record of one push registration that ties a user ID, push app ID and package name
 * to a flag raised once the server confirms it.
 */
package cn.com.talletia.android.pushclient.model;

import java.io.Serializable;

/**
 * 推送注册记录：用户、推送应用ID、应用包名，及是否已与推送服务器同步
 */
public class PushAppReg implements Serializable {

    private static final long serialVersionUID = 8043931337391532251L;

    private String userId;

    private String appId;

    private String packageName;

    /** 服务器已确认该注册 */
    private boolean syncWithServer;

    public PushAppReg() {
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public boolean hasSyncWithServer() {
        return syncWithServer;
    }

    /**
     * 标记为已与服务器同步
     */
    public void setHasSyncWithServer() {
        // Takes no argument and only ever sets true; to undo it a new record must be created.
        this.syncWithServer = true;
    }

    @Override
    public String toString() {
        // All four fields are printed, and null ones appear as the text "null".
        return "PushAppReg{userId=" + userId + ", appId=" + appId + ", packageName=" + packageName
                + ", syncWithServer=" + syncWithServer + "}";
    }
}
