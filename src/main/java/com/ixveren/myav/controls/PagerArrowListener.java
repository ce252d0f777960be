/*
 * Moves a ViewPager one page left or right when an arrow view is clicked. The view's tag,
 * "GOLEFT-<id>" or "GORIGHT-<id>", gives the direction and the pager's view id.
 */
package com.ixveren.myav.controls;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.ixveren.myav.ViewListPagerAdapter;

public class PagerArrowListener implements View.OnClickListener {
	Activity activity;	
	public PagerArrowListener(Activity activity) {
		this.activity=activity;
	}
	@Override
	public void onClick(View v) {
		String tag = (String) v.getTag();
		String des = (String) v.getContentDescription();
		String[] parts=tag.split("-");
		int controlI=Integer.parseInt(des);
		int pagerID=Integer.parseInt(parts[1]);
		ViewPager pager = (ViewPager) activity.findViewById(pagerID);
		if(pager!=null){
			int currentItem=pager.getCurrentItem();
			int sizeCount=((ViewListPagerAdapter) pager.getAdapter()).getCount();
			int n=0;
			// Left stops at page 0 and right stops at the adapter count. Any other direction text
			// leaves n at 0 and jumps to the first page.
			if(parts[0].equals("GOLEFT")){
				n=(currentItem-1);
				if(n<0){n=0;}
			}
			if(parts[0].equals("GORIGHT")){
				n=(currentItem+1);
				if(n>sizeCount){n=sizeCount;}
			}
			pager.setCurrentItem(n, true);
		}
	}
}
