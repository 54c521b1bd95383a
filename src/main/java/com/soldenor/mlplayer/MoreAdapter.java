/*
 * Abstract base for paged lists. When hasMoredata is true, the last position shows a "load more"
 * footer, and RequestMore is called from its button or right away when auto-load is enabled, but
 * never while mbLoading is set. Subclasses set mInflater before rows are bound and keep mbLoading
 * up to date. Other positions get a loading row while mbLoading is set, and null otherwise.
 */
package com.soldenor.mlplayer;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMSettings;

public abstract class MoreAdapter extends BaseAdapter {

	static class ViewMore {
		ProgressBar pbar;
		TextView txt;
		Button Btnmore;
	}

	static class ViewFirstLoading {

		ProgressBar pbar;

		TextView txt;
	}

	abstract public boolean hasMoredata();

	abstract public void RequestMore();

	/**
	 * Set by subclasses; it blocks repeated RequestMore calls and switches the footer into its
	 * loading state.
	 */
	public boolean mbLoading = false;

	/**
	 * One shared holder, so UpdateMoreView always changes the footer that was inflated most
	 * recently.
	 */
	final private ViewMore more = new ViewMore();

	protected LayoutInflater mInflater = null;

	public View getView(int position, View convertView, ViewGroup parent) {

		View view = null;

		Object o = null;
		if (convertView != null)
			o = convertView.getTag();

		// The simple class name of the recycled view's tag shows which kind of row it was.
		String s = new String();
		if (o != null)
			s = o.getClass().getSimpleName();

		if (hasMoredata() && (position == getCount() - 1)) {

			if (convertView == null || !s.equalsIgnoreCase("MoreHolder")) {

				convertView = mInflater.inflate(R.layout.list_more, null);
				more.pbar = (ProgressBar) convertView
						.findViewById(R.id.MoreProgress);
				more.txt = (TextView) convertView.findViewById(R.id.MoreText);
				more.Btnmore = (Button) convertView.findViewById(R.id.Btnmore);
				more.Btnmore.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The guard stops repeated taps from sending more than one request at a
						// time.
						if (!mbLoading)
							RequestMore();
					}
				});

				convertView.setTag(more);
			}

			// With auto-load on, merely binding the footer requests the next page.
			if (CMSettings.GetInstance().GetAutoLoadMore()) {

				if (!mbLoading) {
					RequestMore();
				}

			}

			UpdateMoreView();
			view = convertView;

		} else {

			// While loading, each non-footer position shows a spinner row, reusing a recycled
			// loading row when there is one.
			if (mbLoading) {

				if (convertView != null &&s.equalsIgnoreCase("ViewFirstLoading")) {
					ViewFirstLoading tag = (ViewFirstLoading) convertView
							.getTag();
				}else{
					convertView = mInflater.inflate(R.layout.list_loading, null);
					ViewFirstLoading viewLoad = new ViewFirstLoading();
					viewLoad.pbar = (ProgressBar)convertView.findViewById(R.id.LoadProgress);
					viewLoad.txt = (TextView)convertView.findViewById(R.id.LoadText);
					convertView.setTag(viewLoad);
				}
				
				view= convertView;
				
			}

		}

		return view;
	}

	private void UpdateMoreView() {

		// While loading, the spinner and text are shown and the button hidden; otherwise only the
		// button is shown.
		if (mbLoading) {

			more.pbar.setVisibility(View.VISIBLE);
			more.txt.setVisibility(View.VISIBLE);
			more.txt.setText(CMGlobal.getInstance().GetApplication()
					.getString(R.string.loading));
			more.Btnmore.setVisibility(View.GONE);

		} else {

			more.pbar.setVisibility(View.GONE);
			more.txt.setVisibility(View.GONE);
			more.Btnmore.setVisibility(View.VISIBLE);

		}
	}

}
