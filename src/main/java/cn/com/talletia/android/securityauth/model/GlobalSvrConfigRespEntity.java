/*
 * Carries a server-configuration reply, a last-update string and a list of GlobalConfigEntity
 * items, and moves it between Android components as a Parcel. writeToParcel writes LUT and then
 * the list, and CREATOR reads them back in that same order through the setters, so both sides must
 * change together.
 */
package cn.com.talletia.android.securityauth.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * @ClassName: GlobalSvrConfigRespEntity
 * @Function: 查询应用远程服务地址配置信息返回网络类定义
 */
public class GlobalSvrConfigRespEntity implements Parcelable {

    private final static String TAG = GlobalSvrConfigRespEntity.class.getSimpleName();

    /**
     * 服务器信息最后更新时间
     */
    private String LUT;
    /**
     * 应用相关信息列表
     */
    private List<GlobalConfigEntity> AUL;

    public static final Parcelable.Creator<GlobalSvrConfigRespEntity> CREATOR = new Parcelable.Creator<GlobalSvrConfigRespEntity>() {
        @Override
        public GlobalSvrConfigRespEntity createFromParcel(Parcel in) {
            GlobalSvrConfigRespEntity entity = new GlobalSvrConfigRespEntity();
            entity.setLUT(in.readString());
            // If a null list was written, createTypedArrayList returns null, so AUL comes back
            // null rather than empty.
            entity.setAUL(in.createTypedArrayList(GlobalConfigEntity.CREATOR));
            return entity;
        }

        @Override
        public GlobalSvrConfigRespEntity[] newArray(int size) {
            return new GlobalSvrConfigRespEntity[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero declares that the flattened contents hold no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(LUT);
        // Writes the element count, then each item through GlobalConfigEntity's own writeToParcel.
        dest.writeTypedList(AUL);

    }

    public String getLUT() {
        return LUT;
    }

    public void setLUT(String lUT) {
        LUT = lUT;
    }

    public List<GlobalConfigEntity> getAUL() {
        return AUL;
    }

    public void setAUL(List<GlobalConfigEntity> aUL) {
        AUL = aUL;
    }


}
