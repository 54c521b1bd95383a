/*
 * Binds list rows from mContenthandler in one of two modes fixed by the string given to the
 * constructor: "news" rows show a TBrowserItem's image, title, brief and view count, and any other
 * value shows TClassItem course rows with cover, rating, views, likes and description.
 * mContenthandler is public and assigned from outside, and getCount reports zero until it is set.
 * Rows are recycled through ViewHolder tags. OnFinish redraws the list when a load reports result
 * 0.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMContenthandler;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TClassItem;
import com.soldenor.mlplayer.ui.WebImageCache;

public class ItemAdapter extends BaseAdapter {
	/**
	 * Used for the formatted view-count string in course rows and for building star images.
	 */
	Context mContext = null;
	/**
	 * Assigned by the caller after construction; while null the list has no rows.
	 */
	public CMContenthandler mContenthandler = null;
	/**
	 * Mode string compared with "news" in getView; the default "" selects the course layout.
	 */
	private String mStr = "";

	LayoutInflater mInflater = null;

	/**
	 * Only the fields of the active layout are filled: news rows set leftimage, newsvc,
	 * newsintroduce and newstitle, while course rows set view, title, newsintroduce, leftimage,
	 * courseStar, vc and pv; the rest stay null.
	 */
	static class ViewHolder {
		ImageView leftimage;//图片
		TextView title;//标题
		TextView newsintroduce;//文字简介
		TextView courseStar;//星级
		TextView comment;//评论数
		TextView pubdate;//发布日期
		View view;

		ImageView specialtopic;//专题
		TextView newstitle;
		TextView newsvc;
		//课程所加的控件
		TextView vc;
		TextView pv;
	};

	static class ViewMore {
		ProgressBar pbar;
		TextView txt;
		Button Btnmore;
	}

	public ItemAdapter(Context context, String str) {
		this.mContext = context;

		mInflater = LayoutInflater.from(context);
		this.mStr = str;
	}

	@Override
	public int getCount() {
		return (mContenthandler == null) ? 0 : mContenthandler.size();
	}

	@Override
	public Object getItem(int position) {
		return mContenthandler.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever the data changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		// Inflate and look up children only for a new row; the holder is stored as the tag so
		// later binds skip findViewById.
		if (convertView == null) {

			if (this.mStr.equals("news")) {

				convertView = mInflater.inflate(R.layout.li_browser, null);
				holder = new ViewHolder();

				holder.leftimage = (ImageView) convertView
						.findViewById(R.id.leftimage);
				holder.newsvc = (TextView) convertView.findViewById(R.id.newsvc);
				holder.newsintroduce = (TextView) convertView
						.findViewById(R.id.newsintroduce);
				holder.newstitle = (TextView) convertView
						.findViewById(R.id.newstitle);

				convertView.setTag(holder);

			} else {

				convertView = mInflater.inflate(R.layout.li_new_browser, null);
				holder = new ViewHolder();

				holder.view = convertView
						.findViewById(R.id.view);
				holder.title = (TextView) convertView	//课程名字
						.findViewById(R.id.course_title);
				holder.newsintroduce = (TextView) convertView
						.findViewById(R.id.course_text_introduce);//备注
				holder.leftimage = (ImageView) convertView//课程封面
						.findViewById(R.id.course_imageview);
				holder.courseStar = (TextView)convertView//课程平均分
						.findViewById(R.id.course_star);
				holder.vc = (TextView)convertView       //课程观看数
						.findViewById(R.id.course_vc);
				holder.pv = (TextView)convertView		//课程赞数
						.findViewById(R.id.course_pv);

				convertView.setTag(holder);
			}

		} else {

			// The mode never changes for one adapter, so a recycled row's holder always matches
			// the layout chosen above.
			holder = (ViewHolder) convertView.getTag();
		}

		if (this.mStr.equals("news")) {

			// In news mode the handler must hold TBrowserItem objects, otherwise this cast throws
			// ClassCastException.
			TBrowserItem item = (TBrowserItem) mContenthandler.get(position);

			WebImageCache.getInstance().loadBitmap(holder.leftimage,
					item.GetImage(), R.drawable.image_defcoursebig);
			// The brief is trimmed so leading or trailing whitespace does not show in the row.
			holder.newsintroduce.setText(item.GetBrief().trim());
			holder.newstitle.setText(item.GetTitle());
			holder.newsvc.setText(String.valueOf(item.GetVC()));
		} else {
			TClassItem item = (TClassItem) getItem(position);
			// Refresh is called on every bind, before any getter is read.
			item.Refresh();
			holder.courseStar.setText(String.valueOf(item.GetAvgstar()));//课程平均分

			WebImageCache.getInstance().loadBitmap(holder.leftimage,
					item.GetThumbs(), R.drawable.image_defcoursebig);	//课程封面
			holder.title.setText(item.GetTitle());//课程标题
			// The view count is passed as the argument of a formatted string resource rather than
			// shown as a bare number.
			holder.vc.setText(mContext.getString(R.string.courese_main_look,String.valueOf(item.GetVC())));//课程浏览数
			holder.pv.setText(String.valueOf(item.GetPV()));//课程赞数

			// Both branches set visibility because a recycled row may have been hidden for an
			// earlier item with no description.
			if(item.GetDescription()!=null&&!item.GetDescription().equals("")){
				holder.newsintroduce.setVisibility(View.VISIBLE);
				holder.newsintroduce.setText(item.GetDescription());
			}else {
				holder.newsintroduce.setVisibility(View.GONE);//课程备注
			}
		}

		return convertView;
	}

	/**
	 * Rebuilds a five-star row: old children are removed first, then each star i gets the filled
	 * image when i <= starCount. For starCount 3, stars 1–3 use the _h image and stars 4–5 the _n
	 * image; each star gets a right margin from a dimension resource.
	 */
	private void addAverageStar(LinearLayout star_container, int starCount) {

		if (star_container != null && star_container.getChildCount() > 0) {
			star_container.removeAllViews();
		}
		ImageView star = null;
		for (int i = 1; i <= 5; i++) {
			star = new ImageView(mContext);
			if (starCount < i) {
				star.setImageResource(R.drawable.image_course_average_star_n);
			} else {
				star.setImageResource(R.drawable.image_course_average_star_h);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			params.rightMargin = mContext.getResources()
					.getDimensionPixelOffset(R.dimen.courseinfo_star_padding);
			star.setLayoutParams(params);
			star_container.addView(star);
		}
	}

	public void SelectItem(TBrowserItem item) {

		// Navigation goes through the global object with the inflater's context and -1.
		CMGlobal.getInstance().NavgateItem(this.mInflater.getContext(), item,
				-1);
	}

	public void OnFinish(int Result, int nID) {
		// Only result 0 triggers a redraw; any other result leaves the list as it is.
		if (Result == 0) {
			this.notifyDataSetChanged();
		}
	}

}
