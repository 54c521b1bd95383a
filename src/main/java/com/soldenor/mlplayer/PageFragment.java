package com.soldenor.mlplayer;

/**
 * Base of the pages a tabbed fragment hosts in its ViewPager. The pager marks the page it shows
 * with setUserVisibleHint(true), and that is when onSelected runs, so a page loads its data the
 * first time it is shown and not when the pager merely builds it next to the current one. The
 * pager marks its first page before that page is created; the selection then waits until the
 * page is resumed, when its views and adapters exist. Hosts that drive their own pages (question
 * pagers) also call onSelected themselves.
 */
public class PageFragment extends BaseFragment {

	/**
	 * The tabbed fragment that owns this page; null for a page built without one (a pager rebuilt
	 * by the system, or a page shown on its own). getParentFragment() gives the same owner once
	 * the page is attached.
	 */
	protected BaseFragment mParent = null;

	/** Shown before it was resumed: onSelected runs in onResume. */
	private boolean mPendingSelect = false;

	/**
	 * Fragments need a public no-argument constructor so the system can rebuild them; mParent
	 * stays null then.
	 */
	public PageFragment() {
		super();
	}

	public PageFragment(BaseFragment parent) {
		super();
		// Only this constructor sets mParent.
		mParent = parent;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only a change to visible counts as a selection: the pager first hides every page it
		// builds, then shows the current one.
		boolean wasVisible = getUserVisibleHint();
		super.setUserVisibleHint(isVisibleToUser);
		if (!isVisibleToUser) {
			// Hiding drops a pending selection, so a page swiped away before it resumed never
			// loads on resume.
			mPendingSelect = false;
		} else if (!wasVisible) {
			// Example: the pager sets page 0 visible before adding it, so isResumed is false.
			// mPendingSelect is set, and onResume later calls onSelected.
			if (isResumed()) {
				onSelected();
			} else {
				mPendingSelect = true;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The hint is checked again because the page may have been hidden since the selection was
		// deferred.
		if (mPendingSelect && getUserVisibleHint()) {
			// Cleared before the call, so later resumes, such as returning from another screen, do
			// not select the page again.
			mPendingSelect = false;
			onSelected();
		}
	}

	/**
	 * Called when the page becomes the visible one. Pages check getView() before touching views,
	 * since their hosts may call this at any time.
	 */
	protected void onSelected() {
	}
}
