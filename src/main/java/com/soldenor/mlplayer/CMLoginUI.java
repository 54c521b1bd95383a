/*
 * Runs the login screen: it restores the enterprise id, user name and password from CMSettings and
 * lets the user start a login in one of two ways. The login button first tries an SSO
 * user-and-password login through SSOAuthLoginManager. The keyboard submit action skips SSO and
 * goes straight to loading. Both paths, and the fallback after an SSO failure, write credentials
 * or SSO token data into the shared CMGlobal.mLoginUIData and then launch CMLoadingUI with request
 * code 1. When that returns OK, the user is marked as logged in, and control either goes back to
 * the caller or moves on to the advert or main screen.
 */
package com.soldenor.mlplayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.android.pushclient.PushManager;
import cn.com.talletia.android.securityauth.interfaces.SSOAuthLoginCallBack;
import cn.com.talletia.android.securityauth.manager.SSOAuthLoginManager;
import cn.com.talletia.android.securityauth.manager.SSOAuthManager;
import cn.com.talletia.android.securityauth.model.SSOAppToAppData;
import cn.com.talletia.android.securityauth.model.SSOAuthResultData;
import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMEnterpriseInfo;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMLogin;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.phone.DetailActivity;
import com.soldenor.mlplayer.utils.ScreenManager;

public class CMLoginUI extends BaseActivity implements IMCommon.IMLoginListener {
    private EditText mEditEid = null;
    private EditText mEditUsername = null;
    private EditText mEditPassword = null;
    private Button mBtnLogin = null;
    private View.OnClickListener mLoginListener;

    private CMLogin mLogin = null;
    /**
     * Set in onResume from the launching intent's "appToAppData" extra, and handed to each
     * SSOAuthLoginManager built in doLogin.
     */
    SSOAppToAppData appToAppData;
    /**
     * Comes from the "we_login" extra. When true, a successful load ends this screen with
     * RESULT_OK instead of opening the advert or main screen.
     */
    private boolean isWeAuth = false;
    /**
     * Set to true only in the SSO failure fallback and reset to false on SSO success. StartLoading
     * forwards its current value to CMLoadingUI.
     */
    private boolean isSingleLoginFail = false;

