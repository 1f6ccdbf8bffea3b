/*
 * Binds a list of token entries to grid cells and pads an odd count with one hidden cell, so the
 * count is always even. Each entry's data map decides how its cell looks. A "pki" entry shows a
 * picture, its serial number and its end time. Any other entry shows either an inactive marker or
 * a live OTP view, started with an algorithm code taken from the map. Both kinds share the same
 * end-time handling and root check. Cells are inflated from one layout and reused through
 * GridViewHolder tags.
 */
package com.galtenex.plus.module.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galtenex.library.YESsafeTokenSDK;
import com.galtenex.plus.R;
import com.galtenex.plus.config.Constants;
import com.galtenex.plus.module.activity.main.UserListActivity;
import com.galtenex.plus.utils.AndroidUtility;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.utils.UrlHandleUtils;
import com.galtenex.plus.widget.GridOtpView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

import app.strings.NativeHelper;

public class TokenGridAdapter extends BaseAdapter {
    public static final String TAG = "TokenGridAdapter";
    /**
     * Stays null when the constructor receives a non-Activity context; cells read string resources
     * and send broadcasts through this field.
     */
    public Activity mContext;
    private LayoutInflater mInflater;
    /**
     * Held by reference, so removeItem also shrinks the list the caller passed in.
     */
    private List<UserListActivity.ListDataItem> mData;
    /**
     * Index 0 is the view type for "pki" entries and index 1 for all others, including the padding
     * cell; the array length gives getViewTypeCount.
     */
    public int cardsType[] = {0, 1};
    public UserListActivity userList;
    /**
     * Parses each entry's "endtime" string into a timestamp; one instance is shared by every
     * getView call.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(NativeHelper.lookup(2254));

    public ButtonOnClick mButtonOnClick;

    /**
     * Callback taking a view and an int position; the adapter only stores it through
     * setButtonOnClick.
     */
    public interface ButtonOnClick {
        public void OnButtonOnClick(View v, int i);
    }

    public void setButtonOnClick(ButtonOnClick mButtonOnClick) {
        LogUtils.loge(TAG, "[TokenGridAdapter.setButtonOnClick]");
        this.mButtonOnClick = mButtonOnClick;
    }

