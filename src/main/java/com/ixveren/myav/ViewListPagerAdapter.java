/*
 * Shows a list of ready-made Views as ViewPager pages. Pages are added to the container when
 * instantiated and removed when destroyed; none are created or recycled. getItemPosition returns a
 * view's current list index, or POSITION_NONE for views no longer listed, so ViewPager drops those
 * pages after notifyDataSetChanged.
 */
package com.ixveren.myav;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class ViewListPagerAdapter extends PagerAdapter {

    // The pages to show in the ViewPager
    private ArrayList<View> views = new ArrayList<View>();

    // Constructor
    public ViewListPagerAdapter() {
        super();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        if (index == -1)
            return POSITION_NONE;
        else
            return index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = views.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The position must still index the same view in the list.
        container.removeView(views.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key object is the View itself, so identity comparison is enough.
        return view == object;
    }
    // Add the 'view' at 'position'
    // Returns its index position
    public int insertView (View v, int position) {
        // Position must lie between 0 and the list size, or add() throws.
        views.add(position, v);
        return position;
    }

    // Add the 'view' at the end
    public int appendView (View v) {
        return insertView (v, views.size());
    }

    public View getView(int pos){
        return views.get(pos);
    }
}
