/*
 * Renders each token entry of the backing list as a swipe-to-delete row. getView drops any
 * recycled view that is not a SlidingDeleteView, and getSlidingDeleteView then reuses or inflates
 * the row and fills its ListViewHolder from the item's mapObj. Entries whose "pki" value is "pki"
 * form view type 0 and get a scan icon and no OTP. All other entries are type 1, which shows an
 * activation state, a parsed title, an expiry line and, when a trial OTP succeeds and root policy
 * allows, a live code. Expiry dates parsed with sdf set the expiry colour and can send an
 * "EXPIRE_TOKEN" broadcast.
 */
package com.galtenex.plus.module.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenex.library.TokenBean;
import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.module.activity.main.UserListActivity.ListDataItem;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.widget.GridOtpView;
import com.galtenex.plus.widget.ListOtpView;
import com.galtenex.plus.widget.SlidingDeleteView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import app.strings.NativeHelper;

public class TokenListAdapter extends BaseAdapter {
	public final static String TAG = "TokenListAdapter";
	public UserListActivity userList;
	public Activity mContext;
	private LayoutInflater mInflater;
	private List<ListDataItem> mData;
	public ButtonOnClick mButtonOnClick;
	public int[] cardsType = {0, 1};
	/**
	 * Parses every "endtime" value in both row branches; its pattern comes from
	 * NativeHelper.getString(1895), so endtime strings must match that pattern or the row keeps
	 * its previous expiry styling.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat(NativeHelper.getString(1895));
	/**
	 * mContext is set only when an Activity is passed; getSlidingDeleteView later casts it to
	 * UserListActivity to receive delete-button clicks, so the context must be that activity.
	 */
	public TokenListAdapter(Context context, List<ListDataItem> data) {
		if (context instanceof Activity)
			mContext = (Activity) context;
		mData = data;
		mInflater = LayoutInflater.from(context);
	}

	public void setButtonOnClick(ButtonOnClick bt) {
		LogUtils.loge(TAG,"[TokenListAdapter.setButtonOnClick]");
		mButtonOnClick = bt;
	}

	/**
	 * Callback type held in mButtonOnClick through setButtonOnClick, taking the clicked view and
	 * its row position.
	 */
	public interface ButtonOnClick {
		public void OnButtonOnClick(View v, int position);
	}

	@Override
	public int getCount() {
		LogUtils.loge(TAG,"[TokenListAdapter.getCount]");
		return mData.size();
	}
	/**
	 * Only swaps the list reference; nothing is redrawn until the caller invokes
	 * notifyDataSetChanged.
	 */
	public void setTokenList(List<ListDataItem> list) {
		LogUtils.loge(TAG,"[TokenListAdapter.setTokenList]");
		mData = list;
	}

	@Override
	public Object getItem(int position) {
		LogUtils.loge(TAG,"[TokenListAdapter.getItem]");
		// For an out-of-range position, the Integer position itself is returned instead of a list
		// item.
		if (position < mData.size()) {
			return mData.get(position);
		}
		return position;
	}

	@Override
	public long getItemId(int position) {
		LogUtils.loge(TAG,"[TokenListAdapter.getItemId]");
		return position;
	}

