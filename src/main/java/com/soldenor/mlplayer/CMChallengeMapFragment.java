/*
 * Shows the levels of one challenge as a scrollable map and keeps it in step with results
 * broadcast back from a level page. onActivityCreated asks CMChallengeLevel for the list with this
 * fragment as listener, and OnUpdateDataFinish then calls display. display adds a title view and
 * then a ChallengeViewGroup of LevelImageView tiles for each level, and tags each tile
 * "level,item". Clicking an unlocked tile stores its tag in mapOrder and opens the level page;
 * ChallengeGradeReceiver later reads mapOrder to redraw that tile, unlock the next one, or click a
 * tile again to restart or move on. The receiver is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.soldenor.mlplayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMChallengeLevel;
import com.soldenor.mlplayer.business.CMChallengeLevelItem;
import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.ChallengeViewGroup;
import com.soldenor.mlplayer.ui.LevelImageView;

// 比赛地图
public class CMChallengeMapFragment extends BaseFragment implements
		IMCommon.IMUpdateDataListener {
	/**
	 * Acts on "challenge_grade" broadcasts for the tile opened last. A level's group is found at
	 * mapLayout child index level*2+1, because display puts a title view before each group.
	 */
	public class ChallengeGradeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent == null) {
				return;
			}
			if (getActivity() == null) {
				return;
			}
			String updateGrade = intent.getStringExtra("map_grade");
			boolean restart = intent.getBooleanExtra("restart", false);
			boolean next_challenge = intent.getBooleanExtra("next_challenge",
					false);

			// mapOrder is set only when a tile is opened, so a broadcast that arrives before that
			// has no tile to act on.
			if (mapOrder == null) {
				return;
			}
			// mapOrder holds the "i,j" tag written in display. For example, "1,2" gives level 1
			// and item 2, whose group is child 1*2+1 = 3.
			String[] arr = mapOrder.split(",");
			int bigCard = Integer.parseInt(arr[0]);
			int smallCard = Integer.parseInt(arr[1]);
			CMChallengeLevelItem item;
			if (!TextUtils.isEmpty(updateGrade)) {
				item = cmChallengeLevel.get(bigCard);
				CMChallengeLevelItem cmItem = new CMChallengeLevelItem();
				item.GetChildItem(smallCard, cmItem);
				// Grades are compared as strings. The tile is updated and redrawn only when the
				// new grade sorts after the stored one, such as "2" after "1".
				if (updateGrade.compareTo(cmItem.GetGrade()) > 0) {
					cmItem.SetGrade(updateGrade);
					invalidateLevel(bigCard * 2 + 1, smallCard, cmItem);
				}

				// A grade of "1" or above unlocks the following tile. That is the next item of the
				// same level or, after a level's last item, item 0 of the next level, whose group
				// is two children further on at level*2+3 (5 for level 1).
				if (updateGrade.compareTo("1") >= 0) {
					if (smallCard == item.ChildItemCount() - 1) {
						if (bigCard < cmChallengeLevel.size() - 1) {
							cmChallengeLevel.get(bigCard + 1).GetChildItem(0,
									cmItem);
							setCardGrade(cmItem);
							invalidateLevel(bigCard * 2 + 3, 0, cmItem);
						}
					} else {
						item.GetChildItem(smallCard + 1, cmItem);
						setCardGrade(cmItem);
						invalidateLevel(bigCard * 2 + 1, smallCard + 1, cmItem);
					}
				}
			}

			// A restart clicks the same tile again, which reopens its page through the listener
			// set in display.
			if (restart) {
				restartOrNext(bigCard * 2 + 1, smallCard);
			}

			// Because this goes through performClick, a next tile that is still locked shows the
			// locked toast instead of opening.
			if (next_challenge) {
				item = cmChallengeLevel.get(bigCard);
				if (bigCard == cmChallengeLevel.size() - 1
						&& smallCard == item.ChildItemCount() - 1) {
					Toast.makeText(
							getActivity(),
							getString(R.string.challenge_last_challenge),
							Toast.LENGTH_SHORT).show();
				} else if (smallCard == item.ChildItemCount() - 1) {
					if (bigCard < cmChallengeLevel.size() - 1) {
						restartOrNext(bigCard * 2 + 3, 0);
					}
				} else {
					restartOrNext(bigCard * 2 + 1, smallCard + 1);
				}
			}
		}
	}

	/**
	 * Passed to GetList. It is null when the one-argument newInstance was used.
	 */
	private String challegeID = null;
	private ChallengeGradeReceiver gradeReceiver;
	private CMChallengeLevel cmChallengeLevel = null;
	private LinearLayout mapLayout;
	private ScrollView scrollView;
	/**
	 * The "level,item" tag of the tile opened last, which the receiver reads back.
	 */
	private String mapOrder = null;

	public static CMChallengeMapFragment newInstance(int type, String challegeid) {
		final CMChallengeMapFragment fragment = new CMChallengeMapFragment();
		Bundle args = new Bundle();
		args.putString("challegeid", challegeid);
		args.putInt("order", type);
		fragment.setArguments(args);
		return fragment;
	}

	public static CMChallengeMapFragment newInstance(int type) {
		final CMChallengeMapFragment fragment = new CMChallengeMapFragment();
		Bundle args = new Bundle();
		args.putInt("order", type);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gradeReceiver = new ChallengeGradeReceiver();
		IntentFilter gradeFilter = new IntentFilter("challenge_grade");
		// From API 33, a receiver registered at runtime must say whether it is exported;
		// RECEIVER_NOT_EXPORTED limits it to this app's broadcasts.
		if (Build.VERSION.SDK_INT >= 33) {
			getActivity().registerReceiver(gradeReceiver, gradeFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(gradeReceiver, gradeFilter);
		}
		challegeID = getArguments().getString("challegeid");
		cmChallengeLevel = new CMChallengeLevel();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_challegemap, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.challenge_map);
		setLeftBack();
		Button button = (Button) getView().findViewById(
				R.id.rightbuttonexecise);
		button.setVisibility(View.VISIBLE);
		button.setText(getString(R.string.challenge_rank));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				BaseFragment fragment = CMChallengeRankFragment.newInstance();
				((BaseActivity) getActivity()).PushFragmentToDetails(fragment);
			}
		});

		mapLayout = (LinearLayout) getView().findViewById(R.id.map_content);
		scrollView = (ScrollView) getView().findViewById(R.id.challege_scrollview);
		// The listener must be set before GetList so that OnUpdateDataFinish reaches this
		// fragment.
		cmChallengeLevel.SetListener(this);

		// The wait indicator is shown only when GetList returns true, and OnUpdateDataFinish
		// cancels it.
		if (cmChallengeLevel.GetList(challegeID)) {
			startWait();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().unregisterReceiver(gradeReceiver);
	}

	/**
	 * Appends the whole map to mapLayout. The receiver's child indexes rely on each level adding
	 * exactly two children, with the title first. The first title's top margin is map_top and
	 * later titles get twice that.
	 */
	public void display() {
		for (int i = 0; i < cmChallengeLevel.size(); i++) {
			CMChallengeLevelItem item = cmChallengeLevel.get(i);

			TextView textView = new TextView(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i == 0) {
				params.topMargin = getResources().getDimensionPixelOffset(
						R.dimen.map_top);
			} else {
				params.topMargin = getResources().getDimensionPixelOffset(
						R.dimen.map_top) * 2;
			}
			textView.setLayoutParams(params);

			textView.setLayoutParams(params);
			textView.setGravity(Gravity.CENTER);
			textView.setText(item.GetTitle());
			textView.setTextAppearance(getActivity(), R.style.text_mid_white);
			textView.setBackgroundResource(R.drawable.image_challege_title);
			mapLayout.addView(textView);

			ChallengeViewGroup challegeViewGroup = new ChallengeViewGroup(
					getActivity());
			challegeViewGroup.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));

			for (int j = 0; j < item.ChildItemCount(); j++) {
				final CMChallengeLevelItem challengeLevelItem = new CMChallengeLevelItem();
				item.GetChildItem(j, challengeLevelItem);

				LevelImageView levelImageView = new LevelImageView(
						getActivity());
				// The tag also serves as the tile's position: it is copied into mapOrder on click
				// and parsed back by the receiver.
				levelImageView.setTag(i + "," + j);
				levelImageView.setChallengeInfo(challengeLevelItem);
				levelImageView.setScaleType(ImageView.ScaleType.CENTER);
				levelImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LevelImageView levelImageView = (LevelImageView) v;
						// A flag of -1 or lower marks a locked tile, which only shows a toast.
						if (levelImageView.getFlag() <= -1) {
							Toast.makeText(getActivity(),
									getString(R.string.challenge_info),
									Toast.LENGTH_SHORT).show();
						} else {
							mapOrder = (String) levelImageView.getTag();
							CMGeneral wml = new CMGeneral();
							String sUrl = wml.FormatUrlBySID(challengeLevelItem
									.GetBriefUrl());
							CMWmlMycenterFragment cmWmlMycenterFragment = CMWmlMycenterFragment
									.newInstance(challengeLevelItem.GetID(), "",
											sUrl,
											challengeLevelItem.GetTitle());
							((BaseActivity) getActivity())
									.PushFragmentToDetailsWithPopAll(cmWmlMycenterFragment);
						}
					}
				});
				challegeViewGroup.addView(levelImageView);
			}
			mapLayout.addView(challegeViewGroup);
		}
		scrollView.setVisibility(View.VISIBLE);
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getActivity() == null) {
			return;
		}
		cancelWait();
		// Result 0 builds the map, 4 reports a failed search and any other value reports a network
		// error. The wait indicator is cancelled in every case.
		if (Result != 0 && Result != 4) {
			Toast.makeText(getActivity(), getString(R.string.networkerr),
					Toast.LENGTH_SHORT).show();
		} else {
			if (Result == 4) {
				Toast.makeText(getActivity(), getString(R.string.searchfail),
						Toast.LENGTH_SHORT).show();
			} else {
				display();
			}
		}
	}

	/**
	 * bigCard here is a child index of mapLayout, not a level number; callers pass level*2+1 or
	 * level*2+3.
	 */
	public void invalidateLevel(int bigCard, int smallCard,
			CMChallengeLevelItem challengeLevelItem) {
		LevelImageView levelImageView = getLevelImageView(bigCard, smallCard);
		if (levelImageView != null) {
			levelImageView.setChallengeInfo(challengeLevelItem);
			levelImageView.invalidate();
		}

	}

	public void setCardGrade(CMChallengeLevelItem challengeLevelItem) {
		if (challengeLevelItem == null) {
			return;
		}
		// Raises a grade that sorts below "0" to "0" so the newly unlocked tile is drawn with it.
		// A null item is ignored.
		if (challengeLevelItem.GetGrade().compareTo("0") < 0) {
			challengeLevelItem.SetGrade(String.valueOf(0));
		}
	}

	/**
	 * Reuses the tile's click listener, so the locked check and page opening behave the same as a
	 * user tap.
	 */
	public void restartOrNext(int bigCard, int smallCard) {
		LevelImageView levelImageView = getLevelImageView(bigCard, smallCard);
		if (levelImageView != null) {
			levelImageView.performClick();
		}
	}

	/**
	 * Returns null when the map has not been built, or when the index lands on a title view or
	 * past the end, because getChildAt then gives null and the instanceof check fails.
	 */
	public LevelImageView getLevelImageView(int bigCard, int smallCard) {
		if (mapLayout != null) {
			View view = mapLayout.getChildAt(bigCard);
			if (view instanceof ChallengeViewGroup) {
				ChallengeViewGroup challengeViewGroup = (ChallengeViewGroup) view;
				return (LevelImageView) challengeViewGroup.getChildAt(smallCard);
			}
		}
		return null;
	}
}
