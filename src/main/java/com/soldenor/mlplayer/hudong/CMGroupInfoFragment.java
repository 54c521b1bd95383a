/*
 * Shows one chat group's details, loaded through a TGroupInfoItem whose ID comes from the "roomID"
 * argument. onActivityCreated builds that item, registers this fragment as its listener and calls
 * onLoad; each finished detail load comes back to OnUpdateDataFinish, which redraws through
 * initView. The member layout opens child dialog fragments with request codes 0 to 3, and
 * onFragmentResult reloads when they report back. Joining, leaving or dissolving each use their
 * own separate TGroupInfoItem, while the icon upload goes through infoItem and ends in
 * OnRequestFinish. Every callback checks getView() before touching the UI.
 */
package com.soldenor.mlplayer.hudong;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.BaseActivity;
import com.soldenor.mlplayer.BaseActivity.OnFragmentResultListener;
import com.soldenor.mlplayer.BaseFragment;
import com.soldenor.mlplayer.business.IMCommon.IMSimpleResultListener;
import com.soldenor.mlplayer.business.IMCommon.IMUpdateDataListener;
import com.soldenor.mlplayer.business.TGroupInfoItem;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog.OnSweetClickListener;
import com.soldenor.mlplayer.utils.GetPictureUtils;
import com.soldenor.mlplayer.utils.GetPictureUtils.OnSelectPicFinishListener;

import java.io.File;

/**
 * The same fragment object is passed to infoItem for both listener slots, so detail loads arrive
 * in OnUpdateDataFinish and the upload result arrives in OnRequestFinish.
 */
