/*
 * Builds a settings screen of four list sections (player, setting, other, about), each a ListView
 * backed by its own SettingAdapter of SettingItem rows. onActivityCreated fills the adapters. Each
 * row's click listener reads or flips a value in the CMSettings singleton, updates that row's
 * SettingItem in place and calls notifyDataSetChanged so getView redraws it. onPause calls Save on
 * the singleton so the changes are kept. The update row checks the network first, then runs
 * checkNewVersion, which asks an update server for a newer release and reports the outcome by
 * toast or log.
 */
package com.soldenor.mlplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.android.appupdate.AppUpdateManager;
import cn.com.talletia.android.appupdate.http.LatestVersionHttpRequest;
import cn.com.talletia.android.appupdate.http.LatestVersionHttpResponse;
import cn.com.talletia.android.appupdate.http.LatestVersionHttpResponseHandler;
import cn.com.talletia.android.widget.dialog.DialogManager;
import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.utils.LogUtils;

public class CMSettingFragment extends BaseFragment {
	/**
	 * Caches the child views of one inflated row so that recycled rows skip the findViewById
	 * lookups; it is stored on the row with setTag.
	 */
	class ViewHolder {
		TextView name;
		TextView detail;
		CheckBox settingbutton;
		View cutLine;
	}
	/**
	 * Plain data for one row; getView reads these fields each time it binds a row, so a listener
	 * that changes them only needs notifyDataSetChanged to show the change.
	 */
	static class SettingItem {
		/**
		 * Must equal the position the item is inserted at, because the listeners fetch their item
		 * back with getItem(index).
		 */
		int index;
		String name;
		String detail;
		boolean check;
		/**
		 * 0 draws an arrow on the row's CheckBox, 1 draws an on/off toggle bound to check, and any
		 * other value hides the CheckBox.
		 */
		int type;
		View.OnClickListener listener;
	}
	public class SettingAdapter extends ArrayAdapter<SettingItem> {
		private LayoutInflater mInflater = null;
		
