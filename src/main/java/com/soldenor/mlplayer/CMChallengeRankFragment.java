/*
 * Shows the ranking for the challenge held in CMGlobal's challenge data, and lets users like
 * entries and share the ranking. RankAdapter owns a CMChallengeRank whose update listener is this
 * fragment. A pull-down calls onRefresh, which requests the list, and OnUpdateDataFinish then
 * redraws the rows, the user's own rank and the share button. Likes go from each row's button to
 * TChallengeRankItem with the adapter as listener. Shares go through a dialog to CMShareYX, whose
 * result comes back to the fragment's OnRequestFinish. The list, adapter and dialog are created
 * only when a challenge item is held.
 */
package com.soldenor.mlplayer;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMChallengeRank;
import com.soldenor.mlplayer.business.CMShareYX;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TChallengeListItem;
import com.soldenor.mlplayer.business.TChallengeRankItem;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import me.maxwin.view.XListView;

public class CMChallengeRankFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener, IMCommon.IMSimpleResultListener {

	private static final String ARGS_CHALLENGE_ID = "ARGS_CHALLENGE_ID";
	private static final String ARGS_CHALLENGE_IMAGE = "ARGS_CHALLENGE_IMAGE";

	XListView mlistView = null;
	RankAdapter mAdapter = null;
	TextView textUnRank, textMyRank;
	ViewGroup rankLayout;
	
	private CMShareYX shareYX;
	private SweetAlertDialog shareDialog = null;
	private TChallengeListItem mChallengeListItem = null;

	public static CMChallengeRankFragment newInstance() {

		CMChallengeRankFragment fragment = new CMChallengeRankFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once here; the adapter and the share dialog use it for the challenge ID, title,
		// image and brief.
		mChallengeListItem = CMGlobal.getInstance().mChallengeData.challengeListItem;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.ui_challenge_rank_list,
				container, false);
		mlistView = (XListView) rootView.findViewById(R.id.list);
		textUnRank = (TextView) rootView.findViewById(R.id.textUnRank);
		rankLayout = (ViewGroup) rootView.findViewById(R.id.rankLayout);
		textMyRank = (TextView) rootView.findViewById(R.id.textMyRank);
		
		// Both rank views stay hidden until a successful result decides which one to show.
		textUnRank.setVisibility(View.GONE);
		rankLayout.setVisibility(View.GONE);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setTitle(R.string.challenge_rank);
		setLeftBack();

		// Without a challenge item, no adapter or dialog is created and no request is made.
		if (mChallengeListItem != null) {

			mAdapter = new RankAdapter(this);
			mlistView.setAdapter(mAdapter);
			// Only pull-to-refresh is used. Loading more is off, which matches the empty
			// onLoadMore and hasMore returning false.
			mlistView.setPullRefreshEnable(true);
			mlistView.setPullLoadEnable(false);
			mlistView.setXListViewListener(mAdapter);
			mlistView.setEmptyView(getEmptyLayout(1));
			// Posted to the view's queue so it runs after this setup has finished.
			mlistView.post(new Runnable() {
				@Override
				public void run() {
					if (mlistView != null) {
						mlistView.showHeadViewForRefresh();
					}
				}
			});
			mlistView.setDividerHeight(0);

			// 分享
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.ui_courseinfo_share, (ViewGroup) getView(), false);
			view.findViewById(R.id.yixiu).setOnClickListener(onClickListener);
			view.findViewById(R.id.moa_group).setOnClickListener(onClickListener);
			// Only the two targets handled by onClickListener are wired up, and the interaction
			// entry is hidden.
			view.findViewById(R.id.interaction).setVisibility(View.GONE);

