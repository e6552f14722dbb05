// Stand-in for the tab-strip library's FragmentPagerItems (pages of android.app.Fragment by title and class).
package pager;

import java.util.ArrayList;

import android.app.Fragment;
import android.content.Context;

public class FragmentPagerItems extends ArrayList<FragmentPagerItems.Item> {
	public static class Item {
		final CharSequence title;
		final Class<? extends Fragment> fragmentClass;

		Item(CharSequence title, Class<? extends Fragment> fragmentClass) {
			this.title = title;
			this.fragmentClass = fragmentClass;
		}
	}

	public static class Creator {
		private final FragmentPagerItems items;

		Creator(Context context) {
			items = new FragmentPagerItems(context);
		}

		public Creator add(CharSequence title, Class<? extends Fragment> fragmentClass) {
			items.add(new Item(title, fragmentClass));
			return this;
		}

		public FragmentPagerItems create() {
			return items;
		}
	}

	final Context context;

	FragmentPagerItems(Context context) {
		this.context = context;
	}

	public static Creator with(Context context) {
		return new Creator(context);
	}
}