		/**
		 * The resource id only goes to the superclass; getView inflates li_setting itself and
		 * never uses it.
		 */
		public SettingAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			this.mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * Binds item fields to the cached views and picks the control and click target from
		 * item.type; every visible property is set on both branches so a recycled row carries
		 * nothing stale.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = this.mInflater.inflate(R.layout.li_setting, null);
				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.settingbutton = (CheckBox) convertView.findViewById(R.id.settingbutton);
				holder.cutLine = convertView.findViewById(R.id.cut_line);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			SettingItem item = (SettingItem)this.getItem(position);
			holder.name.setText(item.name);
			// An empty detail hides the second line; detail must not be null, so every item here
			// sets it to at least "".
			if (item.detail.length() <= 0) {
				holder.detail.setVisibility(View.GONE);
			} else {
				holder.detail.setVisibility(View.VISIBLE);
				holder.detail.setText(item.detail);
			}
			if (item.type == 0) {
				holder.settingbutton.setBackgroundResource(0);
				holder.settingbutton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.li_arrowright, 0, 0, 0);
				holder.settingbutton.setVisibility(View.VISIBLE);
			} else if (item.type == 1) {
				holder.settingbutton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.but_onoff_fg, 0, 0, 0);
				holder.settingbutton.setChecked(item.check);
				holder.settingbutton.setVisibility(View.VISIBLE);
			} else {
				holder.settingbutton.setVisibility(View.GONE);
			}
			// A toggle row takes its clicks on the CheckBox so the listener runs when the switch
			// is tapped; other rows take clicks on the whole row.
			if (item.listener != null) {
				if (item.type == 1) {
					holder.settingbutton.setOnClickListener(item.listener);
				} else {
					convertView.setOnClickListener(item.listener);
				}
			}
			
			// Hides the divider under the last row only; with 3 rows, position 2 hides it and
			// positions 0 and 1 show it.
			if(position == (this.getCount() - 1)){
				holder.cutLine.setVisibility(View.GONE);
			}else{
				holder.cutLine.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}
	
	/**
	 * Built in onActivityCreated and read later by the row listeners to find and refresh their own
	 * item.
	 */
	private SettingAdapter mAdapterPlayer;
	private SettingAdapter mAdapterSetting;
	private SettingAdapter mAdapterOther;
	private SettingAdapter mAdapterAbout;
	/**
	 * The bundle may carry a "title" string, which onActivityCreated uses instead of the default
	 * settings title.
	 */
	public static CMSettingFragment newInstance(Bundle bd) {
		CMSettingFragment f = new CMSettingFragment();
		f.setArguments(bd);
		return f;
	}
	
	public CMSettingFragment() {
		super();
		this.mAdapterPlayer = null;
		this.mAdapterSetting = null;
		this.mAdapterOther = null;
		this.mAdapterAbout = null;
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_setting, container, false);
		return v;
	}

	/**
	 * Runs after onCreateView, so getView() already holds the inflated ui_setting layout that the
	 * four ListViews are looked up in.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		String mTitle = null;
		if (this.getArguments() != null) {
			mTitle = this.getArguments().getString("title");
		}
		// A missing or empty "title" argument falls back to the setting string resource.
		if (mTitle != null && mTitle.length() != 0) {
			this.setTitle(mTitle);		
		} else {
			this.setTitle(this.getString(R.string.setting));
		}
		// On a pad the tab bar is made INVISIBLE, which hides it but keeps its space in the
		// layout; on other devices a back button is set on the left instead.
		if (CMGlobal.getInstance().IsPad()) {
			RadioGroup rbgTab = (RadioGroup)this.getView().findViewById(R.id.tab_bar);
			rbgTab.setVisibility(View.INVISIBLE);
		} else {
			this.setLeftBack();
		}
		this.setRightNaviNone();
		
		// Values read here only set each row's first text; the listeners fetch the singleton again
		// so they see values changed since.
		CMSettings set = CMSettings.GetInstance();
		
		// player
		this.mAdapterPlayer = new SettingAdapter(this.getActivity(), R.layout.li_setting);
		
		// buffer time
		final SettingItem bufferTimeItem = new SettingItem();
		// The listener finds its row through this reference's index rather than holding the
		// adapter position.
		final SettingItem bufferTimeItemRef = bufferTimeItem;
		bufferTimeItem.index = 0;
		bufferTimeItem.type = 0;
		bufferTimeItem.name = this.getString(R.string.buffertime);
		bufferTimeItem.detail = String.format("<%d%s>", set.GetBufTime(), this.getString(R.string.second));
		bufferTimeItem.check = false;
		bufferTimeItem.listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CMSettings set = CMSettings.GetInstance();
				int buftime = set.GetBufTime();
				// Offers 30, 60, 90, 120 and 150 seconds; a stored 90 gives sel 2, and a value not
				// on that list leaves sel at 0, the first entry.
				String[] strGroup = new String[5];
				int sel = 0;
				for (int i=0; i<5; i++) {
					if ((i+1) * 30 == buftime) {
						sel = i;
					}
					strGroup[i] = (((i+1) * 30) + CMSettingFragment.this.getString(R.string.second));
				}
				new AlertDialog.Builder(CMSettingFragment.this.getActivity())
					.setIcon(R.drawable.icon)
					.setTitle(CMSettingFragment.this.getString(R.string.playmode))
					.setSingleChoiceItems(strGroup, sel, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Maps the chosen index back to seconds: index 3 stores (3+1)*30 =
								// 120, and the detail then shows "<120" plus the seconds label.
								int buftime = (whichButton+1)*30;
								CMSettings set = CMSettings.GetInstance();
								set.SetBufTime(buftime);
								SettingItem item = CMSettingFragment.this.mAdapterPlayer.getItem(bufferTimeItemRef.index);
								item.detail = String.format("<%d%s>", set.GetBufTime(), CMSettingFragment.this.getString(R.string.second));
								dialog.dismiss();
								CMSettingFragment.this.mAdapterPlayer.notifyDataSetChanged();
							}
						}
					).create().show();
			}
		};
		// Inserted at position 0, matching its index, so getItem(0) in the listener returns this
		// same item.
		this.mAdapterPlayer.insert(bufferTimeItem, bufferTimeItem.index);
		// full screen mode
		final SettingItem fullScreenItem = new SettingItem();
		final SettingItem fullScreenItemRef = fullScreenItem;
		fullScreenItem.index = 1;
		fullScreenItem.type = 0;
		fullScreenItem.name = this.getString(R.string.fullscreenmode);
		// The stored mode is 1 or 2: 1 shows keepscale, and any other value shows fillfull.
		fullScreenItem.detail = String.format("<%s>", set.GetFullScreenMode() == 1 ? this.getString(R.string.keepscale) : this.getString(R.string.fillfull));
		fullScreenItem.check = false; 
		fullScreenItem.listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CMSettings set = CMSettings.GetInstance();
				String[] strGroup = {CMSettingFragment.this.getString(R.string.keepscale),
									 CMSettingFragment.this.getString(R.string.fillfull)
				};
				int fullmode = set.GetFullScreenMode();
				// Turns mode 1 or 2 into dialog index 0 or 1, matching the order of strGroup.
				fullmode--;
				new AlertDialog.Builder(CMSettingFragment.this.getActivity())
					.setIcon(R.drawable.icon)
					.setTitle(CMSettingFragment.this.getString(R.string.fullscreenmode))
					.setSingleChoiceItems(strGroup, fullmode, 
						new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								CMSettings set = CMSettings.GetInstance();
								// Index 0 stores mode 1 (keep scale) and index 1 stores mode 2
								// (fill), the reverse of the decrement above.
								set.SetFullScreenMode(whichButton + 1);
								SettingItem item = CMSettingFragment.this.mAdapterPlayer.getItem(fullScreenItemRef.index);
								item.detail = String.format("<%s>", set.GetFullScreenMode() == 1 ? CMSettingFragment.this.getString(R.string.keepscale) : CMSettingFragment.this.getString(R.string.fillfull));
								dialog.dismiss();
								CMSettingFragment.this.mAdapterPlayer.notifyDataSetChanged();
							}
						}
					).create().show();
			}
		};
		this.mAdapterPlayer.insert(fullScreenItem, fullScreenItem.index);
		
		ListView lstPlayer = (ListView)this.getView().findViewById(R.id.listPlayer);
		lstPlayer.setAdapter(this.mAdapterPlayer);
		
		//setting 
		this.mAdapterSetting = new SettingAdapter(this.getActivity(), R.layout.li_setting);
		
		final SettingItem mewMsgItem = new SettingItem();
		final SettingItem mewMsgItemRef = mewMsgItem;
		mewMsgItem.index = 0;
		mewMsgItem.type = 1;
		mewMsgItem.name = this.getString(R.string.mewmsgprompt);
		mewMsgItem.detail = "";
		// Toggle rows have no detail text; check starts from the stored flag and the listener
		// keeps it in step after each tap.
		mewMsgItem.check = set.GetNewContent();
		mewMsgItem.listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CMGeneral general = new CMGeneral();
				CMSettings set = CMSettings.GetInstance();
				// Flips the stored flag first, then copies the new value into the row so the
				// toggle drawn by getView matches the setting.
				set.SetNewContent(!set.GetNewContent());
				SettingItem item = CMSettingFragment.this.mAdapterSetting.getItem(mewMsgItemRef.index);
				item.check = set.GetNewContent();
				if (item.check) {
					if (!general.IsOffline()) {
					}
				}
				CMSettingFragment.this.mAdapterSetting.notifyDataSetChanged();
			}
		};
		this.mAdapterSetting.insert(mewMsgItem, mewMsgItem.index);
		
		final SettingItem shakeItem = new SettingItem();
		final SettingItem shakeItemRef = shakeItem;
		shakeItem.index = 1;
		shakeItem.type = 1;
		shakeItem.name = this.getString(R.string.ymove);
		shakeItem.detail = "";
		shakeItem.check = set.GetShake();
		shakeItem.listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CMGeneral general = new CMGeneral();
				CMSettings set = CMSettings.GetInstance();
				// Flips the shake setting, then starts or stops the shared listener held on
				// CMMainUI to match.
				set.SetShake(!set.GetShake());
				SettingItem item = CMSettingFragment.this.mAdapterSetting.getItem(shakeItemRef.index);
				item.check = set.GetShake();
				if (item.check) {
					if (!general.IsOffline()) {
						// The listener starts only when the setting is now on and the device is
						// online, and only if CMMainUI has created it.
						if (CMMainUI.mShakeListerner != null) {
							CMMainUI.mShakeListerner.start();
						}
					}
				} else {
					// Turning the setting off stops the listener whether or not the device is
					// online.
					if (CMMainUI.mShakeListerner != null) {
						CMMainUI.mShakeListerner.stop();
					}
				}
				CMSettingFragment.this.mAdapterSetting.notifyDataSetChanged();
			}
		};
		this.mAdapterSetting.insert(shakeItem, shakeItem.index);
		
		ListView lstSetting = (ListView)this.getView().findViewById(R.id.listSetting);
		lstSetting.setAdapter(this.mAdapterSetting);
		
		// other
		this.mAdapterOther = new SettingAdapter(this.getActivity(), R.layout.li_setting);
		
		final SettingItem cacheItem = new SettingItem();
		cacheItem.index = 0;
		cacheItem.type = 0;
		cacheItem.name = this.getString(R.string.clearcache);
		cacheItem.detail = "";
		cacheItem.check = false;
		cacheItem.listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ClearCache returns whether it succeeded, and a toast reports either outcome.
				if(CMGlobal.getInstance().ClearCache()){
					Toast.makeText(getActivity(), getText(R.string.clearcache_success).toString(), Toast.LENGTH_SHORT).show();
				}else{
					Toast.makeText(getActivity(), getText(R.string.clearcache_failed).toString(), Toast.LENGTH_SHORT).show();
				}
			}
		};
		this.mAdapterOther.insert(cacheItem, cacheItem.index);
		final SettingItem updateItem = new SettingItem();
		updateItem.index = 1;
		updateItem.type = 0;
		updateItem.name = this.getString(R.string.update);
		updateItem.detail = "";
		updateItem.check = false;
		updateItem.listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CMGeneral general = new CMGeneral();
				// When offline only a network error toast is shown and no update request is made.
				if (general.IsOffline()) {
					Toast.makeText(CMSettingFragment.this.getActivity(), CMSettingFragment.this.getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
				} else {
					checkNewVersion();
				}
			}
		};
		this.mAdapterOther.insert(updateItem, updateItem.index);
		final SettingItem logoutItem = new SettingItem();
		logoutItem.index = 2;
		logoutItem.type = 0;
		logoutItem.name = this.getString(R.string.logout);
		logoutItem.detail = "";
		logoutItem.check = false;
		logoutItem.listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Logging out and switching user both hand the current activity to CMGlobal, which
				// does the work.
				CMGlobal.getInstance().LogOut(getActivity());
			}
		};
		this.mAdapterOther.insert(logoutItem, logoutItem.index);
		final SettingItem switchUserItem = new SettingItem();
		switchUserItem.index = 3;
		switchUserItem.type = 0;
		switchUserItem.name = this.getString(R.string.switch_user);
		switchUserItem.detail = "";
		switchUserItem.check = false;
		switchUserItem.listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CMGlobal.getInstance().switchUser(getActivity());
			}
		};
		this.mAdapterOther.insert(switchUserItem, switchUserItem.index);
		
		ListView lstOther = (ListView)this.getView().findViewById(R.id.listOther);
		lstOther.setAdapter(this.mAdapterOther);
		
		// about
		this.mAdapterAbout = new SettingAdapter(this.getActivity(), R.layout.li_setting);
		
		final SettingItem aboutItem = new SettingItem();
		aboutItem.index = 0;
		aboutItem.type = 0;
		aboutItem.name = this.getString(R.string.about);
		aboutItem.detail = "";
		aboutItem.check = false;
		aboutItem.listener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Shows the about screen as a dialog fragment through the hosting activity, which
				// must be a BaseActivity for this cast to work.
				CMAboutFragment fragment = CMAboutFragment.newInstance();
				((BaseActivity)getActivity()).ShowDialogFragment(fragment);
			}
		};
		this.mAdapterAbout.insert(aboutItem, aboutItem.index);
		
		ListView lstAbout = (ListView)this.getView().findViewById(R.id.listAbout);
		lstAbout.setAdapter(this.mAdapterAbout);
	}
	
	/**
	 * CMSettings changes made by the rows are kept in memory until this Save call, so leaving the
	 * screen is the point where they are stored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		CMSettings.GetInstance().Save();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (this.getView() == null) {
		}
	}

	/**
	 * Sets up an update manager for the outer network with the server settings from
	 * map_update_server_config, then sends a latest-version request; the results come back through
	 * the handler callbacks below.
	 */
	private void checkNewVersion() {

		final AppUpdateManager appUpdateManager = new AppUpdateManager(getActivity());

		appUpdateManager.configToOuterNet(); // 外网服务器

		appUpdateManager.config(R.xml.map_update_server_config); // 更新服务器的配置

		final LatestVersionHttpRequest objRequest = new LatestVersionHttpRequest("A00202");

		// Each override first calls the superclass method, then adds a toast when no newer version
		// exists, a log line when the user cancels an optional update, and a toast carrying strMsg
		// when an error is reported.
		final LatestVersionHttpResponseHandler<LatestVersionHttpResponse> objHandler = new LatestVersionHttpResponseHandler<LatestVersionHttpResponse>(
				true) {
			@Override
			protected void onNotHasNewVersion(LatestVersionHttpResponse responseModelVO) {
				super.onNotHasNewVersion(responseModelVO);
				Toast.makeText(CMSettingFragment.this.getActivity(), R.string.no_new_version, Toast.LENGTH_SHORT).show();
			}

			@Override
			protected void onCancelNewOptionVersion(LatestVersionHttpResponse responseModelVO) {
				super.onCancelNewOptionVersion(responseModelVO);
				LogUtils.d("CMSettingFragment", "有可选的新版本,但是用户选择取消升级");
			}

			@Override
			public void onPopUpErrorDialog(String strTitle, String strCode, String strMsg) {
				super.onPopUpErrorDialog(strTitle, strCode, strMsg);
				LogUtils.d("CMSettingFragment", "出现异常时，子类决定是否弹出对话框或者继续其他逻辑");

				DialogManager.showToast(CMSettingFragment.this.getActivity(), "版本更新出现异常:" + strMsg);
			}

			
		};
		// Starts the check; the handler's callbacks produce all the feedback the user sees from
		// it.
		appUpdateManager.checkNewVersion(objRequest, objHandler);
	}
}
