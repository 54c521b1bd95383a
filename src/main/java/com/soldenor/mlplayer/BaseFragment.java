/*
 * Base dialog fragment that drives a shared title bar and common overlays for its subclasses. Each
 * title-bar setter looks up its view through getView() on first use, caches it in a field, and
 * silently returns when the layout lacks that view, so these calls work only while a view exists
 * and do nothing on layouts without a title bar. onDestroyView drops the cached views so the next
 * view is looked up again. onActivityCreated binds the loading and empty-state views used by
 * startWait, cancelWait and getEmptyLayout, while a lazily built ListDialog popup anchored under
 * the title shows a list of strings. showCallbackMsg turns result codes into a toast.
 */
package com.soldenor.mlplayer;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.ui.RoundImageView;
import com.soldenor.mlplayer.ui.alertdialog.SweetAlertDialog;

import java.util.List;

public class BaseFragment extends DialogFragment {
	private TextView 		mTitleView 		= null;
	private Button			mLeftNav		= null;
	private Button			mRightNav		= null;
	private Button			mShareNav		= null;
	private Button			mRightNav2		= null;
	private LinearLayout	mLoading		= null;
	private ListDialog		mPopCenter		= null;		//中心标题栏的分类PopWindow
	private RadioGroup titleGroup;								//带有点的标题栏
	
	private RoundImageView leftImage		= null;

	private LinearLayout	searchLayout	= null;		//中间搜索区域
	private EditText		searchEt		= null;		//中间输入框
	
	protected SweetAlertDialog mAlertDialog = null;
	
	
	/**
	 * Bound in onActivityCreated and null when the layout lacks these ids, which turns
	 * getEmptyLayout and emptyRefresh into no-ops; package-private so same-package subclasses can
	 * reach them.
	 */
	LinearLayout emptyLayout			= null;
	TextView emptyText					= null;
	
	/**
	 * Message for the next showCallbackMsg call; for every code except 2 a value preset here
	 * replaces the default text, and showCallbackMsg resets it to null afterwards.
	 */
	protected String toastStr		= null;
	/**
	 * Same values as the Activity result codes, so fragment code can use the familiar constants.
	 */
	public static final int RESULT_CANCELED = 0;
	public static final int RESULT_OK = -1;
	public static final int RESULT_FIRST_USER = 1;
	
	/**
	 * On a pad the fragment is popped off the back stack and the host activity stays open;
	 * otherwise the whole host activity closes.
	 */
	public void finish(){
		if(CMGlobal.getInstance().IsPad())
			getFragmentManager().popBackStack();
		else getActivity().finish();
		
	}
	/**
	 * Lookup pattern shared by the title-bar setters: the first call finds R.id.titletext and
	 * caches it, which needs a non-null getView(), so call between onCreateView and onDestroyView.
	 */
	public void setTitle(CharSequence title){
		if(mTitleView == null){
			View v = getView().findViewById(R.id.titletext);
			if(v == null){
				return ;	//暂无标题条
			}
			mTitleView = (TextView)v;
		}
		mTitleView.setText(title);
	}
	//7.设置标题带点布局响应
	public void setGroupTitle(){
		if(titleGroup == null){
			View v = getView().findViewById(R.id.radiogroupmessage);
			if(v == null){
				return ;	//暂无标题条
			}
			titleGroup = (RadioGroup)v;
		}
		titleGroup.setVisibility(View.VISIBLE);
	}
	
	//7.设置标题带点布局响应
	public void setRadioGroupListener(RadioGroup.OnCheckedChangeListener changeListener){
		if(titleGroup == null){
			View v = getView().findViewById(R.id.radiogroupmessage);
			if(v == null){
				return ;	//暂无标题条
			}
			titleGroup = (RadioGroup)v;
		}
		titleGroup.setOnCheckedChangeListener(changeListener);
	}
	/**
	 * Resolves the string through the host activity, so getActivity() must be non-null.
	 */
	public void setTitle(int title){
		setTitle(getActivity().getString(title));
	}
	
