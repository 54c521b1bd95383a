/*
 * Carries four strings, a target package name, a source package name, appId and action, as a
 * Parcelable, for instance as the extra that SSOAppToLoginReceiver reads. Instances are built
 * field by field through setters, all at once through the four-argument constructor, or from a
 * Parcel through CREATOR. The Parcel constructor reads in the same order that writeToParcel
 * writes: targetPackageName, srcPackageName, appId, action.
 */
package cn.com.talletia.android.securityauth.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @ClassName: SSOAppToAppData
 * @Function:  SSO认证中心返回的单点登录应用同步数据
 */
public class SSOAppToAppData implements Parcelable {

    /**
     * 认证中心中单点登录应用对应的应用程序包名
     */
    private String targetPackageName;
    /**
     * 软件商店中应用对应的应用程序包名
     */
    private String srcPackageName;
    /**
     * 应用上传到auth中心的标识
     */
    private String appId;
    /**
     * A free-form string passed through unchanged; nothing in this class checks its value.
     */
    private String action;

    public SSOAppToAppData() {

    }

    /**
     * The argument order matches the Parcel order. All four parameters are String, so two
     * arguments swapped at a call site still compile.
     */
    public SSOAppToAppData(String targetPackageName, String srcPackageName, String appId, String action) {
        this.targetPackageName = targetPackageName;
        this.srcPackageName = srcPackageName;
        this.appId = appId;
        this.action = action;
    }

    /**
     * Reads must follow writeToParcel's order. A new field has to be added to both methods at the
     * same position.
     */
    public SSOAppToAppData(Parcel source) {
        targetPackageName = source.readString();
        srcPackageName = source.readString();
        appId = source.readString();
        action = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(targetPackageName);
        dest.writeString(srcPackageName);
        dest.writeString(appId);
        dest.writeString(action);
    }

    public String getTargetPackageName() {
        return targetPackageName;
    }

    public void setTargetPackageName(String targetPackageName) {
        this.targetPackageName = targetPackageName;
    }

    public String getSrcPackageName() {
        return srcPackageName;
    }

    public void setSrcPackageName(String srcPackageName) {
        this.srcPackageName = srcPackageName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    /**
     * @return the appId
     */
    public String getAppId() {
        return appId;
    }

    /**
     * @param appId the appId to set
     */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public static final Parcelable.Creator<SSOAppToAppData> CREATOR = new Parcelable.Creator<SSOAppToAppData>() {

        @Override
        public SSOAppToAppData[] newArray(int size) {
            return new SSOAppToAppData[size];
        }

        @Override
        public SSOAppToAppData createFromParcel(Parcel source) {
            return new SSOAppToAppData(source);
        }
    };


}
