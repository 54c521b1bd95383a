/*
 * Static helpers for push handling: reading manifest meta-data, checking whether the app's main,
 * login or detail screens are running, and turning a push payload into a Bundle. getBundleData
 * turns a payload string into a Bundle with "cmdtype" and "cmdkeys". saveIsPush copies those into
 * CMGetNewContent, and HandleCommand passes the bundle to TransitionActivity. The remaining
 * methods flatten survey, exam and Q&A list items into Bundles, and rebuild a survey item from
 * one.
 */
package com.soldenor.mlplayer.phone;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.utils.LogUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils函数类
 */
public class PushMessageUtils
{
	/**
	 * Class names matched by isAppRun against the top and base activities of running tasks.
	 */
	public final static String PAGNAME = "com.soldenor.mlplayer.CMMainUI";
	public final static String PAGNAME_D = "com.soldenor.mlplayer.phone.DetailActivity";
	
	/** * 获取application中指定的meta-data */
	public static String getMetaValue(Context context, String metaKey)
	{
		// The result stays null for null arguments, an unknown package, missing meta-data or an
		// absent key.
		Bundle metaData = null;
		String apiKey = null;
		if (context == null || metaKey == null)
			return null;
		try
		{
			ApplicationInfo ai = context
					.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			if (null != ai)
				metaData = ai.metaData;
			if (null != metaData)
				apiKey = metaData.getString(metaKey);
		} catch (PackageManager.NameNotFoundException e)
		{
		}
		return apiKey;
	}

	public static boolean isAppRun(Context context)
	{
		ActivityManager am = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Scans at most 100 tasks; a match on any listed activity as either top or base counts as
		// running.
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(100);

		for (ActivityManager.RunningTaskInfo ti : list)
		{
			if (ti.topActivity.getClassName().equals(PAGNAME) ||
					ti.topActivity.getClassName().equals("com.soldenor.mlplayer.CMLoginUI") ||
					ti.baseActivity.getClassName().equals("com.soldenor.mlplayer.CMLoginUI") ||
					ti.baseActivity.getClassName().equals(PAGNAME) ||
					ti.topActivity.getClassName().equals(PAGNAME_D) ||
					ti.baseActivity.getClassName().equals(PAGNAME_D)
					)
			{
				LogUtils.d("PushMessageUtils", "Runing:" + ti.baseActivity.getClassName());
				LogUtils.d("PushMessageUtils", "Runing:" + ti.topActivity.getClassName());
				// Both class names are logged before returning for the first matching task.
				return true;
			}
		}
		return false;
	}

