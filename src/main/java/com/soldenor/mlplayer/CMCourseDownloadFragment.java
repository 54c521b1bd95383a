/*
 * Shows the course download list as an expandable list: each group is one entry held by the
 * CMCourseDownload singleton, and each child is one courseware of that entry. A repeating Timer
 * posts a message every two seconds to MyHandler, which calls notifyDataSetChanged on the main
 * thread so getGroupView and getChildView re-read status, sizes and speed from the downloader.
 * Group buttons pause or resume a download depending on its status and the network type, and
 * finished items open through load(), which picks a viewer by MIME type. Deleting through the
 * context menu removes a whole group and renumbers the stored downloader indices of the groups
 * above it.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMCourseInfo;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.utils.FileUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class CMCourseDownloadFragment extends BaseFragment {
	
	/**
	 * Created only when the list is non-empty, so it stays null for the empty layout;
	 * onDestroyView checks for that.
	 */
	private MyHandler mHandle = null;
	private CMCourseDownloadAdapter mAdapter = null;
	private ExpandableListView mList = null;
	/**
	 * Non-daemon timer that drives the progress refresh; it is cancelled and cleared in
	 * onDestroyView.
	 */
	private Timer mTimer = null;
	
	public static CMCourseDownloadFragment newInstance(Bundle bd) {
		CMCourseDownloadFragment f = new CMCourseDownloadFragment();
		f.setArguments(bd);
		
		return f;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_coursedownload, container, false);
		return v;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		//
		// 标题名称
		String mTitle = null;
    	if (getArguments() != null)	{
			mTitle = getArguments().getString("title");
		}
		if (mTitle == null || mTitle.length() == 0) {
			setTitle(R.string.mydownload);
		} else {
			setTitle(mTitle);
		}
		
		//
		setLeftBack();
		setRightNaviNone();
		
		//
		CMCourseDownload load = CMCourseDownload.GetInstance();
		// With no downloads, only the empty layout is shown, and the list, adapter, handler and
		// timer are never created.
		if (load.GetItemCount() <= 0) {
			View emptyView = getEmptyLayout(1);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			mList = (ExpandableListView)getView().findViewById(R.id.list);
			registerForContextMenu(mList);
			
			mAdapter = new CMCourseDownloadAdapter();
			mList.setAdapter(mAdapter);
			
			// The handler is built here on the main thread, so it binds to the main looper and
			// handleMessage can touch the views that the timer thread cannot.
			mHandle = new MyHandler(mAdapter);
			
			// 每两秒刷新一次下载进度
			mTimer = new Timer(false);
			// The first tick comes after 2000 ms and then every 2000 ms; the message's what value
			// is not read by MyHandler.
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					android.os.Message msg = new android.os.Message();
					msg.what = 1;
					mHandle.sendMessage(msg); // ui
				}
			}, 2000, 2000); 
		}
	}
	
	@Override
	public void onDestroyView() {
		// Pending refresh messages are dropped and the timer is stopped before the view goes away,
		// so no refresh reaches a destroyed list.
		if (mHandle != null) {
			mHandle.removeCallbacksAndMessages(null);
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
		
		//
		super.onDestroyView();
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Item id 1 is the id matched by the delete case in onContextItemSelected.
		menu.add(0, 1, 0, R.string.delete).setIcon(android.R.drawable.ic_menu_delete);
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ExpandableListView.ExpandableListContextMenuInfo menuInfo = (ExpandableListView.ExpandableListContextMenuInfo)item.getMenuInfo();
		// Only the group part of the packed position is used, so a long press on a child also
		// deletes its whole course.
		final int nsel = ExpandableListView.getPackedPositionGroup(menuInfo.packedPosition);
		if (nsel >= 0) {
			switch (item.getItemId()) {
			case 1: // delete
				{
					//
					mAdapter.remove(nsel);
					mAdapter.notifyDataSetChanged();
				}
				break;
			}
		}
		
		// Returns false even after handling, so normal menu processing continues.
		return false;
	}
	
	//
	// 打开课件属性
	private void load(CMCourseInfo info, int coursepos) {
		//
		TCoursewareItem courseitem = new TCoursewareItem();
		// Returns without action when coursepos is not a valid courseware; the group button passes
		// 0 and a child row passes its own position.
		if (info.GetCourseware(coursepos, courseitem) == false) return;
		
		TClassItem item = new TClassItem();
		info.GetClassItem(item);
		
		//
		String sClassId = item.GetID();
		String sFlag = item.GetFlag();
		String sTitle = courseitem.GetTitle();
		String sUrl = courseitem.GetUrl();
		String sType = courseitem.GetType();
		String sClasswareId = courseitem.GetID();
		String orientation =courseitem.GetOrientation();
		boolean sClasswareIsrate = courseitem.GetIsRated();
		
		//
		ConnectivityManager connMgr = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE); 
		
		//
		if (sType == null || sType.length() <= 0) {
			sType = item.GetType();
		}
		
		if (sType.equalsIgnoreCase("text/html") || sType.equalsIgnoreCase("text/vnd.wap.wml")) {
			String sEntryfilepath = courseitem.GetEntryFilePath();
			String url = "file://" + CMGlobal.getInstance().GetDataDir() + "/dld/download/" + sClasswareId + "/" + sEntryfilepath;
			CMGlobal.getInstance().mWmlUIData.item = courseitem;
			CMGlobal.getInstance().OpenWebBrowser(getActivity(), sTitle, url, sType, sFlag, sClassId, sClasswareId, "", sClasswareIsrate, 0, orientation);
		}
		// 视频下载播放
		else if (sType.equalsIgnoreCase("video/3mv") || sType.equalsIgnoreCase("audio/3ma")||sType.equalsIgnoreCase("audio/aac")) {
			// 设置播放器的courware信息
			CMGlobal.getInstance().mPlayUIData.item = courseitem;
			// ratestate
			CMGlobal.getInstance().mWmlUIData.bool = courseitem.GetIsRated();
	        Intent it = new Intent();
	        it.setClass(getActivity(), CMVideoUI.class);
	        it.putExtra("url", sUrl);        // url
	        it.putExtra("type", sType);      // file type 3mv
	        it.putExtra("title", sTitle);    // title
	        it.putExtra("filename", sClasswareId);  // local file name
	        if (!(getActivity() instanceof Activity)) {
	            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        }
	        getActivity().startActivity(it);
		}
		else if (sType.equalsIgnoreCase("application/x-shockwave-flash")) {
			//
			if(CMGlobal.getInstance().IsFlashEnabled()) {
				// The Flash path stores the class item rather than the courseware, and passes the
				// URL through FormatUrlBySID before launching CMFlashUI.
				CMGlobal.getInstance().mFlashUIData.item = item;
				Intent result = new Intent();
				result.putExtra("com.soldenor.mlplayer.CMWmlUI.title", sTitle);
				//
				CMGeneral wml = new CMGeneral();
				sUrl = wml.FormatUrlBySID(sUrl);
				result.putExtra("com.soldenor.mlplayer.CMWmlUI.url", sUrl);
				result.putExtra("com.soldenor.mlplayer.CMWmlUI.type", sType);
				result.setClass(getActivity(), CMFlashUI.class);
				getActivity().startActivity(result);
			} else {
				Toast.makeText(getActivity(), getString(R.string.notflash), Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(getActivity(), getString(R.string.nottype), Toast.LENGTH_SHORT).show();
		}
	}
	
	//
	// 内部类
	private class AdapterCourseItem {
		public TClassItem item; // 班级
		public CMCourseInfo info; // 课件列表
		/**
		 * Position in CMCourseDownload, not in mArray; the two run in opposite order and remove()
		 * keeps them aligned.
		 */
		public int index; // 第几个
		
		public ArrayList<TCoursewareItem> items; // 下载使用课件列表
	}
	
	//
	static class MyHandler extends Handler {
		
		private WeakReference<CMCourseDownloadAdapter> mOuter;
		
		public MyHandler(CMCourseDownloadAdapter adapter) {
			mOuter = new WeakReference<CMCourseDownloadAdapter>(adapter);
		}
		
		@Override
		public void handleMessage(Message msg) {
			CMCourseDownloadAdapter mAdapter = mOuter.get();
			if (mAdapter != null) {
				mAdapter.notifyDataSetChanged();
			}
		}
	}
	
	private class CMCourseDownloadAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener {
		
		private View.OnClickListener mPlayPauseListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The tag is the group position set in getGroupView.
				int pos = (Integer)v.getTag();
				AdapterCourseItem item = (AdapterCourseItem)getGroup(pos);
				
				int status = mDownloader.Status(item.index);
				// Stop() takes no index, and the button flips to the resume label and icon at once
				// rather than waiting for the next refresh.
				if (status == 1) { // 下载中
					//
					mDownloader.Stop();
					((Button)v).setText(getString(R.string.course_goon_down));
					((Button)v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.li_download, 0, 0);
				} else if (status == 2 
						|| status == 4) {
					//
					switch(CMGlobal.getInstance().CurrentType()) {
					// Network type 0 refuses to start; type 3 starts at once; any other type asks
					// for confirmation first.
					case 0: // 无网络
						Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
						break;
					case 3: // wifi
						{
							// The label changes to pause only when Start reports success.
							if (mDownloader.Start(item.index)) {
								((Button)v).setText(getString(R.string.course_pause_down));
								((Button)v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.li_pause, 0, 0);
							}
						}
						break;
					default:
						{
							// Confirming starts the download with the same item and button
							// captured from this click; cancelling only closes the dialog.
							SweetAlertDialog sAlertDialog = new SweetAlertDialog(getActivity())
							.setTitleText(R.string.course_download_hint)
							.setContentText(R.string.course_download_hint2)
							.setCancelText(R.string.course_download_waiting_wifi)
							.setConfirmText(getString(R.string.course_download_now))
							.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									//
									if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
										sweetAlertDialog.dismiss();
									}
									
									if (mDownloader.Start(item.index)) {
										((Button)v).setText(getString(R.string.course_pause_down));
										((Button)v).setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.li_pause, 0, 0);
									}
								}
							})
							.setCancelClickListener(new SweetAlertDialog.OnSweetClickListener() {
								@Override
								public void onClick(SweetAlertDialog sweetAlertDialog) {
									//
									if (sweetAlertDialog != null && sweetAlertDialog.isShowing()) {
										sweetAlertDialog.dismiss();
									}
								}
							});
							sAlertDialog.show();
						}
						break;
					}
				} else if (status == 3) { // 下载完成
					//
					load(item.info, 0);
				}
			}
		};
		
		/**
		 * The same singleton the fragment queried for its item count.
		 */
		private final CMCourseDownload mDownloader = CMCourseDownload.GetInstance();
		
		private ArrayList<AdapterCourseItem> mArray = new ArrayList<AdapterCourseItem>();
		/**
		 * Field initializers run inside the constructor, which is called from onActivityCreated,
		 * so getActivity() is available here.
		 */
		private LayoutInflater mInflater = LayoutInflater.from(getActivity());
		
		//
		public CMCourseDownloadAdapter() {
			// Copies the downloader's items in reverse, so group 0 holds the highest index; e.g.
			// with 3 items mArray holds indices [2, 1, 0].
			int n = mDownloader.GetItemCount();
			for (int i = n - 1; i >= 0; --i) {
				AdapterCourseItem item = new AdapterCourseItem();
				item.info = new CMCourseInfo();
				item.index = i;
				item.items = new ArrayList<TCoursewareItem>();
				
				//
				mDownloader.GetItem(i, item.info);
				
				//
				item.item = new TClassItem();
				item.info.GetClassItem(item.item);
				
				int nCnt = item.info.CoursewareCount();
				for (int j  = 0; j < nCnt; ++j) {
					TCoursewareItem itemware = new TCoursewareItem();
					item.info.GetCourseware(j, itemware);
					item.items.add(itemware);
				}
				
				mArray.add(item);
			}
		}
		
		//
		public void remove(int pos) {
			// Groups before pos hold higher downloader indices and shift down by one when the item
			// at obj.index is deleted; e.g. indices [2, 1, 0] with pos 1 become [1, 1, 0], then
			// Delete(1) and the removal leave [1, 0].
			for (int i = 0; i < pos; ++i) {
				AdapterCourseItem item = (AdapterCourseItem)getGroup(i);
				item.index--;
			}
			AdapterCourseItem obj = (AdapterCourseItem)getGroup(pos);
			
			mDownloader.Delete(obj.index);
			mArray.remove(obj);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			AdapterCourseItem item = mArray.get(groupPosition);
			return item.items.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Child ids are plain positions, so they are not stable across deletions.
			return childPosition;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_courseware, parent, false);
			}
			
			//
			AdapterCourseItem item = (AdapterCourseItem)getGroup(groupPosition);
			TCoursewareItem itemware = (TCoursewareItem)getChild(groupPosition, childPosition);
			int index = item.index;
			
			//
			TextView text = (TextView)convertView.findViewById(R.id.text);
			ProgressBar progressBar = (ProgressBar)convertView.findViewById(R.id.progressBar);
			TextView detail = (TextView)convertView.findViewById(R.id.detail);
			TextView detail1 = (TextView)convertView.findViewById(R.id.detail1);
			LinearLayout downlinear = (LinearLayout)convertView.findViewById(R.id.downlinear);
			
			//
			text.setText(itemware.GetTitle());
			int[] a = {groupPosition, childPosition};
			// Positions go in the tag so the shared click listener reads the current group and
			// child even when the row view is recycled.
			downlinear.setTag(a);
			// A completed courseware shows its total size and opens on tap; any other child gets
			// its click listener removed.
			boolean bComp = mDownloader.isComplete(index, childPosition);
			if (bComp) {
				progressBar.setVisibility(View.GONE);
				detail.setText(FileUtils
						.FormetFileSize(Long.valueOf(mDownloader.GetCourseWareSize(index, childPosition)).longValue()));
				detail1.setText(getString(R.string.course_down_child_complete));
				
				//
				downlinear.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						int[] a = (int[])v.getTag();
						int groupPosition = a[0];
						int childPosition = a[1];
						AdapterCourseItem item = (AdapterCourseItem)getGroup(groupPosition);
						
						//
						load(item.info, childPosition);
					
					}
				});
			} else {
				downlinear.setOnClickListener(null);
				downlinear.setClickable(false);
				int state = mDownloader.Status(index);
				if (state == 1) { // 下载中
					progressBar.setVisibility(View.VISIBLE);
					// The size comes back as a string and is parsed; a value of 0 means the total
					// is not known yet, so an indeterminate bar and the start text are shown.
					long n = Long.parseLong(mDownloader.GetCourseWareSize(index, childPosition));
					if (n == 0) {
						detail.setVisibility(View.GONE);
						detail.setVisibility(View.VISIBLE);
						detail1.setText(getString(R.string.we_startdown));
						progressBar.setIndeterminate(true);
					} else {
						detail.setVisibility(View.VISIBLE);
						detail1.setVisibility(View.VISIBLE);
						// Speed is shown per second, and detail1 reads downloaded/total.
						detail.setText(FileUtils.FormetFileSize(Long.valueOf(mDownloader.GetCourseWareSpeed(index, childPosition)).longValue()) + "/S");
						detail1.setText(FileUtils.FormetFileSize(Long.valueOf(mDownloader.GetCourseWareDownedSize(index, childPosition)).longValue())
								+ "/" + FileUtils.FormetFileSize(Long.valueOf(mDownloader.GetCourseWareSize(index, childPosition)).longValue()));
						progressBar.setIndeterminate(false);
						// Progress is per mille: 250 of 1000 bytes gives 1000f * 250 / 1000 = 250;
						// a result above 1000 is reset to 0.
						int progress = (int) (1000f
								* Long.valueOf(mDownloader.GetCourseWareDownedSize(index, childPosition)).longValue() 
								/ Long.valueOf(mDownloader.GetCourseWareSize(index, childPosition)).longValue());
						if (progress > 1000) {
							progress = 0;
						}
						progressBar.setProgress(progress);
					}
				} else if (state == 2 
						|| state == 4) {
					// Paused or waiting children show only the pause text, with the bar and size
					// hidden.
					progressBar.setVisibility(View.GONE);
					detail.setVisibility(View.GONE);
					detail1.setVisibility(View.VISIBLE);
					detail1.setText(getString(R.string.we_pause));
				}
			}
			
			return convertView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// The child count is the size of the copied list, not a fresh query of the downloader.
			AdapterCourseItem item = (AdapterCourseItem)mArray.get(groupPosition);
			return item.items.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mArray.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return mArray.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids are positions, which shift after remove().
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_course, parent, false);
			}
			
			//
			AdapterCourseItem item = (AdapterCourseItem)getGroup(groupPosition);
			int index = item.index;
			
			//
			TextView text = (TextView)convertView.findViewById(R.id.text);
			TextView detail = (TextView)convertView.findViewById(R.id.detail);
			ImageView expand = (ImageView)convertView.findViewById(R.id.expand);
			Button downStatus = (Button)convertView.findViewById(R.id.downstatus);
			
			//
			text.setText(item.item.GetTitle());
			// The detail line shows the number of coursewares in the group.
			detail.setText(String.format(getString(R.string.course_down_size), String.valueOf(item.items.size())));
			if (isExpanded) {
				WebImageCache.getInstance().loadBitmap(expand, null, R.drawable.ic_arrowdown);
			} else {
				WebImageCache.getInstance().loadBitmap(expand, null, R.drawable.ic_arrowright);
			}
			// Both views carry the group position; mPlayPauseListener reads it from the button.
			expand.setTag(groupPosition);
			downStatus.setTag(groupPosition);
			
			// 默认显示展开图标
			expand.setVisibility(View.VISIBLE);
			downStatus.setVisibility(View.GONE);
			
			//
			int state = mDownloader.Status(item.index);
			// Downloading shows a pause button in place of the arrow; statuses 2 and 4 show a
			// resume button, and both use mPlayPauseListener.
			if (state == 1) { // 下载中
				//
				expand.setVisibility(View.GONE);
				downStatus.setVisibility(View.VISIBLE);
				downStatus.setText(getString(R.string.course_pause_down));
				downStatus.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.li_pause, 0, 0);
				downStatus.setOnClickListener(mPlayPauseListener);
				
			} else if (state == 2 
					|| state == 4) {
				//
				expand.setVisibility(View.GONE);
				downStatus.setVisibility(View.VISIBLE);
				downStatus.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.li_download, 0, 0);
				downStatus.setText(getString(R.string.course_goon_down));
				downStatus.setOnClickListener(mPlayPauseListener);
			} else if (state == 3) { // 下载完成
				downStatus.setVisibility(View.GONE);
				expand.setVisibility(View.VISIBLE);
				if (isExpanded) {
					WebImageCache.getInstance().loadBitmap(expand, null, R.drawable.ic_arrowdown);
				} else {
					WebImageCache.getInstance().loadBitmap(expand, null, R.drawable.ic_arrowright);
				}
				// No listener on the arrow, so a tap falls through to the list's own expand and
				// collapse.
				expand.setOnClickListener(null); // 不能过度响应
			}
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			// False because ids are positions that change when a group is deleted.
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Children are not selectable; a completed child opens through the downlinear listener
			// set in getChildView.
			return false;
		}

		@Override
		public void onGroupExpand(int groupPosition) {
		}

		@Override
		public void onGroupCollapse(int groupPosition) {
		}

		@Override
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			return false;
		}
	}
}
