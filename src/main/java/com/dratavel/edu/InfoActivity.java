/*
 * Shows a read-only screen with a toolbar title, an optional description and a list of key/value
 * rows, all passed in through the intent extras "title", "keys", "values" and "desc". The entries
 * are kept in static fields so the static ServicesAdapter can read them. onSaveInstanceState
 * writes them out so onCreate can read them back from the bundle when the activity is recreated.
 * The toolbar and status bar take their colours from gAD when it is set, otherwise black text on
 * light grey. The toolbar arrow, onBackClick and a cancelled dialog all end the activity.
 */
package com.dratavel.edu;

import static com.dratavel.edu.StartActivity.gAD;
import static com.dratavel.edu.StartActivity.gLato;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.DU;
import com.dratavel.lib.utils.Utils;

import java.io.Serializable;
import java.util.List;

public class InfoActivity extends AppCompatActivity
                        implements DialogInterface.OnCancelListener,
                                   AdapterView.OnItemClickListener {
    private static final String       mClass = "InfoActivity";

    ServicesAdapter           mAdapter;

    /**
     * Static because the static adapter reads them directly. Row n shows mKeys[n] beside
     * mValues[n], so mValues needs at least as many entries as mKeys.
     */
    private static List<String> mKeys;
    private static List<String> mValues;
    private static String mTitle;
    private        int          mNavbarBG;
    private        int          mNavbarFG;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults kept when gAD is null; otherwise both are replaced by the configured navigation
        // bar colours.
        mNavbarBG = Color.LTGRAY;
        mNavbarFG = Color.BLACK;

        if (gAD != null) {
            mNavbarBG = gAD.getNavBarColour();
            mNavbarFG = gAD.getNavBarTextColour();
        }

        Logger logger;
        logger = new Logger(mClass, "onCreate");
        setContentView(R.layout.info);

        RelativeLayout l = findViewById(R.id.info_details);
        if (l != null) {
            l.setBackgroundColor(Color.WHITE);
        }

        String desc = null;

        // A fresh start reads the launch extras. With no extras only the title is cleared, and the
        // static lists are left as they were.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                mTitle = null;
            } else {
                mTitle  = extras.getString("title");
                mKeys   = extras.getStringArrayList("keys");
                mValues = extras.getStringArrayList("values");
                desc    = extras.getString("desc");
            }
        } else {
            // Reads back the four entries under the same keys that onSaveInstanceState writes.
            mTitle  = (String) savedInstanceState.getSerializable("title");
            mKeys   = (List<String>) savedInstanceState.getSerializable("keys");
            mValues = (List<String>) savedInstanceState.getSerializable("values");
            desc = (String) savedInstanceState.getSerializable("desc");
        }

        Toolbar toolbar = findViewById(R.id.info_toolbar);
        if (toolbar != null) {
            {
                Window window = getWindow();
                if (window != null) {
                    // Clearing the translucent flag and asking to draw system bar backgrounds lets
                    // setStatusBarColor take effect, so the status bar matches the toolbar.
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(mNavbarBG);
                }
            }

            StartActivity.applyFontForToolbarTitle(toolbar, gLato);

            toolbar.setTitleTextColor(mNavbarFG);
            toolbar.setBackgroundColor(mNavbarBG);
            toolbar.setTitle(mTitle);
            // The font is applied again after setTitle and before the toolbar becomes the action
            // bar.
            StartActivity.applyFontForToolbarTitle(toolbar, gLato);
            setSupportActionBar(toolbar);

            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setDisplayShowHomeEnabled(true);
            }

            // The toolbar arrow runs the same path as the system back button.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            logger.error("Unable to retrieve toolbar");
        }

        TextView description = findViewById(R.id.info_desc);
        // The description is shown only when both the view and the extra exist; otherwise the view
        // keeps the visibility set in the layout.
        if ( (description != null) && (desc != null) ) {
            logger.info("Desc >" + desc + "<");
            description.setText(desc);
            description.setVisibility(View.VISIBLE);
        }
        ListView lstItems  = findViewById(R.id.info_list);
        // Without the list view the method returns before the adapter, divider and disclaimer are
        // set up.
        if (lstItems == null) {
           logger.error("lv is null");
           return;
        }

        // The row layout passed here is not used by the adapter; getView inflates R.layout.lv_info
        // for each row.
        mAdapter = new ServicesAdapter(InfoActivity.this, android.R.layout.simple_expandable_list_item_1);
        lstItems .setDivider(new ColorDrawable(Color.TRANSPARENT));
        // A zero height with a transparent drawable leaves no gap between rows.
        lstItems .setDividerHeight(0); // pixels - seperate items
        logger.info("ChoiceStyle2 no Gap between items");

        TextView lblDisclaimer = findViewById(R.id.info_lbl_disclaimer);
        if (lblDisclaimer != null) {
            lblDisclaimer.setText("Copyright 2016 - 2025 Northwind Learning, All rights reserved.");
        }

        lstItems.setAdapter(mAdapter);
        lstItems.setOnItemClickListener(this);
    }

    /**
     * Keeps the entries that onCreate reads back when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("title", mTitle);
        outState.putSerializable("keys", (Serializable) mKeys);
        outState.putSerializable("values", (Serializable) mValues);
        // The description is taken from the launch intent rather than a field, so it comes from
        // the same source on every save.
        outState.putSerializable("desc", getIntent().getStringExtra("desc"));
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        finish();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    }

    @Override
    public void addMenuProvider(@NonNull MenuProvider provider, @NonNull LifecycleOwner owner, @NonNull Lifecycle.State state) {

    }

    /**
     * Reads the activity's static key and value lists. Item and id are both just the row position.
     */
    private static class ServicesAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        Context mContext = null;

        public ServicesAdapter(Context context, int textViewResourceId) {
            super();
            this.mContext = context;
            mInflater = LayoutInflater.from( context );
        }

        public int getCount() {
            // A null key list gives an empty list rather than an error.
            return (mKeys != null) ? mKeys.size() : 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            TextView txtKey, txtValue;
            Logger logger = new Logger("Info", "getView");

            String key = "";
            String value = "";

            // Both lists are indexed by the same position, so a value list shorter than the key
            // list fails here.
            key = mKeys.get(position);
            value = mValues.get(position);

            ViewHolder vh;
            // Inflates a row once and caches its two TextViews in the tag; recycled rows take the
            // holder back from the tag instead of searching the views again.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.lv_info, null);

                vh = new ViewHolder();

                txtKey = convertView.findViewById(R.id.info_lv_key);
                if (txtKey != null) {
                    // Non-focusable text views keep touches going to the list row itself.
                    txtKey.setFocusable(false);
                    txtKey.setFocusableInTouchMode(false);
                    vh.key = txtKey;
                } else {
                    logger.error("info_lv_key field not found");
                }

                txtValue = convertView.findViewById(R.id.info_lv_value);
                if (txtValue != null) {
                    txtValue.setFocusable(false);
                    txtValue.setFocusableInTouchMode(false);
                    vh.value = txtValue;
                } else {
                    logger.error("info_lv_value field not found");
                }

                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            if (vh.key != null) {
                // Keys starting with "---" show a blank key, so "---Section" gives a row with only
                // its value.
                if (key.startsWith("---")) {
                    vh.key.setText(" ");
                } else {
                    vh.key.setText(key);
                }
            }
            if (vh.value != null) vh.value.setText(value);

            return convertView;
        }

        static class ViewHolder {
            TextView key;
            TextView value;
        }
    }

    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * Click handler with no action.
     */
    public void onMenuClick(View view) {

    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);

        try {
            Runtime runtime = Runtime.getRuntime();
            runtime.freeMemory();
            runtime.totalMemory();
        } catch (Exception e) {
            DU.logExc("Exc", e, 10);
        }
    }

    /**
     * Tints the up arrow with the toolbar text colour. Any exception is only logged, and the menu
     * is still reported as created.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger logger;
        logger = new Logger(mClass, "onCreateOptionsMenu");
        try {
            // change the color of the backarrow
            String tmpCol = "#"+Integer.toHexString(mNavbarFG).substring(2);
            Drawable upArrow = ContextCompat.getDrawable(Utils.getContext(), R.drawable.nui_leftarrow);
            int bckBtn = Color.parseColor(tmpCol);
            if (upArrow != null) {
                // SRC_ATOP paints the colour only over the arrow's opaque pixels.
                upArrow.setColorFilter(bckBtn, PorterDuff.Mode.SRC_ATOP);
                if (getSupportActionBar() != null) getSupportActionBar().setHomeAsUpIndicator(upArrow);
            }
        } catch (Exception ex) {
            logger.error("Exc; "+ ex.getMessage());
        }
        return true;
    }
}
