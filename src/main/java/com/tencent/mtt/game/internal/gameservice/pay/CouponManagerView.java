/*
 * Shows coupons as a single-selection list whose rows are prebuilt item views. init sorts the
 * supplied coupons, builds one CouponItem per coupon, marks and scrolls to the previously chosen
 * one, and refreshes the adapter; getView hands back those same views. A tap toggles that row,
 * clears any other selection and blocks further taps until init runs again. 200 ms later it
 * reports to the listener the chosen coupon number, or an empty string when the tap deselected.
 */
package com.tencent.mtt.game.internal.gameservice.pay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.tencent.mtt.game.base.utils.GameDeviceUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class CouponManagerView extends ListView {

	Context context;
	List<CouponItem> couponItems;
	ICouponSelectListener listener;
	/**
	 * Static, so it is shared by all instances and overwritten by each constructor; init uses it
	 * for the row height.
	 */
	private static float density;
	final String logTag = "VouchersManagerView";
	/**
	 * Cleared after a tap that reaches a listener and set again only by init, so one selection is
	 * reported per init.
	 */
	boolean selectable = true;
	public interface ICouponSelectListener{
		void OnSelected(String code);
	}



	public CouponManagerView(Context context,ICouponSelectListener listener) {
		super(context);
		this.context = context;
		setBackgroundColor(Color.WHITE);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		this.listener = listener;
		density = GameDeviceUtils.getDensity();
		setDividerHeight(0);
		CouponAdapter adapter = new CouponAdapter(this.context);
		setAdapter(adapter);
		setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
				if(!selectable)
					return;

				// Taps before init has built the list, or on indexes past its end, are ignored.
				if(couponItems != null && couponItems.size() >0 && index < couponItems.size()){
					String selectCode = "";

					if(index < couponItems.size()){
						try{
							// Selecting one row deselects every other, keeping at most one
							// selected; tapping the selected row clears it and reports an empty
							// code.
							if(!couponItems.get(index).getSelected()){
								selectCode = couponItems.get(index).mCouponInfo.mCouponNo ;
								couponItems.get(index).setSelected(true);
								for(int i = 0 ; i < couponItems.size(); i++ ){
									CouponItem temp = couponItems.get(i);
									if(temp != null && i != index){
										if(temp.getSelected()){
											temp.setSelected(false);
										}
									}
								}
							}else{
								couponItems.get(index).setSelected(false);
								selectCode = "";
							}
						}catch (Throwable e) {
						}
					}
					if(listener != null){
						selectable = false;
						final String tempStr = selectCode;
						//延时回调选中结果
						new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
							@Override
							public void run() {
								listener.OnSelected(tempStr);
							}
						}, 200);
					}
				}
			}
		});
	}

	public void init(Map<String, CouponInfo> couponList, String selectedNo){
		selectable = true;
		// Row height in pixels for 50 density-independent units, e.g. 150 px at density 3.
		int length = (int)(density * 50);
		couponItems = new ArrayList<CouponItem>();
		couponItems.clear();
		if(couponList != null && couponList.size() > 0){
			List<CouponInfo> list = new ArrayList<CouponInfo>(couponList.values());
			// Sort order puts status 0 first, then the earlier deadline counted in whole days,
			// then the lower coin value. Deadlines are divided by 86400, so 259210 and 264000 both
			// give day 3 and fall through to the coin comparison.
			Collections.sort(list, new Comparator<CouponInfo>() {
						@Override
						public int compare(CouponInfo coupon1, CouponInfo coupon2) {

							// 优先级:状态为0的优先
							if (coupon1.mStatus != 0 || coupon2.mStatus != 0) {
								if (coupon1.mStatus == 0) {
									return -1;
								}
								if (coupon2.mStatus == 0) {
									return 1;
								}
							}

							// 优先级:到期时间早的优先,按天算
							long deadline1 = coupon1.mDeadline / (24 * 60 * 60L);
							long deadline2 = coupon2.mDeadline / (24 * 60 * 60L);
							if (deadline1 < deadline2) {
								return -1;
							}
							if (deadline1 > deadline2) {
								return 1;
							}

							// 优先级:面值低的优先
							if (coupon1.mCoin < coupon2.mCoin) {
								return -1;
							} else if (coupon1.mCoin > coupon2.mCoin) {
								return 1;
							}
							return 0;
						}
					});

			int scrollTo = -1;
			for(int i = 0 ; i < list.size(); i++){
				CouponInfo info = list.get(i);
				// Reads this list's own layout width, so layout params must be set before init is
				// called.
				CouponItem item =  new CouponItem(context,getLayoutParams().width, length, density);
				//与已选中代金券对比则选中。
				if(!TextUtils.isEmpty(selectedNo) && selectedNo.equals(info.mCouponNo)){
					item.setSelected(true);
					scrollTo = i;
				}
				item.init(info);
				item.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,length));
				couponItems.add(item);
			}

			// Posted, so it runs after the notifyDataSetChanged at the end of init has given the
			// list its new rows.
			if(scrollTo >= 0){
				final int tempScroll = scrollTo;
				//延时滚动到选中项
				new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
					@Override
					public void run() {
						smoothScrollToPosition(tempScroll);
					}
				}, 100);
			}

		}
		((BaseAdapter) getAdapter()).notifyDataSetChanged();
	}


	private class CouponAdapter extends BaseAdapter {

		public CouponAdapter(Context context){

		}

		@Override
		public int getCount() {
			return couponItems != null ? couponItems.size(): 0;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is ignored because each position already owns its view; an out-of-range
			// position gets an empty View.
			return couponItems != null && position < couponItems.size() ? couponItems.get(position) : new View(context);
		}
	}
}
