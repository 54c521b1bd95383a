/*
 * Shows the user's personal center: a header with avatar, blurred backdrop, name, title, credit
 * and a rank progress bar, plus a grid of menu entries that each open a detail fragment.
 * onActivityCreated binds the views, registers this fragment as listener of the shared CMMyInfo
 * instance when it is not already running, and calls loadList, which fills the header and builds
 * the grid items once from a resource array. Tapping the avatar opens a bottom dialog. The picked
 * picture goes through selectPicFinish to imageUpload. The upload reply in OnRequestFinish
 * triggers UpdateData, and OnUpdateDataFinish then refreshes the avatar. The blurred backdrop is
 * cached on disk under an MD5-based name derived from the avatar URL; when that file is missing,
 * the avatar is loaded into a hidden view, blurred, saved and then shown.
 */
package com.soldenor.mlplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.soldenor.mlplayer.blurry.Blurry;
import com.soldenor.mlplayer.business.CMCourseDownload;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMUnDone;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TUnDoneItem;
import com.soldenor.mlplayer.hudong.CMChatList;
import com.soldenor.mlplayer.train.CMMyTrainListFragment;
import com.soldenor.mlplayer.train.CMSignListFragment;
import com.soldenor.mlplayer.ui.GridViewNoScroll;
import com.soldenor.mlplayer.ui.RoundImageView;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.utils.FileUtils;
import com.soldenor.mlplayer.utils.GetPictureUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

public class CMMyCenterNewFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener, GetPictureUtils.OnSelectPicFinishListener {

	public static class GridItem {
		int drawableID;
		String title;
		int redHit;
	}

	public static CMMyCenterNewFragment newInstance() {
		CMMyCenterNewFragment f = new CMMyCenterNewFragment();
		return f;
	}

	/**
	 * Renders each CMMyCenterItem as an icon, a title and an optional red badge with a count.
	 */
	public class MyCenterAdapter extends ArrayAdapter<MainMenuFragment.CMMyCenterItem> {

		private LayoutInflater mInflater = null;

		public MyCenterAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewMy viewMy;
			// Holder pattern: views are looked up once per inflated row and reused through the tag
			// when the grid recycles convertView.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.myinfo_grid_item, parent, false);
				viewMy = new ViewMy();
				viewMy.txt = (TextView) convertView.findViewById(R.id.title);
				viewMy.value = (TextView) convertView.findViewById(R.id.red_hit);
				viewMy.top = (ImageView) convertView.findViewById(R.id.myimage);
				convertView.setTag(viewMy);
				} else {
					viewMy = (ViewMy) convertView.getTag();
				}
				
