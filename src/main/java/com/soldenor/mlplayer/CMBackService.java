/*
 * Runs in the background and feeds a rotating notification from CMGetNewContent. A start with no
 * extras schedules an hourly content Update and a 15-second task that shows the next item in one
 * notification. Tapping that notification restarts this service with the item's index, and
 * HandleCommand opens the matching screen by item type. onDestroy cancels both timers and removes
 * the notification.
 */
package com.soldenor.mlplayer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGetNewContent;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TExamListItem;
import com.soldenor.mlplayer.business.TExerciseListItem;
import com.soldenor.mlplayer.business.TNewContentItem;
import com.soldenor.mlplayer.business.TSurveyListItem;
import com.soldenor.mlplayer.phone.DetailActivity;

import java.util.Timer;
import java.util.TimerTask;

// / Android 后台运行的服务：周期性获取新内容并在通知栏轮流显示
public class CMBackService extends Service {

	/**
	 * Not read in the code here; the index extra uses cIndex.
	 */
	public static final String cExtra = "CMGetNewContent";
	public static final String cIndex = "index";
	private static final long UPDATE_INTERVAL = 1000 * 60 * 60; // 60 minutes
																// //1小时  获取数据间隔

	private static final long SHOW_INTERVAL = 1000 * 15;// 15秒
	/**
	 * Runs the hourly Update task; its thread is separate from mTimer2, so a slow update does not
	 * delay the notifications.
	 */
	private Timer mTimer = new Timer();
	/**
	 * Rotates the notification every SHOW_INTERVAL.
	 */
	private Timer mTimer2 = new Timer();

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is used only through start requests.
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		HandleCommand(intent);
	}

	@Override
	public void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		if (mTimer2 != null) {
			mTimer2.cancel();
			mTimer2 = null;
		}
		NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Uses the same id as notify in setNotification, so the one rotating notification is
		// removed.
		notiManager.cancel(R.string.app_name);

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		HandleCommand(intent);

		// START_STICKY has the system restart the service after it is killed, possibly with a null
		// intent, which HandleCommand ignores.
		return START_STICKY;
	}

	// ////////////////////////////////////////////////////////////////////
	void HandleCommand(Intent intent) {
		if (intent != null) {
			Bundle extra = intent.getExtras();
			if (extra != null) {
				// 从通知栏点击回来
				int index = extra.getInt(cIndex);
				CMGetNewContent item = CMGetNewContent.GetInstance();
				// The item type picks the screen: 1 or 2 opens a browser item, 3 an exam, 4 an
				// exercise and 5 a survey. Any other value does nothing.
				int nIndex = item.GetItemType(index);
				switch (nIndex) {
				case 1:
				case 2: {
					TBrowserItem pItem = new TBrowserItem();
					if (item.GetBrowserItem(index, pItem) == true) {
						CMGlobal.getInstance().NavgateItem(this, pItem, -1);
					}
				}
					break;
				case 3: {
					boolean bComplete = false;
					TExamListItem pItem = new TExamListItem();
					if (item.GetExamItem(index, pItem) == true) {
						if (pItem.GetIsComplete() == false) {
                            bComplete = false;
                        }else {
                            bComplete = true;
                        }

                        // Opens mode 4 for an unfinished exam and mode 5 for a completed one.
                        int nType = 4;
                        if (bComplete) {
                            nType = 5;
                        }
						BaseFragment pFragment = CMExamExerciseFragment
								.newInstance(nType, pItem.GetID(),
										pItem.GetTitle(), 0, 0);
						PushFragmentToDetails(pFragment);
					}
				}
					break;
				case 4: {
					TExerciseListItem pItem = new TExerciseListItem();
					if (item.GetExerciseItem(index, pItem) == true) {
						BaseFragment pFragment = CMExamExerciseFragment
								.newInstance(1, pItem.GetID(),
										pItem.GetTitle(), 0, 0);
						PushFragmentToDetails(pFragment);
					}
				}
					break;
				case 5: {
					TSurveyListItem pItem = new TSurveyListItem();
					if (item.GetSurveyItem(index, pItem) == true) {
						BaseFragment pFragment = CMSurveyFragment.newInstance(
								pItem.GetID(), pItem.GetTitle());
						PushFragmentToDetails(pFragment);
					}
				}
					break;
				}

			} else {
				//启动UPDATE_INTERVAL线程
				mTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						// The Timer thread gets a Looper once; Update reports through the main
						// looper, so this thread does not loop and the next run is not blocked.
						if (Looper.myLooper() == null) {
							Looper.prepare();
						}
						CMGetNewContent item = CMGetNewContent.GetInstance();
						item.Update();
					}
				}, 0, UPDATE_INTERVAL);

				//启动SHOW_INTERVAL线程
				mTimer2.scheduleAtFixedRate(new TimerTask() {
					// The index of the item shown last. It advances by one and wraps to 0: with
					// count 3 it goes 0, 1, 2, 0. If the count drops so that i is no longer below
					// count - 1, it restarts at 0.
					int i = -1;

					@Override
					public void run() {
						CMGetNewContent item = CMGetNewContent.GetInstance();
						int count = item.GetItemCount();
						String sCount = String.valueOf(count);
						// With no items, no notification is posted and i is kept.
						if (count > 0) {
							if (i < count - 1) {
								++i;
							} else {
								i = 0;
							}
							CMBackService.this.setNotification(i);
						}
					}
				}, 0, SHOW_INTERVAL);

			}

		}
	}

	// ////////////////////////////////////////////////////////////////////
	public void setNotification(int icount) {
		CMGetNewContent newobj = CMGetNewContent.GetInstance();
		TNewContentItem iItem = new TNewContentItem();

		// Fills iItem with the title and description of item icount.
		newobj.GetContentItem(icount, iItem);

		Intent intent = new Intent(this, CMBackService.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(cIndex, icount);
		// Request code 0 with FLAG_ONE_SHOT: the tap brings the chosen index back to this service
		// as the extra that HandleCommand reads; FLAG_UPDATE_CURRENT puts this index into a
		// pending intent that is still unsent.
		PendingIntent pend = PendingIntent.getService(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		// Posting under the fixed id R.string.app_name replaces the previous notification, so only
		// one is shown at a time.
		Notification no = new Notification(R.drawable.icon, iItem.GetTitle(),
				System.currentTimeMillis());
		no.setLatestEventInfo(this, iItem.GetTitle(), iItem.GetDescription(), pend);
		NotificationManager notiManager = (NotificationManager) this
				.getSystemService(NOTIFICATION_SERVICE);
		notiManager.notify(R.string.app_name, no);

	}

	// ////////////////////////////////////////////////////////////////////
	public void PushFragmentToDetails(BaseFragment pFragment) {
		Intent intent = new Intent();
		intent.setClass(this, DetailActivity.class);
		// NEW_TASK is required because the activity is started from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("hash", pFragment.hashCode());
		// The fragment is handed over through a global field, and its hashCode goes in the intent
		// as "hash".
		CMGlobal.getInstance().mDetailFragment = pFragment;
		CMBackService.this.startActivity(intent);
	}

}
