/*
 * Wraps dialog_alert in a Dialog whose setters store every value in a field and also apply it to
 * the views once they exist. Views are looked up only in onCreate, which runs on the first show
 * and replays the stored texts, background, added views and alert type, so earlier settings are
 * kept. onStart runs on each show, plays the entry animations and calls the UpdateUIListener.
 * changeAlertType decides which single icon is visible, starts or stops the wheel through
 * ProgressHelper, and hides the buttons for the progress type.
 */
package com.soldenor.mlplayer.ui.alertdialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.talletia.app.zel.R;

import com.soldenor.mlplayer.ui.WebImageCache;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's alert dialog (layout dialog_alert): an optional icon for the alert type (error,
 * success, warning, a custom web image, or a spinning progress wheel), a title, a text, views
 * added by the caller, and a confirm button plus a cancel button that appears once it has a
 * text. Setters may be called before or after show() and can be chained. A button without a
 * click listener just closes the dialog.
 */
public class SweetAlertDialog extends Dialog implements View.OnClickListener {

	public static final int NORMAL_TYPE = 0;
	public static final int ERROR_TYPE = 1;
	public static final int SUCCESS_TYPE = 2;
	public static final int WARNING_TYPE = 3;
	public static final int CUSTOM_IMAGE_TYPE = 4;
	public static final int PROGRESS_TYPE = 5;

	public interface OnSweetClickListener {
		void onClick(SweetAlertDialog sweetAlertDialog);
	}

	/** Told each time the dialog is shown, with the container of the added views. */
	public interface UpdateUIListener {
		void updateUI(View container);
	}

	/**
	 * Kept even before onCreate, so the right icon is chosen when the views appear.
	 */
	private int mAlertType;
	private String mTitleText;
	private String mContentText;
	private String mCancelText;
	private String mConfirmText;
	private String mCustomImageUrl;
	private int mCustomImageRes = 0;
	/**
	 * Boxed so that null means no colour was set and the layout's own background stays.
	 */
	private Integer mBackgroundColor = null;
	/**
	 * Every view ever added, attached to the container when the layout is built.
	 */
	private final List<View> mAddedViews = new ArrayList<View>();

	private OnSweetClickListener mCancelClickListener;
	private OnSweetClickListener mConfirmClickListener;
	private UpdateUIListener mUpdateUIListener;

	private View mDialogView;
	private TextView mTitleTextView;
	private TextView mContentTextView;
	private ImageView mTypeImage;
	private ImageView mCustomImage;
	private ProgressWheel mProgressWheel;
	private LinearLayout mContainer;
	private Button mConfirmButton;
	private Button mCancelButton;
	private final ProgressHelper mProgressHelper;

	public SweetAlertDialog(Context context) {
		this(context, NORMAL_TYPE);
	}

	public SweetAlertDialog(Context context, int alertType) {
		super(context, R.style.alert_dialog);
		// Back closes the dialog; a touch outside does not.
		setCancelable(true);
		setCanceledOnTouchOutside(false);
		// Made before the layout exists; the wheel is handed over in onCreate.
		mProgressHelper = new ProgressHelper(context);
		mAlertType = alertType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_alert);

		mDialogView = findViewById(R.id.dialog_view);
		mTitleTextView = (TextView) findViewById(R.id.title_text);
		mContentTextView = (TextView) findViewById(R.id.content_text);
		mTypeImage = (ImageView) findViewById(R.id.image);
		mCustomImage = (ImageView) findViewById(R.id.custom_image);
		mProgressWheel = (ProgressWheel) findViewById(R.id.progressWheel);
		mContainer = (LinearLayout) findViewById(R.id.container);
		mConfirmButton = (Button) findViewById(R.id.confirm_button);
		mCancelButton = (Button) findViewById(R.id.cancel_button);
		mConfirmButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		// Pushes the helper's stored settings, including whether to spin, onto the wheel.
		mProgressHelper.setProgressWheel(mProgressWheel);

