/*
 * Lets the user choose how one card is shown, as a list or as a square, and stores the choice in
 * column14 of that card's row in the Cards table. The card comes from the id extra of the
 * launching intent; it is kept in mID and matched against column0 for both the read and the write.
 * onCreate builds the title bar, binds the two rows, clears both check marks and then checks one
 * of them based on getCardShowType. Each click clears the marks again, checks the clicked row and
 * updates the database right away.
 */
package com.galtenex.plus.module.activity.setting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galtenex.plus.R;
import com.galtenex.plus.app.TokenApplication;
import com.galtenex.plus.module.activity.base.BaseActivity;
import com.galtenex.plus.sql.SqlcipherDBOp;
import com.galtenex.plus.utils.LogUtils;
import com.galtenex.plus.widget.NavigationBar;

import app.strings.NativeHelper;

public class TokenStyleActivity extends BaseActivity implements View.OnClickListener {
    Context mContext;
    public static final String TAG = "TokenStyleActivity";

    private NavigationBar mNavigationBar;
    private ImageView iv_list, iv_square;
    private RelativeLayout layout_list, layout_square;
    /**
     * Tags set on the two rows and matched in onClick's switch; the list row stores the value 1
     * and the square row stores 0.
     */
    private final int Click_layout_list_Tab = 1;
    private final int Click_layout_square_Tab = 2;
    private String mID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.loge(TAG, "[TokenStyleActivity.onCreate]");
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.is_activity_viewstyle);
        mContext = TokenStyleActivity.this;

        getSharedPreferences("client_preferences", MODE_PRIVATE);
        // If the extra is missing, mID is null, and String.valueOf turns it into the text null in
        // the queries below.
        mID = getIntent().getStringExtra("id");
        setHead();
        initUI();
        clearUI();
        // Only a result equal to 1 checks the list row; any other result, including the default
        // returned after an error, checks the square row.
        if ("1".equals(getCardShowType())) {
            iv_list.setBackgroundResource(R.drawable.ic_check);
        } else {
            iv_square.setBackgroundResource(R.drawable.ic_check);
        }
    }

    void setHead() {
        mNavigationBar = (NavigationBar) this.findViewById(R.id.navigation_layout);
        mNavigationBar.getRightLayout().setVisibility(View.GONE);
        mNavigationBar.setImageLeftLayout(R.drawable.ic_left_red_arrow);
        mNavigationBar.setBarTitle(getResources().getString(R.string.title_token_style));
        NavigationBar.NavigationBarListener mNavigationBarListener = new NavigationBar.NavigationBarListener() {
            @Override
            public void OnNavigationButtonClick(int which) {
                LogUtils.loge(NativeHelper.getString(309), "[TokenStyleActivity.OnNavigationButtonClick]");
                switch (which) {
                    case 0:
                        finish();
                        break;

                }
            }

        };
        mNavigationBar.setNavigationBarListener(mNavigationBarListener);
    }

    void initUI() {
        layout_list = (RelativeLayout) findViewById(R.id.layout_list);
        layout_list.setTag(Click_layout_list_Tab);
        layout_list.setOnClickListener(this);

        layout_square = (RelativeLayout) findViewById(R.id.layout_square);
        layout_square.setTag(Click_layout_square_Tab);
        layout_square.setOnClickListener(this);

        iv_list = (ImageView) findViewById(R.id.iv_list);
        iv_square = (ImageView) findViewById(R.id.iv_square);
    }

    public String getCardShowType() {
        String defaultValue = NativeHelper.getString(890);
        LogUtils.loge(TAG, "[TokenStyleActivity.getCardShowType]");
        String SN = defaultValue;
        SqlcipherDBOp dbop = SqlcipherDBOp.getInstance(this);
        Cursor c = null;
        try {
            // Binding the id as a parameter keeps it out of the SQL text; column14 holds the style
            // value that onClick writes.
            c = dbop.query("select column14 from Cards where column0 = ?", new String[]{String.valueOf(mID)});
            // If several rows match, the last one wins; if none match, SN keeps the default value.
            while (c.moveToNext()) {
                // The default string is appended to the column value rather than used in its
                // place.
                SN = c.getString(c.getColumnIndex("column14")) + defaultValue;
            }

        } catch (Exception e) {
            // A failed query is only printed, and the default value is returned.
            e.printStackTrace();
        } finally {
            // The cursor is closed in every case, including after an exception.
            if (c != null) {
                c.close();
            }
        }
        return SN;
    }

    void clearUI() {
        iv_list.setBackgroundDrawable(null);
        iv_square.setBackgroundDrawable(null);
    }

    @Override
    public void onClick(View v) {
        LogUtils.loge(TAG, "[TokenStyleActivity.onClick]");
        int view_tag = (Integer) v.getTag();// 获取控件上绑定的数据
        clearUI();
        SqlcipherDBOp sqlcipherDBOp = SqlcipherDBOp.getInstance(TokenStyleActivity.this);
        ContentValues values = new ContentValues();
        // A tag other than the two known ones clears both marks and writes nothing.
        switch (view_tag) {

            case Click_layout_list_Tab:
                iv_list.setBackgroundResource(R.drawable.ic_check);
                values.put("column14", "1");
                // The value is written on every click, so leaving through the back arrow needs no
                // separate save step.
                sqlcipherDBOp.update("Cards", values, "column0=?", new String[]{String.valueOf(mID)});
                break;
            case Click_layout_square_Tab:
                iv_square.setBackgroundResource(R.drawable.ic_check);
                values.put("column14", "0");
                sqlcipherDBOp.update("Cards", values, "column0=?", new String[]{String.valueOf(mID)});
                break;

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TokenApplication.getAppManager().finishActivity(this);
    }

}