	@Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.ui_login);

        // When the launch intent carries the brought-to-front flag, the activity finishes at once
        // and none of the views below are wired up.
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            finish();
        } else {
            Bundle bd = getIntent().getExtras();
            if (bd != null) {
                // Launching this screen with "exitflag" set to true closes it straight away.
                if (bd.getBoolean("exitflag", false)) {
                    finish();
                    return;
                }
                isWeAuth = bd.getBoolean("we_login", false);
            }

            Button passButton = (Button) findViewById(R.id.password);
            Button serviceButton = (Button) findViewById(R.id.service);
            passButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {

                    // The fragment object is handed over through the global mDetailFragment slot;
                    // the intent carries only its hashCode under "hash".
                    CMFindPasswordFragment fragment = CMFindPasswordFragment.newInstance();

                    Intent intent = new Intent();

                    intent.setClass(CMLoginUI.this, DetailActivity.class);
                    intent.putExtra("hash", fragment.hashCode());
                    CMGlobal.getInstance().mDetailFragment = fragment;
                    startActivity(intent);
                }
            });

            serviceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View paramView) {
                    CMServiceAndSupportFragment fragment = CMServiceAndSupportFragment.newInstance();
                    Intent intent = new Intent();
                    intent.setClass(CMLoginUI.this, DetailActivity.class);
                    intent.putExtra("hash", fragment.hashCode());
                    CMGlobal.getInstance().mDetailFragment = fragment;
                    startActivity(intent);
                }
            });


            CMGlobal gl = CMGlobal.getInstance();

            mEditEid = (EditText) findViewById(R.id.EditEid);
            mEditUsername = (EditText) findViewById(R.id.EditUsername);
            mEditPassword = (EditText) findViewById(R.id.EditPassword);
            mEditPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Reacts to the SEND or DONE IME actions, or to a hardware Enter key-down.
                    // Returning true consumes the event, and any other action returns false so the
                    // default handling still runs.
                    if (actionId == EditorInfo.IME_ACTION_SEND
                            || actionId == EditorInfo.IME_ACTION_DONE
                            || (event != null && KeyEvent.KEYCODE_ENTER == event.getKeyCode() && event
                                    .getAction() == KeyEvent.ACTION_DOWN)) {
                        // This keyboard path needs all three fields to be non-empty, and it calls
                        // StartLoading directly without trying SSO.
                        if (1 > mEditEid.getText().toString().length()
                                || 1 > mEditUsername.getText().toString().length()
                                || 1 > mEditPassword.getText().toString().length()) {
                            Toast.makeText(CMLoginUI.this, getText(R.string.userorpassempty).toString(),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            StartLoading(true);
                        }

                        return true;
                    }
                    return false;
                }
            });
            mLoginListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The button path checks only the user name and password, not the enterprise
                    // id, and logs in through SSO via doLogin.
                    if (0 == mEditUsername.getText().toString().length()
                            || 0 == mEditPassword.getText().toString().length()) {
                        Toast.makeText(CMLoginUI.this, getText(R.string.userorpassempty).toString(),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        doLogin(mEditUsername.getText().toString(), mEditPassword.getText().toString());
                    }
                }
            };
            mBtnLogin = (Button) findViewById(R.id.BtnLogin);
            mBtnLogin.setOnClickListener(mLoginListener);
            // 获取收藏信息
            CMFavorites.GetInstance();

            // After a logout, the saved password is not filled back in, so the user has to type it
            // again; otherwise all three saved values are restored.
            if (!gl.mLoginUIData.mLogout) {
                mEditEid.setText(CMSettings.GetInstance().GetCustomer());
                mEditUsername.setText(CMSettings.GetInstance().GetUserName());
                mEditPassword.setText(CMSettings.GetInstance().GetUserPass());
            } else {
                mEditEid.setText(CMSettings.GetInstance().GetCustomer());
                mEditUsername.setText(CMSettings.GetInstance().GetUserName());
                mEditPassword.setText("");
            }
            if (mLogin == null) {
                mLogin = new CMLogin(this);
            }
            // The enterprise info request uses the id taken from settings, because it runs before
            // the enterpriseId property override below.
            CMEnterpriseInfo item = new CMEnterpriseInfo();
            item.SetID(mEditEid.getText().toString());
            mLogin.GetEnterpriseInfo(item);

            // A non-empty enterpriseId property replaces the shown id and hides the field;
            // StartLogin applies the same override.
            String enterpriseId = gl.readPropertiesURL("enterpriseId");
            if (null != enterpriseId && enterpriseId.length() > 0) {
                mEditEid.setText(enterpriseId);
                mEditEid.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour by popping every activity held by ScreenManager.
        ScreenManager.getScreenManager().popAllActivity();
    }

    protected void doLogin(String strAcc, String strPsw) {

        SSOAuthLoginCallBack authLoginCallBack = new SSOAuthLoginCallBack() {

            @Override
            public void onLoginSuccess() {//虽然是单点登录，但是和用户名密码登录是一样的 回掉接口统一，所以在单点登录 成功失败 登陆成功使用用户名密码登录 也走该接口。
                Log.d("CMLoginUI", "Single login by pwd success..");

                // Reads the token data the SSO manager has stored, then compares the platform UID
                // with the one saved in the "LTAQ" preferences.
                SSOAuthManager ssoManager = CMGlobal.getSSOAuthManagerInstant(CMLoginUI.this);

                SSOAuthResultData ssoAuthResultData = ssoManager.readAuthData();
                SharedPreferences mySharedPreferences = getSharedPreferences("LTAQ",
                        MODE_PRIVATE);
                String uidStr = mySharedPreferences.getString("UID", "");
                boolean isSwitchUser = true;
                String userId = ssoAuthResultData.getUserId();
                String token = ssoAuthResultData.getToken();
                String cryptoPassword = ssoAuthResultData.getCryptoPassword();
                String timestamp = ssoAuthResultData.getTimestamp();
                // 移动身份认证平台生成的唯一id ，需要记录保存，用于判断用户是否发生切换。
                String UID = ssoManager.getUserInfo().getUID();

                // isSwitchUser stays true when no UID was saved before or when the saved UID
                // differs from the current one.
                if (!TextUtils.isEmpty(uidStr) && uidStr.equals(ssoManager.getUserInfo().getUID())) {
                    isSwitchUser = false;
                }

                // The current UID is saved before the login goes on, so the next comparison is
                // made against this user; commit writes it synchronously.
                SharedPreferences.Editor editor = mySharedPreferences.edit();
                editor.putString("UID", ssoManager.getUserInfo().getUID());
                editor.commit();
                isSingleLoginFail = false;
                // Arguments are matched by position: userId fills StartLogin's UID parameter, and
                // the platform UID fills loginname. As a result, mLoginUIData.mUID receives the
                // SSO user id and mUserName receives the platform UID.
                StartLogin(isSwitchUser, userId, token, cryptoPassword, timestamp, UID);
                // As after the launcher's SSO check: push messages for this user reach the app.
                PushManager.getInstance(CMLoginUI.this).register(UID);
            }

            @Override
            public void onLoginFail(String strCode, String strMsg) {
                Log.d("CMloginUI", "单点登录失败，错误信息：" + strMsg + "    错误码：" + strCode);
                // When SSO fails, the code falls back to the local login through CMLoadingUI with
                // isSingleLoginFail set to true, provided both fields are filled.
                if (0 == mEditUsername.getText().toString().length()
                        || 0 == mEditPassword.getText().toString().length()) {
                    Toast.makeText(CMLoginUI.this, getText(R.string.userorpassempty).toString(),
                            Toast.LENGTH_SHORT).show();
                } else {
                    isSingleLoginFail = true;
                    StartLoading(true);
                }
            }

            @Override
            public void onMOANotInstalled() {
            }

            @Override
            public void onHttpError(String strCode, String strMsg) {
                // A network error shows only a toast: it starts no fallback and leaves
                // isSingleLoginFail unchanged.
                Toast.makeText(getApplicationContext(), "登陆网络错误", Toast.LENGTH_LONG).show();
            }
        };

        SSOAuthLoginManager authLoginManager;
        // A new manager is built for each attempt with the appToAppData from the last onResume and
        // a fixed app code. It is configured from map_sso_config before the request is sent.
        authLoginManager = new SSOAuthLoginManager(CMLoginUI.this,
                appToAppData, "A00202", authLoginCallBack);
        authLoginManager.config(R.xml.map_sso_config);
        authLoginManager.loginByUserAndPsw(strAcc, strPsw);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume; it stays null when the launching intent has no such extra.
        appToAppData = getIntent().getParcelableExtra("appToAppData");
        if (appToAppData != null) {
            Log.d("CMLoginUI", "appToAppData---->" + appToAppData.toString());
        }

    }
	
	/**
	 * Copies the typed eid, user name and password into the shared login data and starts
	 * CMLoadingUI under request code 1, passing isLogin and the current isSingleLoginFail.
	 */
	private void StartLoading(boolean isLogin){
	    CMGlobal gl = CMGlobal.getInstance();

        gl.mLoginUIData.mEid = mEditEid.getText().toString();
        gl.mLoginUIData.mUserName = mEditUsername.getText().toString();
        gl.mLoginUIData.mPassWord = mEditPassword.getText().toString();

        Intent result = new Intent();
        result.putExtra("isLogin", isLogin);
        result.putExtra("isSingleLoginFail", isSingleLoginFail);
        result.setClass(this, CMLoadingUI.class);
        startActivityForResult(result, 1);
	}

    /**
     * The eid comes from settings unless the enterpriseId property is set. The password is cleared
     * and the SSO token fields are passed on instead, and no isSingleLoginFail extra is sent.
     */
    private void StartLogin(boolean isSwitchUser, String UID, String token, String cryptoPassword, String timestamp,
                            String loginname) {
        String eid = CMSettings.GetInstance().GetCustomer();
        String enterpriseId = CMGlobal.getInstance().readPropertiesURL("enterpriseId");
        if (!TextUtils.isEmpty(enterpriseId)) {
            eid = enterpriseId;
        }
        CMGlobal gl = CMGlobal.getInstance();

        gl.mLoginUIData.mEid = eid;
        gl.mLoginUIData.mUserName = loginname;
        gl.mLoginUIData.mPassWord = "";

        gl.mLoginUIData.mUID = UID;
        gl.mLoginUIData.mToken = token;
        gl.mLoginUIData.mCryptoPassword = cryptoPassword;
        gl.mLoginUIData.mtimestamp = timestamp;

        Intent result = new Intent();
        result.putExtra("isLogin", true);
        result.setClass(this, CMLoadingUI.class);
        startActivityForResult(result, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful result for request code 1 is acted on; the result of request code 2 is
        // ignored here.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            Intent result = new Intent();

            CMGlobal gl = CMGlobal.getInstance();
            gl.mLoginUIData.mblogin = true;
            gl.mLoginUIData.mLogout = false;

            if (isWeAuth) {
                setResult(RESULT_OK);
                finish();
            } else {
                // A non-null result intent leads to CMAdvertUI with its "advert_image" value; a
                // null one goes straight to CMMainUI.
                if (null != data) {
                    String imageUrl = data.getStringExtra("advert_image");
                    result.putExtra("advert_image", imageUrl);
                    result.setClass(this, CMAdvertUI.class);
                } else {
                    result.setClass(this, CMMainUI.class);
                }

                startActivityForResult(result, 2);
            }

        }
    }

    @Override
    public void OnLogin(int Result, int HasNewVersion) {
    }

}
