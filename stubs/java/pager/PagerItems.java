// Stand-in for the tab-strip library's PagerItems: the same page list as FragmentPagerItems.
package pager;

import android.content.Context;

public class PagerItems extends FragmentPagerItems {
	private PagerItems(Context context) {
		super(context);
	}
}