			// The dialog's single confirm button is labelled cancel and only dismisses the dialog.
			shareDialog = new SweetAlertDialog(getActivity()).setConfirmText(
					getString(R.string.cancel));
			shareDialog.setTitleText(R.string.shareto).setBackgroundColor(
					getResources().getColor(R.color.white));
			shareDialog.setCancelable(true);
			shareDialog
					.setConfirmClickListener(new SweetAlertDialog.OnSweetClickListener() {
						@Override
						public void onClick(SweetAlertDialog sweetAlertDialog) {
							if (sweetAlertDialog.isShowing()) {
								sweetAlertDialog.dismiss();
							}
						}
					});
			shareDialog.addView(view);
			// The fragment is passed as listener, so the share result arrives in its
			// OnRequestFinish.
			shareYX = new CMShareYX(this);
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}
	
	/**
	 * Called by CMChallengeRank after a list request. The refresh header is stopped and the rows
	 * are redrawn whatever the result.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() == null) {
			return;
		}
		mlistView.stopRefresh();
		mlistView.stopLoadMore();
		mAdapter.notifyDataSetChanged();

		// Both 0 and 4 count as success. Result 8 shows the network error text formatted with the
		// survey string, and any other value shows the plain text.
		if (Result != 0 && Result != 4) {
			if (Result == 8) {
				String s = String.format(getString(R.string.networkerr),
						getString(R.string.survey));
				Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
			} else {
				
				Toast.makeText(getActivity(), getString(R.string.networkerr),
						Toast.LENGTH_SHORT).show();
			}
		} else {
			// Sharing is offered only once the ranking, which supplies the share URL, has loaded
			// successfully.
			setRightNaviImg(R.drawable.image_courseinfo_share);
			setRightOnClick(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!shareDialog.isShowing()) {
						shareDialog.show();
					}
				}
			});
			
			int rank = mAdapter.getMyRank();
			// A rank of 0 or less means the user is not ranked. For example, 0 shows textUnRank
			// and 3 shows "3" in textMyRank.
			if (rank <= 0) {
				textUnRank.setVisibility(View.VISIBLE);
				rankLayout.setVisibility(View.GONE);
			} else {
				textUnRank.setVisibility(View.GONE);
				rankLayout.setVisibility(View.VISIBLE);
				textMyRank.setText(String.valueOf(rank));
			}
		}
	}

	/**
	 * Receives the CMShareYX result. cancelWait ends the wait started when ShareToYX returned
	 * true, and a success sets toastStr before showCallbackMsg handles the result.
	 */
	@Override
	public void OnRequestFinish(int Result) {
		if (getView() == null) {
			return;
		}
		cancelWait();
		if (Result == 0) {
			toastStr = getString(R.string.share_success);
		}
		showCallbackMsg(Result);
	}
	
	/**
	 * Supplies rows from CMChallengeRank, refreshes it on the pull-down gesture and receives the
	 * like results.
	 */
	public class RankAdapter extends BaseAdapter implements
			XListView.IXListViewListener ,IMCommon.IMSimpleResultListener{		

		CMChallengeRank challengeRank = null;

		/**
		 * who is the fragment, so list results go to its OnUpdateDataFinish rather than to the
		 * adapter.
		 */
		public RankAdapter(IMCommon.IMUpdateDataListener who) {
			challengeRank = new CMChallengeRank();
			challengeRank.SetListener(who);
		}

		public int getCount() {
			return challengeRank.size();
		}

		public Object getItem(int position) {
			return challengeRank.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.li_challege_rank, parent, false);
				holder = new ViewHolder();
				holder.textRank = (TextView) convertView
						.findViewById(R.id.textRank);
				holder.textName = (TextView) convertView
						.findViewById(R.id.textName);
				holder.textDep = (TextView) convertView
						.findViewById(R.id.textDep);
				holder.textIntegral = (TextView) convertView
						.findViewById(R.id.textIntegral);
				holder.textLike = (Button) convertView
						.findViewById(R.id.butLike);
				holder.contentLayout = (ViewGroup) convertView
						.findViewById(R.id.contentLayout);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			TChallengeRankItem challengeRankItem = (TChallengeRankItem)getItem(position);
			// Rows are shown in list order, so the rank number is position + 1.
			holder.textRank.setText(String.valueOf(position + 1));
			holder.textName.setText(challengeRankItem.GetName());
			holder.textDep.setText(challengeRankItem.GetDepartment());
			holder.textIntegral.setText("" + challengeRankItem.GetIntegral());
			holder.textLike.setText("" + challengeRankItem.GetPv());
			// A liked entry is shown as selected and disabled, so it cannot be liked again from
			// this row.
			holder.textLike.setSelected(challengeRankItem.GetIsLiked());
			holder.textLike.setEnabled(!challengeRankItem.GetIsLiked());
			// Recycled views are bound to a new position each time, so the listener reads the
			// position back from the tag.
			holder.textLike.setTag(position);
			holder.textLike.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					TChallengeRankItem challengeRankItem = (TChallengeRankItem)RankAdapter
							.this.getItem(position);
					// The adapter becomes the item's listener so that the like result reaches
					// OnRequestFinish below.
					challengeRankItem.SetListener(RankAdapter.this);
					challengeRankItem.LikeRank(mChallengeListItem.GetID());
				}
			});

			// Highlights the row whose displayed rank equals the user's own; for example, position
			// 4 when GetMyRank is 5.
			if (position + 1 == challengeRank.GetMyRank()) {
				holder.textRank.setSelected(true);
			} else {
				holder.textRank.setSelected(false);
			}

			// Even rows get the striped background and odd rows get none. Clearing it on odd rows
			// matters because views are recycled.
			if (position % 2 == 0) {
				holder.contentLayout
						.setBackgroundResource(R.drawable.li_challenge_rank_bg);
			} else {
				holder.contentLayout.setBackgroundResource(0);
			}

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.contentLayout
					.getLayoutParams();
			int margin = getResources().getDimensionPixelOffset(
					R.dimen.padding_normal);
			// Only the first row gets a top margin. Position 0 has margins on the left, top and
			// right; position 3 only on the left and right.
			if (position == 0) {
				params.setMargins(margin, margin, margin, 0);
			} else {
				params.setMargins(margin, 0, margin, 0);
			}

			return convertView;
		}

		@Override
		public void onRefresh() {
			challengeRank.RequestList(mChallengeListItem.GetID());
		}

		@Override
		public void onLoadMore() {
		}

		@Override
		public boolean hasMore() {
			return false;
		}

		/**
		 * Result -14 sets the duplicate-like message. The list is redrawn either way, so the row
		 * reflects the item's current like state and count.
		 */
		@Override
		public void OnRequestFinish(int Result) {
			if (CMChallengeRankFragment.this.getView() == null) {
				return;
			}
			if (Result == -14) {
				toastStr = getString(R.string.commentlikdupli);
			}
			showCallbackMsg(Result);
			notifyDataSetChanged();
		}
		
		public int getMyRank() {
			return challengeRank.GetMyRank();
		}
		
		public String getShareUrl(){
			return challengeRank.GetShareUrl();
		}
	}

	public static class ViewHolder {
		TextView textRank, textName, textDep, textIntegral;
		Button textLike;
		ViewGroup contentLayout;
	}
	
	/**
	 * Handles taps in the share dialog and closes the dialog afterwards, for either target and for
	 * any other id.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.yixiu:
				// The summary is built from the challenge title and the ranking's share URL. The
				// wait indicator is shown only when ShareToYX returns true, and OnRequestFinish
				// ends it.
				if (shareYX.ShareToYX(
						getString(R.string.yx_summary_challenge,
								mChallengeListItem.GetTitle(), mAdapter.getShareUrl()),
						"", mChallengeListItem.GetImage(), false, false, "0")) {
					startWait();
				}
				break;
			case R.id.moa_group:
				// Passes the image, title, brief and share URL, with type 1, to the share fragment
				// that is pushed next.
				Bundle bundle = new Bundle();
				bundle.putInt("type", 1);
				bundle.putString("img", mChallengeListItem.GetImage());
				bundle.putString("title", mChallengeListItem.GetTitle());
				bundle.putString("summary", mChallengeListItem.GetBrief());
				bundle.putString("url", mAdapter.getShareUrl());
				Log.e("CMChallengeRankFragment",mAdapter.getShareUrl());
				CMShareCourseAndNewsToMOAFragment cCMShareCourseAndNewsToMOAFragment = CMShareCourseAndNewsToMOAFragment
						.newInstance(bundle);
				((BaseActivity) getActivity()).PushFragmentToDetails(cCMShareCourseAndNewsToMOAFragment);
				break;
			default:
				break;
			}
			if (shareDialog.isShowing()) {
				shareDialog.dismiss();
			}
		}
	};
}
