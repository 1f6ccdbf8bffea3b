/*
 * Lists transaction details of an authentication request as key/value rows, each backed by an
 * Info. Keys or values starting with "*" are hidden, and a "*" key with an empty value collapses
 * the row. "Transaction Type" rows are green, and the authorization code value is red and
 * enlarged, with the original size restored on other rows. Info carries the pair through a Parcel,
 * key first and then value.
 */
package com.galtenex.plus.module.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galtenex.plus.R;
import com.galtenex.plus.utils.LogUtils;

import java.util.List;

import app.strings.NativeHelper;

/**
 * Transaction Info in Authentication Request. 
 */
public class TranInfoAdapter extends BaseAdapter {

	public final static String TAG = "TranInfoAdapter";
	public Context mContext;
	private LayoutInflater mInflater;
	List<Info> mData;
	/**
	 * Authorization-code label plus the suffix from NativeHelper.getString(694), fixed at
	 * construction.
	 */
	final String codeName;
	public int[] itemTypes = { 0, 1 };

	public TranInfoAdapter(Context context, List<Info> data) {
		// mContext stays null for a non-Activity context, and getView reads resources through it.
		if (context instanceof Activity)
			mContext = (Activity) context;
		mData = data;
		codeName = context.getResources().getString(R.string.authorizationcode)
				+ NativeHelper.getString(694);
		mInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		LogUtils.loge(TAG,"[TranInfoAdapter.getCount]");
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		LogUtils.loge(TAG,"[TranInfoAdapter.getItem]");
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		LogUtils.loge(TAG,"[TranInfoAdapter.getItemId]");
		return position;
	}

	public void removeItem(int position) {
		LogUtils.loge(TAG,"[TranInfoAdapter.removeItem]");
		mData.remove(position);
		notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		LogUtils.loge(TAG,"[TranInfoAdapter.getItemViewType]");
		// Only the last row gets type 1 so it is never recycled into the other rows; both types
		// inflate the same layout.
		if (position == mData.size() - 1) {
			return itemTypes[1];
		} else {
			return itemTypes[0];
		}
	}

	@Override
	public int getViewTypeCount() {
		LogUtils.loge(TAG,"[TranInfoAdapter.getViewTypeCount]");
		return itemTypes.length;
	}

	/**
	 * Shared field that getView overwrites on every call, so it only holds the holder of the most
	 * recent row.
	 */
	ViewHolder holder;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LogUtils.loge(TAG,"[TranInfoAdapter.getView]");
		Info info = mData.get(position);
		holder = new ViewHolder();
		if (convertView == null || convertView.getTag() == null) {
			convertView = mInflater.inflate(R.layout.traninfoitem, null);
			holder.key = (TextView) convertView.findViewById(R.id.item1);
			holder.value = (TextView) convertView.findViewById(R.id.item2);
			// The inflated value size, in pixels, is kept so rows recycled from the enlarged
			// authorization-code row can be reset.
			holder.valueTextSize = holder.value.getTextSize();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		if (info != null) {
			String key = info.getKey();
			String value = info.getValue();
			// INVISIBLE keeps the hidden key's space, so columns stay aligned.
			if (!TextUtils.isEmpty(key) && key.startsWith("*")) {
				holder.key.setVisibility(View.INVISIBLE);
			}else{
				holder.key.setText(trimString(key));
				holder.key.setVisibility(View.VISIBLE);
			}

			if ((!TextUtils.isEmpty(value)) && value.startsWith("*")) {
				holder.value.setVisibility(View.INVISIBLE);
			}else{
				holder.value.setText(trimString(value));
				holder.value.setVisibility(View.VISIBLE);
			}

			// Compares the trimmed key, with or without the "*" prefix, case-insensitively.
			if ("Transaction Type".equalsIgnoreCase(trimString(key)) || "*Transaction Type".equalsIgnoreCase(trimString(key))) {
				holder.key.setTextColor(Color.parseColor("#09753C"));
				holder.value.setTextColor(Color.parseColor("#09753C"));
			} else {
				holder.key.setTextColor(Color.BLUE);
				holder.value.setTextColor(Color.BLACK);
			}
			// A "*" key with an empty value removes both cells with GONE, overriding the
			// visibility set above.
			if ((!TextUtils.isEmpty(key) && key.startsWith("*")) && TextUtils.isEmpty(value)) {
				holder.key.setVisibility(View.GONE);
				holder.value.setVisibility(View.GONE);
			}
			// Exact, untrimmed match against the resource text. setTextSize(30) uses scaled
			// pixels, while the else branch restores the saved pixel size.
			if (mContext.getResources().getString(
					R.string.authorizationcode).equals(key)) {
				holder.value.setTextColor(mContext.getResources().getColor(
						R.color.red));
				holder.value.setTextSize(30);
			} else {
				holder.value.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.valueTextSize);
			}
		}
		
		return convertView;
	}

	public static final class ViewHolder {

		public TextView key;
		public TextView value;
		public float valueTextSize;
	}

	/**
	 * Returns the trimmed string, or an empty string for null.
	 */
	public String trimString(String str) {

		LogUtils.loge(TAG,"[TranInfoAdapter.trimString]");
		if (str != null)
			return str.trim();
		return "";
	}
	

	public static class Info implements Parcelable {

		private static final long serialVersionUID = 1L;
		private String key;
		private String value;		

		public Info(String key, String value) {
			LogUtils.loge(TAG,"[TranInfoAdapter.Info]");
			this.key = key;
			this.value = value;
		}
		
		public Info() {
			LogUtils.loge(NativeHelper.getString(1641),"[TranInfoAdapter.Info]");
		}
		public String getKey() {
			LogUtils.loge(TAG,"[TranInfoAdapter.getKey]");
			return key;
		}

		public void setKey(String key) {
			LogUtils.loge(TAG,"[TranInfoAdapter.setKey]");
			this.key = key;
		}

		public String getValue() {
			LogUtils.loge(TAG,"[TranInfoAdapter.getValue]");
			return value;
		}

		public void setValue(String value) {
			LogUtils.loge(TAG,"[TranInfoAdapter.setValue]");
			this.value = value;
		}

		@Override
		public int describeContents() {
			LogUtils.loge(TAG,"[TranInfoAdapter.describeContents]");
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			LogUtils.loge(TAG,"[TranInfoAdapter.writeToParcel]");
			dest.writeString(key);
			dest.writeString(value);
		}
		
		/**
		 * Must read in the same order writeToParcel writes, key then value; a null source leaves
		 * both fields unchanged.
		 */
		public void readFromParcel(Parcel source) {
			LogUtils.loge(TAG,"[TranInfoAdapter.readFromParcel]");
            if (source != null) {
                key = source.readString();
                value = source.readString();
            }
        }
		
		
	}
	
	
}
