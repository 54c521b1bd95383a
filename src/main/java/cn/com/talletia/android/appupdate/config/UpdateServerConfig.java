/*
 * Holds update server settings as process-wide static state: the https flag, the inner/outer
 * network choice, an IPPort holding both address pairs, and the raw config map.
 * AppUpdateManager.config fills these from a resource map. getIp and getPort pick the inner or
 * outer address by reading the network flag at call time, so switching the flag changes every
 * later lookup without reconfiguring.
 */
package cn.com.talletia.android.appupdate.config;

import cn.com.talletia.android.common.http.IPPort;
import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.common.util.StringUtil;

import java.util.Map;

/**
 * UpdateServer Config
 */
public class UpdateServerConfig
{
	/** TAG **/
	private static final String TAG = UpdateServerConfig.class.getSimpleName();
	
	
	 /** Server Https Flag **/
    private static boolean serverHttpsFlag = false;
	
    /** Connection Type Flag   false : Outer Net ; true: Inner Net   **/
	protected static boolean isInnerNet = false;
	
	
	/** IP and PORT **/
	protected static IPPort  serverIPPort;
	
	/** Config Map **/
	protected static Map<String,String> configMap = null;
	
	/**
	 * getConfig
	 * 
	 * @param configKey
	 * @return  Config Value
	 */
	public static String getConfig(String configKey) 
	{
		// Returns null for an unset or empty map as well as for a missing key.
		String strConfigValue = null;
		
		if(StringUtil.isEmptyObj(configMap))
		{
			
		}
		else
		{
			strConfigValue = configMap.get(configKey);
		}
		
		return strConfigValue;
	}
	

    /**
     * config Connection Type
     * 
     * @param isInnerNet    If True ,then Config to Inner Net; Else config to Outer Net
     */
	public static void configConnectionType(boolean isInnerNet)
	{
		setInnerNet(isInnerNet);
	}
	
    /**
     * config To Inner Net
     */
    public static void configToInnerNet()
    {
    	setInnerNet(true);
    }
    
    /**
     * config To Outer Net
     */
    public static void configToOuterNet()
    {
    	setInnerNet(false);
    }
    
    /**
     * config Ip and Port
     * 
     * @param serverHttpsFlag
     * @param authIPPort
     */
    public static void configIpPort(boolean serverHttpsFlag,IPPort authIPPort)
    {
    	// Replaces the scheme and the address pair together in one call.
    	setServerHttpsFlag(serverHttpsFlag);
    	setServerIPPort(authIPPort);
    }

    /**
     * Get Ip
     * 
     * @return  ip
     */
    public static String getIp()
    {
    	// configIpPort must run first; until then getServerIPPort only logs a warning and returns
    	// null.
    	return getServerIPPort().getIp(isInnerNet);
    }
    
    
    /**
     * get Port
     * 
     * @return  port
     */
    public static String getPort()
    {
    	return getServerIPPort().getPort(isInnerNet);
    }
    
    /** Get server IP Port Info **/
    public static IPPort getServerIPPort()
    {
    	IPPort result = null;

        if (serverIPPort == null)
        {
        	Log.w(TAG, "please configIpPort");
        }
        else
        {
        	result = serverIPPort;
        }
        
        return result;
    }
    
    /**
     * Get Connection Type Flag
     * 
     * @return false : Outer Net ; true: Inner Net
     */
    public static boolean isInnerNet()
    {
    	return isInnerNet;
    }


    /**
     * Set Connection Type Flag
     * 
     * @param isInnerNet False : Outer Net ; True: Inner Net
     */
    public static void setInnerNet(boolean isInnerNet)
    {
    	// Static, so the choice is shared by every caller in the process.
    	UpdateServerConfig.isInnerNet = isInnerNet;
    }


	
    public static boolean getServerHttpsFlag()
    {
        return serverHttpsFlag;
    }


    public static void setServerHttpsFlag(boolean serverHttpsFlag)
    {
        UpdateServerConfig.serverHttpsFlag = serverHttpsFlag;
    }


    public static void setServerIPPort(IPPort serverIPPort)
    {
        UpdateServerConfig.serverIPPort = serverIPPort;
    }


    public static Map<String,String> getConfigMap()
    {
        return configMap;
    }


    public static void setConfigMap(Map<String,String> configMap)
    {
        // Keeps the caller's map reference as is; getConfig reads from it.
        UpdateServerConfig.configMap = configMap;
    }
	
	
}
