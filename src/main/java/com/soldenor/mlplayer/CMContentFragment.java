/*
 * Shows one category's items from a title, id and flag passed as arguments, loading them through a
 * CMBrowser owned by ContentAdapter. onActivityCreated attaches the adapter and starts the load.
 * CMBrowser reports back to the adapter's OnUpdateDataFinish, which redraws and shows a result
 * message. Tapping a row hands the item to the adapter's SelectItem.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMBrowser;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;

//  分类列表，分页显示。 
public class CMContentFragment extends BaseFragment {

	private ContentAdapter mContentAdapter = null;
	private ListView mListView = null;

	public static CMContentFragment newInstance(String stitle, String sid, String sflag) {
		CMContentFragment f = new CMContentFragment();
		Bundle args = new Bundle();
		args.putString("title", stitle);
		args.putString("id", sid);
		args.putString("flag", sflag);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_content, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setLeftBack();
		setRightNaviNone();

		// The adapter is kept across view recreation, so its CMBrowser and loaded data survive.
		if (mContentAdapter == null) {
			mContentAdapter = new ContentAdapter(getActivity(), "");
		}

		mListView = (ListView) getActivity().findViewById(R.id.listContent);
		mListView.setAdapter(mContentAdapter);
		mListView.setOnItemClickListener(mClicklistener);

		String title = getArguments().getString("title");
		if (title != null) {
			setTitle(title);
		}

		// Sends the "flag" and "id" arguments; LoadContent does nothing if either is null.
		mContentAdapter.LoadContent(getArguments().getString("flag"), getArguments().getString("id"));

	}

	@Override
	public void onDestroyView() {

		if (mListView != null) {
			mListView.setAdapter(null);
			mListView = null;
		}

		super.onDestroyView();
	}

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			if (mContentAdapter != null) {
				mContentAdapter.SelectItem((TBrowserItem) mListView.getAdapter().getItem(position));
			}
		}
	};

	public class ContentAdapter extends ItemAdapter implements IMCommon.IMUpdateDataListener {

		public ContentAdapter(Context c, String text) {
			super(c, text);
		}

		public void LoadContent(String stype, String sid) {

			if (stype == null || sid == null) {
				return;
			}
			// The CMBrowser is created once, on first load, with this adapter as its listener and
			// stored in the inherited mContenthandler.
			if (mContenthandler == null) {
				mContenthandler = new CMBrowser(this);
			}

			CMBrowser mBrowser = (CMBrowser) mContenthandler;

			mBrowser.Request(stype, sid);
			notifyDataSetChanged();
		}

		@Override
		public void OnUpdateDataProgress(int nPercent) {

		}

		@Override
		public void OnUpdateDataFinish(int Result) {
			// After the view is destroyed, late results are dropped.
			if (CMContentFragment.this.getView() == null) {
				return;
			}

			notifyDataSetChanged();

			// For result 4 the category_empty text is put in toastStr before showCallbackMsg runs.
			if (Result == 0 || Result == 4) {
				if (Result == 4) {
					CMContentFragment.this.toastStr = mInflater.getContext().getString(R.string.category_empty);
				}
			}
			CMContentFragment.this.showCallbackMsg(Result);
		}

		/**
		 * Casts mContenthandler, so it relies on LoadContent having created the CMBrowser first.
		 */
		public boolean hasMoredata() {
			CMBrowser mBrowser = (CMBrowser) mContenthandler;
			return !mBrowser.IsEnd();
		}

		/**
		 * Requests the next page only while more data exists, and redraws only if the request
		 * started.
		 */
		public void RequestMore() {

			if (hasMoredata()) {
				CMBrowser mBrowser = (CMBrowser) mContenthandler;
				if (mBrowser.RequestMore()) {
					notifyDataSetChanged();
				}
			}
		}
	}

}
