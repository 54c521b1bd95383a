/*
 * List screen for the shared favourites store. onActivityCreated binds the CMFavorites singleton
 * to a ContentAdapter inside an XListView, registers this fragment as the store's listener and
 * reloads from the database. Pull-to-refresh reloads again and load-more is off. A tap opens the
 * item through CMGlobal, and a long press offers delete through a context menu. onDestroyView
 * detaches the list and the listener but keeps the adapter object for a rebuilt view.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.CMFavorites;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.ui.WebImageCache;

import me.maxwin.view.XListView;

/**
 * 我的收藏：本地保存的收藏（课程、资讯），点击打开，长按删除。
 */
public class CMFavoriteFragment extends BaseFragment implements IMCommon.IMUpdateDataListener, XListView.IXListViewListener {

	/**
	 * View-bound and reset to null in onDestroyView; mAdapter and mFavorites outlive the view.
	 */
	private XListView mlistView = null;
	private ContentAdapter mAdapter = null;
	private CMFavorites mFavorites = null;

	/**
	 * An empty or missing title falls back to the favourites string in onActivityCreated.
	 */
	public static BaseFragment newInstance(String title) {
		CMFavoriteFragment f = new CMFavoriteFragment();
		Bundle bd = new Bundle();
		bd.putString("title", title);
		f.setArguments(bd);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.ui_list, container, false);
		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		String title = getArguments() == null ? null : getArguments().getString("title");
		if (title != null && title.length() > 0) {
			setTitle(title);
		} else {
			setTitle(R.string.myfavorite);
		}
		setLeftBack();
		setRightNaviNone();

		mFavorites = CMFavorites.GetInstance();
		mFavorites.SetListener(this);
		// Created once per fragment and reused when the view is rebuilt; its data source is set
		// again on every pass.
		if (mAdapter == null) {
			mAdapter = new ContentAdapter(getActivity(), true);
		}
		mAdapter.mContenthandler = mFavorites;

		mlistView = (XListView) getView().findViewById(R.id.list);
		mlistView.setAdapter(mAdapter);
		mlistView.setPullRefreshEnable(true);
		mlistView.setPullLoadEnable(false);
		mlistView.setXListViewListener(this);
		// The list shows getEmptyLayout(1) while the adapter reports no rows.
		mlistView.setEmptyView(getEmptyLayout(1));
		mlistView.setOnItemClickListener(mClicklistener);
		// A long press now opens the menu built in onCreateContextMenu.
		registerForContextMenu(mlistView);

		// 收藏保存在本地，直接读取
		mFavorites.LoadFromDB();
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The store is a shared singleton, so the rows are redrawn from it whenever the screen
		// returns.
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDestroyView() {
		if (mlistView != null) {
			// Pairs with registerForContextMenu, and setAdapter(null) makes the list drop its
			// adapter reference.
			unregisterForContextMenu(mlistView);
			mlistView.setAdapter(null);
			mlistView = null;
		}
		// The shared favourites keep no listener that points at a destroyed screen.
		if (mFavorites != null) {
			mFavorites.SetListener(null);
		}
		super.onDestroyView();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// Item id 0 is the only entry, so onContextItemSelected never checks which item was
		// chosen.
		menu.add(0, 0, 0, R.string.delete);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		if (info == null || mlistView == null) {
			return super.onContextItemSelected(item);
		}
		// List positions count the pull-to-refresh header.
		int index = info.position - mlistView.getHeaderViewsCount();
		// Example: with one header row, a long press on list position 3 removes favourite 2.
		// Out-of-range positions, such as the header itself, remove nothing but still consume the
		// event.
		if (index >= 0 && index < mFavorites.size()) {
			if (mFavorites.RemoveItem(index)) {
				Toast.makeText(getActivity(), R.string.unfavoritesuccess, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), R.string.unfavoritefailed, Toast.LENGTH_SHORT).show();
			}
			mAdapter.notifyDataSetChanged();
		}
		return true;
	}

	private AdapterView.OnItemClickListener mClicklistener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			// On a ListView with headers, parent.getAdapter() wraps the data and counts the header
			// rows, so position is used unadjusted. Rows that are not a TBrowserItem are ignored.
			Object o = parent.getAdapter().getItem(position);
			if (o instanceof TBrowserItem) {
				CMGlobal.getInstance().NavgateItem(getActivity(), (TBrowserItem) o, -1);
			}
		}
	};

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		// Guards the view fields below, which are null after onDestroyView.
		if (getView() == null) {
			return;
		}
		mlistView.stopRefresh();
		mlistView.stopLoadMore();
		mAdapter.notifyDataSetChanged();
		// Results 0 and 4 stay silent; any other code is shown through showCallbackMsg.
		if (Result != 0 && Result != 4) {
			showCallbackMsg(Result);
		}
	}

	@Override
	public void onRefresh() {
		// The refresh indicator is stopped at once, without waiting for OnUpdateDataFinish.
		mFavorites.LoadFromDB();
		mAdapter.notifyDataSetChanged();
		mlistView.stopRefresh();
	}

	@Override
	public void onLoadMore() {
		// Load-more is disabled and hasMore returns false, so this only stops the indicator.
		mlistView.stopLoadMore();
	}

	@Override
	public boolean hasMore() {
		return false;
	}

	/**
	 * Rows of favourite or recent items (li_course_favorite): picture, title, kind and the date
	 * (favourite date when the list is favourites, publish date otherwise).
	 */
	static class ContentAdapter extends BaseAdapter {
		/**
		 * Set by the owning fragment after construction; while it is null the list reports no
		 * rows.
		 */
		CMContenthandler mContenthandler = null;
		private final LayoutInflater mInflater;
		private final Context mContext;
		private final boolean mFavoriteDate;

		static class ViewHolder {
			ImageView image;
			TextView title;
			TextView flag;
			TextView date;
		}

		ContentAdapter(Context context, boolean favoriteDate) {
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mFavoriteDate = favoriteDate;
		}

		@Override
		public int getCount() {
			return mContenthandler == null ? 0 : mContenthandler.size();
		}

		@Override
		public Object getItem(int position) {
			return mContenthandler.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Holder pattern: a new row caches its four views in its tag, and a recycled row reads
			// them back.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.li_course_favorite, parent, false);
				holder = new ViewHolder();
				holder.image = (ImageView) convertView.findViewById(R.id.course_imageview);
				holder.title = (TextView) convertView.findViewById(R.id.course_title);
				holder.flag = (TextView) convertView.findViewById(R.id.course_category);
				holder.date = (TextView) convertView.findViewById(R.id.pubdate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			TBrowserItem item = mContenthandler.get(position);
			// A null item leaves the row as it was inflated or recycled.
			if (item == null) {
				return convertView;
			}
			String image = item.GetThumbs();
			// The thumbnail is used first, and the full image when the thumbnail is null or empty.
			// image_defcoursebig is passed as the placeholder.
			if (image == null || image.length() == 0) {
				image = item.GetImage();
			}
			WebImageCache.getInstance().loadBitmap(holder.image, image, R.drawable.image_defcoursebig);
			holder.title.setText(item.GetTitle());
			String flag = item.GetFlag();
			// Only a flag equal to news, ignoring case, gets the news label; every other flag,
			// null included, is labelled a course.
			if ("news".equalsIgnoreCase(flag)) {
				holder.flag.setText(mContext.getString(R.string.news));
			} else {
				holder.flag.setText(mContext.getString(R.string.courese_default));
			}
			holder.date.setText(mFavoriteDate ? item.GetFavoritedate() : item.GetPubdate());
			return convertView;
		}
	}
}
