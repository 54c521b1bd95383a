/*
 * Keeps the config values fetched from the server for local use: package and icon paths for the
 * internal and external network, the config server's IP and port, and a timestamp string.
 * getIconPath and getPackagePath choose the internal or external value from a single flag.
 * isExpiring parses the timestamp with CONF_DATA_DATE_FORMART and compares it with the current
 * clock. The static getter exposes that pattern so that whoever writes the timestamp produces text
 * isExpiring can parse.
 */
package cn.com.talletia.android.emm.config.vo;

import cn.com.talletia.android.common.log.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 后台请求回的数据
 * 
 */
public class EMMConfigData
{

    private static final String TAG = EMMConfigData.class.getSimpleName();

    /**
     * 日期格式字符串
     */
    private static final String CONF_DATA_DATE_FORMART = "yyyyMMdd HH:mm:ss";
    
    /**
     * 内网应用包路径
     */
    private String PPIn;
    
    /**
     * 外网应用包路径
     */
    private String PPOu;
    
    /**
     * 内网应用ICON图标路径
     */
    private String IPIn;
    
    /**
     * 外网应用ICON图标路径
     */
    private String IPOu;
    
    /**
     * 配置服务器信息
     */
    private String configServerIp;
    
    /**
     * 配置服务器信息
     */
    private String configServerPort;
    
    /**
     * 时间戳
     */
    private String timestamp;
    
    /**
     * 获取图片路径
     * @param isInnerNetFlag 是否处于内网标识：true表示处于内网环境
     * @return 图片路径字符串
     */
    public String getIconPath(boolean isInnerNetFlag)
    {
        // true selects IPIn and false selects IPOu; either may be null if it was never set.
        return isInnerNetFlag ? IPIn : IPOu;
    }
    
    /**
     * 获取应用地址
     * @param isInnerNetFlag 是否处于内网标识：true表示处于内网环境
     * @return 应用包路径字符串
     */
    public String getPackagePath(boolean isInnerNetFlag)
    {
        // Same rule as getIconPath: true gives PPIn and false gives PPOu.
        return isInnerNetFlag ? PPIn : PPOu;
    }
    
    /**
     * 比较当前系统时间和时间戳
     * @return true:时间戳为空、无法解析或当前系统时间已晚于时间戳,false:当前系统时间未晚于时间戳
     */
    public boolean isExpiring()
    {
        // A missing or empty timestamp counts as expiring, so data saved without one is never
        // treated as current.
        if (timestamp == null || timestamp.length() <= 0)
        {
            return true;
        }
        
        boolean isExpiring = false;
        
        try
        {
            // A new formatter per call avoids sharing a SimpleDateFormat, which is not
            // thread-safe. With no time zone or locale given, it uses the device defaults, so the
            // stored text is read as local time.
            SimpleDateFormat df = new SimpleDateFormat(CONF_DATA_DATE_FORMART);//设置日期格式
            
            // parse reads from the start of the string and may ignore trailing text. Text it
            // cannot parse from the start throws ParseException, which is handled below.
            Date date1 = df.parse(timestamp);//时间戳
            
            long time1 = date1.getTime();//时间戳（毫秒）
            
            long time2 = System.currentTimeMillis();//当前系统时间（毫秒）
            
            /**
             * 时间差
             */
            long diffMilSecs = time2 - time1;
            
            Log.i(TAG, "diffMilSecs: " + String.valueOf(diffMilSecs));
            
            // Only a strictly positive difference marks expiry, meaning now is later than the
            // timestamp. A timestamp one hour ago gives 3600000 and true. A timestamp in the
            // future gives a negative value and false, and an exact match gives 0 and false.
            if (diffMilSecs > 0)
            {
                isExpiring = true;
            }
        }
        catch (Exception e)
        {
            // Any failure, including an unparseable timestamp, is treated as expiring, the same as
            // the null and empty case.
            isExpiring = true;
            
            Log.e(TAG, "parse  Date Exception", e);
            
        }
        
        return isExpiring;
    }
    
    public String getPPIn()
    {
        return PPIn;
    }

    public void setPPIn(String pPIn)
    {
        PPIn = pPIn;
    }

    public String getPPOu()
    {
        return PPOu;
    }

    public void setPPOu(String pPOu)
    {
        PPOu = pPOu;
    }

    public String getIPIn()
    {
        return IPIn;
    }

    public void setIPIn(String iPIn)
    {
        IPIn = iPIn;
    }

    public String getIPOu()
    {
        return IPOu;
    }

    public void setIPOu(String iPOu)
    {
        IPOu = iPOu;
    }

    public String getConfigServerIp()
    {
        return configServerIp;
    }
    
    public void setConfigServerIp(String configServerIp)
    {
        this.configServerIp = configServerIp;
    }
    
    public String getConfigServerPort()
    {
        return configServerPort;
    }
    
    public void setConfigServerPort(String configServerPort)
    {
        this.configServerPort = configServerPort;
    }

    public String getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(String timestamp)
    {
        this.timestamp = timestamp;
    }

    public static String getConfDataDateFormart() 
    {
        return CONF_DATA_DATE_FORMART;
    }
}
