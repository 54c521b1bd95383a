/*
 * Holds a login result, made of a user ID, a token, cryptoPassword, a timestamp string and a
 * nested UserInfo, and passes it through Parcels. isExpiring parses the timestamp with the pattern
 * from SSOAuthConfig. It reports the data as expired when that moment is already past, or when the
 * timestamp is missing or unreadable. The Parcel order is userId, token, cryptoPassword,
 * timestamp, then userInfo, and the Parcel constructor must mirror writeToParcel.
 */
package cn.com.talletia.android.securityauth.model;

import android.os.Parcel;
import android.os.Parcelable;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * @ClassName: SSOAuthResultData
 * @Function: SSO认证中心返回的单点登录结果信息或自动登录保存的信息
 */
public class SSOAuthResultData implements Parcelable {


    private static final String TAG = SSOAuthResultData.class.getSimpleName();
    /**
     * 用户信息
     */
    private UserInfo userInfo;
    /**
     * 用户ID
     */
    private String userId;
    /**
     * 效验码
     */
    private String token;
    /**
     * 加密信息
     */
    private String cryptoPassword;

    private String timestamp;

    public SSOAuthResultData() {
    }

    /**
     * Returns true in three cases: the timestamp is null or empty, it fails to parse, or the
     * parsed time is earlier than now. Example: a timestamp 5 seconds in the past gives
     * diffMilSecs 5000, which is above 0, so the result is true. One 5 seconds ahead gives -5000
     * and false, and an exact match gives 0 and also false.
     */
    public boolean isExpiring() {
        boolean bExpired = false;
        if (timestamp != null && timestamp.length() > 0) {
            try {
                // A new SimpleDateFormat is built per call and uses the device's default locale
                // and time zone. The same string can therefore mean a different instant on a
                // device set to another zone.
                SimpleDateFormat df = new SimpleDateFormat(SSOAuthConfig.getAuthDataDateFormart());
                Date date1 = df.parse(timestamp);
                long time1 = date1.getTime();
                long time2 = System.currentTimeMillis();
                long diffMilSecs = time2 - time1;
                Log.i(TAG, "diffMilSecs: " + String.valueOf(diffMilSecs));
                if (diffMilSecs > 0) {
                    bExpired = true;
                }
            } catch (Exception e) {
                bExpired = true;
                Log.e(TAG, "parse  Date Exception", e);
            }
        } else {
            bExpired = true;
            Log.i(TAG, "...timestamp null or length <= 0");
        }

        return bExpired;
    }


    public SSOAuthResultData(Parcel source) {
        userId = source.readString();
        token = source.readString();
        cryptoPassword = source.readString();
        timestamp = source.readString();
        // The nested UserInfo is found through its own class loader. writeParcelable records the
        // class as well, so a null userInfo comes back as null.
        userInfo = source.readParcelable(UserInfo.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(token);
        dest.writeString(cryptoPassword);
        dest.writeString(timestamp);
        dest.writeParcelable(userInfo, flags);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getCryptoPassword() {
        return cryptoPassword;
    }

    public void setCryptoPassword(String cryptoPassword) {
        this.cryptoPassword = cryptoPassword;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public static final Parcelable.Creator<SSOAuthResultData> CREATOR = new Parcelable.Creator<SSOAuthResultData>() {

        @Override
        public SSOAuthResultData[] newArray(int size) {
            return new SSOAuthResultData[size];
        }

        @Override
        public SSOAuthResultData createFromParcel(Parcel source) {
            return new SSOAuthResultData(source);
        }
    };
}