public class CMGroupInfoFragment extends BaseFragment implements IMUpdateDataListener,
		OnFragmentResultListener, IMSimpleResultListener, OnSelectPicFinishListener {

	/**
	 * 群组资料
	 * 
	 */
	private TGroupInfoItem infoItem;

	/**
	 * Container that initView empties and refills on every redraw, so only one of the two layouts
	 * is ever present in it.
	 */
	LinearLayout mainLayout;

	/**
	 * Both holders are set to null at the start of initView, so the null checks there always pass
	 * and the layout is inflated again on every redraw.
	 */
	NoMemHolder mNoHolder = null;
	MemHolder mMenHolder = null;
	/**
	 * Bottom dialog for choosing the picture source; imageSelect creates it on first use and then
	 * reuses it.
	 */
	private Dialog popUplodImageSelect = null;
	/**
	 * Created lazily in imageSelect and dropped in onDestroyView; it delivers the chosen file to
	 * selectPicFinish.
	 */
	private GetPictureUtils mGetPic = null;

	/**
	 * 创建一个Fragment
	 * 
	 * @param roomId
	 *            群组ID
	 * @return
	 */
	public static CMGroupInfoFragment newInstance(String roomId) {
		CMGroupInfoFragment fragment = new CMGroupInfoFragment();
		Bundle bundle = new Bundle();
		// The key "roomID" must match the one read in onActivityCreated, or the item gets a null
		// ID.
		bundle.putString("roomID", roomId);
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * View references into ui_groupinfo_member; the name, description, member and manager rows
	 * each open a child fragment with its own request code.
	 */
	public static class MemHolder {
		LinearLayout managerLayout;

		LinearLayout groupNameLayout;// 点击layout后 跳转到修改界面

		ImageView groupImg;

		TextView groupCreate;

		LinearLayout groupdescLayout; // 点击layout后 跳转到修改界面

		TextView groupName;
		TextView groupNode;
		TextView groupDesc;
		TextView groupMember;
		Button button;

		ImageView groupNameArrow;
		ImageView groupDescArrow;
		LinearLayout memberLayout;// 点击layout后 跳转到成员列表
	}

	/**
	 * View references into ui_groupinfo_notmember, which is read-only apart from the join button.
	 */
	public static class NoMemHolder {
		TextView groupName;
		TextView groupNode;
		TextView groupDesc;
		TextView groupLoad;
		TextView groupMember;
		Button btnJoin;
	}

	/**
	 * The occupant value 5 selects the dissolve wording and the other values select the leave
	 * wording. On confirm, exitGroup runs first so that the field item is already assigned before
	 * the cancel listener can call item.Cancel(). The same dialog then switches to a progress
	 * spinner, and exitGroup's callback later turns it into a success or error dialog.
	 */
	private OnClickListener exitListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (infoItem.GetIsOccupant() == 5) {
				mAlertDialog = new SweetAlertDialog(getActivity(),
						SweetAlertDialog.WARNING_TYPE)
						.setTitleText(getString(R.string.exit_group_msg, infoItem.GetName()))
						.setContentText(getString(R.string.dissolvegroup_msg))
						.setCancelText(getString(R.string.cancel))
						.setConfirmText(getString(R.string.dissolvegroup))
						.setConfirmClickListener(new OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								exitGroup();
								getView().setTag(sDialog);
								sDialog.setCancelable(true);
								sDialog.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if(item!=null){
											item.Cancel();
										}
									}
								});
								sDialog.setTitleText(getString(R.string.dissolveing))
										.changeAlertType(
												SweetAlertDialog.PROGRESS_TYPE);
							}
						});
				mAlertDialog.show();
			} else {
				mAlertDialog = new SweetAlertDialog(getActivity(),
						SweetAlertDialog.WARNING_TYPE)
						.setTitleText(getString(R.string.exit_group_msg, infoItem.GetName()))
						.setContentText(getString(R.string.exit_group_desc))
						.setCancelText(getString(R.string.cancel))
						.setConfirmText(getString(R.string.exitgroup))
						.setConfirmClickListener(new OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sDialog) {
								exitGroup();

								getView().setTag(sDialog);
								sDialog.setCancelable(true);
								sDialog.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										if(item!=null){
											item.Cancel();
										}
									}
								});
								sDialog.setTitleText(getString(R.string.exiting))
										.changeAlertType(
												SweetAlertDialog.PROGRESS_TYPE);
							}
						});
				mAlertDialog.show();
			}
		}
	};
	/**
	 * The pending leave or dissolve request, replaced on each exitGroup call; it is kept in a
	 * field so that cancelling the progress dialog can abort it.
	 */
	TGroupInfoItem item = null;

	// 只发出群组申请
	// 若是公开群组，直接加入群组
	// 半公开群组，验证后加入群组
	// 不公开群组，不能加入群组
	private OnClickListener joinListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			int mFlag = infoItem.GetFlag();
			if (mFlag == 0) {
				Toast.makeText(getActivity(),
						getString(R.string.group_unable_join),
						Toast.LENGTH_SHORT).show();
			} else if (mFlag == 1) {
				// 公开
				TGroupInfoItem mItem = new TGroupInfoItem();
				mItem.SetID(infoItem.GetID());
				mItem.SetListener(new IMUpdateDataListener() {
					@Override
					public void OnUpdateDataProgress(int nPercent) {

					}

					@Override
					public void OnUpdateDataFinish(int Result) {
						// The result is ignored once the view is gone. Success stores the joined
						// message in toastStr and finishes, and showCallbackMsg runs for every
						// result code.
						if (getView() != null) {
							cancelWait();
							if (Result == 0) {
								toastStr = String.format(getString(R.string.group_join1),
										infoItem.GetName());
								// The joined group must show up in the group list, so that list is
								// flagged for refresh.
								CMMyGroup.getInstance().setShouldBeRefresh(true);
								finish();
							}

							showCallbackMsg(Result);
						}
					}
				}, null);
				// The request goes out before startWait; the wait indicator is cleared by
				// cancelWait in the callback above.
				mItem.RequestEnterGroup("");
				startWait();
			} else {
				// A fresh EditText is inflated on each click and placed inside the dialog; its
				// text is read only when the send button is pressed.
				EditText editText = (EditText) LayoutInflater.from(
						getActivity()).inflate(R.layout.edit_applygroup, null);
				// 半开放
				editText.setFocusable(true);
				editText.requestFocus();
				mAlertDialog = new SweetAlertDialog(getActivity(),
						SweetAlertDialog.WARNING_TYPE)
						.setTitleText(getString(R.string.msg_reason))
						.addView(editText)
						.setCancelText(getString(R.string.cancel))
						.setConfirmText(getString(R.string.menusend))
						.setConfirmClickListener(new OnSweetClickListener() {
							@Override
							public void onClick(SweetAlertDialog sweetAlertDialog) {
								TGroupInfoItem mItem = new TGroupInfoItem();
								mItem.SetID(infoItem.GetID());
								mItem.SetListener(new IMUpdateDataListener() {
									@Override
									public void OnUpdateDataProgress(int nPercent) {

									}

									@Override
									public void OnUpdateDataFinish(int Result) {
										if (getView() != null) {
											cancelWait();
											if (Result == 0) {
												toastStr = getString(R.string.sendsuccess);
												finish();
											}

											showCallbackMsg(Result);
										}
									}
								}, null);
								// The typed reason is sent as the application text; a result of 0
								// stores the sendsuccess text and finishes.
								mItem.ApplyEnterGroup(editText.getText().toString());
							}
						});
				mAlertDialog.show();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.ui_groupinfo, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setTitle(R.string.groupinfo);
		setLeftBack();

		// The listener is set before the ID and before onLoad, so that the first detail result
		// reaches this fragment.
		infoItem = new TGroupInfoItem();
		infoItem.SetListener(this, this);

		infoItem.SetID(getArguments().getString("roomID"));

		mainLayout = (LinearLayout) getView().findViewById(R.id.mainLayout);

		onLoad();
	}

	/**
	 * Only when RequestDetailInfo accepts the request does this redraw from whatever infoItem
	 * holds at that moment and show the wait indicator; the fresh data arrives later in
	 * OnUpdateDataFinish.
	 */
	public void onLoad() {
		if (infoItem.RequestDetailInfo()) {
			initView();
			startWait();
		}
	}

	@Override
	public void onDestroy() {
		// The listeners are detached before the reference is dropped, so a result that arrives
		// late does not call back into a destroyed fragment.
		if (infoItem != null) {
			infoItem.SetListener(null, null);
			infoItem = null;
		}
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		if(mGetPic != null){
			mGetPic = null;
		}
		super.onDestroyView();
	}
	@Override
	public void OnUpdateDataProgress(int nPercent) {

	}

	/**
	 * Example: Result 0 redraws the view and hands the current group name to the activity as the
	 * "roomName" extra, with result code 0. Result 4 first stores the group_notexist text. In both
	 * cases showCallbackMsg then runs with the code.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) {
		if (getView() != null) {
			cancelWait();

			if (Result == 0) {
				initView();

				Intent intent = new Intent();
				intent.putExtra("roomName", infoItem.GetName());
				((BaseActivity) getActivity()).setResult(0, intent);
			} else if(Result==4){
				toastStr = getString(R.string.group_notexist);
			}

			showCallbackMsg(Result);
		}
	}

	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) {
		// Codes 0 (name) and 1 (description) come from the edit rows and reload only on RESULT_OK.
		// Codes 2 (members) and 3 (manager) reload whatever result they return.
		if (requestCode == 0 || requestCode == 1) {
			if (resultCode == Activity.RESULT_OK) {
				onLoad();
				if (requestCode == 0) {// 修改了群组名称后需要刷新群列表数据
					CMMyGroup.getInstance().setShouldBeRefresh(true);
				}
			}
		}
		if (requestCode == 3 || requestCode == 2) {
			onLoad();
		}

	}

	// 非成员与创建者显示不同布局
	private void initView() {
		mNoHolder = null;
		mMenHolder = null;
		mainLayout.removeAllViews();

		if (infoItem.GetIsOccupant() == -2) {
			return;
		}

		if (infoItem.GetIsOccupant() == -1) {
			if (mNoHolder == null) {
				View v = LayoutInflater.from(getActivity()).inflate(
						R.layout.ui_groupinfo_notmember, null);
				mainLayout.addView(v);

				mNoHolder = new NoMemHolder();
				mNoHolder.groupName = (TextView) v.findViewById(R.id.groupname);
				mNoHolder.groupNode = (TextView) v.findViewById(R.id.groupnode);
				mNoHolder.groupDesc = (TextView) v.findViewById(R.id.groupdesc);
				mNoHolder.groupLoad = (TextView) v.findViewById(R.id.groupload);
				mNoHolder.groupMember = (TextView) v
						.findViewById(R.id.groupmember);
				mNoHolder.btnJoin = (Button) v.findViewById(R.id.join);
				mNoHolder.btnJoin.setOnClickListener(joinListener);
			}

			mNoHolder.groupName.setText(infoItem.GetName());
			mNoHolder.groupNode.setText(infoItem.GetRoomNumber());

			String desc = infoItem.GetDescription();
			// A null or empty description is shown as the justempty placeholder text, and the
			// member layout below does the same.
			mNoHolder.groupDesc.setText(desc == null || desc.equals("") ? getString(R.string.justempty)
					: desc);

			mNoHolder.groupLoad.setText(infoItem.GetOwner());
			mNoHolder.groupMember.setText(String.format(
					getString(R.string.groupuser), infoItem.GetUserCount()));

		} else {// 普通成员也显示普通群显示布局
			if (mMenHolder == null) {
				View v = LayoutInflater.from(getActivity()).inflate(
						R.layout.ui_groupinfo_member, null);
				mainLayout.addView(v);

				mMenHolder = new MemHolder();
				mMenHolder.groupNameLayout = (LinearLayout) v
						.findViewById(R.id.groupnameLayout);
				mMenHolder.groupdescLayout = (LinearLayout) v
						.findViewById(R.id.groupdescLayout);

				mMenHolder.groupImg = (ImageView) v.findViewById(R.id.groupImg);
				mMenHolder.groupName = (TextView) v.findViewById(R.id.groupname);
				mMenHolder.groupCreate = (TextView) v
						.findViewById(R.id.groupcreate);
				mMenHolder.groupNode = (TextView) v.findViewById(R.id.groupnode);
				mMenHolder.groupNameArrow = (ImageView) v
						.findViewById(R.id.groupnamearrow);
				mMenHolder.groupDesc = (TextView) v.findViewById(R.id.groupdesc);
				mMenHolder.groupDescArrow = (ImageView) v
						.findViewById(R.id.groupdescarrow);
				mMenHolder.groupMember = (TextView) v
						.findViewById(R.id.groupmember);
				mMenHolder.managerLayout = (LinearLayout) v
						.findViewById(R.id.managerLayout);
				mMenHolder.memberLayout = (LinearLayout) v
						.findViewById(R.id.memberLayout);
				mMenHolder.button = (Button) v.findViewById(R.id.join);

				// Opens the name editor with type 0 under request code 0, which onFragmentResult
				// links to refreshing the group list.
				mMenHolder.groupNameLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						CMUpdateGroupInfoFragment fragment = CMUpdateGroupInfoFragment
								.newInstance(getString(R.string.groupname),
										infoItem.GetName(), 0,
										infoItem.GetID());
						((BaseActivity) getActivity())
								.startDialogFragmentForResult(fragment, 0,
										CMGroupInfoFragment.this);
					}
				});

				mMenHolder.groupdescLayout
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Same editor with type 1 for the description, under request code
								// 1.
								CMUpdateGroupInfoFragment mFragment = CMUpdateGroupInfoFragment
										.newInstance(
												getString(R.string.introduction),
												infoItem.GetDescription(), 1,
												infoItem.GetID());
								((BaseActivity) getActivity())
										.startDialogFragmentForResult(mFragment,
												1, CMGroupInfoFragment.this);

							}
						});

				mMenHolder.memberLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// The member list gets the current occupant value and flag, so it can
						// decide what the user may do there; its result returns under code 2.
						CMGroupMemberFragment fragment = CMGroupMemberFragment
								.newInstance(1, infoItem.GetIsOccupant(),
										infoItem.GetID(), infoItem.GetFlag());
						((BaseActivity) getActivity())
								.startDialogFragmentForResult(fragment, 2,
										CMGroupInfoFragment.this);
					}
				});
				mMenHolder.managerLayout
						.setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// The manager screen returns under code 3, which always triggers a
								// reload.
								CMGroupManagerFragment fragment = CMGroupManagerFragment
										.newInstance(infoItem.GetID(),
												infoItem.GetIsOccupant(),
												infoItem.GetFlag());
								((BaseActivity) getActivity())
										.startDialogFragmentForResult(fragment,
												3, CMGroupInfoFragment.this);
							}
						});

				mMenHolder.button.setOnClickListener(exitListener);
			}

			// The icon is loaded asynchronously through WebImageCache, and image_defgroup_fg is
			// passed as the default drawable.
			WebImageCache.getInstance().loadBitmap(mMenHolder.groupImg, infoItem.GetIconUrl(), R.drawable.image_defgroup_fg);

			mMenHolder.groupName.setText(infoItem.GetName());
			mMenHolder.groupCreate.setText(String.format(
					getString(R.string.groupowner), infoItem.GetOwner()));

			mMenHolder.groupNode.setText(infoItem.GetRoomNumber());

			String desc = infoItem.GetDescription();
			mMenHolder.groupDesc.setText((desc == null || desc.equals("")) ? getString(R.string.justempty)
					: desc);

			mMenHolder.groupMember.setText(String.format(
					getString(R.string.groupuser), infoItem.GetUserCount()));

			// Any occupant value other than 0 enables editing of the name and description, shows
			// the manager row and arrows, and makes the icon open the picture chooser. Because the
			// layout is inflated again on each redraw, the 0 branch never inherits an icon
			// listener from a previous redraw.
			if (infoItem.GetIsOccupant() != 0) {
				mMenHolder.groupNameLayout.setClickable(true);
				mMenHolder.groupdescLayout.setClickable(true);
				mMenHolder.managerLayout.setVisibility(View.VISIBLE);
				mMenHolder.groupNameArrow.setVisibility(View.VISIBLE);
				mMenHolder.groupDescArrow.setVisibility(View.VISIBLE);
				mMenHolder.groupImg.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						imageSelect();
					}
				});
			} else {
				mMenHolder.groupNameLayout.setClickable(false);
				mMenHolder.groupdescLayout.setClickable(false);
				mMenHolder.managerLayout.setVisibility(View.GONE);
				mMenHolder.groupNameArrow.setVisibility(View.GONE);
				mMenHolder.groupDescArrow.setVisibility(View.GONE);
			}
			// The button shares exitListener, which applies the same value-5 test to choose
			// between the dissolve and leave wording.
			if (infoItem.GetIsOccupant() == 5) {
				mMenHolder.button.setText(getString(R.string.dissolvegroup));
			} else {
				mMenHolder.button.setText(getString(R.string.exitgroup));
			}
		}
	}

	/**
	 * Uses a separate TGroupInfoItem so that the result goes to its own listener and not to
	 * infoItem's detail callback. On 0 it sets RESULT_OK for the activity, turns the dialog into a
	 * success dialog that finishes on confirm or cancel, removes the group chat with a Leave
	 * message type and flags the group list for refresh. Any other result turns the dialog into a
	 * networkerr error dialog.
	 */
	private void exitGroup() {
		item = new TGroupInfoItem();
		item.SetID(infoItem.GetID());
		item.SetListener(new IMUpdateDataListener() {
			@Override
			public void OnUpdateDataProgress(int nPercent) {

			}

			@Override
			public void OnUpdateDataFinish(int Result) {
				if (getView() != null) {
					cancelWait();
					if (Result == 0) {
						((BaseActivity) getActivity())
								.setFragmentResult(Activity.RESULT_OK);

						// infoItem's occupant value is read at callback time to choose between the
						// dissolve and leave success titles.
						if(infoItem.GetIsOccupant() == 5){
							if(mAlertDialog != null){
								mAlertDialog.setTitleText(getString(R.string.dissolvegroup_success))
								.setConfirmText(getString(R.string.OK))
								.setContentText(null)
								.setConfirmClickListener(new OnSweetClickListener() {
									
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										finish();
									}
								})
								.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
								mAlertDialog.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								});
							}
						}else{
							if(mAlertDialog != null){
								mAlertDialog.setTitleText(getString(R.string.exitgroup_success))
								.setConfirmText(getString(R.string.OK))
								.setContentText(null)
								.setConfirmClickListener(new OnSweetClickListener() {
									
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										finish();
									}
								})
								.changeAlertType(SweetAlertDialog.SUCCESS_TYPE);
								
								mAlertDialog.setOnCancelListener(new OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										finish();
									}
								});
							}
						}
						CMChatList.getInstance().removeGroupChar(
								infoItem.GetID(), CMChat.MsgType.Leave);
						CMMyGroup.getInstance().setShouldBeRefresh(true);
					}else{
						if(mAlertDialog != null){
							mAlertDialog.setTitleText(getString(R.string.networkerr))
								.setConfirmText(getString(R.string.OK))
								.setCancelText(null)
								.setConfirmClickListener(new OnSweetClickListener() {
									@Override
									public void onClick(SweetAlertDialog sweetAlertDialog) {
										sweetAlertDialog.dismiss();
									}
								})
								.changeAlertType(SweetAlertDialog.ERROR_TYPE);
						}else{
							// With no dialog on screen, the failure is reported through the shared
							// result message instead.
							showCallbackMsg(Result);
						}
					}
					
				}
			}
		}, null);

		// Value 5 calls DisbandGroup and any other value calls ExitGroup; the wait indicator is
		// shown only when the call returns true.
		if (infoItem.GetIsOccupant() == 5) {
			if(item.DisbandGroup()){
				startWait();
			}
		} else {
			if(item.ExitGroup()){
				startWait();
			}
		}
	}
	
	/**
	 * Builds the bottom picture-source dialog on first use. The album and camera buttons hand off
	 * to mGetPic and close the dialog, and the result comes back through selectPicFinish.
	 */
	public void imageSelect() {
		if (mGetPic == null) {
			mGetPic = new GetPictureUtils(getActivity(), this);
		}
		if (popUplodImageSelect == null) {
			View view = LayoutInflater.from(getActivity()).inflate(
					R.layout.pop_uplod_select, null);
			popUplodImageSelect = new Dialog(getActivity(),
					R.style.FullHeightDialog);
			popUplodImageSelect.setCanceledOnTouchOutside(true);
			popUplodImageSelect.setContentView(view);

			// 获得dialog的window窗口
			Window window = popUplodImageSelect.getWindow();
			// 设置dialog在屏幕底部
			window.setGravity(Gravity.BOTTOM);
			popUplodImageSelect.setCanceledOnTouchOutside(true);// 点击屏幕其他地方非dialog区域时消失
			popUplodImageSelect.setContentView(view);
			// The width is set to MATCH_PARENT and the height to WRAP_CONTENT, which together with
			// bottom gravity makes a full-width sheet along the bottom edge.
			WindowManager.LayoutParams params = window.getAttributes();
			params.width = WindowManager.LayoutParams.MATCH_PARENT;
			params.height = WindowManager.LayoutParams.WRAP_CONTENT;
			window.setAttributes(params);

			Button buttonAlbum = (Button) view.findViewById(R.id.button_album);
			buttonAlbum.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mGetPic.getPicWithAlbum(true);
					popUplodImageSelect.dismiss();
				}
			});
			Button buttonPhotograph = (Button) view
					.findViewById(R.id.button_photograph);
			buttonPhotograph.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mGetPic.getPicWithPhotograph(true);
					popUplodImageSelect.dismiss();
				}
			});

			Button buttonCancel = (Button) view.findViewById(R.id.button_cancel);
			buttonCancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (popUplodImageSelect.isShowing()) {
						popUplodImageSelect.dismiss();
					}
				}
			});
		}
		popUplodImageSelect.show();
	}
	/**
	 * The chosen image file, kept so that OnRequestFinish can delete it after the upload result
	 * arrives.
	 */
	private File photo = null;
	public void imageUpload(String imgPath){
		// A null or empty path is ignored, so nothing is uploaded and no wait indicator appears.
		if(imgPath != null && imgPath.length()>0){
			photo = new File(imgPath);
			infoItem.UploadHead(imgPath);
			startWait();
		}
	}
	/**
	 * The picked file is deleted whatever the result, but only while the view still exists.
	 * Success flags the group list for refresh and reloads the details so that the new icon is
	 * shown.
	 */
	@Override
	public void OnRequestFinish(int Result) {
		if (getView() != null) {
			if(photo != null && photo.exists()){
				photo.delete();
			}
			if(Result == 0){
				CMMyGroup.getInstance().setShouldBeRefresh(true);
				onLoad();
			}
			showCallbackMsg(Result);
		}
	}
	
	@Override
	public void selectPicFinish(int code, String file) {
		imageUpload(file);
	}
}