	/**
	 * 得到Message中的Bundle
	 */
	public static Bundle getBundleData(String msg)
	{
		Bundle bundle = new Bundle();
		if (msg != null)
		{
			JSONObject jsonObject;
			try
			{
				// If "cmdkeys" is missing after "cmdtype" was read, the exception is caught and
				// the bundle keeps only cmdtype; a null or malformed msg yields an empty bundle.
				jsonObject = new JSONObject(msg);
				bundle.putString("cmdtype", jsonObject.getString("cmdtype"));
				bundle.putString("cmdkeys", jsonObject.getString("cmdkeys"));
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
		return bundle;
	}

	/**
	 * 保存用户登录返回的用户id
	 */
	public static void saveParams(String content, Context context)
	{
		String user_id = "";
		try
		{
			// Expects content shaped like {"response_params":{"user_id":...}}; on any parse
			// failure the empty default is still written.
			user_id = new JSONObject(content).getJSONObject("response_params")
					.getString("user_id");
		} catch (JSONException e)
		{
			e.printStackTrace();
		}

		SharedPreferences sp = PreferenceManager
				.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("user_id", user_id);
		// commit writes synchronously, so the value is stored before the method returns.
		editor.commit();
	}

	/**
	 * Copies the push flag and the bundle's cmdtype and cmdkeys into the CMGetNewContent
	 * singleton, with cmdkeys stored as the command id; the bundle must not be null.
	 */
	public static void saveIsPush(boolean isPush , Bundle bundle){
		CMGetNewContent.GetInstance().Set_isPush(isPush);
		CMGetNewContent.GetInstance().Set_cmdtype(bundle.getString("cmdtype"));
		CMGetNewContent.GetInstance().Set_cmdID(bundle.getString("cmdkeys"));
	}
	
	public static void HandleCommand(Bundle bundle , Context context)
	{
		if(bundle == null || context == null)
			return;
		String typeValue = bundle.getString("cmdtype");
		// Nothing is launched when cmdtype is absent or empty.
		if(typeValue != null && !typeValue.equals("")) {
			Intent intent = new Intent();
			//在TransitionActivity里面取bundle
			intent.setClass(context, TransitionActivity.class);
			// Needed because the context may not be an Activity, and starting an activity from a
			// non-Activity context requires a new task.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("bundle", bundle);
			
			context.startActivity(intent);
		}
	}
	
	public static Bundle TSurveyListItemToBundle(TSurveyListItem lineItem){
		Bundle b = new Bundle();
		b.putBoolean("isPush", true);
		b.putInt("type", 1);//1调查问卷，3考试
		b.putString("id", lineItem.GetID());
		b.putString("title", lineItem.GetTitle());
		b.putString("desc", lineItem.GetDesc());
		b.putString("date", lineItem.GetExpiredate());
		// Survey fields with no source value are filled with fixed defaults: empty strings, zeros
		// and false.
		b.putString("category", "");
		b.putInt("vitecount",lineItem.GetInvitecount());
		b.putInt("completecount",lineItem.GetCompletecount());
		b.putInt("questioncount",0);
		b.putInt("time",0);
		b.putString("fullmark","0");
		b.putInt("passmark",0);
		b.putBoolean("iscomplete",false);
		b.putString("url","");
		return b;
	}
	
	/**
	 * Reads back only the six keys the survey bundle carries values for; missing int keys come
	 * back as 0 and missing strings as null.
	 */
	public static TSurveyListItem BundleToTSurveyListItem(Bundle b){
		TSurveyListItem lineItem = new TSurveyListItem();
		
		lineItem.SetID(b.getString("id"));
		lineItem.SetTitle(b.getString("title"));
		lineItem.SetDesc(b.getString("desc"));
		lineItem.SetExpiredate(b.getString("date"));
		lineItem.SetInvitecount(b.getInt("vitecount"));
		lineItem.SetCompletecount(b.getInt("completecount"));
		return lineItem;
	}
	
	public static Bundle TExamListItemToBundle(TExamListItem lineItem){
		Bundle b = new Bundle();
		b.putBoolean("isPush", true);
		b.putInt("type", 3);//1调查问卷，3考试
		b.putString("id", lineItem.GetID());
		b.putString("title", lineItem.GetTitle());
		b.putString("desc", lineItem.GetDesc());
		b.putString("date", lineItem.GetPubdate());
		b.putString("category", lineItem.GetCategory());
		// The exam's user-completed count goes under "vitecount" and its required count under
		// "completecount", the same keys the survey bundle uses for invite and complete counts.
		b.putInt("vitecount",lineItem.GetUsercompletecount());
		b.putInt("completecount",lineItem.GetRequirecount());
		b.putInt("questioncount",lineItem.GetQuestioncount());
		b.putInt("time",lineItem.GetDuration());
		b.putString("fullmark",lineItem.GetFullmark());
		b.putInt("passmark",lineItem.GetPassmark());
		b.putBoolean("iscomplete",lineItem.GetIsComplete());
		b.putString("url",lineItem.GetRankurl());
		return b;
	}
	
	/**
	 * Unlike the survey and exam bundles, the Q&A fields are nested in an inner bundle under the
	 * key "bundle", with only isPush at the top level.
	 */
	public static Bundle TQaListItemToBundle(TQAItem lineItem){
		Bundle b = new Bundle();
		b.putBoolean("isPush", true);	
		//问答数据放入内层bundle
		Bundle bd = new Bundle();
		bd.putString("qaimage" , lineItem.GetThumburl()); //缩略图
		bd.putString("qaimagetwo" ,lineItem.GetPic_url()); //图片
		bd.putString("questionid" ,lineItem.GetID()); //QID（问题id）
		bd.putString("questioner", lineItem.GetQuestioner_username());
		bd.putString("icon" , lineItem.GetQuestioner_icon()); //用户头像
		bd.putString("name" ,lineItem.GetQuestioner_fullname()); //用户姓名
		bd.putString("question" ,lineItem.GetQuestion()); //问题题目
		bd.putInt("pv" ,lineItem.GetPV()); //浏览数
		bd.putInt("count" ,lineItem.GetAnswercount()); //答复数
		bd.putInt("value" ,lineItem.GetValue());
		bd.putString("pubdate" ,lineItem.GetPubdate()); //时间
		bd.putInt("attention" ,lineItem.GetAttention());
		bd.putString("category" ,lineItem.GetQcategorytitle()); //分类
		b.putBundle("bundle", bd);
		return b;
	}
}
