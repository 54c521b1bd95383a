/*
 * Player screen built on an SDL activity. onCreate requires a logged-in session, takes the shared
 * player utility from the global singleton, wires a MediaController over the SDL surface,
 * initializes the utility (retrying once after Close) and opens the intent's URL with a mode
 * picked from its MIME type. The activity then acts as the player's observer: StateChange drives
 * the guide overlay and enables or disables the controller, and surface callbacks hand the Surface
 * and its size to the utility. The controller calls back through the MediaPlayerControl methods,
 * which delegate to the utility. An overflow popup, built only when a play item exists, offers
 * favorite, comment, share and like, and a like's result arrives in OnRating.
 */
package com.soldenor.mlplayer;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.business.CMGeneral;
import com.soldenor.mlplayer.business.CMSettings;
import com.soldenor.mlplayer.business.IMCommon;
import com.soldenor.mlplayer.business.TBrowserItem;
import com.soldenor.mlplayer.business.TCoursewareItem;
import com.soldenor.mlplayer.hudong.CMInteractiveFragment;
import com.soldenor.mlplayer.ui.MediaController;
import com.soldenor.mlplayer.ui.alertdialog.ProgressHelper;
import com.soldenor.mlplayer.ui.alertdialog.ProgressWheel;

import org.libsdl.app.SDLActivity;
import org.libsdl.app.SDLSurface;

/**
 * Implements the utility observer, controller, surface and item listener interfaces, so every
 * callback of this screen lands on this one activity.
 */