	public void removeItem(int position) {
		LogUtils.loge(TAG,"[TokenListAdapter.removeItem]");
		// Out-of-range positions are skipped, but the list is still told to refresh.
		if (position < mData.size()) {
			mData.remove(position);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Returns 0 for PKI entries and 1 for all others; these values must stay within
	 * 0..getViewTypeCount()-1, here 0..1.
	 */
	@Override  
    public int getItemViewType(int position) {  
		LogUtils.loge(TAG,"[TokenListAdapter.getItemViewType]");
		String pki = (String)mData.get(position).mapObj.get("pki");
		boolean isKPI = false;
		if(!"".equals(pki)&&"pki".equals(pki)){
			isKPI = true;
		}
        if(isKPI){  
            return cardsType[0];  
        }else{  
            return cardsType[1];  
        }  
    }  
    @Override  
    public int getViewTypeCount() {  
		LogUtils.loge(TAG,"[TokenListAdapter.getViewTypeCount]");
        return cardsType.length;  
    }  
	/**
	 * Builds or rebinds one row. A recycled row is reused only when its tag is a ListViewHolder,
	 * and the item's slideView is pointed at the row that is returned.
	 */
	public SlidingDeleteView getSlidingDeleteView(SlidingDeleteView convertView,
			ListDataItem listItem, int position) {
		LogUtils.loge(TAG,"[TokenListAdapter.getSlidingDeleteView]");
		Map<String, Object> map = listItem.mapObj;
		ListViewHolder holder;
		SlidingDeleteView slidingDeleteView = null;
		String sn = (String)map.get("SN");
		String pki = (String)map.get("pki");
		boolean isKPI = false;
		if(!"".equals(pki)&&"pki".equals(pki)){
			isKPI = true;
		}
		// ListView recycles within one view type, so a reused row already has the right PKI/OTP
		// layout. Its delete buttons still carry the position of the item they showed before, so
		// each child is retagged with the current position.
		if(convertView != null && convertView.getTag() instanceof ListViewHolder){
			slidingDeleteView = convertView;
			holder = (ListViewHolder)slidingDeleteView.getTag();
			
			for (int i = 0; i < holder.deleteHolder.getChildCount(); i++) {
                View view = holder.deleteHolder.getChildAt(i);
                view.setTag(position);
                view.setOnClickListener((UserListActivity) mContext);
            }
			holder.boolIM = false;
		}else{
			View itemView = mInflater.inflate(R.layout.is_item_userlist, null);
			
			// Each new row wraps the inflated item layout, with the delete_content children wired
			// to the activity as click listeners.
			slidingDeleteView = new SlidingDeleteView(mContext, 1);
			slidingDeleteView.setContentView(itemView);
			holder = new ListViewHolder(slidingDeleteView, isKPI, false);
			 for (int i = 0; i < holder.deleteHolder.getChildCount(); i++) {
		         View view = holder.deleteHolder.getChildAt(i);
		         view.setTag(position);
		         view.setOnClickListener((UserListActivity) mContext);
		     }
			slidingDeleteView.setTag(holder);
		}
		
		listItem.slideView = slidingDeleteView;
		
		// Collapses any half-swiped state left on a recycled row before it is shown for this item.
		listItem.slideView.shrink();
		
		@SuppressWarnings("unchecked")
		Map<String, Object> mapObj = (Map<String, Object>) listItem.mapObj;
		// The title is cleared first, so an otpauth title that cannot be parsed shows as empty and
		// not as the previous item's text.
		holder.title.setText("");
		if (!isKPI) {
			String isActivated = "";
			holder.more.setBackgroundResource(R.drawable.arrow);
			isActivated = (String) mapObj.get("isActivated");
			// Only a present, non-"true" value marks the token inactive; a missing isActivated
			// counts as active.
			if (!"true".equals(isActivated) && isActivated != null) {
				holder.sn.setVisibility(View.INVISIBLE);
				holder.status.setVisibility(View.VISIBLE);
				holder.status.setText(mContext.getString(R.string.token_unactivate));
				holder.otpView.setVisibility(View.INVISIBLE);
				holder.end.setVisibility(View.INVISIBLE);
				holder.layout_banroot.setVisibility(View.GONE);
			} else {
				holder.status.setVisibility(View.GONE);
				holder.sn.setVisibility(View.VISIBLE);
				String cardtitle = (String) (mapObj.get("cardtitle") == null ? ""
						: mapObj.get("cardtitle").toString());
				// For titles starting with "otpauth", the text between the first and second colon
				// of the part before "|" is shown; for example "otpauth:Mail|x" becomes "Mail".
				// Without a second segment the title stays empty.
				if (cardtitle.length() > 7
						&& cardtitle.substring(0, 7).toString()
								.equals("otpauth")
						&& (cardtitle.substring(0, 7).toString()
								.indexOf("otpauth") != -1)) {
					String[] names = cardtitle.split("\\|");
					if (names[0] != null) {
						String[] tempString = names[0].split("\\:");
						if (tempString.length > 1 && tempString[1] != null) {
							cardtitle = tempString[1].toString();
							holder.title.setText(cardtitle);
						}
					}
				} else {
					holder.title.setText(cardtitle);

				}
				if (mapObj.get("type") != null)// 字段type应该用int类型存储
				{
					// Type 4 hides the expiry line. A missing type leaves the visibility set by
					// the row's previous binding.
					if ((Integer) mapObj.get("type") != 4) {
						holder.more.setVisibility(View.VISIBLE);
						holder.end.setVisibility(View.VISIBLE);
					}else{
						holder.end.setVisibility(View.GONE);
					}
				}
				String endtime = (String) mapObj.get("endtime");
				if(endtime != null){
					String end = String.format(
							mContext.getString(R.string.otp_endtime), endtime);
					holder.end.setText(end);
					// When the formatted expiry wraps, a line break goes right after the first
					// colon and the text is left-aligned.
					if (holder.end.getLineCount() > 1) {
						StringBuffer sb = new StringBuffer(end);
						sb.insert(sb.indexOf(":") + 1, "\n");
						holder.end.setText(sb.toString());
						holder.end.setGravity(Gravity.LEFT);
					}
					

					// A ParseException is only printed, leaving colour and visibility from the
					// earlier binding.
					try {
						if (!"".equals(endtime)) {
							Date date = sdf.parse(endtime);
							long enddateL = date.getTime();

							// The broadcast fires on every bind of an expired row, so scrolling
							// can send it repeatedly.
							if (System.currentTimeMillis() > enddateL) {// token has already spent
								Intent intent1 = new Intent("EXPIRE_TOKEN");
								mContext.sendBroadcast(intent1);
							}
							// 432000000 ms is 5 × 24 × 3600 × 1000, or five days. An end three
							// days away leaves 259200000, which is below it and turns red. Past
							// dates give a negative gap and are red too.
							if (enddateL - System.currentTimeMillis() < 432000000) // token's life less than five days
							{
								if (holder.end.getVisibility() == View.GONE) {
									holder.end.setVisibility(View.VISIBLE);
								}
								holder.end.setTextColor(Color.RED);
							} else {
								holder.end.setTextColor(Color.BLACK);
							}
						} else {
							// An empty endtime hides the expiry line entirely.
							holder.end.setVisibility(View.GONE);
						}
					} catch (ParseException e) {
						e.printStackTrace();
					}
				}
				if (!"".equals(sn)) {
					holder.sn.setText("SN: " + sn);
				} else {
					holder.sn.setText("");
				}

				@SuppressWarnings("unused")
				int index = (Integer) mapObj.get("index");
				String algorithm = (String) mapObj.get("algorithm");
				String otpAlg = (String) mapObj.get("otpAlg");

				// algorithm "sm" gives 1, and otpAlg then overrides: sm3→2, sm4→3, sm→1, SHA256→4.
				// Any other otpAlg keeps the algorithm-based value, so algorithm "sm" with otpAlg
				// "sm3" yields 2.
				int algType = 0;
				if ("sm".equals(algorithm)) {
					algType = 1;
				}

				if (otpAlg != null && otpAlg.equals("sm3")) {
					algType = 2;
				} else if (otpAlg != null && otpAlg.equals("sm4")) {
					algType = 3;
				} else if (otpAlg != null && otpAlg.equals("sm")) {
					algType = 1;
				} else if (otpAlg != null && otpAlg.equals("SHA256")) {
					algType = 4;
				}

				boolean allow = UserListActivity.getallowRoot(mapObj);
				
				// When the entry disallows root and getRootAuth reports true, the code is hidden
				// and the ban banner shown in its place.
				if(!allow && UrlHandleUtils.getRootAuth() == true){
					holder.otpView.setVisibility(View.INVISIBLE);
					holder.layout_banroot.setVisibility(View.VISIBLE);
				}else{
					// A trial generation decides whether the live OTP view is started at all; a
					// failure leaves it invisible.
					if (isHasOtp(mapObj)) {
						holder.otpView.startWrok(mapObj, algType);
						holder.otpView.setVisibility(View.VISIBLE);
					}else {
						holder.otpView.setVisibility(View.INVISIBLE);
					}
					holder.layout_banroot.setVisibility(View.GONE);
				}
			}
		} else {
			// PKI rows never show an OTP. The title is shown raw without otpauth parsing, and the
			// "more" icon becomes a scan image.
			holder.sn.setVisibility(View.VISIBLE);
			holder.more.setBackgroundResource(R.drawable.pki_scan);
			holder.otpView.setVisibility(View.INVISIBLE);
			
			String title1 = (String) mapObj.get("cardtitle");
			holder.title.setText(title1);
			
			if (!"".equals(sn)) {
				holder.sn.setText("SN: " + sn);
			} else {
				holder.sn.setText("");
			}
			String endtime = (String) mapObj.get("endtime");
			if(endtime != null){
				String end = String.format(
					mContext.getString(R.string.otp_endtime), endtime);
				holder.end.setText(end);
				if (holder.end.getLineCount() > 1) {
					StringBuffer sb = new StringBuffer(end);
					sb.insert(sb.indexOf(":") + 1, "\n");
					holder.end.setText(sb.toString());
					holder.end.setGravity(Gravity.LEFT);
				}
	
				try {
					if (!"".equals(endtime)) {
						Date date = sdf.parse(endtime);
						long enddateL = date.getTime();
	
						if (System.currentTimeMillis() > enddateL) {// token has already spent
							Intent intent1 = new Intent("EXPIRE_TOKEN");
							mContext.sendBroadcast(intent1);
						}
						if (enddateL - System.currentTimeMillis() < 432000000) // token's life less than five days
						{
							if (holder.end.getVisibility() == View.GONE) {
								holder.end.setVisibility(View.VISIBLE);
							}
							holder.end.setTextColor(Color.RED);
						} else {
							holder.end.setTextColor(Color.BLACK);
						}
					} else {
						holder.end.setVisibility(View.GONE);
					}
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			
			boolean allow = UserListActivity.getallowRoot(mapObj);
			UrlHandleUtils.getRootAuth();
			if(!allow && UrlHandleUtils.getRootAuth() == true){
				holder.layout_banroot.setVisibility(View.VISIBLE);
			}else{
				holder.layout_banroot.setVisibility(View.GONE);
			}
		}
		
		// Passes the holder's boolIM flag to the row, which has just been set to false when a row
		// is reused.
		slidingDeleteView.setImView(holder.boolIM);
		
		return slidingDeleteView;
	}

	/**
	 * Tries to generate one TOTP from the encrypted seed in "column4", using the device key,
	 * Android ID, the "keyIter" count and AES256. Any exception, such as a non-numeric keyIter, or
	 * a null result gives false; a null map gives true. Here algType follows "algorithm" only
	 * (sm→1, SHA256→4) and ignores otpAlg.
	 */
	private Boolean isHasOtp(Map<String, Object> mapObj) {
		Boolean isCan=true;
		LogUtils.loge(TAG,"[TokenListAdapter.isHasOtp]");
		if (mapObj != null) {
			String algorithm = (String) mapObj.get("algorithm");

			int algType = 0;
			if ("sm".equals(algorithm)) {
				algType = 1;
			} else if ("SHA256".equals(algorithm)) {
				algType = 4;
			}

			String cOTPwd = null;
			try {
				Object encryptedTokenSeedHex = mapObj.get("column4");
				int keyiter = Integer.parseInt("" + mapObj.get("keyIter"));
				cOTPwd = YESsafeTokenSDK.generateOTPByEncryptSeed("" + encryptedTokenSeedHex,
						AndroidUtility.getKey(mContext),
						AndroidUtility.getAndroidId(mContext), keyiter,
						Constants.AES256, "", "TOTP", algType, false);
			} catch (Exception e) {
				e.printStackTrace();
				cOTPwd = null;
			}
			if (cOTPwd == null) {
				isCan = false;
			}
		}
		return isCan;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LogUtils.loge(TAG,"[TokenListAdapter.getView]");
		SharedPreferences settings = mContext.getSharedPreferences("client_preferences", Context.MODE_PRIVATE);
		int gridOrList = settings.getInt("list_or_grid", 1);
		// Non-sliding recycled views are discarded here, so the cast below cannot fail.
		if(!(convertView instanceof SlidingDeleteView)) convertView = null;
		return getSlidingDeleteView((SlidingDeleteView) convertView, mData.get(position), position);
	}

	/**
	 * Caches the views of one is_item_userlist row by id, including the delete_content group whose
	 * children become the swipe delete buttons.
	 */
	public static final class ListViewHolder {

		public ListOtpView otpView;

		public TextView title;

		public TextView end;

		public TextView status;

		public TextView sn;
		public TextView tv_messagenumber;
		public ImageView more;
		public RelativeLayout layout_banroot;

		public ViewGroup deleteHolder;
		
		public boolean isKPI;
		
		public boolean boolIM = false;
		ListViewHolder(View view, boolean isKPI, boolean bim) {
			otpView = (ListOtpView) view.findViewById(R.id.list_otpview);
			title = (TextView) view.findViewById(R.id.ulitemtitle);
			end = (TextView) view.findViewById(R.id.ulitemendtime);
			status = (TextView) view.findViewById(R.id.ulitemstatus);
			sn = (TextView) view.findViewById(R.id.ulitemsn);
			tv_messagenumber = (TextView) view.findViewById(R.id.tv_messagenumber);
			layout_banroot = (RelativeLayout) view.findViewById(R.id.layout_banroot);
			more = (ImageView) view.findViewById(R.id.more);
			this.isKPI = isKPI;
			this.boolIM = bim;
			deleteHolder = (ViewGroup)view.findViewById(R.id.delete_content);
		}

	}

	/**
	 * Caches the views of a grid item, using the ids that end in "1".
	 */
	public static final class GridViewHolder {

		public RelativeLayout relative1;

		public GridOtpView otpView1;
		public ImageView pki_pic1;
		public TextView title1;
		public TextView end1;

		public TextView status1;

		public TextView sn1;
		public TextView tv_messagenumber1;
		public boolean isKPI1;
		public boolean boolIM1 = false;

		GridViewHolder(View view) {
			relative1 = (RelativeLayout) view.findViewById(R.id.relative1);
			otpView1 = (GridOtpView) view.findViewById(R.id.grid_otpview1);
			pki_pic1 = (ImageView) view.findViewById(R.id.pki_pic1);
			title1 = (TextView) view.findViewById(R.id.ulitemtitle1);
			end1 = (TextView) view.findViewById(R.id.ulitemendtime1);
			status1 = (TextView) view.findViewById(R.id.ulitemstatus1);
			sn1 = (TextView) view.findViewById(R.id.ulitemsn1);
			tv_messagenumber1 = (TextView) view.findViewById(R.id.tv_messagenumber1);
		}

	}

	/**
	 * Get TokenBean by card index (column0).
	 *
	 * @param index    value of column0 in the Cards table.
	 * @return
	 */
	private TokenBean getTokenBean(int index) {
		// Fills the bean from columns 4 (seed), 10 (time interval) and 6 (OTP length). With
		// several rows the last one wins, and with none the bean stays empty. Errors are printed
		// only when debugBool is set, and the cursor and database are always closed in finally.
		LogUtils.loge(TAG,"[TokenListAdapter.getTokenBean]");
		TokenBean bean = new TokenBean();
		SqlcipherDBOp sqlcipherDB = null;
		Cursor cursor = null;
		try {
			sqlcipherDB = SqlcipherDBOp.getInstance(mContext);
			String sql = "select * from Cards where column0=?";
			cursor = sqlcipherDB.query(sql, new String[]{"" + index});
			while (cursor.moveToNext()) {
				bean.setTOTPTokenSeed(cursor.getString(4));
				bean.setTimeInterval(cursor.getString(10));
				bean.setOTPLength(cursor.getString(6));
			}
		} catch (Exception ex) {
			if(AndroidUtility.debugBool){
				ex.printStackTrace();
			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (sqlcipherDB != null) {
				sqlcipherDB.close();
			}
		}
		return bean;
	}
}
