/*
 * Holds push settings in static fields shared by the whole process, so no instance is created and
 * every setter changes the value that all callers see. A single inner-network flag chooses which
 * of two stored server URLs getPushServerUrl returns. getConfig looks up keys in a map supplied
 * through setConfigMap. Nothing here has a default value, so the URLs, the map and the flag must
 * be set before they are read.
 */
package cn.com.talletia.android.pushclient.config;

import cn.com.talletia.android.common.util.StringUtil;

import java.util.Map;

/**
 * 
 * <Pre>
 * 存储 push 配置信息
 * </pre>
 * 
 */
public class PushConfig {
    
    private static final String TAG = PushConfig.class.getSimpleName();
    
    // 是否内网环境
    protected static boolean isInnerNet = false;
    
    // 配置信息 map
    protected static Map<String, String> configMap = null;
    
    // PushServer url 内网
    private static String pushServerInnerNetUrl;
    
    // PushServer url 外网
    private static String pushServerOuterNetUrl;
    
    // push 的运行环境
    private static String pushEnv;
    
    private static String pushReceiveAppId;
    
    private static String pushMasterAppId;
    
    /**
     * <pre>
     * 获取 pushServer 地址
     * 
     * 如果是内网环境，返回 pushServerInnerNetUrl 内网地址,否则返回 pushServerOuterNetUrl 外网地址 
     * </pre>
     *
     * @return pushServer 地址
     */
    public static String getPushServerUrl() {
        
        // With the flag true the inner URL is returned, otherwise the outer one; a URL that was
        // never set comes back as null.
        return isInnerNet ? pushServerInnerNetUrl : pushServerOuterNetUrl;
    }
    
    /**
     * <pre>
     * 获取配置参数
     * </pre>
     *
     * @param configKey 配置key
     * @return 配置值
     */
    public static String getConfig(String configKey) {
        
        // When StringUtil.isEmptyObj reports the map as empty, null is returned without a lookup.
        if (StringUtil.isEmptyObj(configMap)) {
            
            return null;
        }
        
        // A missing key also gives null, so callers cannot tell an unset map from an absent key.
        return configMap.get(configKey);
    }
    
    /**
     * <pre>
     * 配置网络环境：true：表示内网，false：表示外网
     * </pre>
     *
     * @param isInnerNet true：表示内网，false：表示外网
     */
    public static void configConnectionType(boolean isInnerNet) {
        
        // This method, configToInnerNet and configToOuterNet all write the same flag through
        // setInnerNet, so whichever call runs last decides.
        setInnerNet(isInnerNet);
    }
    
    /**
     * <pre>
     * 设置内网连接信息
     * </pre>
     *
     */
    public static void configToInnerNet() {
        
        setInnerNet(true);
    }
    
    /**
     * <pre>
     * 设置外网连接信息
     * </pre>
     *
     */
    public static void configToOuterNet() {
        
        setInnerNet(false);
    }
    
    public static String getPushServerInnerNetUrl() {
        
        return pushServerInnerNetUrl;
    }
    
    public static void setPushServerInnerNetUrl(String pushServerInnerNetUrl) {
        
        PushConfig.pushServerInnerNetUrl = pushServerInnerNetUrl;
    }
    
    public static String getPushServerOuterNetUrl() {
        
        return pushServerOuterNetUrl;
    }
    
    public static void setPushServerOuterNetUrl(String pushServerOuterNetUrl) {
        
        PushConfig.pushServerOuterNetUrl = pushServerOuterNetUrl;
    }
    
    public static boolean isInnerNet() {
        
        return isInnerNet;
    }
    
    public static void setInnerNet(boolean isInnerNet) {
        
        PushConfig.isInnerNet = isInnerNet;
    }
    
    public static Map<String, String> getConfigMap() {
        
        return configMap;
    }
    
    public static void setConfigMap(Map<String, String> configMap) {
        
        // The map reference itself is kept, so later changes the caller makes to that map show up
        // in getConfig.
        PushConfig.configMap = configMap;
    }
    
    public static String getPushEnv() {
        
        return pushEnv;
    }
    
    public static void setPushEnv(String pushEnv) {
        
        PushConfig.pushEnv = pushEnv;
    }
    
    public static String getPushReceiveAppId() {
        
        return pushReceiveAppId;
    }
    
    public static void setPushReceiveAppId(String pushReceiveAppId) {
        
        PushConfig.pushReceiveAppId = pushReceiveAppId;
    }
    
    public static String getPushMasterAppId() {
        
        return pushMasterAppId;
    }
    
    public static void setPushMasterAppId(String pushMasterAppId) {
        
        PushConfig.pushMasterAppId = pushMasterAppId;
    }
    
}