public class CMVideoUI extends SDLActivity implements IMDataInter.IMPlayerUtilityObserver,
                                                      MediaController.MediaPlayerControl,
                                                      SurfaceHolder.Callback,
                                                      IMCommon.IMRatingListener,
                                                      IMCommon.IMUpdateDataListener {
    private static final String TAG = "CMVideoUI";
	
    /**
     * Stays null until initView runs, which onCreate skips when the user is not logged in or no
     * utility exists.
     */
    private MediaController mController = null;
    /**
     * Shared utility obtained from CMGlobal; this activity stops it in onStop and closes it only
     * when finishing.
     */
    private CMPlayerUtility mPlayerUtility = null;
    private boolean mFullScreen = false;
    private PopupWindow mPopMenu = null;
    private Bitmap m_bitmap = null;
    /**
     * True while m_showRect matches the current surface; surfaceChanged clears it so the next
     * VideoDraw recomputes the rectangle.
     */
    private boolean m_bHasCal = false;
    private Rect m_showRect = new Rect();
    /**
     * Created with the activity on the main thread, so runnables posted here, such as the delayed
     * finish in back, run on the UI thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Item being played, captured in initView; when it is null no popup menu is built and the
     * controller's right button is removed.
     */
    private TBrowserItem mComment = null;
    /**
     * Like button inside the popup, kept as a field so OnRating can mark it selected after a
     * successful rating.
     */
    Button btL = null;
    private View mGuide;
    private ImageButton mGuideBut;
    private ProgressWheel mProgress;
    private TextView mGuideText;
    private ProgressHelper mProgressHelper;
    
    public CMVideoUI() {
        super();
        mController = null;
    }

    /**
     * Must run after setContentView, since every view is looked up from the inflated ui_player
     * layout; the title shown in the controller comes from the intent's "title" extra.
     */
    private void initView() {
    	mComment = CMGlobal.getInstance().mPlayUIData.item;
        mSurface = (SDLSurface)findViewById(R.id.videoctrl);
        if (CMSettings.GetInstance().GetPlayMode() == 1) {
            mFullScreen = true;
        } else {
            mFullScreen = false;
        }

        Button favoriteButton = (Button)findViewById(R.id.favoritebutton);
        if (favoriteButton!=null)
        	favoriteButton.setOnClickListener(mFavoriteOnClickListener);
        Button commentButton = (Button)findViewById(R.id.commentbutton);
        if (commentButton!=null)
        	commentButton.setOnClickListener(mCommentOnClickListener);
        // Registered before the surface exists, so surfaceCreated will hand the new Surface to the
        // utility.
        mSurface.getHolder().addCallback(this);
        mController = new MediaController(this);
        mController.setMediaPlayer(this);
        mController.setAnchorView(mSurface);
        if (mComment != null) {
        	CreatePopMenu();
        	mController.setRightOnClick(new View.OnClickListener () {
				@Override
				public void onClick(View v) {
					 // The right button toggles the popup: a second tap dismisses it.
					 if (mPopMenu.isShowing())
						 mPopMenu.dismiss();
		                else {
		                    mPopMenu.showAsDropDown(v, 50, 15);
		                    mPopMenu.update();
		                    // Keeps the controller visible with a 20000 timeout so it does not
		                    // hide while the menu is open.
		                    mController.show(20000);
		                }
				}
        	});
        }
        else 
        	mController.setRightNavNone();
        mController.setTitle(getIntent().getExtras().getString("title"));
        mGuide = findViewById(R.id.guide);
        mGuideBut = (ImageButton)findViewById(R.id.but);
        mGuideText = (TextView)findViewById(R.id.text);
        mProgress = (ProgressWheel)findViewById(R.id.progressWheel);
        mProgressHelper = new ProgressHelper(this);
        mProgressHelper.setProgressWheel(mProgress);
        mProgressHelper.setBarColor(getContext().getResources().getColor(R.color.title_radio));
    }
    
    void HideGuide()
    {
    	// Hides the whole overlay, including the wheel, button and text inside it.
    	mGuide.setVisibility(View.GONE);
    }
    
    /**
     * Shown for state 7: the wheel is hidden and the button becomes a restart control that plays
     * again and removes the overlay.
     */
    void ShowGuideEnd() {
    	mGuide.setVisibility(View.VISIBLE);
    	mGuideBut.setVisibility(View.VISIBLE);
    	mProgress.setVisibility(View.GONE);
    	mGuideBut.setImageResource(R.drawable.but_playerrestart);
    	mGuideBut.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mPlayerUtility.Play();
				HideGuide();
			}
    		
    	});
    	mGuideText.setText(R.string.playerend);
    }
    
    /**
     * Shown for state 2: the wheel spins, and the button is hidden with its listener cleared, so a
     * restart listener left from an earlier end state cannot fire while loading.
     */
    void ShowGuideStart() {
    	mGuide.setVisibility(View.VISIBLE);
    	mGuideBut.setVisibility(View.GONE);
    	mProgress.setVisibility(View.VISIBLE);
    	mGuideBut.setOnClickListener(null);
    	mGuideText.setText(getString(R.string.playerstart, getIntent().getExtras().getString("title")));
    }
    
    /**
     * Used for state 0: stops the wheel but leaves the overlay's visibility unchanged, so the text
     * replaces the loading message.
     */
    void ChangeGuideText(String txt) {
    	mProgress.setVisibility(View.GONE);
    	mGuideText.setText(txt);
    }
    
	/**
	 * Shared by the layout's favorite button and the popup's; the popup is dismissed first so it
	 * does not stay over the next screen.
	 */
	View.OnClickListener mFavoriteOnClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            if (mPopMenu!=null && mPopMenu.isShowing())
           	 	mPopMenu.dismiss();
        	CMGlobal gl = CMGlobal.getInstance();
        	gl.FavoriteItem(CMVideoUI.this, gl.mPlayUIData.item);
		}
	};
	/**
	 * Packs the current item's fields with selectmode 4 and opens the interactive fragment with
	 * mode 1.
	 */
	View.OnClickListener mShareListener=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			TBrowserItem item=CMGlobal.getInstance().mPlayUIData.item;
			Bundle bundle=new Bundle();
			bundle.putInt("selectmode", 4);
			bundle.putInt("model", item.GetModel());
			bundle.putString("flag", item.GetFlag());
			bundle.putString("title", item.GetTitle());
			bundle.putString("desc", item.GetDescription());
			bundle.putString("image", item.GetThumbs());
			bundle.putString("sid", item.GetID());
			CMInteractiveFragment fragment=CMInteractiveFragment.newInstance(1,bundle);
			PushFragmentToDetails(fragment);
		}
	};
	View.OnClickListener mCommentOnClickListener =new View.OnClickListener() {
		@Override
		public void onClick(View v) {
            if (mPopMenu!=null && mPopMenu.isShowing())
           	 	mPopMenu.dismiss();
        	CMCommentFragment cmSquareFragment;
        	CMGlobal gl = CMGlobal.getInstance();
        	// Courseware items pass their set ID in the second slot and their own ID in the
        	// fourth; other items pass their ID second and an empty string fourth.
        	if (gl.mPlayUIData.item instanceof TCoursewareItem) {
        		TCoursewareItem cw=(TCoursewareItem)gl.mPlayUIData.item;
        		cmSquareFragment = CMCommentFragment.newInstance(cw.GetTitle(),cw.GetSetID(),cw.GetFlag(),cw.GetID(),cw.GetEnablecomment());
        	} else{
        		cmSquareFragment = CMCommentFragment.newInstance(gl.mPlayUIData.item.GetTitle(),gl.mPlayUIData.item.GetID(),gl.mPlayUIData.item.GetFlag(),"",gl.mPlayUIData.item.GetEnablecomment());
        	}
    		PushFragmentTo(cmSquareFragment,null,0);
		}
	};
	/**
	 * Called only when mComment is not null, since it reads the item's comment, rating and rated
	 * flags.
	 */
	public void CreatePopMenu() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.pop_courseware_video, null);
        mPopMenu = new PopupWindow(view, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        mPopMenu.setOutsideTouchable(true);
        mPopMenu.setFocusable(true);
        // The background drawable is set so that, together with setOutsideTouchable, a touch
        // outside the popup dismisses it.
        mPopMenu.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        
        Button btF = (Button)view.findViewById(R.id.favorite);
		if (btF!=null)
			btF.setOnClickListener(mFavoriteOnClickListener);
	 	Button btC = (Button)view.findViewById(R.id.comment);
	 	if (btC!=null)
			btC.setOnClickListener(mCommentOnClickListener);
	 	View v = view.findViewById(R.id.commentView);
	 	// The comment button and its row follow the item's enable-comment flag.
	 	if(mComment.GetEnablecomment()){
	 		btC.setVisibility(View.VISIBLE);
	 		v.setVisibility(View.VISIBLE);
	 	}else{
	 		btC.setVisibility(View.GONE);
	 		v.setVisibility(View.GONE);
	 	}
        btL = (Button)view.findViewById(R.id.likebutton);
        View mLike = view.findViewById(R.id.likeView);
	 	if(!mComment.GetEnablerating()){
	 		btL.setVisibility(View.GONE);
	 		mLike.setVisibility(View.GONE);
	 	}else{
	 		btL.setVisibility(View.VISIBLE);
	 		mLike.setVisibility(View.VISIBLE);
	 	}
	 	
	    Button btS = (Button)view.findViewById(R.id.share);
        // Boolean.parseBoolean yields true only for "true" in any case, so a missing or other
        // "hasInvi" value hides the share row.
        boolean canShare = Boolean.parseBoolean(CMGlobal.getInstance().readPropertiesURL("hasInvi"));
	    if(!canShare) {
	    	((ViewGroup)btS.getParent()).setVisibility(View.GONE);
	    }
	    btS.setOnClickListener(mShareListener);
	    
	    // An item already rated opens with the like button selected.
	    if (mComment.GetIsRated()) {
	   	 	btL.setSelected(true);
	    }
	   	if(btL!=null)
	   		btL.setOnClickListener(new View.OnClickListener(){
	   			@Override
	   			public void onClick(View arg0) {
	   				mPopMenu.dismiss();
	   				// A second rating is refused with a toast; otherwise this activity is
	   				// registered as the item's listener and the rating request goes out, with its
	   				// result delivered to OnRating.
	   				if (mComment.GetIsRated())
	   		   			Toast.makeText(CMVideoUI.this, getString(R.string.duplicaterating), Toast.LENGTH_SHORT).show();
	   				else 
	   				{
	   					CMGlobal gl = CMGlobal.getInstance(); 
	   					TBrowserItem item = gl.mPlayUIData.item;
	   					item.SetListener(null, CMVideoUI.this);
	   					item.RatingCourseinfo();;
	   				}
	   			}
	   		});
    }
		

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // requestWindowFeature has to come before setContentView, which is why it precedes the
        // layout inflation.
        requestWindowFeature(getWindow().FEATURE_NO_TITLE);
        setContentView(R.layout.ui_player);
		// Without a login the activity only redirects, so mPlayerUtility and mController stay null
		// and the null checks elsewhere keep the callbacks inert.
		if(!CMGlobal.getInstance().mLoginUIData.mblogin)
			CMGlobal.getInstance().BackToLogin(this);
		else {
			mPlayerUtility = CMGlobal.getInstance().GetPlayUtility();
			if (null != mPlayerUtility) {
				initView();
				mPlayerUtility.SetObserver(this);

				// A failed Init is retried once after Close; a second failure returns without
				// opening anything.
				if (!mPlayerUtility.Init()) {
					mPlayerUtility.Close();
					if (!mPlayerUtility.Init())
						return;
				}

				String type = getIntent().getExtras().getString("type");
				String url = getIntent().getExtras().getString("url");
				String filename = getIntent().getExtras().getString("filename");
				// Player open mode chosen by media type
				int ntype = 0;
				// The type comparison ignores case, so "AUDIO/AAC" gives mode 12 and "video/3mv"
				// gives 2; any other type keeps mode 0.
				if (type.equalsIgnoreCase("video/3mv")) {
					ntype = 2;
				} else if (type.equalsIgnoreCase("audio/3ma")) {
					ntype = 5;
				} else if (type.equalsIgnoreCase("audio/aac")) {
					ntype = 12;
				}
				{
					CMGeneral wml = new CMGeneral();
					// The URL is formatted by SID before opening, and a null filename is passed as
					// an empty string.
					url = wml.FormatUrlBySID(url);
					mPlayerUtility.OpenUrl(url, ntype,(filename!=null)?filename:"");
					return;
				}
			}
		}
    }

    @Override
    protected void onStop() {
        super.onStop();
            // Playback is stopped every time the activity leaves the screen, not only when it
            // finishes.
            if (mPlayerUtility != null)
                mPlayerUtility.Stop();
    }

    @Override
    protected void onDestroy() {
    	super.onDestroy();
        // Closing only when finishing means a destroy that is not final leaves the shared utility
        // open.
        if (isFinishing())
            if (mPlayerUtility != null)
                mPlayerUtility.Close();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        // Size or format changed, so the cached display rectangle is invalidated.
        m_bHasCal = false;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mController.setEnabled(true);
        if (mPlayerUtility != null)
        {
        	holder.setKeepScreenOn(true);
            // The utility gets the Surface with the view's current pixel size.
            mPlayerUtility.SetSurface(holder.getSurface(), mSurface.getWidth(), mSurface.getHeight());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The controller is disabled and hidden, and the utility gets a null surface of size 0 so
        // it drops the destroyed one.
        mController.setEnabled(false);
        mController.hide();
        if (mPlayerUtility != null)
            mPlayerUtility.SetSurface(null, 0, 0);
    }

    @Override
    public int getBufferPercentage() {
        // No buffering information is exposed; the controller always sees 0.
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        return (mPlayerUtility != null) ? mPlayerUtility.GetPosition() : 0;
    }

    @Override
    public int getDuration() {
        return (mPlayerUtility != null) ? mPlayerUtility.Duration() : 0;
    }

    @Override
    public boolean isPlaying() {
        return (mPlayerUtility != null) ? mPlayerUtility.IsPlaying() : false;
    }

    @Override
    public void pause() {
        if (mPlayerUtility != null) {
            // Marks the pause as the user's before pausing; start clears the mark before playing.
            mPlayerUtility.SetManuPause(true);
            mPlayerUtility.Pause();
        }
    }

    @Override
    public void seekTo(int pos) {
        if (mPlayerUtility != null) {
            // Seeks are dropped unless playing with a known positive duration, so a seek while
            // paused does nothing.
            if (mPlayerUtility.IsPlaying() && mPlayerUtility.Duration()>0)
            	mPlayerUtility.SetPosition(pos);
        }
    }

    @Override
    public void start() {
        if (mPlayerUtility != null) {
            mPlayerUtility.SetManuPause(false);
            mPlayerUtility.Play();
        }
    }

    /**
     * Pause and both seek directions are always offered to the controller.
     */
    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    @Override
    public void back() {
        mController.hide();
        // The controller is hidden first, then finish runs 10 ms later on the main handler.
        mHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                finish();
            }
        }, 10);
    }

    

    @Override
    public int videoType() {
        // Always reports type 0; setVideoType ignores its argument.
        return 0;
    }

    @Override
    public void setVideoType(int nType) {
    }

    @Override
    public void onResume() {
    	super.onResume(); 
        // On the paths where onCreate skipped initView, mController is null here and nothing is
        // registered.
        if (mController != null)
            mController.registerContentObserver();
    }

    @Override
    public void onPause() {
    	super.onPause();
        if (mController != null)
            mController.unregisterContentObserver();
    }

    @Override
    public void OnAllCompleted() {
    }

    @Override
    public void OnError(int nErrorCode) {
        // Any error code simply stops playback; the code itself is not inspected.
        if (mPlayerUtility != null)
            mPlayerUtility.Stop();
    }

    @Override
    public void ProgressChange(int nBufPer, int nPlayPos) {

    }

    @Override
    public void StateChange(int nNew, int nOld) {
        Log.i(getClass().getName(), String.format("StateChange:old %d new %d",nOld,nNew));
        // Leaving state 4 re-enables a disabled controller and entering 4 disables it, so 4 to 3
        // both re-enables it and hides the guide.
        if (nOld == 4 && !mController.isEnabled())
        	mController.setEnabled(true);
        // State 2 shows the loading guide, 3 hides it, 7 shows the replay guide and 0 shows the
        // failure text; other states only touch the controller.
        if (nNew == 2) {
        	ShowGuideStart();
        }
        else if (nNew == 3)
        {
        	HideGuide();
        }
        else if (nNew == 7)
        {
        	ShowGuideEnd();
        }
        else if (nNew == 4)
        	mController.setEnabled(false);
        else if (nNew == 0)
        {
        	ChangeGuideText(getString(R.string.playerfailed));
        }
    }

    @Override
    public void VideoDraw(int[] abgr, int width, int height) {
        // The rectangle is computed lazily on the first frame after a surface change; if sizes are
        // not yet known the frame is skipped and the next one retries.
        if (!m_bHasCal) {
            if (!CalcShowRect(width, height))
                return;
        }
    }

    // Fits the video frame into the surface, keeping the aspect ratio unless stretch mode is set
    private boolean CalcShowRect(int width, int height) {
        // A zero frame or surface size leaves m_bHasCal false so the calculation is tried again.
        if (width == 0 || height == 0)
            return false;
        int showwidth = mSurface.getWidth();
        int showheight = mSurface.getHeight();
        if (showwidth == 0 || showheight == 0)
            return false;
        else if (CMSettings.GetInstance().GetFullScreenMode() == 2) {
            m_showRect.left = 0;
            m_showRect.right = showwidth;
            m_showRect.top = 0;
            m_showRect.bottom = showheight;
        } else {
            double dxy = 1.0 * width / height;
            double dsxy = 1.0 * showwidth / showheight;
            // A narrower frame is pillarboxed: 640x480 on 1920x1080 gives w = 1080*640/480 = 1440,
            // left 240, right 1680, full height. A wider one is letterboxed: 1920x800 on 1280x720
            // gives h = 533, top 93, bottom 626.
            if (dxy < dsxy) {
                int w = showheight * width / height;
                m_showRect.left = (showwidth - w) / 2;
                m_showRect.right = m_showRect.left + w;
                m_showRect.top = 0;
                m_showRect.bottom = showheight;
            } else {
                int h = showwidth * height / width;
                m_showRect.left = 0;
                m_showRect.right = showwidth;
                m_showRect.top = (showheight - h) / 2;
                m_showRect.bottom = m_showRect.top + h;
            }
        }
        // Stays cached until surfaceChanged clears the flag.
        m_bHasCal = true;
        return true;
    }

	@Override
	public void OnUpdateDataProgress(int nPercent) {
		
	}

	@Override
	public void OnUpdateDataFinish(int Result) {
		  
	}
		
	@Override
	public void OnRating(int nNewRating, int Result) {
 		// Only result 0 counts as success: a toast is shown, the item is marked rated and the like
 		// button is selected; other results are ignored without a message.
 		if (Result == 0) {
			Toast.makeText(this, getString(R.string.ratingsuccess),Toast.LENGTH_SHORT).show();
  		    mComment.SetIsRated(true);
  		    btL.setSelected(true);
    	}
	}
}