				MainMenuFragment.CMMyCenterItem pItem = getItem(position);
				// A null item yields a null row view instead of a bound one.
				if (pItem == null) {
					convertView = null;
				} else {
					
					// The badge count is re-read from live sources on every bind, chosen by the
					// item's icon. item.value only decides whether a badge is considered at all.
					// Items built with value "" (QA, train, setting) or left unset (exam, survey)
					// always get 0.
					int count = 0;
					WebImageCache.getInstance().loadBitmap(viewMy.top, null, pItem.icon, finishListener);
					viewMy.txt.setText(pItem.title);
					if(!TextUtils.isEmpty(pItem.value) && pItem.value.length() > 0) {
						if(pItem.icon == R.drawable.myinfo_mywork) {
							count = myInfo.GetPositionCourseCount();
						} else if(pItem.icon == R.drawable.myinfo_studyrecord ) {
							count = myInfo.GetStudyrecord();
						} else if(pItem.icon == R.drawable.left_menu_signin) {
							int totalcount = CMUnDone.GetInstance().size();
							// Scans every undone entry; if several types contain "train_signin",
							// the last one's count wins.
							for(int i = 0; i < totalcount; i ++) {
								TUnDoneItem und = CMUnDone.GetInstance().get(i);
								if(und.GetType().contains("train_signin")) {
									count = und.GetItemCount();
								}
							}
						} else if(pItem.icon == R.drawable.myinfo_download) {
							count = CMCourseDownload.GetInstance().GetItemCount();
						} else if(pItem.icon == R.drawable.myinfo_favorite) {
							count = CMFavorites.GetInstance().size();
						}
						
					} else {
						count = 0;
					}
					// A title stored in clickMap hides the badge after the user has tapped that
					// entry. For example, favorites with size 5 show "5" until tapped, then GONE
					// on the next bind. The map lives as long as this fragment instance.
					Boolean b = clickMap.get(pItem.title);
					if(count > 0 && (b == null || b == false)) {
						viewMy.value.setText(String.valueOf(count));
						viewMy.value.setVisibility(View.VISIBLE);
					}else {
						viewMy.value.setVisibility(View.GONE);
					}
				}
				return convertView;
			}

		
		class ViewMy {
			ImageView top;
			TextView txt;
			TextView value;
		}
	}
	
	/**
	 * Shared profile source; its callbacks reach this fragment only after SetListener in
	 * onActivityCreated.
	 */
	private CMMyInfo myInfo = CMMyInfo.GetInstance();
	private MyCenterAdapter mAdapter = null;
	private RoundImageView headImg;
	private FrameLayout myBgLayout = null;
	private ImageView headImg_bg = null;
	private ImageView tempView;
	private Dialog popUplodImageSelect = null;
	private ProgressBar myRankBar = null;
	private TextView uNameView = null;
	private Button honorView = null;
	private TextView zMoneyView = null;
	private TextView rankBarText = null;
	private GridViewNoScroll noScroll = null;
	/**
	 * Titles of grid entries the user has tapped, filled by mClicklistener and read by the adapter
	 * to suppress badges.
	 */
	HashMap<String, Boolean> clickMap = null;
	private GetPictureUtils mGetPic = null;
	/**
	 * Local file of the picked picture, kept so OnRequestFinish can delete it once the upload
	 * replies.
	 */
	private File photo = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_myinfo_center, null);
		return v;
	}

	@Override
	public void onDestroyView() {
		// Drops the picture helper and cancels any pending myInfo request; the callbacks below
		// also return early when the view is gone.
		if(mGetPic != null){
			mGetPic = null;
		}
		if (myInfo != null) {
			myInfo.Cancel();
		}
		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		headImg = (RoundImageView) getView().findViewById(R.id.headimage);
		headImg_bg = (ImageView) getView().findViewById(R.id.headimage_bg);
		myBgLayout = (FrameLayout) getView().findViewById(R.id.myinfo_bg);
		uNameView = (TextView) getView().findViewById(R.id.username);
		honorView = (Button) getView().findViewById(R.id.honor);
		tempView = (ImageView) getView().findViewById(R.id.temp_image);

		honorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (myInfo != null) {
					String strUrl = myInfo.GetDetailUrl();
					String strUrlp = myInfo.GetRankUrl();
					// Without a detail URL nothing opens. The rank URL is passed along after going
					// through the same FormatUrlBySID step.
					if (strUrl.equals("")) {
						return;
					}
					CMGeneral wml = new CMGeneral();
					strUrl = wml.FormatUrlBySID(strUrl);
					strUrlp = wml.FormatUrlBySID(strUrlp);
					CMWmlMycenterFragment fragment = CMWmlMycenterFragment.newInstance(strUrl, strUrlp);
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				}
			}

		});

		if (clickMap == null) {
			clickMap = new HashMap<String, Boolean>();
		}
		// First avatar load with the round default drawable; updateHeadImg repeats this once data
		// is fetched.
		WebImageCache.getInstance().loadBitmap(headImg, myInfo.GetHeadimage(),
				R.drawable.image_defuserround_fg, finishListener);

		zMoneyView = (TextView) getView().findViewById(R.id.z_money);
		zMoneyView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (myInfo != null) {
					String url = myInfo.GetZburl();
					// A null or empty URL makes the credit tap do nothing.
					if (TextUtils.isEmpty(url)) {
						return;
					}
					CMGeneral wml = new CMGeneral();
					url = wml.FormatUrlBySID(url);
					CMWmlMycenterFragment fragment = CMWmlMycenterFragment
							.newInstance(url, R.string.myzb);
					((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
				}
			}

		});

		myRankBar = (ProgressBar) getView().findViewById(R.id.myprbar_a);
		rankBarText = (TextView) getView().findViewById(R.id.my_text_bar);

		noScroll = (GridViewNoScroll) getView().findViewById(R.id.list);
		ViewGroup.LayoutParams params = myBgLayout.getLayoutParams();
		// Backdrop height is 70% of CMGlobal.mWidth, with the multiply done before the integer
		// divide: 1080 * 7 / 10 = 756.
		params.height = CMGlobal.mWidth * 7 / 10;

		mAdapter = new MyCenterAdapter(getActivity(), 0);
		// Registers for results only when myInfo is idle, so an already running request is left
		// alone.
		if (!myInfo.IsRunning()) {
			myInfo.SetListener(this, this);
		}
		// Must run after mAdapter and the header views are assigned, since loadList uses them all.
		loadList();

		headImg.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				imageSelect();
			}

		});

	}


	@Override
	public void onResume() {
		// Re-binds the grid so badge counts reflect changes made in other screens, such as new
		// downloads.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	public void imageSelect() {

		// The picture helper is created on first use and reused for later selections.
		if(mGetPic == null) {
			mGetPic = new GetPictureUtils(getActivity(),this);
		}
		// The layout is inflated on every call but only used the first time, when the dialog is
		// built.
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_uplod_select,null);
		// The dialog is built once, docked at the bottom at full width, and then only re-shown.
		if(popUplodImageSelect == null) {
			popUplodImageSelect = new Dialog(getActivity(), R.style.FullHeightDialog);
			Window window = popUplodImageSelect.getWindow();
			window.setGravity(Gravity.BOTTOM);
			popUplodImageSelect.setCanceledOnTouchOutside(true);
			popUplodImageSelect.setContentView(view);
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(params);

			Button button = (Button) view.findViewById(R.id.button_album);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the album pick and closes the dialog; the chosen file comes back
					// through selectPicFinish.
					mGetPic.getPicWithAlbum(true);
					popUplodImageSelect.dismiss();
				}
			});

			Button button1 = (Button) view.findViewById(R.id.button_photograph);
			button1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mGetPic.getPicWithPhotograph(true);
					popUplodImageSelect.dismiss();
				}
			});

			Button button2 = (Button) view.findViewById(R.id.button_cancel);
			button2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(popUplodImageSelect.isShowing()) {
						popUplodImageSelect.dismiss();
					}
				}
			});
		}
		popUplodImageSelect.show();
	}


	public void imageUpload(String imgPath) {

		// A null or empty path is ignored. Otherwise the file is remembered for cleanup, the
		// upload starts, and a wait indicator stays up until OnRequestFinish.
		if (imgPath != null && imgPath.length() > 0) {
			photo = new File(imgPath);
			myInfo.UpheadPhoto(imgPath);
			startWait();
		}
	}

	public void updateHeadImg() {
		// Runs only after myInfo has fetched data and both image views are bound.
		if (myInfo.isFetched() && headImg != null && headImg_bg != null) {
			WebImageCache.getInstance().loadBitmap(headImg, myInfo.GetHeadimage(),
					R.drawable.image_defuserround_fg, finishListener);

			// Null when no blurred copy for this avatar exists in the image cache directory.
			String imageBlur = getBlurImagePaht(myInfo.GetHeadimage());

			// No cached blurred copy yet: load the head image into the hidden view so it gets blurred
			if(!TextUtils.isEmpty(myInfo.GetHeadimage()) && TextUtils.isEmpty(imageBlur)){
				WebImageCache.getInstance().loadBitmap(tempView, myInfo.GetHeadimage(),
						0, finishListener);
			}else{
				// The cached blurred file is shown directly. With an empty avatar URL, imageBlur
				// is also null here.
				WebImageCache.getInstance().loadBitmap(headImg_bg,imageBlur,0);
			}
		}
	}

	public void loadList() {
		updateHeadImg();
		uNameView.setText(myInfo.GetFullName());
		honorView.setText(myInfo.GetTitle());
		zMoneyView.setText(String.valueOf(myInfo.GetCredit()));
		// The bar spans the current rank band. For example, min 100, next 200 and value 150 give
		// max 100, progress 50 and the text "150/199".
		myRankBar.setMax(myInfo.GetNextvalue() - myInfo.GetCurrentminvalue());
		myRankBar.setProgress(myInfo.GetValue()
				- myInfo.GetCurrentminvalue());
		rankBarText.setText(String.valueOf(myInfo.GetValue()) + "/"
				+ String.valueOf(myInfo.GetNextvalue() - 1));

		// Grid items are built only on the first call; later calls just refresh the header.
		if (mAdapter.getCount() <= 0) {
			final TypedArray menuArray = getResources().obtainTypedArray(
					R.array.myinfo_menu_list_title);
			int count = menuArray.length();
			for (int i = 0; i < count; i++) {
				MainMenuFragment.CMMyCenterItem item = new MainMenuFragment.CMMyCenterItem();
				// Each array entry is a string resource id, matched to an icon. An id matching no
				// case still adds an item left as constructed.
				int strId = menuArray.getResourceId(i, 0);
				switch(strId){
					case R.string.mydownload2:
						item.title = getString(R.string.mydownload2);
						item.icon = R.drawable.myinfo_download;
						// value holds a snapshot of the count as text; the adapter only checks
						// that it is non-empty and recounts itself.
						item.value = String.valueOf(CMCourseDownload.GetInstance().GetItemCount());
						break;
					case R.string.myexam:
						item.title = getString(R.string.myexam);
						item.icon = R.drawable.myinfo_exam;
						break;
					case R.string.myfavorite2:
						item.title = getString(R.string.myfavorite2);
						item.icon = R.drawable.myinfo_favorite;
						item.value = String.valueOf(CMFavorites.GetInstance().size());
						break;
					case R.string.mylearnfile:
						item.title = getString(R.string.mylearnfile);
						item.icon = R.drawable.myinfo_studyrecord;
						item.value = String.valueOf(myInfo.GetStudyrecord());
						break;
					case R.string.myqa2:
						item.title = getString(R.string.myqa2);
						item.icon = R.drawable.myinfo_qa;
						item.value = "";
						break;
					case R.string.mysurvey:
						item.title = getString(R.string.mysurvey);
						item.icon = R.drawable.myinfo_survey;
						break;
					case R.string.mytrain:
						item.title = getString(R.string.mytrain);
						item.icon = R.drawable.myinfo_train;
						item.value = "";
						break;
					case R.string.mywork:
						item.title = getString(R.string.mywork);
						item.icon = R.drawable.myinfo_mywork;
						item.value = String.valueOf(myInfo.GetPositionCourseCount());
						break;
					case R.string.setting:
						item.title = getString(R.string.setting);
						item.icon = R.drawable.myinfo_setting;
						item.value = "";
						break;

				}

				mAdapter.add(item);
			}

			// Returns the TypedArray to the framework once all ids are read.
			menuArray.recycle();

			if(noScroll != null && mAdapter != null) {
				noScroll.setAdapter(mAdapter);
			}
			// Runs even if the null check above skipped setAdapter.
			noScroll.setVisibility(View.VISIBLE);
			noScroll.setOnItemClickListener(mClicklistener);
		}
	}
	/**
	 * Warns when offline but still hides the right navigation and requests a profile update either
	 * way.
	 */
	private View.OnClickListener rightTopListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			CMGeneral general = new CMGeneral();
			if(general.IsOffline()){
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}

			setRightNaviNone();
			myInfo.UpdateData();
		}
	};

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
								long arg3) {
			MainMenuFragment.CMMyCenterItem item = (MainMenuFragment.CMMyCenterItem) noScroll.getAdapter().getItem(position);
			if (item == null) {
				return;
			}
			// The entry is marked as tapped before the dispatch, so its badge disappears on the
			// next bind even when no branch matches.
			clickMap.put(item.title, true);
			BaseFragment fragment;
			// Dispatch is by icon id, not title, so it does not depend on the localized title
			// text.
			if (item.icon == R.drawable.myinfo_mywork) {
				fragment = CMBrowserNewFragment
						.newInstance(-2,getString(R.string.mywork));
			} else if (item.icon == R.drawable.myinfo_studyrecord) {
				fragment = CMRecentContentFragment
						.newInstance(getString(R.string.mylearnfile));
			} else if (item.icon == R.drawable.left_menu_signin) {
				fragment = CMSignListFragment
						.newInstance(new Bundle());
				item.isEnter = true;
			} else if (item.icon == R.drawable.myinfo_train) {
				fragment = CMMyTrainListFragment.newInstance();
			} else if (item.icon == R.drawable.myinfo_qa) {
				fragment = CMQAListFragment.newInstance(1, null, null);
			} else if (item.icon == R.drawable.myinfo_download) {
				fragment = CMCourseDownloadFragment
						.newInstance(new Bundle());
			} else if (item.icon == R.drawable.myinfo_favorite) {
				fragment = CMFavoriteFragment
						.newInstance(getString(R.string.myfavorite));
			} else if(item.icon == R.drawable.myinfo_setting) {
				Bundle bd = new Bundle();
				bd.putString("title", item.title);
				fragment = CMSettingFragment.newInstance(bd);
			} else if (item.icon == R.drawable.myinfo_survey) {
					Bundle bd = new Bundle();
				bd.putString("title", item.title);
				fragment = CMSurveyListFragment
						.newInstance(bd);
			} else if (item.icon == R.drawable.myinfo_exam) {
				Bundle bd = new Bundle();
				bd.putString("title", item.title);
				fragment = CMExamCenterFragment
						.newInstance(-10, bd);
			} else {
				// Unknown icons open nothing.
				return;
			}
			((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
		}

	};


	@Override
	public void OnRequestFinish(int Result) {
		// Reply to the avatar upload; it is ignored once the view is destroyed.
		if (getView() == null) {
			return;
		}
		cancelWait();
		// The picked file is deleted whether or not the upload succeeded.
		if(photo != null && photo.exists()){
			photo.delete();
		}
		if (Result == 0) {
			Toast.makeText(getActivity(), getString(R.string.uploadheadsuccess), Toast.LENGTH_SHORT).show();

			// On success (Result 0) the profile is reloaded, and the new avatar is applied in
			// OnUpdateDataFinish.
			myInfo.UpdateData();
		} else {
			Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() == null) {
			return;
		}
		// Badges are refreshed for any result; the avatar is refreshed only on success.
		mAdapter.notifyDataSetChanged();

		if (Result == 0) {
			// Propagates the new avatar URL to the chat list so its own icon matches.
			CMChatList.getInstance().updateMeIcon(myInfo.GetHeadimage());
			updateHeadImg();
		} else {
			Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void selectPicFinish(int code, String file) {
		imageUpload(file);
	}

	/**
	 * Shared by every image load in this fragment, but only loads into tempView trigger the blur.
	 */
	private WebImageCache.ImageLoadingFinishListener finishListener = new WebImageCache.ImageLoadingFinishListener() {

		@Override
		public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {

		}

		@Override
		public void loadingFinish(View view, final Bitmap loadedImage) {
			if(view == tempView){
				tempView.setVisibility(View.GONE);
				// The raw avatar is hidden at once. The blur runs in a posted task that captures
				// tempView with radius 25 and sampling 3, delivered asynchronously to
				// onImageReady.
				tempView.post(new Runnable() {

					@Override
					public void run() {
						Blurry.with(getActivity()).radius(25).sampling(3).async(new Blurry.ImageComposer.ImageComposerListener() {

							@Override
							public void onImageReady(BitmapDrawable drawable) {
								Bitmap bitmap = drawable.getBitmap();
								if(bitmap != null){
									// Saves under the same hashed name getBlurImagePaht looks up,
									// so later calls find the cached file and skip the blur.
									String fileName = getFileNameFromUrl(myInfo.GetHeadimage());
									File imageFile = new File(FileUtils.getImageCacheDir(), fileName);
									WebImageCache.getInstance().saveBitmap(bitmap, imageFile);
									WebImageCache.getInstance().loadBitmap(headImg_bg, getBlurImagePaht(myInfo.GetHeadimage()), 0);
									// Clears the hidden view's bitmap once the blurred copy is
									// saved and shown.
									tempView.setImageBitmap(null);
								}
							}
						}).capture(tempView).into(tempView);
					}
				});

			}
		}

		@Override
		public void cancalLoading(String imageUri, View view) {

		}

	};

	public String getBlurImagePaht(String imageUrl) {
		String s = null;
		if (!TextUtils.isEmpty(imageUrl)) {
			String fileName = getFileNameFromUrl(imageUrl);
			if (!TextUtils.isEmpty(fileName)) {
				File imageFile = new File(FileUtils.getImageCacheDir(), fileName);
				if (imageFile.exists()) {
					s = "file:" + "//" + imageFile.getAbsolutePath();
				}
			}
		}
		return s;
	}

	public String getFileNameFromUrl(String url){
		int start = url.lastIndexOf("/") + 1;
		int end = url.lastIndexOf(".");
		String fileName = url.substring(start, end < start ? url.length() : end);
		fileName = getMD5Str(fileName);
		return fileName;
	}

	/**
	 * A missing MD5 algorithm returns the input unhashed; an encoding failure returns null.
	 */
	public String getMD5Str(String str) {
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.reset();
			messageDigest.update(str.getBytes("UTF-8"));
		} catch (NoSuchAlgorithmException e) {
			return str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return null;
		}

		byte[] byteArray = messageDigest.digest();

		StringBuffer md5StrBuff = new StringBuffer();

		// Each byte becomes two hex digits, padded with a leading zero, for example 0x0A gives
		// "0a", so the full digest is 32 characters before the substring.
		for (int i = 0; i < byteArray.length; i++) {
			if (Integer.toHexString(0xFF & byteArray[i]).length() == 1)
				md5StrBuff.append("0").append(Integer.toHexString(0xFF & byteArray[i]));
			else
				md5StrBuff.append(Integer.toHexString(0xFF & byteArray[i]));
		}
		// 16-character upper-case MD5 (middle part of the full hex digest)
		str = md5StrBuff.substring(8,24).toString().toUpperCase();
		return str;
	}
}
