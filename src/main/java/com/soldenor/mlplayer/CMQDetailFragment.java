/*
 * Shows one question with its answers and lets the user follow it, like answers, pick a best
 * answer and post an answer with an optional picture. The argument bundle is the data source:
 * onActivityCreated wires the views and calls updateUi, which renders the question header from the
 * bundle and posts QADetailAdapter.LoadData. LoadData creates the CMQuestionDetail handler with
 * the adapter as its listener and requests the answers; the adapter's OnUpdateDataFinish then
 * calls UpdateAll to lay out the accepted answer and the list. When mode is non-zero, mQAList
 * first fetches the question by id, and the fragment's OnUpdateDataFinish copies that item into
 * the bundle and calls updateUi again. On leaving, the checkbox state and the answer count are
 * compared with the bundle to choose RESULT_OK or RESULT_CANCELED.
 */
package com.soldenor.mlplayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.CMQuestionDetail;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TAnswerItem;
import com.soldenor.mlplayer.business.TQAItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.utils.GetPictureUtils;

import java.io.File;

//问答详情
public class CMQDetailFragment extends BaseFragment implements IMCommon.IMSimpleResultListener, BaseActivity.OnFragmentResultListener,View.OnClickListener,IMCommon.IMRatingListener,IMCommon.IMUpdateDataListener,GetPictureUtils.OnSelectPicFinishListener 
{
	/**
	 * Writes mode into the caller's own bundle and uses that same bundle as the arguments, so bd
	 * must not be null. It must also carry the question fields that updateUi reads, such as
	 * "questionid", "questioner", "pv", "count" and "attention".
	 */
	public static CMQDetailFragment newInstance(Bundle bd,int mode)//void 	 setArguments(Bundle bundle)必须在fragment被attach到activity前调用
	{
		CMQDetailFragment f = new CMQDetailFragment();
		bd.putInt("mode", mode);
		f.setArguments(bd);
		return f;
	}	
	