		try {
			int width = getContext().getResources().getDimensionPixelSize(R.dimen.alert_width);
			getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
		} catch (Resources.NotFoundException e) {
			// the theme's width is kept
		}

		// Views added before show() are attached now that the container exists.
		for (View v : mAddedViews) {
			attach(v);
		}
		// Replaying through the setters applies both text and visibility; for example, a null
		// title hides the title view.
		setTitleText(mTitleText);
		setContentText(mContentText);
		setCancelText(mCancelText);
		setConfirmText(mConfirmText);
		if (mBackgroundColor != null) {
			setBackgroundColor(mBackgroundColor);
		}
		// fromCreate skips the X animation here because onStart plays the error frame animation
		// itself.
		changeAlertType(mAlertType, true);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mDialogView != null) {
			// Runs on every show, not only the first, so a dismissed and re-shown dialog animates
			// again.
			startAnimation(mDialogView, R.anim.dialog_modal_in);
			if (mAlertType == ERROR_TYPE && mTypeImage != null) {
				startAnimation(mTypeImage, R.anim.dialog_error_frame_in);
			}
		}
		// Called on each show after the layout exists, so the listener can refresh the added
		// views.
		if (mUpdateUIListener != null && mContainer != null) {
			mUpdateUIListener.updateUI(mContainer);
		}
	}

	private void startAnimation(View view, int animRes) {
		try {
			Animation anim = AnimationUtils.loadAnimation(getContext(), animRes);
			view.startAnimation(anim);
		} catch (Resources.NotFoundException e) {
			// shown without animation
		}
	}

	private void attach(View v) {
		// A view may have only one parent, so it is removed from any earlier one first; addView
		// would throw otherwise.
		if (v.getParent() instanceof ViewGroup) {
			((ViewGroup) v.getParent()).removeView(v);
		}
		mContainer.addView(v);
		mContainer.setVisibility(View.VISIBLE);
	}

	public void changeAlertType(int alertType) {
		changeAlertType(alertType, false);
	}

	private void changeAlertType(int alertType, boolean fromCreate) {
		mAlertType = alertType;
		// Before onCreate only the type is stored; onCreate calls back here with fromCreate set.
		if (mDialogView == null) {
			return;
		}
		// Everything is hidden and the wheel stopped first, so switching types never leaves two
		// icons showing or a wheel spinning unseen.
		mTypeImage.setVisibility(View.GONE);
		mCustomImage.setVisibility(View.GONE);
		mProgressWheel.setVisibility(View.GONE);
		mProgressHelper.stopSpinning();
		switch (mAlertType) {
		case ERROR_TYPE:
			mTypeImage.setImageResource(R.drawable.ic_dialogerror);
			mTypeImage.setVisibility(View.VISIBLE);
			break;
		case SUCCESS_TYPE:
			mTypeImage.setImageResource(R.drawable.ic_dialogsuccess);
			mTypeImage.setVisibility(View.VISIBLE);
			break;
		case WARNING_TYPE:
			mTypeImage.setImageResource(R.drawable.ic_warn);
			mTypeImage.setVisibility(View.VISIBLE);
			break;
		case CUSTOM_IMAGE_TYPE:
			mCustomImage.setVisibility(View.VISIBLE);
			// Loads whatever setCustomImageUrl stored, so that call may come before or after the
			// type change.
			WebImageCache.getInstance().loadBitmap(mCustomImage, mCustomImageUrl, mCustomImageRes);
			break;
		case PROGRESS_TYPE:
			mProgressWheel.setVisibility(View.VISIBLE);
			mProgressHelper.spin();
			break;
		default:
			break;
		}
		// a progress dialog has nothing to press until its type changes again
		boolean progress = mAlertType == PROGRESS_TYPE;
		mConfirmButton.setVisibility(progress ? View.GONE : View.VISIBLE);
		// Leaving the progress type brings the confirm button back, and the cancel button only if
		// a cancel text exists.
		mCancelButton.setVisibility(!progress && mCancelText != null ? View.VISIBLE : View.GONE);
		// Only a change to ERROR_TYPE on a dialog that is already showing plays the X animation.
		if (!fromCreate && mAlertType == ERROR_TYPE && isShowing()) {
			startAnimation(mTypeImage, R.anim.dialog_error_x_in);
		}
	}

	public SweetAlertDialog setTitleText(String text) {
		mTitleText = text;
		if (mTitleTextView != null) {
			mTitleTextView.setText(text);
			// Null hides the view; an empty string keeps it visible but blank.
			mTitleTextView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}
		return this;
	}

	public SweetAlertDialog setTitleText(int resId) {
		return setTitleText(getContext().getString(resId));
	}

	public SweetAlertDialog setContentText(String text) {
		mContentText = text;
		if (mContentTextView != null) {
			mContentTextView.setText(text);
			mContentTextView.setVisibility(text == null ? View.GONE : View.VISIBLE);
		}
		return this;
	}

	public SweetAlertDialog setContentText(int resId) {
		return setContentText(getContext().getString(resId));
	}

	/** A null text hides the cancel button. */
	public SweetAlertDialog setCancelText(String text) {
		mCancelText = text;
		if (mCancelButton != null) {
			if (text != null) {
				// On null, the old label stays on the now hidden button.
				mCancelButton.setText(text);
			}
			// A progress dialog keeps the cancel button hidden whatever the text.
			mCancelButton.setVisibility(text != null && mAlertType != PROGRESS_TYPE ? View.VISIBLE : View.GONE);
		}
		return this;
	}

	public SweetAlertDialog setCancelText(int resId) {
		return setCancelText(getContext().getString(resId));
	}

	/** A null text gives the confirm button its default "OK". */
	public SweetAlertDialog setConfirmText(String text) {
		mConfirmText = text;
		if (mConfirmButton != null) {
			mConfirmButton.setText(text != null ? text : getContext().getString(R.string.OK));
		}
		return this;
	}

	public SweetAlertDialog setCancelClickListener(OnSweetClickListener listener) {
		mCancelClickListener = listener;
		return this;
	}

	public SweetAlertDialog setConfirmClickListener(OnSweetClickListener listener) {
		mConfirmClickListener = listener;
		return this;
	}

	public SweetAlertDialog setOnUpdateUIListener(UpdateUIListener listener) {
		mUpdateUIListener = listener;
		return this;
	}

	/** Adds a view under the text (share targets, a rating bar, an edit box). */
	public SweetAlertDialog addView(View view) {
		if (view == null) {
			return this;
		}
		mAddedViews.add(view);
		// Before onCreate the view is only queued; onCreate attaches it.
		if (mContainer != null) {
			attach(view);
		}
		return this;
	}

	/** The picture of a CUSTOM_IMAGE_TYPE dialog, with the image shown until it is loaded. */
	public SweetAlertDialog setCustomImageUrl(String url, int defaultResId) {
		mCustomImageUrl = url;
		mCustomImageRes = defaultResId;
		// Loaded at once only when the dialog already shows a custom image; otherwise
		// changeAlertType loads it when the type switches.
		if (mCustomImage != null && mAlertType == CUSTOM_IMAGE_TYPE) {
			WebImageCache.getInstance().loadBitmap(mCustomImage, url, defaultResId);
		}
		return this;
	}

	public SweetAlertDialog setBackgroundColor(int color) {
		mBackgroundColor = color;
		if (mDialogView != null) {
			mDialogView.setBackgroundColor(color);
		}
		return this;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.cancel_button) {
			// A listener replaces the default close, so it must call dismiss() itself if the
			// dialog should go.
			if (mCancelClickListener != null) {
				mCancelClickListener.onClick(this);
			} else {
				dismiss();
			}
		} else if (v.getId() == R.id.confirm_button) {
			if (mConfirmClickListener != null) {
				mConfirmClickListener.onClick(this);
			} else {
				dismiss();
			}
		}
	}
}
