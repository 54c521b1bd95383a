package com.soldenor.mlplayer;

/**
 * Base of the pages a tabbed fragment hosts in its ViewPager. The pager marks the page it shows
 * with setUserVisibleHint(true), and that is when onSelected runs, so a page loads its data the
 * first time it is shown and not when the pager merely builds it next to the current one. Hosts
 * that drive their own pages (question pagers) call onSelected themselves.
 */
public class PageFragment extends BaseFragment {

	/**
	 * The tabbed fragment that owns this page; null for a page built without one (a pager rebuilt
	 * by the system, or a page shown on its own). getParentFragment() gives the same owner once
	 * the page is attached.
	 */
	protected BaseFragment mParent = null;

	public PageFragment() {
		super();
	}

	public PageFragment(BaseFragment parent) {
		super();
		mParent = parent;
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Only a change to visible counts as a selection: the pager first hides every page it
		// builds, then shows the current one.
		boolean wasVisible = getUserVisibleHint();
		super.setUserVisibleHint(isVisibleToUser);
		if (isVisibleToUser && !wasVisible) {
			onSelected();
		}
	}

	/**
	 * Called when the page becomes the visible one. The view may not exist yet, so subclasses
	 * check getView() and otherwise defer the load to onActivityCreated.
	 */
	protected void onSelected() {
	}
}
