/*
 * Horizontal scroll view that delays a full scroll until its next layout, when child sizes are
 * known. scrollFullyTo only stores the request. onLayout runs it once after the superclass has
 * laid out the children, then clears it, so a later call replaces an earlier pending one.
 */
package it.zab.bert.witransfer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

public class ScrollOrizzontale extends HorizontalScrollView {

	public ScrollOrizzontale(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public ScrollOrizzontale(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ScrollOrizzontale(Context context) {
		super(context);
	}

	private interface ScrollAction {
		void doScroll(ScrollOrizzontale scrollview);
	}

	private ScrollAction scrollAction;

	private void setOnChanged(ScrollAction action) {
		scrollAction = action;
	}

	/**
	 * Does not request a layout itself, so the scroll waits for the next layout pass.
	 */
	public void scrollFullyTo(final int direction) {
		setOnChanged(new ScrollAction() {
			@Override
			public void doScroll(ScrollOrizzontale scrollview) {
				scrollview.fullScroll(direction);
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if (scrollAction != null) {
			scrollAction.doScroll(this);
			scrollAction = null;
		}
	}

}
