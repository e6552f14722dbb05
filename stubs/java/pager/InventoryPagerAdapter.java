// Stand-in for the tab-strip library's FragmentPagerItemAdapter over android.app.Fragment.
package pager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import compat.fragment.FragmentCompat;

public class InventoryPagerAdapter extends PagerAdapter {
	private final FragmentManager fragmentManager;
	private final FragmentPagerItems pages;
	private final SparseArray<Fragment> holder = new SparseArray<Fragment>();
	private FragmentTransaction transaction;
	private Fragment primary;

	public InventoryPagerAdapter(FragmentManager fragmentManager, FragmentPagerItems pages) {
		this.fragmentManager = fragmentManager;
		this.pages = pages;
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return pages.get(position).title;
	}

	public Fragment getPage(int position) {
		return holder.get(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		// Tags start with "pager:", while FragmentPagerAdapter uses "android:switcher:", so a
		// fragment added under the library's tag is not found here and a new one is added.
		String tag = "pager:" + container.getId() + ":" + position;
		Fragment fragment = fragmentManager.findFragmentByTag(tag);
		if (fragment != null) {
			transaction.attach(fragment);
		} else {
			fragment = Fragment.instantiate(pages.context, pages.get(position).fragmentClass.getName());
			transaction.add(container.getId(), fragment, tag);
		}
		if (fragment != primary) {
			FragmentCompat.setMenuVisibility(fragment, false);
			FragmentCompat.setUserVisibility(fragment, false);
		}
		holder.put(position, fragment);
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (transaction == null)
			transaction = fragmentManager.beginTransaction();
		transaction.detach((Fragment)object);
		holder.remove(position);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		Fragment fragment = (Fragment)object;
		if (fragment != primary) {
			if (primary != null) {
				FragmentCompat.setMenuVisibility(primary, false);
				FragmentCompat.setUserVisibility(primary, false);
			}
			FragmentCompat.setMenuVisibility(fragment, true);
			FragmentCompat.setUserVisibility(fragment, true);
			primary = fragment;
		}
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitAllowingStateLoss();
			transaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment)object).getView() == view;
	}
}
