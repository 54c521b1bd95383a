/*
 * A screen for posting a question. The user picks a category, writes up to 500 characters, can
 * mention experts, can attach one picture and can offer a reward no larger than their own value.
 * Mentions are tracked in nList as maps holding the name, the id, the offset in the editor and the
 * name length, and a TextWatcher shifts those offsets as the text is edited. The commit handler
 * validates the form and calls mQaList.AskQuestion, then waits for OnRequestFinish. The draft text
 * and mentions are saved to the "expertData" preferences in onPause, restored by initExpertData on
 * start-up, and cleared after a successful send. onCreate must run before onActivityCreated,
 * because the restore step adds mentions to nList.
 */
package com.soldenor.mlplayer;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMMyInfo;
import com.soldenor.mlplayer.business.CMQACategory;
import com.soldenor.mlplayer.business.CMQAList;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.ui.WebImageCache;
import com.soldenor.mlplayer.utils.GetPictureUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Receives the send result through OnRequestFinish, results from the contacts and delete-picture
 * dialogs through onFragmentResult, its own button clicks through onClick, and chosen pictures
 * through selectPicFinish.
 */
public class CMQAAskFragment extends BaseFragment implements  IMCommon.IMSimpleResultListener,
														IMCommon.IMUpdateDataListener, BaseActivity.OnFragmentResultListener, View.OnClickListener, GetPictureUtils.OnSelectPicFinishListener{

	/**
	 * Limit on the trimmed question length. The commit handler checks it, and the counter below
	 * the editor counts down from it.
	 */
	private final static int mAskmax = 500;
	private EditText mText = null;
	private CheckBox anonymit ;
	private LinearLayout buttonquestion;
	private ArrayAdapter<String> mSpinnerAdapter = null;
	private String mCategory = new String();
	private String imgPath = null;
	private Button expertButton;
	private Button rewardButton;
	private Dialog mPopMenu;
	private PopupWindow popMenu;
	private ImageView pictureimg;
	/**
	 * Reward chosen in the grid dialog, where 0 means no reward. mMyValue is the user's own value.
	 * It is read from CMMyInfo only when the reward dialog is first built and stays 0 until then.
	 */
	private int mValue = 0;
	/**
	 * Label text of the chosen reward cell. The grid adapter compares it to highlight that cell,
	 * and it is null when no reward is chosen.
	 */
	private String rewardNewValue = null;
	int mMyValue = 0;
	/**
	 * Entries are appended as names are placed at the end of the text, so they stay in text order.
	 * The watcher relies on this, reading the first entry as the lowest offset and the last entry
	 * as the furthest end.
	 */
	private List<Map<String, Object>> nList;
	/**
	 * Last text seen by onTextChanged, read again by afterTextChanged to warn when it exceeds the
	 * limit.
	 */
	private CharSequence temp = null;
	private TextView edittext = null;
	private Dialog popUplodImageSelect = null;
	private int nameLength = 0;
	private Bitmap bitmap;
	private SharedPreferences share = null;
	CMQAList mQaList = null;
	private TextView popTextView;

	private CMQACategory cmqaCategory;


	/**
	 * Checks run in this order: a category is chosen (the label no longer shows the prompt
	 * string), the text is not empty, the text fits within mAskmax, and the reward does not exceed
	 * the user's value. Only the first failing check shows its toast.
	 */
	private View.OnClickListener mCommitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String expertId = null;
			String sText = mText.getText().toString().trim();
			int isAnonymouse = 0;
			if (anonymit.isChecked()) 
			{
				isAnonymouse = 1;
			}

			CMGlobal.HideIME(getActivity(), mText);
			if (buttonquestion != null && ((TextView) buttonquestion.findViewById(R.id.category_name)).getText().equals(getActivity().getString(R.string.qachoicecate)))
			{
				Toast.makeText(getActivity(), getText(R.string.qachoicecatenotice).toString(), Toast.LENGTH_SHORT).show();
			}
			else if (sText.length() == 0)
			{
				Toast.makeText(getActivity(), getText(R.string.content_isempty).toString(), Toast.LENGTH_SHORT).show();
				mText.setFocusable(true);
			}else if (sText.length() > mAskmax)
			{
				Toast.makeText(getActivity(), String.format(getString(R.string.content_over), mAskmax), Toast.LENGTH_SHORT).show();
				mText.setFocusable(true);
			}else if(mValue > mMyValue)
			{
				Toast.makeText(getActivity(), getString(R.string.wanttoomore), Toast.LENGTH_SHORT).show();
				mText.setFocusable(true);
			}
			else {
				// Expert ids are joined with commas and no trailing comma. For ids "7" and "9" the
				// loop builds "7,9". With no mentions, expertId stays null and an empty string is
				// sent.
				if (nList != null && nList.size()!= 0){
					for(int i = 0; i< nList.size(); i++)
					{
						if(expertId == null){
							expertId = "";
						}
						if (i == nList.size() - 1){
							expertId = expertId + nList.get(i).get("expertId");
							break;
						}
						expertId = expertId + nList.get(i).get("expertId") + ",";
					}
				}
				// With no picture attached, an empty path is passed.
				if (imgPath != null && !imgPath.equals(""))
				{
					mQaList.AskQuestion(mCategory, isAnonymouse, mValue, sText, imgPath, expertId == null ? "" : expertId);
				} else {
					mQaList.AskQuestion(mCategory, isAnonymouse, mValue, sText, "", expertId == null ? "" : expertId);
				}

				// The fields and saved draft are cleared once the question is sent (OnRequestFinish),
				// so a failed send keeps the text and the experts for a retry.
				startWait();
			}

		}

	};
	
	static CMQAAskFragment newInstance()
	{
		CMQAAskFragment f = new CMQAAskFragment();
		return f;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        // Created here so that initExpertData, called later from onActivityCreated, can add
        // restored mentions to it.
        nList = new ArrayList<Map<String, Object>>();
	}
	
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = inflater.inflate(R.layout.ui_qaask, container, false);
		return v;
	} 
	
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		setTitle(R.string.quesqa);
		setLeftBack();
		setRightNaviTxt(getString(R.string.commit));
		setRightOnClick(mCommitListener);
		
		mQaList = new CMQAList();
		// Makes this fragment the receiver of the AskQuestion result in OnRequestFinish.
		mQaList.SetListener(this, this, null);

		
		expertButton = (Button)getView().findViewById(R.id.expert);
		expertButton.setOnClickListener(this);
		
		rewardButton = (Button)getView().findViewById(R.id.reward);
		rewardButton.setOnClickListener(this);

		buttonquestion = (LinearLayout) getView().findViewById(R.id.buttonquestion);
		buttonquestion.setOnClickListener(this);

		pictureimg = (ImageView)getView().findViewById(R.id.picture_image);
		pictureimg.setOnClickListener(this);


		// Bottom-anchored, full-width dialog offering album, camera and cancel. Its buttons are
		// wired each time the take-picture button opens it, and every one of them routes to
		// onClick.
		final View view= LayoutInflater.from(getActivity()).inflate(R.layout.pop_uplod_select, null);
		popUplodImageSelect = new Dialog(getActivity(), R.style.FullHeightDialog);
		Window window = popUplodImageSelect.getWindow();
		window.setGravity(Gravity.BOTTOM);
		popUplodImageSelect.setCanceledOnTouchOutside(true);
		popUplodImageSelect.setContentView(view);
		android.view.WindowManager.LayoutParams p = window.getAttributes();
		p.width = WindowManager.LayoutParams.MATCH_PARENT;
		p.height = WindowManager.LayoutParams.WRAP_CONTENT;
		window.setAttributes(p);

		// This button belongs to the fragment's layout, not to the dialog view inflated above.
		Button takePictureButton = (Button) getView().findViewById(R.id.takepicture);

		takePictureButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				Button albumButton = (Button)view.findViewById(R.id.button_album);
				albumButton.setOnClickListener(CMQAAskFragment.this);
				Button receptionButton = (Button)view.findViewById(R.id.button_photograph);
				receptionButton.setOnClickListener(CMQAAskFragment.this);
				Button cancelButton = (Button)view.findViewById(R.id.button_cancel);
				cancelButton.setOnClickListener(CMQAAskFragment.this);

				popUplodImageSelect.show();
			}
		});

		anonymit = (CheckBox) getView().findViewById(R.id.anonymity);
		mText = (EditText) getView().findViewById(R.id.edit);
		edittext = (TextView) getView().findViewById(R.id.edittext);
		edittext.setText(String.format(getString(R.string.content_continue), mAskmax));

		mText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				temp = s;
				// Typing a lone "@" opens the contacts picker with request code 4 and removes the
				// "@" from the text. The picked name is later appended by onFragmentResult.
				if(s.toString().substring(start,start + count).equals("@"))
				{
					BaseFragment expertFragment = CMContactsFragment.newInstance(new Bundle(), 1);
					((BaseActivity)getActivity()).startDialogFragmentForResult(expertFragment, 4, CMQAAskFragment.this);
					mText.getEditableText().replace(start, start + count, "");
				}
				// keep the stored positions of the mentioned experts in step with the edit
				if(nList.size() != 0){
					int expertStart = 0;
					int expertEnd = 0;
					// Text appended at the very end cannot move any mention, so that case skips
					// all offset bookkeeping.
					if (count <= 0 || start + count != s.length())
					{

						if(nList.size() != 0){
							expertStart = (int) nList.get(0).get("index");
							// Span of all mentions, from the start of the first to the end of the
							// last.
							expertEnd = (int) nList.get(nList.size() - 1).get("index") + (int) nList.get(nList.size() - 1).get("length");
						}
						// An insertion strictly inside the mention span. The mention containing
						// the insertion point is removed and its text recoloured black. Example: a
						// mention at 4 with length 5 (covering 4 to 8), with 2 characters typed at
						// 6. The entry is dropped, later mentions move right by 2, and
						// setBackText(4, 11) repaints the widened run.
						if (count >0 && before == 0&& nList.size() != 0 && start > expertStart && start <expertEnd) {
							int k = 0;
							int startLength = 0;
							int endLength = 0;
							for (; k < nList.size(); k++) {
								Map<String, Object> map = nList.get(k);
								int index = (int) map.get("index");
								int length = (int) map.get("length");
								if (start <= index) {
									break;
								}
								if (start > index && start < index +  length) {
									startLength = index;
									endLength = index + length;
									nList.remove(k);
									break;
								}
							}

							// k continues from the removed entry, which now holds the entry that
							// followed it, so only mentions after the broken one shift. If no
							// mention was hit, k stops at the first mention after the insertion.
							for(; k < nList.size(); k++)
							{
								Map map = nList.get(k);
								map.put("index", (int)(map.get("index")) + count);
							}
							if (endLength != 0)
								setBackText(startLength, endLength + count ,s);
						}
						else if(count > 0 && before == 0 && nList.size() !=0 && start <= (int) nList.get(0).get("index")){
							for(int j = 0; j < nList.size(); j++)
							{
								Map map = nList.get(j);
								map.put("index", (int)(map.get("index")) + count);
							}
						}else if (count == 0 &&start <= expertEnd && before == 1) {
							int i = 0;
							for (i = 0;i < nList.size(); i++) {
								Map map = nList.get(i);
								int index = (int) map.get("index");
								int length = (int) map.get("length");
								if (start < index) {
									break;
								}
								if (start >= index && start <  index +  length) {
									nList.remove(i);
									setBackText(index, index + length - 1,s);

									break;
								}
							}
							// If the deletion lies after every mention, the loop ran to the end. A
							// deletion right at the end of a mention shifts only the mentions after
							// it back by one.
							if(i == nList.size()){
								for(int j = 0; j < nList.size(); j++)
								{
									Map map1 = nList.get(j);
									int endIndex = (int) map1.get("index");
									int mLength = (int) map1.get("length");
									if( start == (endIndex + mLength))
									{
										for(int k = j + 1; k< nList.size();k++)
										{
											Map mMap = nList.get(k);
											mMap.put("index", (int)(mMap.get("index")) - 1);
										}
										break;
									}
								}
							}


							// After a removal, or when the deletion lies before a mention, i points
							// at the first entry that follows, so the mentions from there shift
							// left by before. When the loop ran to the end, i equals the size and
							// nothing runs here.
							for(; i < nList.size(); i++)
							{
								Map map2 = nList.get(i);
								map2.put("index", (int)(map2.get("index")) - before);
							}

						}
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// The remaining count can go negative. At 510 characters it shows -10.
				int number = mAskmax - s.length();
				edittext.setText(String.format(getString(R.string.content_continue), number));
				if (temp.length() > mAskmax)
				{
					Toast.makeText(getActivity(), String.format(getString(R.string.content_over), mAskmax), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Shared category store. Its listener ignores progress, and data is loaded only when no
		// categories are held yet. The category popup later reads TopItemCount from it.
		cmqaCategory = CMQACategory.GetInstance();
		cmqaCategory.SetListener(new IMCommon.IMUpdateDataListener() {
			@Override
			public void OnUpdateDataProgress(int nPercent) {
			}
			
			@Override
			public void OnUpdateDataFinish(int Result) {
			}
		});
		
		if (cmqaCategory.GetItemCount() == 0)
		{
			cmqaCategory.UpdateData();
		}

        // Toggles the soft keyboard 100 ms after set-up, from the timer's own thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
            	InputMethodManager inputManager = (InputMethodManager) mText.getContext().
                        getSystemService(Context.INPUT_METHOD_SERVICE);
            	inputManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }, 100);
        initExpertData();
    }
	
	@Override
    public void onPause()
	{

		super.onPause();
		// Saves the draft. Ids and names are joined with commas in matching order. Each mention
		// name is stripped from the text, because initExpertData puts the names back at the front.
		// For the text "Ann hello" with mention Ann, " hello" is stored, and the restore step
		// trims it.
		String expertId = "";
		String expertName = "";
		String sText = mText.getText().toString().trim();
		if (nList != null && nList.size()!= 0){
			for(int i = 0; i< nList.size(); i++)
			{
				if (i == nList.size() - 1){
					expertId = expertId + nList.get(i).get("expertId");
					expertName = expertName + nList.get(i).get("expertName");
				}else
				{
					expertId = expertId + nList.get(i).get("expertId") + ",";
					expertName = expertName + nList.get(i).get("expertName") + ",";
				}
				String str = (String) nList.get(i).get("expertName");
				sText = sText.replace(str, "");
			}
		}
		// share was set by initExpertData during onActivityCreated, so onPause depends on that
		// earlier call.
		SharedPreferences.Editor editor = share.edit();
		editor.putString("expertId", expertId);
		editor.putString("expertName", expertName);
		editor.putString("text", sText);
		//放入并提交	
		editor.commit();
	}
	
	/**
	 * Restores the draft. Each saved name is appended in blue followed by a space, and the saved
	 * text comes after all of them, so a restored draft always starts with its mentions. Names and
	 * ids are paired by their position after splitting on commas. Mode 0 is Context.MODE_PRIVATE.
	 */
	private void initExpertData(){
		if(share == null){
			share = getActivity().getSharedPreferences("expertData", 0);
		}
		String expertId = share.getString("expertId", "");
		String expertName = share.getString("expertName", "");
		String text = share.getString("text","");
		if(!expertId.equalsIgnoreCase("") && !expertName.equalsIgnoreCase("")){
			String[] eNames = expertName.split(",");
			String[] eIds = expertId.split(",");
			for (int i = 0; i < eNames.length; i++) {
				Map<String, Object> eMap = new HashMap<String,Object>();
				eMap.put("expertName", eNames[i]);
				eMap.put("expertId", eIds[i]);
				// The offset is the editor length before the insert. Names "Ann" and "Bob" get
				// offsets 0 and 4, since "Ann " is four characters.
				eMap.put("index", mText.getEditableText().length());
				eMap.put("length", eNames[i].length());
				nList.add(eMap);				
				String expert = eNames[i] + " ";
				SpannableString spannableString = new SpannableString(expert);
				spannableString.setSpan(new ForegroundColorSpan(0xff0000FF), 0, eNames[i].length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mText.getEditableText().insert(mText.getEditableText().length(), spannableString);	
			}		
		}
		
		text = text.trim();
		SpannableString spannableText = new SpannableString(text);
		mText.getEditableText().insert(mText.getEditableText().length(), spannableText);
	}
	
	/**
	 * Replaces the range with the same characters under a black span, so a broken mention loses
	 * its blue colour while the text stays as typed.
	 */
	public void setBackText(int start, int end,CharSequence s) {
        CharSequence str = s.subSequence(start, end);
        SpannableString spannableString = new SpannableString(str);
        spannableString.setSpan(new ForegroundColorSpan(0xff000000), 0, str.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mText.getEditableText().replace(start, end, spannableString);
        
    }
	
	@Override
    public void onStart()
	{
    	super.onStart();
    }

	
	@Override
    public void onDestroyView()
	{
		// Deletes the attached picture file, drops the mention list and cancels any category load
		// when the view goes away.
		if (mGetPic != null)
			mGetPic = null;
		
		if (imgPath != null && imgPath.length() > 0)
		{
			File f = new File(imgPath);
			if (f.exists())
				f.delete();
		}
		super.onDestroyView();
		nameLength = 0;
		nList = null;
		
		if (cmqaCategory != null)
			cmqaCategory.Cancel();
		
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	// result listener
	@Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data)
	{
		// Results other than RESULT_OK are ignored.
		if (resultCode == android.app.Activity.RESULT_OK )
		{
			// Code 5 is the delete-image dialog. A result of OK removes the picture: the thumbnail
			// is hidden and the commit listener no longer sends it.
			if(requestCode == 5){
				pictureimg.destroyDrawingCache();
				pictureimg.setVisibility(View.GONE);
				new File(imgPath).delete();
				imgPath = null;
			}
			if (requestCode == 4)
			{
				// The contacts picker returns a Bundle under "name" holding expertId and
				// expertName. If this id is already listed and its name is still in the text,
				// nothing changes. If it is listed but the name was deleted, the stale entry is
				// dropped and the mention is re-added at the end.
				Bundle bundle = data.getBundleExtra("name");
				String expertId = bundle.getString("expertId");
				String expertName = bundle.getString("expertName");
				int i = 0;
				for (i = 0;i < nList.size(); i++) {
					if(nList.get(i).get("expertId").equals(expertId) && mText.getText().toString().indexOf(expertName) != -1 ){
						return;
					}
					else if(nList.get(i).get("expertId").equals(expertId) && mText.getText().toString().indexOf(expertName) == -1 ){
						nList.remove(i);
						break;

					}
				}
				Map<String, Object> eMap = new HashMap<String,Object>();
				eMap.put("expertName", expertName);
				eMap.put("expertId", expertId);
				eMap.put("index", mText.getEditableText().length());
				eMap.put("length", expertName.length());
				nList.add(eMap);
				expertName = expertName + " ";
				SpannableString spannableString = new SpannableString(expertName);
				// The blue span stops before the trailing space, so text typed after the name is
				// not coloured.
				spannableString.setSpan(new ForegroundColorSpan(0xff0000FF), 0, expertName.length() -1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				mText.getEditableText().insert(mText.getEditableText().length(), spannableString);
			}

		}
	}
	/**
	 * Decodes the bytes with the given options, or with defaults when opts is null. It returns
	 * null when bytes is null.
	 */
	public Bitmap getPicFromBytes(byte[] bytes,BitmapFactory.Options opts) {

		Bitmap bitmap = null;
		if (bytes != null)
			if (opts != null) {
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,opts);
			} else{
				bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			}

		return bitmap;
	}

	/**
	 * Created lazily by the first click in onClick and cleared in onDestroyView.
	 */
	private GetPictureUtils mGetPic = null;

	/**
	 * Copies the stream in 1 KB chunks until read returns -1, then closes both streams and returns
	 * all the bytes read.
	 */
	public byte[] readStream(InputStream inStream) throws Exception {
		byte[] buffer = new byte[1024];
		int len = -1;
		ByteArrayOutputStream outStream = new ByteArrayOutputStream();
		while ((len = inStream.read(buffer)) != -1) {
			outStream.write(buffer, 0, len);
		}
		byte[] data = outStream.toByteArray();
		outStream.close();
		inStream.close();
		return data;
	}
	
	/**
	 * imgPath is updated only when the file decodes. The view shows a 150 by 150 thumbnail, and
	 * the full-size bitmap is recycled once the thumbnail is made.
	 */
	private void getImage(String filePath)
	{
		Log.e("getImage","string: " + filePath);
		if (filePath != null && filePath.length() > 0)
		{
			bitmap = WebImageCache.getBitmapFromFile(filePath);
			if(bitmap == null)
			{
				Toast.makeText(getActivity(), R.string.getpic_error, Toast.LENGTH_SHORT).show();
			}else
			{
				Bitmap resizeBmp = ThumbnailUtils.extractThumbnail(bitmap, 150, 150);
				pictureimg.destroyDrawingCache();
				pictureimg.setImageBitmap(resizeBmp);
				pictureimg.setVisibility(View.VISIBLE);
				imgPath = filePath;
				bitmap.recycle();
			}
		}

	}
		
	@Override
	public void OnRequestFinish(int Result) {
		// The wait indicator is dismissed before the view check, so it ends even when the screen
		// is gone.
		cancelWait();
		if (getView() == null)
			return;
		
		// The picture file is removed after a successful send; after a failure it stays so a
		// retry can send it again.
		if (Result == 0 && imgPath != null && imgPath.length() > 0)
		{
			File f = new File(imgPath);
			if (f.exists())
				f.delete();
		}
		
		mText.setEnabled(true);
		// On success the text, mentions and saved draft are cleared before closing, and the user's
		// info is reloaded so the next reward check sees the new value. Result 8 and the other
		// failures only show different messages, leaving the form intact.
		if (Result == 0)
		{
			mText.getEditableText().clear();
			nList.clear();
			share.edit().clear().commit();
			CMMyInfo.GetInstance().UpdateData();
			
			((BaseActivity)getActivity()).setFragmentResult(android.app.Activity.RESULT_OK);
			Toast.makeText(getActivity(), getString(R.string.sendsuccess), Toast.LENGTH_SHORT).show();
			finish();
		}
		else if (Result == 8)
		{
			Toast.makeText(getActivity(), 
					String.format(getString(R.string.networkerr), getString(R.string.quesqa)), Toast.LENGTH_SHORT).show();
		}
		else
		{
			Toast.makeText(getActivity(), 
					getText(R.string.networkerr).toString(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void OnUpdateDataProgress(int nPercent) {
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
	}

	@Override
	public void onClick(View v)
	{
		// One GetPictureUtils instance serves both the album and the camera buttons.
		if (mGetPic == null)
		{
			mGetPic = new GetPictureUtils(getActivity(), this);
		}

		switch (v.getId())
		{
		case R.id.button_album:
			mGetPic.getPicWithAlbum(false);
			popUplodImageSelect.dismiss();
			break;

		case R.id.button_photograph:
			mGetPic.getPicWithPhotograph(false);
			popUplodImageSelect.dismiss();
			break;
		case R.id.button_cancel:
			if(popUplodImageSelect.isShowing())
				popUplodImageSelect.dismiss();
			break;
		case R.id.buttonquestion:
			((LinearLayout) buttonquestion).setSelected(true);
			// The category popup is built on first open and rebuilt when the number of loaded
			// categories has changed since.
			if(popMenu == null || ((ListView) popMenu.getContentView().findViewById(R.id.qalistview)).getAdapter().getCount() != cmqaCategory.TopItemCount()){
				final View view= LayoutInflater.from(getActivity()).inflate(R.layout.ui_qachoisecategory, null);
				ListView listView = (ListView) view.findViewById(R.id.qalistview);
				List<String> list = new ArrayList<String>();

				for (int i = 0; i < cmqaCategory.TopItemCount();i++)
				{
					list.add(cmqaCategory.GetTopItem(i).GetCategoryTitle().toString().trim());
				}

				listView.setAdapter(new ArrayAdapter(getActivity(), R.layout.li_textview, R.id.itemtextview, list));

				// More than 7 categories get a fixed popup height from resources, and fewer wrap
				// their content. The popup is as wide as the category button.
				int popLength;
				if(list.size() > 7){
					popLength = getResources().getDimensionPixelSize(R.dimen.pop_categort_height);
				}else{
					popLength = ViewGroup.LayoutParams.WRAP_CONTENT;
				}
				popMenu = new PopupWindow(view,
						v.getWidth(), popLength);
				popMenu.setOutsideTouchable(true);
				popMenu.setFocusable(true);
				popMenu.setBackgroundDrawable(new ColorDrawable(0));
				popMenu.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
				popMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {

					@Override
					public void onDismiss() {
						buttonquestion.setSelected(false);
					}
				});

				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
											int position, long id) {
						ListView mListView = (ListView) parent;
						String qaCategoryName = (String) mListView.getAdapter().getItem(position);
						((TextView) buttonquestion.findViewById(R.id.category_name)).setText(qaCategoryName.toString().trim());
						// The list was built in GetTopItem order, so the tapped position indexes
						// the same category whose id is stored.
						mCategory = cmqaCategory.GetTopItem(position).GetID();
						popMenu.dismiss();
					}
				});



			}

			popMenu.showAsDropDown(v, 0, 0);
			break;
		case R.id.picture_image:
			pictureimg.destroyDrawingCache();
			BaseFragment fragment = CMQdeletImageFragement.newInstance(null, imgPath);
			((BaseActivity)getActivity()).startDialogFragmentForResult(fragment, 5,  this);
			break;
		case R.id.expert:
			BaseFragment expertFragment = CMContactsFragment.newInstance(new Bundle(), 1);
			((BaseActivity)getActivity()).startDialogFragmentForResult(expertFragment, 4,  this);
			break;
		case R.id.reward:
			// The reward dialog is built once and reused. The user's value is read and shown only
			// at that point.
			if(mPopMenu == null){
			View view= LayoutInflater.from(getActivity()).inflate(R.layout.pop_qa, null);
			mPopMenu = new Dialog(getActivity(), R.style.FullHeightDialog);
			Window window = mPopMenu.getWindow();
			window.setGravity(Gravity.BOTTOM);
			mPopMenu.setCanceledOnTouchOutside(true);
			mPopMenu.setContentView(view);
			android.view.WindowManager.LayoutParams p = window.getAttributes();  //获取对话框当前的参数值
			p.width = WindowManager.LayoutParams.MATCH_PARENT ;    //宽度设置为屏幕
			p.height = WindowManager.LayoutParams.WRAP_CONTENT ;
			window.setAttributes(p);

			TextView txtView = (TextView) view.findViewById(R.id.math);
			GridView gridView = (GridView) view.findViewById(R.id.qagridview);
			MyGridView myGridView = new MyGridView();
			gridView.setAdapter(myGridView);
			gridView.setSelector(new ColorDrawable(0));
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view, int position, long id){
					GridView mGridView = (GridView) parent;
					LinearLayout mLayout = (LinearLayout) mGridView.getChildAt(position);
					TextView mTextView = (TextView) mLayout.findViewById(R.id.gridTextview);
					String oldValue = getActivity().getResources().getString(R.string.choicescore);
					// Grid labels carry the choicescore text plus a number, and stripping that
					// text leaves the number to parse.
					int value = Integer.parseInt(mTextView.getText().toString().trim().replace(oldValue, ""));
					if(value > mMyValue)
					{
						Toast.makeText(getActivity(), getString(R.string.wanttoomore), Toast.LENGTH_SHORT).show();
						mPopMenu.dismiss();
					}else
					{
						rewardNewValue = mTextView.getText().toString().trim();
						// Tapping the currently chosen reward clears it back to 0 and restores the
						// default button text. Any other allowed value becomes the new reward.
						if(value == mValue){
							mLayout.setSelected(false);
							rewardButton.setText(getString(R.string.wantedvalue));
							rewardButton.setTextColor(getResources().getColor(R.color.text_dark));
							rewardNewValue = null;
							mValue = 0;
						}else
						{
							mValue = value;
							rewardButton.setText(getString(R.string.reward, rewardNewValue));
							rewardButton.setTextColor(getResources().getColor(R.color.theme_light));
						}
						mPopMenu.dismiss();
					}
				}
			});

			mMyValue = CMMyInfo.GetInstance().GetValue();
			txtView.setText("" + mMyValue);

			}
			mPopMenu.show();
		default:
			break;
		}

	}

	/**
	 * Deletes the previous picture file before loading the new one, so only one picked file is
	 * kept at a time.
	 */
	@Override
	public void selectPicFinish(int code, String filePath) {
		if (imgPath != null && imgPath.length() > 0)
		{
			File f = new File(imgPath);
			if (f.exists())
				f.delete();
		}
		getImage(filePath);
	}

	/**
	 * Supplies the reward values from R.array.qavalues, each shown through the rewardscore format.
	 */
	private class MyGridView extends BaseAdapter{

		private String[] sArray = null;

		public String value = null;


		public MyGridView(){
			sArray = getResources().getStringArray(R.array.qavalues);

		}

		public int getCount() {
			return sArray.length;
		}

		public Object getItem(int position) {
			return sArray[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ContentHolder holder = null;
			if (convertView == null) {
				holder = new ContentHolder();
				convertView = LayoutInflater.from(getActivity())
						.inflate(R.layout.li_qascore, null);
				holder.textView = (TextView) convertView
						.findViewById(R.id.gridTextview);
				convertView.setTag(holder);
			} else {
				holder = (ContentHolder) convertView.getTag();
			}
			String rewardScore = getItem(position).toString().trim();
			// A cell is selected when its formatted label equals the stored choice, and
			// popTextView keeps that cell.
			if(rewardNewValue != null && rewardNewValue.equals(getString(R.string.rewardscore , rewardScore))){
				holder.textView.setSelected(true);
				popTextView = holder.textView;
			}
			else{
				holder.textView.setSelected(false);
			}
			holder.textView.setText(getString(R.string.rewardscore , rewardScore));

			return convertView;
		}

		class ContentHolder {
			TextView textView;
		}
	}
	
}
