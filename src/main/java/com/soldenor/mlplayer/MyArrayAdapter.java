/*
 * Supplies AutoCompleteTextView suggestions that match typed text anywhere inside an item's
 * toString, ignoring case. Two lists exist: the ArrayAdapter's own list, which each filter result
 * replaces, and mOriginal, which keeps the full set to filter from. Filtering runs on the Filter's
 * worker thread; publishResults then refills the visible list.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Suggestions of an AutoCompleteTextView: unlike ArrayAdapter, whose filter only matches
 * the start of words, an item matches when it contains the typed text anywhere (ignoring case).
 */
public class MyArrayAdapter<T> extends ArrayAdapter<T> {

	private final List<T> mOriginal;
	private Filter mFilter;

	public MyArrayAdapter(Context context, int resource, List<T> objects) {
		// Both lists are copies, so later changes to the caller's list do not reach the adapter.
		super(context, resource, new ArrayList<T>(objects));
		mOriginal = new ArrayList<T>(objects);
	}

	@Override
	public Filter getFilter() {
		if (mFilter == null) {
			// One filter instance is created lazily and reused.
			mFilter = new ContainsFilter();
		}
		return mFilter;
	}

	private class ContainsFilter extends Filter {

		@Override
		protected FilterResults performFiltering(CharSequence prefix) {
			FilterResults results = new FilterResults();
			ArrayList<T> list;
			// The full list is copied under its lock so the worker thread scans a stable snapshot.
			synchronized (mOriginal) {
				list = new ArrayList<T>(mOriginal);
			}
			if (prefix == null || prefix.length() == 0) {
				results.values = list;
				results.count = list.size();
				return results;
			}
			// The key is trimmed after the empty check, so "  " becomes "". contains("") then
			// matches every non-null item. Null items are dropped here but kept when the query is
			// empty.
			String key = prefix.toString().toLowerCase(Locale.getDefault()).trim();
			ArrayList<T> matches = new ArrayList<T>();
			for (T item : list) {
				if (item != null && item.toString().toLowerCase(Locale.getDefault()).contains(key)) {
					matches.add(item);
				}
			}
			results.values = matches;
			results.count = matches.size();
			return results;
		}

		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			// Notifying is off while clear and addAll run, so each change does not redraw on its
			// own. One notification follows, and ArrayAdapter's notifyDataSetChanged turns
			// notify-on-change back on.
			setNotifyOnChange(false);
			clear();
			if (results.values != null) {
				addAll((List<T>) results.values);
			}
			if (results.count > 0) {
				notifyDataSetChanged();
			} else {
				// With zero matches the data is reported invalidated instead of changed.
				notifyDataSetInvalidated();
			}
		}
	}
}
