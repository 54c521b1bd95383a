/*
 * Holds five string fields, MC, SI, AC, AN and PN, and moves them across Android Parcels, for
 * example inside an Intent or Bundle. The Parcel constructor and writeToParcel must keep the same
 * order, MC, SI, AC, AN, PN. A Parcel stores no field names, so a mismatch would silently put
 * values into the wrong fields. The framework rebuilds instances through CREATOR, and getCreator
 * returns that same object.
 */
package cn.com.talletia.android.securityauth.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * @ClassName: GlobalConfigEntity
 * @Function: 认证服务器地址配置信息实体类定义
 */
public class GlobalConfigEntity implements Parcelable {

    private String MC;
    /**
     * 认证服务器URL路径
     */
    private String SI;
    /**
     * 安全认证服务器IP地址
     */
    private String AC;
    private String AN;
    /**
     * 安全认证服务器端口
     */
    private String PN;


    /**
     * Reads the strings in exactly the order writeToParcel wrote them. A null written on the other
     * side comes back as null.
     */
    public GlobalConfigEntity(Parcel source) {
        MC = source.readString();
        SI = source.readString();
        AC = source.readString();
        AN = source.readString();
        PN = source.readString();
    }

    public GlobalConfigEntity() {

    }

    public static Parcelable.Creator<GlobalConfigEntity> getCreator() {
        return CREATOR;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.MC);
        dest.writeString(this.SI);
        dest.writeString(this.AC);
        dest.writeString(this.AN);
        dest.writeString(this.PN);
    }


    public static final Parcelable.Creator<GlobalConfigEntity> CREATOR = new Parcelable.Creator<GlobalConfigEntity>() {

        @Override
        public GlobalConfigEntity[] newArray(int size) {
            return new GlobalConfigEntity[size];
        }

        @Override
        public GlobalConfigEntity createFromParcel(Parcel source) {
            return new GlobalConfigEntity(source);

        }
    };

    public String getMC() {
        return this.MC;
    }

    public void setMC(String mC) {
        this.MC = mC;
    }

    public String getSI() {
        return this.SI;
    }

    public void setSI(String sI) {
        this.SI = sI;
    }

    public String getAc() {
        return this.AC;
    }

    public void setAc(String ac) {
        this.AC = ac;
    }

    public String getAn() {
        return this.AN;
    }

    public void setAn(String an) {
        this.AN = an;
    }

    /**
     * The accessors for AC, AN and PN are named getAc/setAc, getAn/setAn and getPort/setPort, so
     * code looking for getPN will not find one.
     */
    public String getPort() {
        return this.PN;
    }

    public void setPort(String port) {
        this.PN = port;
    }


}
