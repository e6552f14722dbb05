/*
 * Pages through a fixed set of ready-made views in the order addPage was called, with each page's
 * title kept at the same index in a parallel list.
 */
package adapters;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SimplePagerAdapter extends PagerAdapter {
  private final List<View> views = new ArrayList<View>();
  private final List<String> titles = new ArrayList<String>();

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    container.removeView((View)object);
  }
  
  @Override
  public int getCount() {
    return views.size();
  }
  
  @Override
  public CharSequence getPageTitle(int position) {
    return titles.get(position);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // The stored view itself is returned as the page key, which is why isViewFromObject only
    // compares the two for equality.
    container.addView(views.get(position));
    return views.get(position);
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    return view.equals(object);
  }
  
  /**
   * getCount reads the list directly, so a page added after a ViewPager is using this adapter must
   * be followed by notifyDataSetChanged.
   */
  public void addPage(View page, String pageTitle) {
    views.add(page);
    titles.add(pageTitle);
  }
  
  public boolean isEmpty() {
    return views.isEmpty();
  }
}
