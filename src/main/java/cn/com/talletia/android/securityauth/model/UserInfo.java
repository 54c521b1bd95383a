/*
 * Stores five user strings, UID, ENM, CNM, DPNM and PNM, and moves them through Parcels in that
 * order; SSOAuthResultData carries it as a nested object. getLocalUserName chooses between ENM and
 * CNM based on the locale ID from LocaleUtil.
 */
package cn.com.talletia.android.securityauth.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.talletia.android.common.util.LocaleUtil;

public class UserInfo implements Parcelable {

    /**
     * 用户信息 - UID
     */
    private String UID;
    /**
     * 用户信息-英文名
     */
    private String ENM;
    /**
     * 用户信息-中文名
     */
    private String CNM;
    private String DPNM;
    private String PNM;

    public UserInfo() {
    }

    /**
     * The field order here must stay identical to writeToParcel, because the reads are purely
     * positional.
     */
    public UserInfo(Parcel source) {
        UID = source.readString();
        ENM = source.readString();
        CNM = source.readString();
        DPNM = source.readString();
        PNM = source.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(UID);
        dest.writeString(ENM);
        dest.writeString(CNM);
        dest.writeString(DPNM);
        dest.writeString(PNM);
    }

    /**
     * Returns ENM only when the locale ID equals "1033" exactly; any other ID returns CNM. equals
     * is called on the literal, so a null ID gives CNM instead of throwing.
     */
    public String getLocalUserName() {
        // "1033" is the English locale ID
        return "1033".equals(LocaleUtil.getLocaleID()) ? ENM : CNM;
    }

    public String getUID() {
        return UID;
    }

    public void setUID(String uID) {
        UID = uID;
    }

    public String getENM() {
        return ENM;
    }

    public void setENM(String eNM) {
        ENM = eNM;
    }

    public String getCNM() {
        return CNM;
    }

    public void setCNM(String cNM) {
        CNM = cNM;
    }

    public String getDPNM() {
        return DPNM;
    }

    public void setDPNM(String dPNM) {
        DPNM = dPNM;
    }

    public String getPNM() {
        return PNM;
    }

    public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>() {

        @Override
        public UserInfo[] newArray(int size) {
            return new UserInfo[size];
        }

        @Override
        public UserInfo createFromParcel(Parcel source) {
            return new UserInfo(source);
        }
    };

    public void setPNM(String pNM) {
        PNM = pNM;
    }
}