    /**
     * The inflater is built from the given context even when mContext stays null.
     */
    public TokenGridAdapter(Context context, List<UserListActivity.ListDataItem> data) {
        if (context instanceof Activity) {
            mContext = (Activity) context;
        }
        mData = data;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Swaps the list reference without calling notifyDataSetChanged, so the caller has to trigger
     * the refresh.
     */
    public void setTokenList(List<UserListActivity.ListDataItem> dataList) {
        LogUtils.loge(TAG, "[TokenGridAdapter.setTokenList]");
        mData = dataList;
    }

    @Override
    public int getCount() {
        LogUtils.loge(TAG, "[TokenGridAdapter.getCount]");
        // Rounds an odd size up to the next even number, so 3 entries give 4 cells; the extra
        // position equals mData.size() and getGridView draws it as an empty placeholder.
        return mData.size() % 2 != 0 ? mData.size() + 1 : mData.size();
    }

    @Override
    public Object getItem(int i) {
        LogUtils.loge(TAG, "[TokenGridAdapter.getItem]");
        // The padding position has no entry, so its own index is returned as a boxed Integer
        // instead of a list item.
        if (i < mData.size())
            return mData.get(i);
        return i;
    }

    @Override
    public long getItemId(int i) {
        LogUtils.loge(TAG, "[TokenGridAdapter.getItemId]");
        return i;
    }

    public void removeItem(int position) {
        LogUtils.loge(TAG, "[TokenGridAdapter.removeItem]");
        // Skips the padding position, which has no entry to remove; the grid is refreshed either
        // way.
        if (position < mData.size())
            mData.remove(position);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        LogUtils.loge(TAG, "[TokenGridAdapter.getItemViewType]");
        int type = cardsType[1];
        // The padding position shares type 1 with ordinary OTP entries, so it can reuse their
        // cells.
        if (position >= mData.size()) {
            return type;
        }
        UserListActivity.ListDataItem item = mData.get(position);
        String ispki = (String) item.mapObj.get("pki");
        // Only the exact value "pki" selects type 0; a null or any other value falls through to
        // type 1.
        if (!"".equals(ispki) && "pki".equals(ispki)) {
            return cardsType[0];
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        LogUtils.loge(TAG, "[TokenGridAdapter.getViewTypeCount]");
        return cardsType.length;
    }

    /**
     * @see android.widget.ListAdapter#getView(int, android.view.View,
     * android.view.ViewGroup)
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LogUtils.loge(TAG, "[TokenGridAdapter.getView]");
        return getGridView(position, convertView);
    }

    private View getGridView(int position, View convertView) {

        LogUtils.loge(TAG, "[TokenGridAdapter.getGridView]");

        // A position equal to the data size is the padding cell added by getCount; it keeps the
        // normal layout but hides relative1 so nothing shows.
        if (position == mData.size()) {
            View view = convertView;
            GridViewHolder holder = null;
            // The tag check also rejects a recycled view whose tag is not a holder, and a fresh
            // cell is inflated in its place.
            if (view == null || !(view.getTag() instanceof GridViewHolder)) {
                view = mInflater.inflate(R.layout.is_item_usergrid, null);
                holder = new GridViewHolder(view);
                view.setTag(holder);
            } else {
                holder = (GridViewHolder) view.getTag();
            }
            if (holder.relative1 != null)
                holder.relative1.setVisibility(View.INVISIBLE);
            return view;
        }
        UserListActivity.ListDataItem item = mData.get(position);
        Map<String, Object> map = item.mapObj;
        String ispki = (String) map.get("pki");
        // column5 only matters for pki cells, where it picks the picture.
        String column5 = (String) map.get("column5");
        boolean kpi = false;
        if (!"".equals(ispki) && "pki".equals(ispki)) {
            kpi = true;
        }

        View view = convertView;
        GridViewHolder holder = null;
        if (view == null || !(view.getTag() instanceof GridViewHolder)) {
            view = mInflater.inflate(R.layout.is_item_usergrid, null);
            holder = new GridViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (GridViewHolder) view.getTag();
        }

        final String tokenSN = (String) map.get("SN");

        // Recycled cells keep the previous entry's title and visibility, so both are reset first;
        // relative1 may have been hidden by the padding branch.
        holder.title1.setText("");
        holder.relative1.setVisibility(View.VISIBLE);
        if (!kpi) {
            String isActivated = (String) map.get("isActivated");
            // An entry counts as inactive only when isActivated is present and not "true"; a
            // missing value is treated as activated. The inactive cell shows the no_active picture
            // and the unactivate text, then returns before any OTP or end-time work.
            if (!"true".equals(isActivated) && isActivated != null) {
                if (holder.otpView1 != null)
                    holder.otpView1.setVisibility(View.INVISIBLE);

                if (holder.pki_pic1 != null) {
                    holder.pki_pic1.setVisibility(View.VISIBLE);
                    holder.pki_pic1.setImageResource(R.drawable.no_active);
                }

                holder.status1.setVisibility(View.VISIBLE);
                String activateText = mContext.getString(R.string.token_unactivate);
                holder.status1.setText(activateText);
                holder.end1.setVisibility(View.INVISIBLE);
                holder.sn1.setVisibility(View.INVISIBLE);
                holder.layout_banroot.setVisibility(View.GONE);
                return view;
            }
        }

        if (kpi) {
            holder.otpView1.setVisibility(View.INVISIBLE);
            holder.status1.setVisibility(View.GONE);
            String cardtitle = (String) map.get("cardtitle");
            holder.title1.setText(cardtitle);
            holder.pki_pic1.setVisibility(View.VISIBLE);
            holder.end1.setVisibility(View.VISIBLE);
            holder.sn1.setVisibility(View.VISIBLE);

            // "60" picks the soft picture and "61" the hard one; any other value keeps whatever
            // image the recycled view last showed.
            if ("60".equals(column5)) {
                if (holder.pki_pic1 != null)
                    holder.pki_pic1.setImageResource(R.drawable.soft_pki_pic);
            } else if ("61".equals(column5)) {
                if (holder.pki_pic1 != null)
                    holder.pki_pic1.setImageResource(R.drawable.hard_pki_pic);
            }

            boolean isRootUser = UserListActivity.getallowRoot(map);
            UrlHandleUtils.getRootAuth();

            // When getallowRoot is false for this entry and UrlHandleUtils.getRootAuth() returns
            // true, the ban layout replaces the picture; otherwise the picture stays visible and
            // the ban layout is hidden.
            if (!isRootUser && UrlHandleUtils.getRootAuth()) {
                holder.layout_banroot.setVisibility(View.VISIBLE);
                holder.pki_pic1.setVisibility(View.INVISIBLE);
            } else {
                holder.layout_banroot.setVisibility(View.GONE);
                holder.pki_pic1.setVisibility(View.VISIBLE);
            }
            // An empty serial clears the text, because a recycled cell may still hold the previous
            // entry's serial.
            if (!"".equals(tokenSN)) {
                holder.sn1.setText("SN: " + tokenSN);
            } else {
                holder.sn1.setText("");
            }
            String endtime = (String) map.get("endtime");
            if (null != endtime) {
                String endTimeStr = String.format(mContext.getString(R.string.otp_endtime), endtime);
                holder.end1.setText(endTimeStr);
                // If the formatted end-time label wraps, a line break is inserted right after its
                // first colon and the text is left-aligned, splitting the label from the date.
                if (holder.end1.getLineCount() > 1) {
                    StringBuffer end = new StringBuffer(endTimeStr);
                    end.insert(end.indexOf(":") + 1, "\n");
                    holder.end1.setText(end.toString());
                    holder.end1.setGravity(Gravity.LEFT);
                }
                try {
                    if (!"".equals(endtime)) {
                        // On a parse failure the exception is only printed, and the label keeps
                        // its previous colour and visibility.
                        long s = sdf.parse(endtime).getTime();
                        // The broadcast goes out on every bind of an expired entry, because
                        // getView runs again each time the cell is redrawn.
                        if (System.currentTimeMillis() > s) {
                            final Intent it = new Intent("EXPIRE_TOKEN");
                            mContext.sendBroadcast(it);
                        }
                        // 432000000 ms is 5 × 24 × 3600 × 1000, five days. Any date due within
                        // that window turns red and is made visible if it was GONE. Dates already
                        // past count too, because the difference is negative.
                        if (s - System.currentTimeMillis() < 432000000L) {
                            if (holder.end1.getVisibility() == View.GONE) {
                                holder.end1.setVisibility(View.VISIBLE);
                            }

                            holder.end1.setTextColor(Color.RED);
                        } else {
                            holder.end1.setTextColor(Color.BLACK);
                        }
                    } else {
                        // 永不过期
                        holder.end1.setVisibility(View.INVISIBLE);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        } else {
            holder.pki_pic1.setVisibility(View.GONE);
            holder.status1.setVisibility(View.GONE);
            holder.sn1.setVisibility(View.VISIBLE);

            String cardtitle = "";
            if (map.get("cardtitle") != null) {
                cardtitle = map.get("cardtitle").toString();
            }
            // For a title starting with "otpauth", the part before the first "|" is split on ":"
            // and its second piece becomes the title, so "otpauth:alice|x" shows "alice". Without
            // a second piece, the title stays empty from the reset above.
            if (cardtitle.length() > 7 && cardtitle.substring(0, 7).toString().equals("otpauth")) {
                String[] str = cardtitle.split("\\|");
                if (str[0] != null) {
                    String[] str2 = str[0].split("\\:");
                    if (str2.length > 1 && str2[1] != null) {
                        str[0] = str2[1].toString();
                        holder.title1.setText(str[0]);
                    }
                }
            } else {
                holder.title1.setText(cardtitle);
            }

            if (map.get("type") != null) {
                // "type" has to be stored as an Integer for this cast. Type 3 leaves end1
                // visibility as the recycled cell had it, 4 hides it, and any other value shows
                // it.
                int type = (Integer) map.get("type");
                switch (type) {
                    case 3:
                        break;
                    case 4:
                        holder.end1.setVisibility(View.INVISIBLE);
                        break;
                    default:
                        holder.end1.setVisibility(View.VISIBLE);
                        break;
                }
            }

            // Same end-time handling as the pki branch: wrap at the colon, broadcast EXPIRE_TOKEN
            // once past, red within five days, hidden when empty.
            String endtime = (String) map.get("endtime");
            if (null != endtime) {
                String endTimeStr = String.format(mContext.getString(R.string.otp_endtime), endtime);
                holder.end1.setText(endTimeStr);
                if (holder.end1.getLineCount() > 1) {
                    StringBuffer end = new StringBuffer(endTimeStr);
                    end.insert(end.indexOf(":") + 1, "\n");
                    holder.end1.setText(end.toString());
                    holder.end1.setGravity(Gravity.LEFT);
                }
                try {
                    if (!"".equals(endtime)) {
                        long s = sdf.parse(endtime).getTime();
                        if (System.currentTimeMillis() > s) {
                            final Intent it = new Intent("EXPIRE_TOKEN");
                            mContext.sendBroadcast(it);
                        }
                        if (s - System.currentTimeMillis() < 432000000L) {
                            if (holder.end1.getVisibility() == View.GONE) {
                                holder.end1.setVisibility(View.VISIBLE);
                            }

                            holder.end1.setTextColor(Color.RED);
                        } else {
                            holder.end1.setTextColor(Color.BLACK);
                        }
                    } else {
                        // 永不过期
                        holder.end1.setVisibility(View.INVISIBLE);
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            if (!"".equals(tokenSN)) {
                holder.sn1.setText("SN: " + tokenSN);
            } else {
                holder.sn1.setText("");
            }

            ((Integer) map.get("index")).intValue();

            String algorithm = (String) map.get("algorithm");
            String otpAlgorithm = (String) map.get("otpAlg");
            // 判断那种算法
            int alg = 0;
            // Later checks override earlier ones, so otpAlg wins over algorithm. Codes are sm→1,
            // sm3→2, sm4→3 and SHA256→4. With algorithm "sm" and otpAlg "SHA256" the result is 4,
            // and with neither set alg stays 0.
            if ("sm".equals(algorithm))
                alg = 1;
            if (otpAlgorithm != null && otpAlgorithm.equals("sm3"))
                alg = 2;
            if (otpAlgorithm != null && otpAlgorithm.equals("sm4"))
                alg = 3;
            if (otpAlgorithm != null && otpAlgorithm.equals("sm"))
                alg = 1;
            if (otpAlgorithm != null && otpAlgorithm.equals("SHA256"))
                alg = 4;


            boolean wt = UserListActivity.getallowRoot(map);
            // Same root rule as the pki cell, here hiding the OTP view. When otpView1 is missing,
            // neither view is touched.
            if (!wt && UrlHandleUtils.getRootAuth()) {
                if (holder.otpView1 != null) {
                    holder.otpView1.setVisibility(View.INVISIBLE);
                    holder.layout_banroot.setVisibility(View.VISIBLE);
                }
            } else {
                if (holder.otpView1 != null) {
                    holder.otpView1.setVisibility(View.VISIBLE);

                    // isHasOtp generates one code as a probe. Only when that succeeds is the view
                    // started with the map and algorithm code; otherwise it shows the no_otp
                    // background.
                    if (isHasOtp(map)) {
                        holder.otpView1.startWrok(map, alg);

                        holder.otpView1.hasTOTP();
                        holder.otpView1.setBackgroundDrawable(null);
                    } else {
                        holder.otpView1.hasNotTOTP();
                        holder.otpView1.setBackgroundResource(R.drawable.no_otp);
                    }
                    holder.layout_banroot.setVisibility(View.GONE);
                }
            }
        }
        return view;

    }

    /**
     * Reports whether a TOTP can be generated from the entry's encrypted seed in column4, using
     * the device key, the Android ID and keyIter as the iteration count. Its algorithm code comes
     * from "algorithm" alone, sm→1 and SHA256→4, so otpAlg plays no part here. Any exception, such
     * as a non-numeric keyIter, counts as no OTP. A null map returns true.
     */
    private Boolean isHasOtp(Map<String, Object> map) {
        LogUtils.loge(TAG, "[TokenGridAdapter.isHasOtp]");
        if (map != null) {
            String otp;
            String algorithm = (String) map.get("algorithm");
            // 判断那种算法
            int alg = 0;
            if ("sm".equals(algorithm))
                alg = 1;
            if ("SHA256".equals(algorithm))
                alg = 4;
            try {
                otp = YESsafeTokenSDK.generateOTPByEncryptSeed("" + map.get("column4"), AndroidUtility.getKey(mContext), AndroidUtility.getAndroidId(mContext), Integer.parseInt("" + map.get("keyIter")), Constants.AES256, "", "TOTP", alg, false);
            } catch (Exception e) {
                otp = null;
                e.printStackTrace();
            }
            return otp != null;
        }
        return true;
    }

    /**
     * Caches the child views of one is_item_usergrid cell so recycled cells skip repeated lookups.
     * findViewById yields null for ids absent from the layout, and several uses check for that.
     */
    public static final class GridViewHolder {
        public RelativeLayout relative1;
        public boolean boolIM1;
        public boolean isKPI1;
        public GridOtpView otpView1;
        public TextView title1;
        public TextView status1;
        public TextView end1;
        public TextView sn1;
        public ImageView pki_pic1;
        public RelativeLayout layout_banroot;

        GridViewHolder(View v) {
            this.boolIM1 = false;
            this.relative1 = v.findViewById(R.id.relative1);
            this.otpView1 = v.findViewById(R.id.grid_otpview1);
            this.pki_pic1 = v.findViewById(R.id.pki_pic1);
            this.title1 = v.findViewById(R.id.ulitemtitle1);
            this.end1 = v.findViewById(R.id.ulitemendtime1);
            this.status1 = v.findViewById(R.id.ulitemstatus1);
            this.sn1 = v.findViewById(R.id.ulitemsn1);
            this.layout_banroot = v.findViewById(R.id.layout_banroot);
        }
    }
}
