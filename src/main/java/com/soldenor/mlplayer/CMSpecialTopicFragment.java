/*
 * Shows a special topic screen: a header image above a list filled through a CMSpecialTopic
 * handler. onCreate keeps a copy of the browser item held by CMGlobal, and onActivityCreated
 * builds the adapter, calls LoadData with refresh and starts the wait indicator. When
 * OnUpdateDataFinish arrives, the adapter stops waiting, clears its loading flag and redraws the
 * list; on results 0 or 4 it also loads the handler's image into the header. Tapping a row passes
 * its TBrowserItem to SelectItem.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMSpecialTopic;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.WebImageCache;

public class CMSpecialTopicFragment extends BaseFragment {

	private CMSpecialTopicAdapter mAdapter;

	private ListView mList = null;
	private ImageView mImage = null;
	TBrowserItem mItem = null;

	public static CMSpecialTopicFragment newInstance() {
		CMSpecialTopicFragment f = new CMSpecialTopicFragment();
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// mItem stays null when no item is held globally; otherwise it is filled from the global
		// item instead of keeping that reference.
		TBrowserItem item = CMGlobal.getInstance().mBrowserUIData.item;
		if (item != null) {
			mItem = new TBrowserItem();
			mItem.CopyFromTBrowserItem(item);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_specialtopic, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLeftBack();
		setRightNaviNone();
		setTitle(getString(R.string.specialtopic));

		mImage = (ImageView) getView().findViewById(R.id.topimage);

		mList = (ListView) getView().findViewById(R.id.list);

		mAdapter = new CMSpecialTopicAdapter(getActivity(), "");
		mList.setAdapter(mAdapter);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mAdapter.SelectItem((TBrowserItem) mList.getAdapter().getItem(
						position));
			}
		});
		mAdapter.LoadData(true);
		startWait();
	}

	public class CMSpecialTopicAdapter extends ItemAdapter implements
			IMCommon.IMUpdateDataListener {
		private int mCurPos = 0;

		ViewFlipper mFlipper = null;
		TextView mHeadTitle = null;
		RadioGroup mHeadRadio = null;

		View mHead = null;

		public void SetCurPos(int npos) {
			mCurPos = npos;
		}

		public int GetCurPos() {
			return mCurPos;
		}

		private boolean mbLoading = false;

		public CMSpecialTopicAdapter(Context c, String str) {
			super(c, str);
		}

		public void LoadData(boolean bRefresh) {
			// The handler is created on the first call and reused afterwards. The loading flag is
			// set when the handler has no entries yet or a refresh is asked, so LoadData(true)
			// always sets it.
			if (mContenthandler == null) {
				mContenthandler = new CMSpecialTopic(this);
			}
			CMSpecialTopic mBrowser = (CMSpecialTopic) mContenthandler;
			if (mBrowser.size() <= 0 || bRefresh) {
				mbLoading = true;
			}
			notifyDataSetChanged();
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// The wait indicator is cancelled before the view check so it stops even when the view
			// is already gone; without a view there is nothing left to update.
			cancelWait();
			if (CMSpecialTopicFragment.this.getView() == null) {
				return;
			}
			mbLoading = false;
			notifyDataSetChanged();

			// Result 4 still loads the header image but adds the empty-category toast, while any
			// result other than 0 or 4 shows the network error toast instead.
			if (Result == 0 || Result == 4) {
				WebImageCache.getInstance().loadBitmap(mImage,
						((CMSpecialTopic) mContenthandler).GetImage(), 0);
				if (Result == 4) {
					Toast.makeText(
							this.mInflater.getContext(),
							this.mInflater.getContext().getString(
									R.string.category_empty), Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(this.mInflater.getContext(),
						this.mInflater.getContext().getString(R.string.networkerr),
						Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void OnFinish(int Result, int nID) {
			// Base handling runs first; a zero result then forces the header image to redraw.
			super.OnFinish(Result, nID);
			if (Result == 0) {
				mImage.invalidate();
			}
		}
	}
}