	private QADetailAdapter mAdapter = null;
	private ListView mlistView = null;
	private LinearLayout mRightAnswer = null;
	private LinearLayout mAnswerlinear = null;  //评论内容
	private LinearLayout mAnswerLL = null;
	/**
	 * Shared list of questions, taken from CMGlobal when one is present; it carries the fragment's
	 * callbacks for attention changes, answer posts and fetching a question by id.
	 */
	private CMQAList mQAList = null;
	private CheckBox	mAttention = null;
	private LinearLayout mQuestion = null;
	private CheckBox anonymit ;//匿名
	/**
	 * Like count of the accepted answer, kept so that a like on it can show count+1 at once.
	 */
	private int count = 0 ;
	/**
	 * Stays null until LoadData creates it; the back handlers, getCount and onPause all check it
	 * before use.
	 */
	private CMQuestionDetail mContenthandler = null;
	private String mQuestionID = null;
	String mQuestionerUserName = null;
	private String mQuestionStr = null;
	private String mQuestionImage = null;
	/**
	 * Flips on each successful attention click to track whether the shown follower count differs
	 * from the bundle's "pv".
	 */
	private boolean bull = false;
	/**
	 * An empty string means no picture is attached; otherwise it holds the path of the picked
	 * image file that goes with the next answer.
	 */
	private String imgPath = "";
	private TextView pvtext ;
	private TextView answerText;
	private TextView edittext= null;
	/**
	 * Text from the last onTextChanged call, read by afterTextChanged for the length check.
	 */
	private CharSequence temp;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		View v = inflater.inflate(R.layout.ui_questiondetail, container, false);
		return v; 
	}
	@SuppressWarnings("deprecation")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		setLeftBack();
		// parseBoolean gives false for null or any value other than "true" (case ignored), so
		// sharing is shown only when the "hasInvi" property reads true.
		boolean canShare = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
		if (!canShare) {
			setRightNaviNone();
		} else {
			setRightNaviImg(R.drawable.pop_ic_share_left);
			setRightOnClick(new OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// sharebundle is the argument bundle itself, set in updateUi, so the share
					// screen sees the current question fields.
					CMInteractiveFragment fragment = CMInteractiveFragment.newInstance(1, sharebundle);
					((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
				}
			});
		}
		
		mQAList = CMGlobal.getInstance().mQAList ;
		if(mQAList==null)mQAList=new CMQAList();
		// Registers this fragment for all three callback kinds before any request is made on the
		// list.
		mQAList.SetListener(this,this,this);
		anonymit = (CheckBox)getView().findViewById(R.id.anonymity);
		mAnswerlinear = (LinearLayout)getView().findViewById(R.id.myanswer_linear);
		//问题
		mlistView  = (ListView)getView().findViewById(R.id.list);
		// The adapter exists before mContenthandler does; getCount returns 0 until LoadData
		// creates the handler.
		mAdapter = new QADetailAdapter(getActivity());
		mlistView.setAdapter(mAdapter);
		mAnswerLL = (LinearLayout)getView().findViewById(R.id.answerll);
		//答案
		mRightAnswer = (LinearLayout)getView().findViewById(R.id.rightanswer); 
		mQuestion = (LinearLayout)getView().findViewById(R.id.questionitem);
		mAttention = (CheckBox)mQuestion.findViewById(R.id.but);
		
	
		
		//点击回答
		((Button)mQuestion.findViewById(R.id.qadeanswern)).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				((Button)mQuestion.findViewById(R.id.qadeanswern)).setVisibility(View.GONE);
				((Button)mQuestion.findViewById(R.id.qadeanswerp)).setVisibility(View.VISIBLE);
				// Answer and cancel swap places, and the input panel is shown or hidden with them.
				mAnswerlinear.setVisibility(View.VISIBLE);
				
			}
		});
		//取消回答
		((Button)mQuestion.findViewById(R.id.qadeanswerp)).setOnClickListener(new OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				((Button)mQuestion.findViewById(R.id.qadeanswerp)).setVisibility(View.GONE);
				((Button)mQuestion.findViewById(R.id.qadeanswern)).setVisibility(View.VISIBLE);
				mAnswerlinear.setVisibility(View.GONE);
				// Hides the keyboard that is still attached to the edit box when the panel closes.
				CMGlobal.HideIME(getActivity(), (EditText)mAnswerlinear.findViewById(R.id.edit));
			}
		});
		edittext = (TextView)mAnswerlinear.findViewById(R.id.edittext);
		// The counter starts at the full limit of 500 characters.
		edittext.setText( String.format(getString(R.string.content_continue),AnswerMax));
		((EditText)mAnswerlinear.findViewById(R.id.edit)).addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp =s;
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) 
			{
			}
			
			@Override
			public void afterTextChanged(Editable s) 
			{	 
				// Example: with 520 characters, number is -20 and the label shows -20; the text is
				// not cut, and the commit handler rejects it.
				int number = AnswerMax-s.length();//剩余新增字符数量
				edittext.setText(String.format(getString(R.string.content_continue),number));
				if(temp.length()>AnswerMax)//超出最大字数时提示不能超过最大字数
				{
					Toast.makeText(getActivity(), String.format(getString(R.string.content_over), AnswerMax), Toast.LENGTH_SHORT).show();
				}
			}
		});
		((Button)mAnswerlinear.findViewById(R.id.commit)).setOnClickListener(mAnswerListener);
		// Tapping the preview opens the delete-image dialog with request code 5; onFragmentResult
		// removes the picture when that dialog returns OK.
		pictureimg =(ImageView)mAnswerlinear.findViewById(R.id.picture_image);
		pictureimg.setOnClickListener(new OnClickListener()//照片
		{
			
			@Override
			public void onClick(View arg0) 
			{
				pictureimg.destroyDrawingCache();
				BaseFragment fragment = CMQdeletImageFragement.newInstance(null,imgPath);
				((BaseActivity)getActivity()).startDialogFragmentForResult(fragment,5,CMQDetailFragment.this);
			}
		});
		// The picture source dialog is built once here, before the take-picture button that shows
		// it gets its listener.
		initDialog();
		((Button)mAnswerlinear.findViewById(R.id.takepicture)).setOnClickListener(new OnClickListener()//照相
		{
			
			@Override
			public void onClick(View arg0) 
			{
				popUplodImageSelect.show();
			}
		});
		Bundle bd = getArguments();
		if(bd!=null)
		{
			// Both factory methods store "mode"; only a non-zero mode fetches the question from
			// the server.
			mode = bd.getInt("mode");
			// Renders whatever the bundle already holds; with newInstance(String) there is no
			// "questioner", so only mQuestionID and sharebundle are set here.
			updateUi();			
			if(mode!=0)
			{
				// The spinner is hidden in the fragment's OnUpdateDataFinish once the question
				// arrives.
				startWait();
				// The fetch is posted to the UI thread's queue, so it starts after
				// onActivityCreated has finished setting up the views.
				mlistView.post(new Runnable() 
				{					
					@Override
					public void run() 
					{
						mQAList.GetQuestionbyId(getArguments().getString("questionid"));						
					}
				});
			}
						
		}
	}
	private GetPictureUtils mGetPic = null;
	private  int mode = 0;
	private Dialog popUplodImageSelect = null;
	
	/**
	 * Builds a full-width dialog anchored to the bottom with album, camera and cancel buttons. The
	 * first two create GetPictureUtils on demand with this fragment as listener, so the chosen
	 * file arrives in selectPicFinish, and then close the dialog.
	 */
	private  void initDialog()
	{
		View view = LayoutInflater.from(getActivity()).inflate(R.layout.pop_uplod_select, null);
		popUplodImageSelect= new Dialog(getActivity(), R.style.FullHeightDialog);
		Window window = popUplodImageSelect.getWindow();
		window.setGravity(Gravity.BOTTOM);
		popUplodImageSelect.setCanceledOnTouchOutside(true);
		popUplodImageSelect.setContentView(view);
		WindowManager.LayoutParams params = window.getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;		
		window.setAttributes(params);
		Button button = (Button)view.findViewById(R.id.button_album);
		button.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(mGetPic == null){
					mGetPic = new GetPictureUtils(getActivity(),CMQDetailFragment.this);
				}
				mGetPic.getPicWithAlbum(false);
				if(popUplodImageSelect.isShowing()){
					popUplodImageSelect.dismiss();
				}
			}
		});
		Button button1 =(Button)view.findViewById(R.id.button_photograph);
		button1.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				
				if(mGetPic == null){
					mGetPic = new GetPictureUtils(getActivity(),CMQDetailFragment.this);
				}
				mGetPic.getPicWithPhotograph(false);
				if(popUplodImageSelect.isShowing()){
					popUplodImageSelect.dismiss();
				}
			}
		});
		
		Button button2 = (Button)view.findViewById(R.id.button_cancel);
		button2.setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(popUplodImageSelect.isShowing()){
					popUplodImageSelect.dismiss();
				}
			}
		});
	}
	
	
	/**
	 * Deletes any picked image file that was never uploaded, detaches the adapter from the list
	 * and calls Cancel on the detail handler.
	 */
	@Override
	public void onDestroyView() 
	{
		if(mGetPic != null){
			mGetPic = null;
		}
		if(imgPath != null && imgPath.length()>0){
			File f = new File(imgPath);
			if(f.exists()){
				f.delete();
			}
		}
		if(mlistView!=null)
		{
			mlistView.setAdapter(null);
			mlistView = null;
		}
		
		super.onDestroyView();
		if(mContenthandler!=null){
			mContenthandler.Cancel();
		}
	}

	/**
	 * Back arrow: sets RESULT_CANCELED only when the checkbox still matches the bundle's
	 * "attention" and the handler's answer count equals the bundle's "count". Example: count 3 and
	 * four loaded answers after a post gives RESULT_OK. No result is set while the arguments or
	 * the handler are null.
	 */
	@Override
	public void setLeftBack()
	{
		setLeftNaviImg(R.drawable.top_button_back);
		setLeftOnClick(new OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				if(getArguments()!=null&&mContenthandler!=null)
				{
					int attentionisc = mAttention.isChecked()?1:0;
					if(attentionisc==getArguments().getInt("attention")&&mContenthandler.size()==getArguments().getInt("count"))
					{
						((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_CANCELED);
					}
					else
					{
						((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_OK);
					}
				}
				finish();
			}
		});
	}
	
	/**
	 * Builds arguments holding only the id, with mode 1, so the question itself is fetched by id
	 * before the answers load.
	 */
	public static CMQDetailFragment newInstance(String strId)
	{
		CMQDetailFragment f = new CMQDetailFragment();
		Bundle bd = new Bundle();
		bd.putString("questionid", strId);
		bd.putInt("mode", 1);
		f.setArguments(bd);
		return f;
	}
	
	/**
	 * Hardware back uses the same comparison as the back arrow before the normal back handling
	 * runs.
	 */
	@Override
	public boolean onBackPressed()
	{
		if(getArguments()!=null&&mContenthandler!=null)
		{
			int attentionisc = mAttention.isChecked()?1:0;
			if(attentionisc==getArguments().getInt("attention")&&mContenthandler.size()==getArguments().getInt("count"))
			{
				((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_CANCELED);
			}
			else
			{
				((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_OK);
			}
		}
		return super.onBackPressed();
	}
	
	@Override
	public void onResume() 
	{
		
		super.onResume();
		
	}
	
	@Override
	public void onPause() 
	{
		
		super.onPause();
		
		
		// Calls Cancel on the detail handler at every pause.
		if(mContenthandler!=null)mContenthandler.Cancel();
		
	}
	
	@Override
	public void onFragmentResult(int requestCode, int resultCode, Intent data) 
	{
	
		// Request 5 is the delete-image dialog; OK means the user removed the attached picture, so
		// the preview is hidden, the file is deleted and the path is cleared.
		if(resultCode==Activity.RESULT_OK&&requestCode==5)
		{
			pictureimg.destroyDrawingCache();
			pictureimg.setVisibility(View.GONE);
			new File(imgPath).delete();
			imgPath = "";
		}
		// Request 1 returning OK reloads the answers; this needs mContenthandler to be non-null.
		if(requestCode==1&&resultCode==Activity.RESULT_OK)
		{			
			mContenthandler.GetDetail(mQuestionID);	 			
		}	
	}
	private Bitmap bitmap;
	
	/**
	 * Null or empty paths do nothing. Otherwise the file is decoded and a 150x150 center-cropped
	 * thumbnail is shown, the path is remembered for upload, and the full-size bitmap is recycled
	 * after the thumbnail is set.
	 */
	private void getImage(String path)
	{
		if(path!=null&&path.length()>0)
		{
			bitmap = WebImageCache.getBitmapFromFile(path);
			Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(bitmap,150, 150);
			pictureimg.destroyDrawingCache();
			pictureimg.setImageBitmap(resizeBmp);
			pictureimg.setVisibility(View.VISIBLE); 
			imgPath = path;
			bitmap.recycle();
		}
	}
	
	
	
	/**
	 * Posts an answer through mQAList, sending the image path or "" when no picture is attached. A
	 * true return means the request started: the text is cleared, the spinner and a sending toast
	 * are shown, and the result comes back in OnRequestFinish. The image file is kept until that
	 * callback deletes it.
	 */
	private View.OnClickListener mAnswerListener = new OnClickListener() //点击评论的事件
	{
		@Override
		public void onClick(View v) 
		{
			int anonymouse;
			// Sends 1 for an anonymous answer and 0 otherwise.
			if(anonymit.isChecked()==true)
				anonymouse=1;
			else
				anonymouse =0;
			// Trimming makes whitespace-only text count as empty, and the 500 limit applies to the
			// trimmed length: 505 characters that include 10 trailing spaces pass as 495.
			String sText = ((EditText)mAnswerlinear.findViewById(R.id.edit)).getText().toString().trim() ;
			if(sText.length()==0)
			{
				Toast.makeText(getActivity(), getString(R.string.content_isempty), Toast.LENGTH_SHORT).show();
				return;
			}
			if(sText.length()>AnswerMax)
			{
				Toast.makeText(getActivity(), String.format(getString(R.string.content_over), AnswerMax), Toast.LENGTH_SHORT).show();
				return;
			}
			if(imgPath!=null&&!imgPath.equals(""))
			{
				if(mQAList.AnswerQuestion(mQuestionID, anonymouse,sText,imgPath))
				{
					pictureimg.setVisibility(View.GONE);
					((EditText)mAnswerlinear.findViewById(R.id.edit)).setText("");
					startWait();
					Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT).show();
				}
				else
				{
					Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();	
				}
			}
			else if(mQAList.AnswerQuestion(mQuestionID, anonymouse,sText,""))//点击回答的动作
				{
				((EditText)mAnswerlinear.findViewById(R.id.edit)).setText("");
				startWait();
				Toast.makeText(getActivity(), getString(R.string.sendcommenting), Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();	
			}
			
		}
	};
	
	/**
	 * Attention checkbox click; the checkbox has already toggled when this runs. When offline,
	 * only the network toast is shown. A false return from AttentionQuestion toggles the box back.
	 * On success, the label and icon follow the new state and the box stays disabled until
	 * OnRating re-enables it.
	 */
	@Override
	public void onClick(View v) 
	{	
		Bundle bd = getArguments();
		String popcount = new String ();
		CMGeneral general = new CMGeneral();
		if(general.IsOffline()){
			Toast.makeText(getActivity(), String.format(getString(R.string.networkerr),getString(R.string.guanzhu)), Toast.LENGTH_SHORT).show();
		}else{
			if(mQAList.AttentionQuestion(mQuestionID))//关注
			{
				mAttention.setText(mAttention.isChecked()?attentionChecked:attentionUnChecked);
				mAttention.setCompoundDrawablesWithIntrinsicBounds(mAttention.isChecked()?R.drawable.image_attention_added:R.drawable.image_attention_add, 0, 0, 0); 
				mAttention.setEnabled(false);		
				popcount = getString(R.string.qapv);
				// Example with "pv" 10: if the bundle says followed, the first click shows 9 and
				// the next shows 10; if it says not followed, it shows 11, then 10. When the
				// bundle says followed and "pv" is 0, the label is not changed.
				if(bd.getInt("attention")==1&&bd.getInt("pv")>0)
				{
					if(bull==false)
					{
						popcount = popcount+" "+(bd.getInt("pv")-1) ;
						bull=true;
						pvtext.setText(popcount);
					}
					else
					{
						popcount = popcount+" "+bd.getInt("pv") ;
						bull=false;
						pvtext.setText(popcount);	
					}
				}
				else if(bd.getInt("attention")!=1)
				{
					if(bull==false)
					{
						popcount = popcount+" "+(bd.getInt("pv")+1) ;
						bull=true;
						pvtext.setText(popcount);
					}
					else
					{
						popcount = popcount+" "+bd.getInt("pv") ;
						bull=false;
						pvtext.setText(popcount);	
					}
				}
			}
			else
			{
				mAttention.toggle();
			}
		}
	}
	
	/**
	 * Result of the attention request on mQAList. 0 keeps the new state. 8 shows a network error
	 * naming the attention action and keeps the state. Any other non-zero value shows an empty
	 * toast and toggles the box back.
	 */
	@Override
	public void OnRating(int nNewRating,int Result) 
	{
		mAttention.setEnabled(true);
		if(Result!=0)
		{
			if(Result==8) {
				Toast.makeText(
						getActivity(),
						String.format(
								getString(R.string.networkerr),
								getString(R.string.guanzhu)),
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity(), "",
						Toast.LENGTH_SHORT).show();
				mAttention.toggle();
			}
		}
	}
	
	private String attentionChecked = "";
	private String attentionUnChecked = "";
	boolean beRefresh = false;
	private Bundle sharebundle;
	private ImageView pictureimg ;
	/**
	 * Character limit for an answer, used by the live counter and the commit check.
	 */
	private final static int AnswerMax = 500;
	/**
	 * Runs after each answer load. When nothing is accepted and there are no answers, the input
	 * panel opens and the answer area is hidden. When offline, only the answer area is hidden.
	 * Otherwise the heading counts the list plus the accepted answer, which is held apart from the
	 * list: 4 listed plus 1 accepted shows 5.
	 */
	void UpdateAll()//更新所有的问答信息
	{
		String strText ;
		CMGeneral general = new CMGeneral();	
		if(!mContenthandler.HasAnswerFlag()&&mContenthandler.size()==0)
		{
			//问还没采纳时，没有采纳见面
			mAnswerlinear.setVisibility(View.VISIBLE);
			((Button)mQuestion.findViewById(R.id.qadeanswern)).setVisibility(View.GONE);
			((Button)mQuestion.findViewById(R.id.qadeanswerp)).setVisibility(View.VISIBLE);
			mAnswerLL.setVisibility(View.GONE);
			return ;
		}
		else if(general.IsOffline()){
			mAnswerLL.setVisibility(View.GONE);
			return ;
		}else{
			strText = getString(R.string.answerda);
			strText = strText +" "+(mContenthandler.size()+(mContenthandler.HasAnswerFlag()?1:0));
			answerText.setText(strText);
			TQAItem mItem = new TQAItem();
			mItem.SetAnswercount(mContenthandler.size());
			mAnswerLL.setVisibility(View.VISIBLE);
		}
		//采纳界面该回答去向
		if(mContenthandler.HasAnswerFlag())
		{//有采纳答案
			TAnswerItem item = new TAnswerItem();
			mContenthandler.GetHasFlagAnswerItem(item);
			((ImageView)mRightAnswer.findViewById(R.id.leftimage)).setImageResource(R.drawable.ic_qaanswerbest);
			WebImageCache.getInstance().loadBitmap(((ImageView)mRightAnswer.findViewById(R.id.user_image)), item.GetAnswerer_icon(), R.drawable.image_defusersmall_fg);
			if(item.GetThumburl()==null||item.GetThumburl().equals(""))
			{
				((ImageView)mRightAnswer.findViewById(R.id.qaimage)).setVisibility(View.GONE);
			}
			else
			{
				((ImageView)mRightAnswer.findViewById(R.id.qaimage)).setVisibility(View.VISIBLE);
				WebImageCache.getInstance().loadBitmap(((ImageView)mRightAnswer.findViewById(R.id.qaimage)), item.GetThumburl(), 0);
				
			}
			((ImageView)mRightAnswer.findViewById(R.id.qaimage)).setOnClickListener(new OnClickListener()//照片
			{				
				@Override
				public void onClick(View arg0) 
				{
					BaseFragment fragment = CMQdeletImageFragement.newInstance(item.GetPic_url(),null);
					((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
				}
			});
			
			((TextView)mRightAnswer.findViewById(R.id.name)).setText(item.GetAnswerer_fullname());
			((TextView)mRightAnswer.findViewById(R.id.title)).setText(item.GetAnswer());
			count = item.GetPV();
			if(item.GetIsliked()==0) {
				((TextView)mRightAnswer.findViewById(R.id.pv)).setVisibility(View.VISIBLE);
				((TextView)mRightAnswer.findViewById(R.id.pv)).setText(String.valueOf(count));
				((TextView)mRightAnswer.findViewById(R.id.pvp)).setVisibility(View.GONE);
			}
			else {
				((TextView)mRightAnswer.findViewById(R.id.pv)).setVisibility(View.GONE);
				((TextView)mRightAnswer.findViewById(R.id.pvp)).setVisibility(View.VISIBLE);
				((TextView)mRightAnswer.findViewById(R.id.pvp)).setEnabled(false);
				((TextView)mRightAnswer.findViewById(R.id.pvp)).setText(String.valueOf(count));
			}
			((TextView)mRightAnswer.findViewById(R.id.pubdate)).setText(item.GetPubdate());
			((TextView)mRightAnswer.findViewById(R.id.qadetailtext)).setText(getString(R.string.qarightansw));
			((Button)mRightAnswer.findViewById(R.id.qadebest)).setVisibility(View.GONE);
			((Button)mRightAnswer.findViewById(R.id.pv)).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					CMMyInfo.GetInstance().UpdateData();
					TAnswerItem item = new TAnswerItem();
					mContenthandler.GetHasFlagAnswerItem(item);
					mContenthandler.LikeAnswer(mQuestionID, item.GetID());
					((Button)mRightAnswer.findViewById(R.id.pv)).setVisibility(View.GONE);
					((Button)mRightAnswer.findViewById(R.id.pvp)).setVisibility(View.VISIBLE);
					((Button)mRightAnswer.findViewById(R.id.pvp)).setText(String.valueOf(count+1));
					((Button)mRightAnswer.findViewById(R.id.pvp)).setEnabled(false);
					
				}
			});
			
			mRightAnswer.setVisibility(View.VISIBLE);
		}
		else
		{//无采纳答案
			// With no accepted answer, the block is hidden and the input panel is opened.
			mRightAnswer.setVisibility(View.GONE);
			mAnswerlinear.setVisibility(View.VISIBLE);
			((Button)mQuestion.findViewById(R.id.qadeanswern)).setVisibility(View.GONE);
			((Button)mQuestion.findViewById(R.id.qadeanswerp)).setVisibility(View.VISIBLE);
		}
		
		// The list and its heading are shown only when at least one answer that is not the
		// accepted one exists.
		if(mContenthandler.size()==0)
		{
			((LinearLayout)getView().findViewById(R.id.listqaLinear)).setVisibility(View.GONE);
			mlistView.setVisibility(View.GONE);
		}
		else
		{
			((LinearLayout)getView().findViewById(R.id.listqaLinear)).setVisibility(View.VISIBLE);
			mlistView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Result of posting an answer. The image file is deleted and the path cleared whatever the
	 * result. 0 reloads the answers; 8 shows a network error naming the answer action; other codes
	 * show the plain network error. The spinner is hidden even if the view is already gone.
	 */
	@Override
	public void OnRequestFinish(int Result) 
	{
		cancelWait();
		if(getView()==null)return;
		if(imgPath != null && imgPath.length()>0){
			File f = new File(imgPath);
			if(f.exists()){
				f.delete();
			}
			imgPath = "";
		}
		if(Result==0)
		{
			mContenthandler.GetDetail(mQuestionID);
			Toast.makeText(getActivity(), getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
		}
		else if(Result==8)
		{
			Toast.makeText(getActivity(), String.format(getString(R.string.networkerr), getText(R.string.answqa).toString()), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(getActivity(), getText(R.string.networkerr).toString(), Toast.LENGTH_SHORT).show();
		}
	}

	
	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}
	/**
	 * Answer to GetQuestionbyId. On 0, the first list item is copied into the argument bundle
	 * under the keys updateUi reads, which also resets the "count" and "attention" baseline used
	 * when leaving. The list is stored globally and the header is rendered again. The callback
	 * message is shown for every result.
	 */
	@Override
	public void OnUpdateDataFinish(int Result) 
	{
		if(getView() == null)
			return;
		cancelWait();//隐藏掉圆圈旋转图
		if(Result==0)
		{
			TQAItem item = mQAList.get(0);
			Bundle bd = getArguments();
			bd.putString("qaimage", item.GetThumburl());
			bd.putString("qaimagetwo", item.GetPic_url());
			bd.putString("questionid", item.GetID());
			bd.putString("questioner", item.GetQuestioner_username());
			bd.putString("icon", item.GetQuestioner_icon());
			bd.putString("name", item.GetQuestioner_fullname());
			bd.putString("question", item.GetQuestion());
			bd.putInt("pv",item.GetPV());
			bd.putInt("count", item.GetAnswercount());
			bd.putInt("value",item.GetValue());
			bd.putString("pubdate",item.GetPubdate());
			bd.putInt("attention",item.GetAttention());
			CMGlobal.getInstance().mQAList = mQAList;
			updateUi();
		
		}
		
		showCallbackMsg(Result);
	}
	
	/**
	 * Renders the header only when "questioner" is non-empty. Because sharebundle is the argument
	 * bundle, the anonymous name override is written into the arguments too. The final post starts
	 * the answer load after the header is set, and it needs mQuestionID from this method.
	 */
	private void updateUi()
	{
		Bundle bd = getArguments();
		if(bd!=null)
		{
			sharebundle=bd;
			mQuestionID = bd.getString("questionid");
			mQuestionerUserName = bd.getString("questioner");
			boolean isanony = bd.getBoolean("isanony");
			if(isanony)
				sharebundle.putString("name", getString(R.string.anonymit));
			
			if(mQuestionerUserName!=null&&!mQuestionerUserName.equals(""))
			{
				
				
				if(bd.getString("qaimage")!=null&&!bd.getString("qaimage").equals("")){
					((ImageView)mQuestion.findViewById(R.id.qaimage)).setVisibility(View.VISIBLE);
					WebImageCache.getInstance().loadBitmap(((ImageView)mQuestion.findViewById(R.id.qaimage)), bd.getString("qaimage"), R.drawable.image_defqapic_fg);
				}
				else{
					((ImageView)mQuestion.findViewById(R.id.qaimage)).setVisibility(View.GONE);
				}
				final String strimage = bd.getString("qaimagetwo");
				((ImageView)mQuestion.findViewById(R.id.qaimage)).setOnClickListener(new OnClickListener()//照片
				{				
					@Override
					public void onClick(View arg0) 
					{
					
						BaseFragment fragment = CMQdeletImageFragement.newInstance(strimage,null);
						((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
					}
				});
				((TextView)mQuestion.findViewById(R.id.question)).setText(bd.getString("question"));//problem content
			// The title shows the own-question text when the trimmed questioner name equals the
			// signed-in user name; otherwise it shows the bundle's "name" followed by the detail
			// suffix.
			if(mQuestionerUserName.trim().equals(CMSettings.GetInstance().GetUserName().trim()))//判断问题的提问者是否是自己
				setTitle(getString(R.string.myqadetail));
			else
				setTitle(bd.getString("name")+getString(R.string.qadetail));
				pvtext = ((TextView)mQuestion.findViewById(R.id.pv));
				answerText = ((TextView)mQuestion.findViewById(R.id.answer));
				
				String popcount = getString(R.string.qapv);
				popcount = popcount+" "+bd.getInt("pv") ;
				pvtext.setText(popcount);
				String stranount = getString(R.string.answerda);
				stranount = stranount+" "+bd.getInt("count") ;
				answerText.setText(stranount);
				if(bd.getInt("value")>0)
				{
					((TextView)mQuestion.findViewById(R.id.value)).setVisibility(View.VISIBLE);
					((TextView)mQuestion.findViewById(R.id.value)).setText(String.valueOf(bd.getInt("value")));
				}
				else
					((TextView)mQuestion.findViewById(R.id.value)).setVisibility(View.GONE);
				
				mAttention.setVisibility(View.VISIBLE);
				// Only an "attention" value of exactly 1 counts as followed.
				mAttention.setChecked(bd.getInt("attention")==1?true:false);
				attentionChecked = getActivity().getResources().getString(R.string.qa_attention_checked);
				attentionUnChecked = getActivity().getResources().getString(R.string.qa_attention_unchecked);
				mAttention.setText(mAttention.isChecked()?attentionChecked:attentionUnChecked);
				mAttention.setCompoundDrawablesWithIntrinsicBounds(mAttention.isChecked()?R.drawable.image_attention_added:R.drawable.image_attention_add, 0, 0, 0); 
				mAttention.setOnClickListener(this);
				((TextView)mQuestion.findViewById(R.id.pubdate)).setText(bd.getString("pubdate"));
		
				mlistView.post(new Runnable() {					
					@Override
					public void run() {
						mAdapter.LoadData();
					}
				});
				
			}
		}
	}
	
	

	/**
	 * Lists the answers that are not the accepted one from mContenthandler. The adapter is the
	 * handler's listener for all three callback kinds, so answer loads, likes and best-answer
	 * picks report here and not to the fragment.
	 */
	public class QADetailAdapter  extends BaseAdapter implements IMCommon.IMUpdateDataListener,IMCommon.IMSimpleResultListener,IMCommon.IMRatingListener 
	{
		private LayoutInflater mInflater = null;
		public QADetailAdapter(Context c)
		{
			mInflater = LayoutInflater.from(c);
		}
		
		@Override
		public int getCount() 
		{
			return (mContenthandler==null)?0:mContenthandler.size();
		}
		
		@Override
		public Object getItem(int position) 
		{
			return mContenthandler.get(position);
		}
		
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
		
		/**
		 * Child views of one row, cached in the row's tag so recycled rows skip findViewById.
		 */
		class ViewHolder
		{
			ImageView userImage;
			ImageView leftimage;
			TextView  name;
			ImageView qaimage;
			TextView  title;
			TextView qadetailtext;
			TextView  pubdate;
			LinearLayout linear ;
			View      divider;
			Button 		button;
			Button       pvnbutton;
			Button       pvpbutton;
		}
		
		/**
		 * Rows are recycled, so every visibility and listener is set again on each call to avoid
		 * showing state left over from another answer.
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{		
			final ViewHolder holder;
			
			if (convertView == null) 
			{
				convertView = mInflater.inflate(R.layout.li_qaanswer, null);
				holder = new ViewHolder();
				holder.userImage = (ImageView) convertView.findViewById(R.id.user_image);
				holder.leftimage = (ImageView) convertView.findViewById(R.id.leftimage);
				holder.name      = (TextView) convertView.findViewById(R.id.name);
				holder.qaimage   = (ImageView) convertView.findViewById(R.id.qaimage);
				holder.title     = (TextView) convertView.findViewById(R.id.title);
				holder.qadetailtext     = (TextView) convertView.findViewById(R.id.qadetailtext);
				holder.pubdate   = (TextView) convertView.findViewById(R.id.pubdate);
				holder.divider   =  convertView.findViewById(R.id.divider);
				holder.linear  =  (LinearLayout) convertView.findViewById(R.id.linear);
				holder.button = (Button)convertView.findViewById(R.id.qadebest);
			
				holder.pvnbutton = (Button)convertView.findViewById(R.id.pv);
				holder.pvpbutton = (Button)convertView.findViewById(R.id.pvp);
				convertView.setTag(holder);
			} 
			else 
			{
				holder = (ViewHolder) convertView.getTag();
			}

			final TAnswerItem item = (TAnswerItem)getItem(position);
			WebImageCache.getInstance().loadBitmap(holder.userImage, item.GetAnswerer_icon(), R.drawable.image_defusersmall_fg);
			// An empty thumbnail URL hides the image view.
			if(item.GetThumburl().equals(""))
				holder.qaimage.setVisibility(View.GONE);
			else
			{
				holder.qaimage.setVisibility(View.VISIBLE);
				WebImageCache.getInstance().loadBitmap(holder.qaimage, item.GetThumburl(), 0);
			}
			holder.qaimage.setOnClickListener(new OnClickListener()//照片
			{				
				@Override
				public void onClick(View arg0) 
				{
				
					BaseFragment fragment = CMQdeletImageFragement.newInstance(item.GetPic_url(),null);
					((BaseActivity)getActivity()).PushFragmentToDetails(fragment);
				}
			});
			// Shows either the tappable like count or, for an answer already liked, the disabled
			// liked count.
			if(item.GetIsliked()==0){
				holder.pvnbutton.setVisibility(View.VISIBLE);
				holder.pvpbutton.setVisibility(View.GONE);
				holder.pvnbutton.setText(String.valueOf(item.GetPV()));//赞的个数
			}
			else {
				holder.pvnbutton.setVisibility(View.GONE);
				holder.pvpbutton.setVisibility(View.VISIBLE);
				holder.pvpbutton.setText(String.valueOf(item.GetPV()));
				holder.pvpbutton.setEnabled(false);
				
			}
			// With an accepted answer, rows get the "other answers" label and no best button. With
			// none, other viewers see the result label, and only the questioner sees the set-best
			// button and the own-question icon.
			if(mContenthandler.HasAnswerFlag()){
				holder.qadetailtext.setText(getString(R.string.qaother));
				WebImageCache.getInstance().loadBitmap(holder.leftimage, null, R.drawable.ic_qaanswer);
				holder.button.setVisibility(View.GONE);
			}
			else if(!mContenthandler.HasAnswerFlag()&&!mQuestionerUserName.trim().equals(CMSettings.GetInstance().GetUserName().trim())){
				holder.qadetailtext.setText(getString(R.string.qaresult));
				WebImageCache.getInstance().loadBitmap(holder.leftimage, null, R.drawable.ic_qaanswer);
				holder.button.setVisibility(View.GONE);
			}
			else if(!mContenthandler.HasAnswerFlag()&&mQuestionerUserName.trim().equals(CMSettings.GetInstance().GetUserName().trim()))
			{   
				WebImageCache.getInstance().loadBitmap(holder.leftimage, null, R.drawable.ic_myquestion);
				holder.qadetailtext.setText(getString(R.string.qaresult));
				holder.button.setVisibility(View.VISIBLE);
			}
			// Optimistic like: the liked view shows GetPV()+1 before the server replies; OnRating
			// below reports the outcome.
			holder.pvnbutton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TAnswerItem mitem1 = new TAnswerItem();
					
					mitem1 = (TAnswerItem) mlistView.getAdapter().getItem(position);
					holder.pvnbutton.setVisibility(View.GONE);
					holder.pvpbutton.setVisibility(View.VISIBLE);
					holder.pvpbutton.setText(String.valueOf(mitem1.GetPV()+1));
					mContenthandler.LikeAnswer(mQuestionID,mitem1.GetID());
				}
			});
			// Marks this row's answer as best; on success OnRequestFinish reloads the answers, and
			// the accepted one then moves out of the list.
			holder.button.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					TAnswerItem item = new TAnswerItem();
					
					item = (TAnswerItem) mlistView.getAdapter().getItem(position);
					mContenthandler.SetBestAnswer(mQuestionID,item.GetID());	
					mAdapter.notifyDataSetChanged();
				}
			});
			holder.linear.setVisibility(View.VISIBLE);
			holder.divider.setVisibility(View.VISIBLE);
			// Only the first row shows the section header and divider, so the list reads as one
			// group.
			if(position==0)
			{
				holder.leftimage.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.linear.setVisibility(View.GONE);
				holder.divider.setVisibility(View.GONE);
			}
			
			
		
			holder.name.setText(item.GetAnswerer_fullname());
			holder.title.setText(item.GetAnswer().trim());
			holder.pubdate.setText(item.GetPubdate());
			
			
			
			
			return convertView;
		}
		
		
		/**
		 * Refreshes the list first, giving 0 rows while the handler is null, then creates the
		 * handler on first use and requests the answers for mQuestionID.
		 */
		public void LoadData()
		{
			notifyDataSetChanged();			
			
			if(mContenthandler==null)
			{
				mContenthandler = new CMQuestionDetail(this,this,this);
			}
			
			mContenthandler.GetDetail(mQuestionID);
		}
		
		
		public void OnUpdateDataProgress(int nPercent){}
		/**
		 * Ignored once the fragment's view is gone. The attached image path is forgotten here
		 * without touching the file. Results 0 and 4 are both treated as a successful load; other
		 * codes only show a network error.
		 */
		@Override
		public void OnUpdateDataFinish(int Result) 
		{
			if(CMQDetailFragment.this.getView()==null)return;
			imgPath = "";
			cancelWait();
			this.notifyDataSetChanged();
			
			if(Result==0||Result==4)
			{
				mAnswerLL.setVisibility(View.VISIBLE);
				UpdateAll();
			}
			else
			{
				Toast.makeText(mInflater.getContext(), mInflater.getContext().getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
			}
		}
		
		
		/**
		 * On success, reloads the answers and marks the fragment result OK so the caller
		 * refreshes; failures are silent.
		 */
		public void OnRequestFinish(int Result) 
		{
			if(Result==0){
				mContenthandler.GetDetail(mQuestionID);
				((BaseActivity)getActivity()).setFragmentResult(Activity.RESULT_OK);
				this.notifyDataSetChanged();
			}
		}

		/**
		 * A result of -14 shows the duplicate-like message. Any other non-zero result redraws the
		 * rows from the handler's data, replacing the optimistic +1 shown on tap, and shows a
		 * network error.
		 */
		@Override
		public void OnRating(int nNewRating, int Result) {
			if (CMQDetailFragment.this.getView() == null) {
				return;
			}
			if(Result!=0){
				if(Result == -14) {
					Toast.makeText(getActivity(), getString(R.string.qaanswerlikedupli), Toast.LENGTH_SHORT).show();
				} else {
					this.notifyDataSetChanged();
					Toast.makeText(getActivity(), getString(R.string.networkerr), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}



	/**
	 * Called by GetPictureUtils with the chosen file. The previously picked file is deleted first,
	 * so at most one picked file is tracked; code is not used.
	 */
	@Override
	public void selectPicFinish(int code, String file) {
		if(imgPath != null && imgPath.length()>0){
			File f = new File(imgPath);
			if(f.exists()){
				f.delete();
			}
		}
		getImage(file);
	}
	
	
	
}
