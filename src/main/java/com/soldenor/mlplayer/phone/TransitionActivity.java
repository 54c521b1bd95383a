/*
 * Routes a push-notification payload to the screen it refers to. actionStart wraps a Bundle in an
 * intent. onCreate reads the "cmdtype" and "cmdkeys" strings from it and takes one of three paths:
 * open a detail screen at once, reset category data and restart login, or ask the shared
 * CMGetNewContent instance for the content and show a wait indicator. The fetch result comes back
 * through OnUpdateDataFinish, which calls UISwitch to open the first fetched item. Most paths end
 * by finishing this activity without animation, so it acts as a short hop between the notification
 * and the target screen.
 */
package com.soldenor.mlplayer.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.CMBackService;
import com.soldenor.mlplayer.CMGlobal;
import com.soldenor.mlplayer.CMLoginUI;
import com.soldenor.mlplayer.CMQDetailFragment;
import com.soldenor.mlplayer.CMSurveyMedelFragment;
import com.soldenor.mlplayer.CMWorkingFragment;
import com.soldenor.mlplayer.business.CMExamList;
import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TMyTrainItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.business.TTrainApplyItem;
import com.soldenor.mlplayer.business.TTrainSignInItem;
import com.soldenor.mlplayer.train.CMApplyInfoFragment;
import com.soldenor.mlplayer.train.CMMyTrainTabStripFragment;
import com.soldenor.mlplayer.train.CMSignInfoFragment;
import com.soldenor.mlplayer.utils.LogUtils;

/**
 * 透传消息通知
 */
public class TransitionActivity extends BaseActivity implements IMCommon.IMUpdateDataListener {
    /**
     * Payload taken from the launching intent in onCreate; UISwitch reads "cmdtype" from it again
     * after the fetch, so it must stay set while the activity lives.
     */
    private Bundle bundle = null;