	/**
	 * Places the drawable to the right of the title text with 5 px padding; passing 0 removes it.
	 */
	public void setTitleDrawable(int drawble){
		if(mTitleView == null){
			View v = getView().findViewById(R.id.titletext);
			if(v == null){
				return ;	//暂无标题条
			}
			mTitleView = (TextView)v;
		}
		mTitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, drawble, 0);
		mTitleView.setCompoundDrawablePadding(5);
	}
	public void setTitleOnclickListener(View.OnClickListener clickListener){
		if(mTitleView == null){
			View v = getView().findViewById(R.id.titletext);
			if(v == null){
				return ;	//暂无标题条
			}
			mTitleView = (TextView)v;
		}
		mTitleView.setOnClickListener(clickListener);
	}
		
	/**
	 * Shows and enables the search area only; the text field inside it is revealed separately
	 * through searchEt.
	 */
	public void setMidSearch(){
		if(searchLayout == null){
			View v = getView().findViewById(R.id.titlebar_search);
			if(v == null){
				return ;	//暂无标题条
			}
			searchLayout = (LinearLayout)v;
		}
		searchLayout.setVisibility(View.VISIBLE);
		searchLayout.setEnabled(true);
	}
	
	public void setSearchOnclick(View.OnClickListener listener){
		if(searchLayout == null){
			View v = getView().findViewById(R.id.titlebar_search);
			if(v == null){
				return ;	//暂无标题条
			}
			searchLayout = (LinearLayout)v;
		}
		searchLayout.setOnClickListener(listener);
	}
	
	/**
	 * Each search-field setter also makes the field visible and enabled, so calling any one of
	 * them reveals it.
	 */
	public void setSearchHint(CharSequence text){
		if(searchEt == null){
			View v = getView().findViewById(R.id.search_et);
			if(v == null){
				return ;	//暂无标题条
			}
			searchEt = (EditText)v;
		}
		searchEt.setVisibility(View.VISIBLE);
		searchEt.setEnabled(true);
		searchEt.setHint(text);
	}
	
	/**
	 * addTextChangedListener adds to the watchers already set, so calling this twice keeps both
	 * until the view is destroyed.
	 */
	public void setTextWatchListener(TextWatcher watcher){
		if(searchEt == null){
			View v = getView().findViewById(R.id.search_et);
			if(v == null){
				return ;	//暂无标题条
			}
			searchEt = (EditText)v;
		}
		searchEt.setVisibility(View.VISIBLE);
		searchEt.setEnabled(true);
		searchEt.addTextChangedListener(watcher);
	}
	
	/**
	 * The cursor is moved to the end of the new text, so text must be non-null because its length
	 * is read.
	 */
	public void setSearchText(CharSequence text){
		if(searchEt == null){
			View v = getView().findViewById(R.id.search_et);
			if(v == null){
				return ;	//暂无标题条
			}
			searchEt = (EditText)v;
		}
		searchEt.setVisibility(View.VISIBLE);
		searchEt.setEnabled(true);
		searchEt.setText(text);
		searchEt.setSelection(text.length());
	}
	
	/**
	 * Returns the trimmed field text, or null when the layout has no search field; for example "
	 * abc " gives "abc", and spaces alone give an empty string.
	 */
	public String getSearchKey(){
		if(searchEt == null){
			View v = getView().findViewById(R.id.search_et);
			if(v == null){
				return null;	//暂无标题条
			}
			searchEt = (EditText)v;
		}
		return searchEt.getText().toString().trim();
	}
	
	
	/**
	 * Pairs the back image with a listener that calls finish(), so on a pad it pops the back stack
	 * instead of closing the activity.
	 */
	public void setLeftBack(){
		setLeftNaviImg(R.drawable.top_button_back);
		setLeftOnClick(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	/**
	 * INVISIBLE keeps the button's space in the bar, unlike setRight2NaviNone, which uses GONE.
	 */
	public void setLeftNavNone(){
		if(mLeftNav == null){
			View v = getView().findViewById(R.id.leftbutton);
			if(v == null){
				return ;	//暂无左侧导航条
			}
			mLeftNav = (Button)v;
		}
		mLeftNav.setVisibility(View.INVISIBLE);
		mLeftNav.setEnabled(false);
	}
	
	/**
	 * Text mode swaps in the text-button background; a later setLeftNaviImg replaces that
	 * background but leaves this text set.
	 */
	public void setLeftNaviTxt(CharSequence txt){
		if(mLeftNav == null){
			View v = getView().findViewById(R.id.leftbutton);
			if(v == null){
				return ;	//暂无左侧导航条
			}
			mLeftNav = (Button)v;
		}
		mLeftNav.setText(txt);
		mLeftNav.setBackgroundResource(R.drawable.top_button_text_left);
		mLeftNav.setVisibility(View.VISIBLE);
		mLeftNav.setEnabled(true);	
	}
	public void setLeftNaviImg(int imgResID){
		if(mLeftNav == null){
			View v = getView().findViewById(R.id.leftbutton);
			if(v == null){
				return;	//暂无左侧导航条
			}
			mLeftNav = (Button)v;
		}
		mLeftNav.setBackgroundResource(imgResID);
		mLeftNav.setVisibility(View.VISIBLE);
		mLeftNav.setEnabled(true);
	}
	public void setLeftOnClick(View.OnClickListener onClickListener){
		if(mLeftNav == null){
			View v = getView().findViewById(R.id.leftbutton);
			if(v == null){
				return;	//暂无左侧导航条
			}
			mLeftNav = (Button)v;
		}
		mLeftNav.setOnClickListener(onClickListener);
	}
	
	public void setRightNaviNone(){
		if(mRightNav == null){
			View v = getView().findViewById(R.id.rightbutton);
			if(v == null){
				return;	//暂无右侧导航条
			}
			mRightNav = (Button)v;
		}
		mRightNav.setVisibility(View.INVISIBLE);
		mRightNav.setEnabled(false);
	}
	public void setRightNaviTxt(CharSequence txt){
		if(mRightNav == null){
			View v = getView().findViewById(R.id.rightbutton);
			if(v == null){
				return;	//暂无右侧导航条
			}
			mRightNav = (Button)v;
		}
		mRightNav.setText(txt);
		mRightNav.setBackgroundResource(R.drawable.top_button_text_right);
		mRightNav.setVisibility(View.VISIBLE);
		mRightNav.setEnabled(true);		
	}
	public void setRightNaviImg(int imgResID){
		if(mRightNav == null){
			View v = getView().findViewById(R.id.rightbutton);
			if(v == null){
				return;	//暂无右侧导航条
			}
			mRightNav = (Button)v;
		}
		mRightNav.setBackgroundResource(imgResID);
		mRightNav.setVisibility(View.VISIBLE);
		mRightNav.setEnabled(true);	
	}
	public void setShareNaviImg(int imgResID){
		if(mShareNav == null){
			View v = getView().findViewById(R.id.sharebutton);
			if(v == null){
				return;	//暂无右侧分享按钮
			}
			mShareNav = (Button)v;
		}
		mShareNav.setBackgroundResource(imgResID);
		mShareNav.setVisibility(View.VISIBLE);
		mShareNav.setEnabled(true);	
	}
	
	public void setShareOnClick(View.OnClickListener onClickListener){
		if(mShareNav == null){
			View v = getView().findViewById(R.id.sharebutton);
			if(v == null){
				return;	//暂无分享按钮
			}
			mShareNav = (Button)v;
		}
		mShareNav.setOnClickListener(onClickListener);
	}
	
	public void setRightOnClick(View.OnClickListener onClickListener){
		if(mRightNav == null){
			View v = getView().findViewById(R.id.rightbutton);
			if(v == null){
				return;	//暂无右侧导航条
			}
			mRightNav = (Button)v;
		}
		mRightNav.setOnClickListener(onClickListener);
	}
	
	/**
	 * GONE collapses the second right button's space, so neighbouring title-bar views can shift.
	 */
	public void setRight2NaviNone(){
		if(mRightNav2 == null){
			View v = getView().findViewById(R.id.rightbutton2);
			if(v == null){
				return;	//暂无右侧导航条
			}
			mRightNav2 = (Button)v;
		}
		mRightNav2.setVisibility(View.GONE);
		mRightNav2.setEnabled(false);
		
	}
	
	public void setRight2NaviTxt(CharSequence txt){
		if(mRightNav2 == null){
			View v = getView().findViewById(R.id.rightbutton2);
			if(v == null){
				return;	//暂无右侧导航条
			}
			mRightNav2 = (Button)v;
		}
		mRightNav2.setText(txt);
		mRightNav2.setBackgroundResource(R.drawable.top_button_text_right);
		mRightNav2.setVisibility(View.VISIBLE);
		mRightNav2.setEnabled(true);
	}
	
	public void setRight2NaviImg(int imgResID){
		if(mRightNav2 == null){
			View v = getView().findViewById(R.id.rightbutton2);
			if(v == null){
				return;	//暂无右侧导航条
			}
			mRightNav2 = (Button)v;
		}
		mRightNav2.setBackgroundResource(imgResID);
		mRightNav2.setVisibility(View.VISIBLE);
		mRightNav2.setEnabled(true);
	} 
	
	public void setRight2OnClick(View.OnClickListener onClickListener){
		if(mRightNav2 == null){
			View v = getView().findViewById(R.id.rightbutton2);
			if(v == null){
				return;	//暂无右侧导航条
			}
			mRightNav2 = (Button)v;
		}
		mRightNav2.setOnClickListener(onClickListener);
	}
	
	public void updateleftImage(){
		if(getView() == null){
			return;
		}
	}
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// No frame is drawn when the fragment is shown as a dialog, and theme 0 lets the platform
		// pick the default theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);  
	}
	
	@Override
	public void onDestroyView() {
		// Cached views are dropped here because the next onCreateView builds new ones; stale
		// references would update detached views. mPopCenter is not cleared here.
		CMGlobal.RecycleBmp(mLeftNav);
		CMGlobal.RecycleBmp(mRightNav);
		CMGlobal.RecycleBmp(mRightNav2);
		titleGroup = null;
		mTitleView = null;
		mLeftNav = null;
		mRightNav = null;
		mRightNav2 = null;
		searchLayout = null;
		searchEt = null;
		mShareNav = null;

		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after onCreateView, so getView() is set; a lookup can still return null, and
		// startWait, cancelWait, getEmptyLayout and emptyRefresh check for that.
		mLoading = (LinearLayout)getView().findViewById(R.id.dialog_view);
		emptyLayout = (LinearLayout)getView().findViewById(R.id.emptyLayout);
		emptyText = (TextView)getView().findViewById(R.id.emptyText);
	}
	
	/*
	 * 空布局初始化
	 * */
	protected LinearLayout getEmptyLayout(int type){
		if(emptyLayout != null){
			ViewGroup.LayoutParams params = emptyLayout.getLayoutParams();
			if(type == 0){
				// 断网刷新
				emptyText.setText(R.string.web_interd);
				emptyText.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.but_webrefresh_fg, 0, 0);
				// setOnClickListener also makes the layout clickable again after an earlier
				// non-zero type turned clicking off.
				emptyLayout.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						emptyRefresh();
					}
				});
				params.width = ViewGroup.LayoutParams.MATCH_PARENT;
				params.height = ViewGroup.LayoutParams.MATCH_PARENT;
			}else{
				// 搜索失败用
				emptyText.setText(R.string.contacts_search_fail);
				emptyText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);// 清除文字周围的图片
				emptyLayout.setClickable(false);
				emptyLayout.setBackgroundResource(R.color.common_bg_transparent);
				params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
				params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			}
			
			emptyLayout.setLayoutParams(params);
		}
		return emptyLayout;
	}
	/*
	 * 空刷新处理
	 * */
	protected void emptyRefresh(){
		if(emptyLayout != null){
			emptyLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Codes 0 and 4 and the listed negative codes show only a preset toastStr; code 2 always shows
	 * the network error text; any other code shows toastStr, or the network error text when none
	 * is set. For example, 5 with no preset toasts networkerr, while 0 with no preset shows
	 * nothing.
	 */
	protected void showCallbackMsg(int result){
		
		if(result == 0 || 
				result == 4){
			
		}else if(result == 2){
			toastStr = getString(R.string.networkerr);
		}else if(result == -26 ||
        		result == -17 ||
        		result == -30 ||
        		result == -31 ||
        		result == -32 ||
        		result == -33 ||
        		result == -34 ||
        		result == -14){
			// 登录相关错误不提示网络错误
			
		}else{
			if(toastStr == null){
				toastStr = getString(R.string.networkerr);
			}
		}
		
		if(toastStr != null){
			Toast.makeText(getActivity(), toastStr, Toast.LENGTH_SHORT).show();
		}
		// Cleared on every path, so a preset message is shown at most once.
		toastStr = null;
	}
	
	/**
	 * startWait and cancelWait toggle the loading layout bound in onActivityCreated; before that,
	 * or without that view, they do nothing.
	 */
	public void startWait(){
		if(mLoading != null){
			mLoading.setVisibility(View.VISIBLE);
		}
	}
	
	public void cancelWait(){
		if(mLoading != null){
			mLoading.setVisibility(View.GONE);			
		}
	}
	
	/**
	 * Holder of three strings whose package-private fields are set only in the constructor.
	 */
	public static class GRIDITEM{
		public GRIDITEM(String id, String icon, String title){
			this.id = id;
			this.icon = icon;
			this.title = title;
			
		}
		String id;
		String icon;
		String title;
	}
	
	public interface OnItemSelectListener{
		public void onItemSelect(int index, GRIDITEM item);
	}
	
	
	//显示中心分类popWindows
	public void updatePopCenter(List<String> list){
		if(mPopCenter == null){
			mPopCenter = new ListDialog(getActivity());
		}
		mPopCenter.setList(list);
	}
	
	/**
	 * Needs updatePopCenter to have run first, because mPopCenter is created only there.
	 */
	public void setPopCenterItemClickListener(AdapterView.OnItemClickListener listener){
		mPopCenter.setOnItemClickListener(listener);
	}
	
	/**
	 * Centres the popup under the title: the x offset is minus half of (popup width dimension
	 * minus title width). For example, a 300 px dimension under a 100 px title gives -(300-100)/2
	 * = -100, a shift of 100 px to the left. mTitleView must already be cached by a title setter.
	 */
	public void showPopCenter(){
		if(mPopCenter != null){
			mPopCenter.showAsDropDown(mTitleView,  -(getResources().getDimensionPixelSize(R.dimen.pop_categort_width)-mTitleView.getWidth())/2, 0);
		}
	}
	
	public void dismissPopCenter(){
		if(mPopCenter != null){
			mPopCenter.dismiss();
		}
	}
	
	
	/**
	 * Like the item listener, this needs updatePopCenter to have created the popup.
	 */
	public void setPopCenterOnDismissListener(PopupWindow.OnDismissListener listener){
		mPopCenter.setOnDismissListener(listener);
	}
	
	
	
	private class ListDialog extends PopupWindow{
		
		private Context mContext;
		private ListView mListView;
		
		public ListDialog(Context context) {
			super(context);
			mContext = context;
			create();
		}
		
		/**
		 * A single ListView is the content; the popup is focusable and outside-touchable, has a
		 * transparent ColorDrawable background, and keeps the soft keyboard hidden while shown.
		 */
		private void create(){
			LayoutInflater infl = LayoutInflater.from(mContext);
			View dialogView = infl.inflate(R.layout.list_qacategorychoice, null);
			mListView = (ListView) dialogView.findViewById(R.id.qalistview);
			setContentView(dialogView);
			setOutsideTouchable(true);
			setFocusable(true);
			setBackgroundDrawable(new ColorDrawable(0));
			setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}
		
	
		
		/**
		 * Width is CMGlobal.mWidth; height wraps up to six items and is fixed to
		 * pop_categort_height from seven on, so 6 items wrap while 7 get the fixed height and
		 * scroll inside it.
		 */
		public void setList(List<String> list){
			// The adapter uses the enclosing fragment's getActivity(), not mContext.
			mListView.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.li_qacategorychoice, R.id.itemtextview , list));
			int paramsX = CMGlobal.mWidth;
			int paramsY = ViewGroup.LayoutParams.WRAP_CONTENT;
			if(list.size() >= 7){
				 paramsY = getResources().getDimensionPixelSize(R.dimen.pop_categort_height);
			}
			this.setWidth(paramsX );
			this.setHeight(paramsY);
		}
		
		public void setOnItemClickListener(AdapterView.OnItemClickListener onItemClickListener){
			mListView.setOnItemClickListener(onItemClickListener);
		}
		
	}
	
    /**
     * The base version returns false; subclasses override it to return true when they handle back
     * themselves.
     */
    public boolean onBackPressed() {
        return false;
    }
    
    /**
     * Empty in the base class; subclasses override it.
     */
    public void selectFirstOfList() {

    }
    
}
