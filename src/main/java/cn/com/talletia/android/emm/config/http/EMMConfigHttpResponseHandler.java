/*
 * Processes a successful reply to the config request and saves its paths. After the base success
 * handling, onSuccessTrans checks that all four package and icon paths are present. It copies
 * them, together with this handler's config server IP and port, into a new EMMConfigData and asks
 * EMMConfigManager to save it to a file. The manager, IP and port are not part of the response.
 * setEmmConfigManager, setConfigServerIp and setConfigServerPort must therefore be called before
 * the request completes. Error dialogs are replaced by a log line.
 */
package cn.com.talletia.android.emm.config.http;

import cn.com.talletia.android.common.log.Log;
import cn.com.talletia.android.emm.config.EMMConfigManager;
import cn.com.talletia.android.emm.config.vo.EMMConfigData;
import cn.com.talletia.android.http.handler.BaseAsyncHttpResponseHandler;

/**
 * getSvrConfigs请求的HttpHandler实体
 * 
 */
public class EMMConfigHttpResponseHandler<T extends EMMConfigHttpResponse>
        extends BaseAsyncHttpResponseHandler<T>
{
    
    private static final String TAG = EMMConfigHttpResponseHandler.class.getSimpleName();
    
    /**
     * This field is dereferenced in onSuccessTrans without a null check. It must be set before a
     * reply carrying all four paths arrives.
     */
    protected EMMConfigManager emmConfigManager;
    
    /**
     * 配置服务器信息
     */
    private String configServerIp;
    
    /**
     * 配置服务器信息
     */
    private String configServerPort;
    
    /**
     * 构造函数
     */
    public EMMConfigHttpResponseHandler()
    {
    
    }
    
    /**
     * 构造函数,带入是否弹出错误窗口标识
     * 
     * @param isShowDialogFlag 是否弹出错误窗口标识
     */
    public EMMConfigHttpResponseHandler(boolean isShowDialogFlag)
    {
        super(isShowDialogFlag);
    }
    
    @Override
    public void onSuccessTrans(T responseModelVO)
    {
        // Base success handling runs before the save, and it runs even when the reply then turns
        // out to be incomplete.
        super.onSuccessTrans(responseModelVO);
        
        //返回数据有效，保存
        if (null != responseModelVO.getPPIn() && null != responseModelVO.getPPOu()
                && null != responseModelVO.getIPIn()
                && null != responseModelVO.getIPOu())
        {
            // Reached only when PPIn, PPOu, IPIn and IPOu are all non-null. An empty string still
            // passes, because only null is tested.
            EMMConfigData objEMMConfigData = new EMMConfigData();
            // IP and port come from this handler's own fields rather than from the reply, so the
            // saved record pairs the paths with the server this handler was set up for. If the
            // setters were never called, both are stored as null.
            objEMMConfigData.setConfigServerIp(configServerIp);
            objEMMConfigData.setConfigServerPort(configServerPort);
            objEMMConfigData.setPPIn(responseModelVO.getPPIn());
            objEMMConfigData.setPPOu(responseModelVO.getPPOu());
            objEMMConfigData.setIPIn(responseModelVO.getIPIn());
            objEMMConfigData.setIPOu(responseModelVO.getIPOu());
            // The save result is only logged; the code that issued the request never learns
            // whether the file was written.
            boolean saveResult = emmConfigManager.saveEMMConfigDataToFile(objEMMConfigData);
            
            if (saveResult)
            {
                Log.i(TAG, "saveEMMConfigDataToFile sucess");
            }else
            {
                Log.i(TAG, "saveEMMConfigDataToFile fail");
            }
        }
        else
        {
            // One null path is enough to skip saving. For example, PPIn, PPOu and IPIn set but
            // IPOu null ends here with only a warning.
            Log.w(TAG, "invalid EMMConfigHttpResponse!");
        }
    }
    
    /**
     * 重写此方法，屏蔽弹出对话框
     */
    @Override
    public void onPopUpErrorDialog(String strTitle, String strCode, String strMsg)
    {
        // The base dialog is replaced by a fixed log text, so this hook shows no dialog even when
        // the handler was built with isShowDialogFlag true. The title, code and message are not
        // written to the log.
        Log.w(TAG, "onPopUpErrorDialog strMsg");
    }
    
    public EMMConfigManager getEmmConfigManager()
    {
        return emmConfigManager;
    }
    
    public void setEmmConfigManager(EMMConfigManager emmConfigManager)
    {
        this.emmConfigManager = emmConfigManager;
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
    
}