    /**
     * Does nothing when either argument is null. FLAG_ACTIVITY_NEW_TASK lets this start from a
     * context that is not an activity, which Android requires for startActivity in that case.
     */
    public static void actionStart(Context context, Bundle data) {
        if (data == null || context == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, TransitionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The key "bundle" must match the one onCreate reads with getBundleExtra.
        intent.putExtra("bundle", data);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtils.d("TransitionActivity", "onCreate..");
        bundle = this.getIntent().getBundleExtra("bundle");

        String szCmdType = bundle.getString("cmdtype");
        String cmdId = bundle.getString("cmdkeys");
        // Both values are required; TextUtils.isEmpty treats null as empty, so a missing or blank
        // type or key shows a toast and closes before any listener is registered.
        if (TextUtils.isEmpty(cmdId) || TextUtils.isEmpty(szCmdType)) {
            Toast.makeText(this, "推送消息为空", Toast.LENGTH_SHORT).show();
            LogUtils.d("TransitionActivity", "No msg finish..");
            finish();
            return;
        }
        LogUtils.d("TransitionActivity", "GetNewContent start..");
        CMGetNewContent getNew = CMGetNewContent.GetInstance();
        // The listener is registered before the fetch is started so that OnUpdateDataFinish
        // receives the result; it is set even for the branches below that do not fetch.
        getNew.SetListener(this);

        // 以下几类消息不走获取内容的接口
        if (szCmdType.contains("position_course")) {
            // The type is matched with contains, so the first matching keyword wins. For example,
            // a type containing both "signin" and "apply" opens the sign-in screen.
            BaseFragment frag = CMWorkingFragment.newInstance(this.getString(R.string.mywork));
            this.PushFragmentToDetails(frag);
        } else if (szCmdType.contains("signin")) {
            // Here the push key itself is used as the id with second argument 1, whereas UISwitch
            // passes the fetched item's id with 0.
            BaseFragment frag = CMSignInfoFragment.newInstance(cmdId, 1, -1);
            this.PushFragmentToDetails(frag);
        } else if (szCmdType.contains("apply")) {
            BaseFragment frag = CMApplyInfoFragment.newInstance(cmdId, 1, -1);
            this.PushFragmentToDetails(frag);
        } else if (szCmdType.contains("trainclass")) {
            BaseFragment frag = CMMyTrainTabStripFragment.newInstance(cmdId, 1, false);
            this.PushFragmentToDetails(frag);
        } else if (szCmdType.contains("item_category")) {
            // 目录更新：清空本地 update_date字段，停止后台服务，重启login页
            SharedPreferences spf = getSharedPreferences("cat_info", Activity.MODE_PRIVATE);
            // commit writes synchronously, so the cleared update_date is stored before the service
            // is stopped and the login screen started.
            spf.edit().putString("update_date", "").commit();

            Intent service_intent = new Intent();
            service_intent.setClass(this, CMBackService.class);
            this.stopService(service_intent);

            Intent intent = new Intent();
            intent.setClass(this, CMLoginUI.class);
            // With CLEAR_TOP, if the login activity is already in the task, the activities above
            // it are closed and it comes to the front. This branch does not call finish itself.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        } else {
            // Starts the fetch; its outcome is handled in OnUpdateDataFinish, which then clears
            // the wait shown below.
            getNew.GetNewContent(cmdId, szCmdType);

            // A full-screen white view gives the activity something to show behind the wait
            // indicator while the fetch runs.
            LinearLayout mContentView = new LinearLayout(this);
            mContentView.setBackgroundColor(Color.WHITE);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            this.addContentView(mContentView, layoutParams);
            CMGlobal.getInstance().Wait(this);
        }
    }

    @Override
    public void OnUpdateDataProgress(int nPercent) {
    }

    @Override
    public void OnUpdateDataFinish(int Result) {
        // The wait indicator is dismissed first so that it is cleared on every outcome.
        CMGlobal.getInstance().CancelWait();
        // Examples: Result 0 with 1 item calls UISwitch. Result 0 with 0 items shows a toast and
        // finishes. A non-zero Result with items finishes without a toast.
        if (Result == 0 && CMGetNewContent.GetInstance().GetItemCount() > 0) {
            UISwitch();
        } else {
            if (CMGetNewContent.GetInstance().GetItemCount() == 0) {
                Toast.makeText(this, getString(R.string.getpushmessagerror), Toast.LENGTH_SHORT).show();
            }
            finish();
        }
    }

    /**
     * Reads the item at index 0 from the fetched content into an object of the type the command
     * names, then opens its screen. Keywords are tested in order with contains, so "course" is
     * checked before all others. In the apply, signin and trainclass branches, a failed read or a
     * null or empty id calls pushFail. The other branches check only for an empty id after a
     * successful read.
     */
    public void UISwitch() {
        String szCmdType = bundle.getString("cmdtype");
        int index = 0;
        CMGetNewContent getNew = CMGetNewContent.GetInstance();
        // "position_course" also contains "course", but onCreate handles it directly, so it never
        // reaches here.
        if (szCmdType.contains("course")) {
            TBrowserItem browseritem = new TClassItem();
            // A TClassItem is filled through the TBrowserItem interface, and only items whose
            // model is 0 are navigated to.
            if (getNew.GetBrowserItem(index, browseritem)
                    && browseritem.GetModel() == 0) {
                if (browseritem.GetID().equals("")) {
                    Toast.makeText(this, getString(R.string.getpushmessagerror), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // NavgateItem opens the item itself rather than going through
                // PushFragmentToDetails, so this activity is closed explicitly right after.
                CMGlobal.getInstance().NavgateItem(this, browseritem, -1);
                this.disappearJumpEffect();
            }
        } else if (szCmdType.contains("news")) {
            TBrowserItem browserItem = new TBrowserItem();
            if (getNew.GetBrowserItem(index, browserItem)) {

                if (browserItem.GetID().equals("")) {
                    Toast.makeText(this, getString(R.string.getpushmessagerror), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                CMGlobal.getInstance().NavgateItem(this, browserItem, -1);
                this.disappearJumpEffect();

            }
        } else if (szCmdType.contains("exam")) {
            TExamListItem exitem = new TExamListItem();
            if (getNew.GetExamItem(index, exitem)) {
                if (exitem.GetID().equals("")) {
                    Toast.makeText(this, getString(R.string.getpushmessagerror), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                // The exam item and a new CMExamList are stored in the shared exam UI data before
                // the fragment is created.
                CMGlobal.getInstance().mExamExeciseUIData.examitem = exitem;
                CMGlobal.getInstance().mExamExeciseUIData.examelist = new CMExamList();
                Bundle bd = PushMessageUtils.TExamListItemToBundle(exitem);
                // The fragment opens only when the converted bundle marks the item as a push item.
                // Its id comes from the bundle rather than from exitem.
                if (bd.getBoolean("isPush") == true) {
                    CMGlobal.getInstance().mExamExeciseUIData.examitem = exitem;
                    BaseFragment frag = CMSurveyMedelFragment.newInstance(0, 3, bd.getString("id"),
                            null, false);
                    this.PushFragmentToDetails(frag);
                }
            }
        } else if (szCmdType.contains("survey")) {
            TSurveyListItem surveyItem = new TSurveyListItem();
            if (getNew.GetSurveyItem(index, surveyItem)) {
                if (surveyItem.GetID().equals("")) {
                    Toast.makeText(this, getString(R.string.getpushmessagerror), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                Bundle bd = PushMessageUtils.TSurveyListItemToBundle(surveyItem);
                if (bd.getBoolean("isPush") == true) {
                    // The survey is converted to a Bundle and back. The rebuilt copy, not
                    // surveyItem, is stored globally and supplies the fragment's id.
                    TSurveyListItem sur = PushMessageUtils.BundleToTSurveyListItem(bd);
                    CMGlobal.getInstance().mExamExeciseUIData.surveyitem = sur;

                    BaseFragment frag = CMSurveyMedelFragment.newInstance(
                            0, 1, sur.GetID(), null, false);
                    this.PushFragmentToDetails(frag);
                }
            }
        } else if (szCmdType.contains("qa")) {
            TQAItem qaItem = new TQAItem();
            if (getNew.GetQuestionItem(index, qaItem)) {
                if (qaItem.GetID().equals("")) {
                    Toast.makeText(this, getString(R.string.getpushmessagerror), Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                Bundle bd = PushMessageUtils.TQaListItemToBundle(qaItem);
                if (bd.getBoolean("isPush") == true) {
                    // The user's info data is refreshed before the question detail screen opens.
                    CMMyInfo.GetInstance().UpdateData();
                    BaseFragment frag = CMQDetailFragment.newInstance(qaItem.GetID());
                    this.PushFragmentToDetails(frag);
                }
            }
        } else if (szCmdType.contains("apply")) {
            TTrainApplyItem applyItem = new TTrainApplyItem();
            if (getNew.GetApplyItem(index, applyItem)) {
                // Unlike the branches above, these branches also treat a null id as a failure.
                if (applyItem.GetID() != null && !applyItem.GetID().equals("")) {
                    CMGlobal.getInstance().mTrainUIData.applyItem = applyItem;
                    BaseFragment f = CMApplyInfoFragment.newInstance(applyItem.GetID(), 0, -1);
                    this.PushFragmentToDetails(f);
                } else {
                    pushFail();
                }
            } else {
                pushFail();
            }

        } else if (szCmdType.contains("signin")) {
            TTrainSignInItem signinItem = new TTrainSignInItem();
            if (getNew.GetSignInItem(index, signinItem)) {
                if (signinItem.GetID() != null && !signinItem.GetID().equals("")) {
                    CMGlobal.getInstance().mTrainUIData.signinItem = signinItem;
                    BaseFragment f = CMSignInfoFragment.newInstance(signinItem.GetID(), 0, -1);
                    this.PushFragmentToDetails(f);
                } else {
                    pushFail();
                }
            } else {
                pushFail();
            }

        } else if (szCmdType.contains("trainclass")) {
            TMyTrainItem mytrainItem = new TMyTrainItem();
            if (getNew.GetMyTrainItem(index, mytrainItem)) {
                if (mytrainItem.GetID() != null && !mytrainItem.GetID().equals("")) {
                    CMGlobal.getInstance().mTrainUIData.mytrainItem = mytrainItem;
                    BaseFragment f = CMMyTrainTabStripFragment.newInstance(mytrainItem.GetID(), 0, false);
                    this.PushFragmentToDetails(f);
                } else {
                    pushFail();
                }
            } else {
                pushFail();
            }
        }
    }

    /**
     * Shows the same error toast used by the inline checks and closes the activity.
     */
    public void pushFail() {
        Toast.makeText(this, getString(R.string.getpushmessagerror), Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void PushFragmentToDetails(BaseFragment fragemnt) {
        Intent gotoDetailIntent = new Intent();
        gotoDetailIntent.setClass(this, DetailActivity.class);
        gotoDetailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        gotoDetailIntent.putExtra("hash", fragemnt.hashCode());
        CMGlobal.getInstance().mDetailFragment = fragemnt;
        startActivity(gotoDetailIntent);
        disappearJumpEffect();
    }

    /**
     * overridePendingTransition(0, 0) right after finish suppresses the closing animation, so the
     * hop through this activity is not visible.
     */
    public void disappearJumpEffect() {
        finish();
        overridePendingTransition(0, 0);
    }

}
