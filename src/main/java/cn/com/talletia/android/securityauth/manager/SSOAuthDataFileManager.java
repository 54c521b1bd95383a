/*
 * Keeps the SSO auth data as encrypted JSON in one file whose directory and name come from
 * SSOAuthConfig. Saving turns an SSOAuthResultData into JSON with JsonUtil and encrypts it through
 * FileStorageManager; reading reverses these steps. getToken reads the whole file just to return
 * its token. Each method builds its own FileStorageManager, and the class holds only the context.
 */
package cn.com.talletia.android.securityauth.manager;

import android.content.Context;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.JsonUtil;
import cn.com.talletia.android.filestorage.FileStorageManager;
import cn.com.talletia.android.securityauth.config.SSOAuthConfig;
import cn.com.talletia.android.securityauth.model.SSOAuthResultData;

/**
 * SSO Auth加密数据文件管理类
 * 
 */
public class SSOAuthDataFileManager
{
    /**
     * LOG TAG
     */
    private static final String TAG = SSOAuthDataFileManager.class.getSimpleName();

    /**
     * 上下文
     */
    private Context context;

    /**
     * 构造函数
     *
     * @param context 上下文
     */
    public SSOAuthDataFileManager(Context context)
    {
        this.context = context;
    }

    /**
     * 读取token
     * @return token，无数据时为null
     */
    public String getToken(){
        // Reads and decrypts the file on every call; no value is cached.
        SSOAuthResultData ssoData =  readAuthDataFromFile();
        if (ssoData != null){
            return ssoData.getToken();
        }
        return null;
    }



    /**
     * 根据入参SSO密码，往SSO文件写入数据
     * 
     * @param authResultData SSO密码数据
     * @return 成功：true,失败：false
     */
    public boolean saveAuthDataToFile(SSOAuthResultData authResultData)
    {
        boolean result = false;

        // A null argument writes nothing and still reports success.
        if (authResultData == null)
        {
            result = true;
        }
        else
        {
            String strDir = SSOAuthConfig.getAuthDataFileDir();
            String strFileName = SSOAuthConfig.getAuthDataFileName();
            String strJson = JsonUtil.toJson(authResultData);

            FileStorageManager fm = new FileStorageManager(context);

            try
            {
                // An exception from encryption or writing leaves result false.
                result = fm.encryptStringToFile(strDir, strFileName, strJson);
            }
            catch (Exception e)
            {
                Log.e(TAG, "createAuthDataFile error", e);
            }
        }

        return result;
    }

    /**
     * 从SSO文件读取加密数据
     * 
     * @return SSO加密数据
     */
    public SSOAuthResultData readAuthDataFromFile()
    {
        String strDir = SSOAuthConfig.getAuthDataFileDir();
        String strFileName = SSOAuthConfig.getAuthDataFileName();

        FileStorageManager fm = new FileStorageManager(context);

        String strJson = null;
        try
        {
            // A decryption or I/O exception is swallowed, leaving strJson null.
            strJson = fm.decryptStringFromFile(strDir, strFileName);
        }
        catch (Exception e)
        {
        	 e.printStackTrace();
            Log.e(TAG, "readAuthData error");

        }

        // Null JSON maps to null data, which getToken turns into a null token.
        return strJson == null ? null : JsonUtil.fromJson(strJson, SSOAuthResultData.class);
    }

    /**
     * 删除SSO文件里的数据
     * 
     * @return 成功：true,失败：false
     */
    public boolean deleteAuthDataFile()
    {
        String strDir = SSOAuthConfig.getAuthDataFileDir();
        String strFileName = SSOAuthConfig.getAuthDataFileName();

        FileStorageManager fm = new FileStorageManager(context);

        // Returns FileStorageManager's own result unchanged.
        return fm.deleteFile(strDir, strFileName);
    }

}
