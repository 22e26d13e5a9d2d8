/*
 * RecyclerView adapter that lists the apps held in StartActivity's static state. The row count
 * comes from StartActivity.appCount(). Each bind asks StartActivity.reloadApps for the current
 * count and then StartActivity.getApp for the entry, and shows its name plus any notes. Each row's
 * holder passes clicks to the RecycleClickListener given at construction, along with the adapter
 * position. The ListView-style getCount, getItem and getView sit beside the RecyclerView methods
 * and use a different layout and data source.
 */
package com.dratavel.edu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.dratavel.dratavel.R;
import com.dratavel.lib.diag.Logger;
import com.dratavel.lib.utils.Common;
import com.dratavel.lib.utils.StrUtils;

public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.AppViewHolder> {

    private static final String mClass = "AppsA";
    Context mContext;
    private LayoutInflater mAppInflater;
    private final int mBG = Common.toRGB("#7e5299", "license");
    private RecycleClickListener mOnClickListener;
    private CoordinatorLayout mSnackBar;

    public AppsAdapter(Context myContext,
                       RecycleClickListener listener, CoordinatorLayout coordinatorLayout) {
        this.mOnClickListener = listener;
        this.mContext = myContext;
        this.mSnackBar = coordinatorLayout;
        // The inflater is built once from the context and shared by onCreateViewHolder and
        // getView.
        mAppInflater = LayoutInflater.from(this.mContext);
    }

    public Context getContext() {
        return mContext;
    }

    public int getCount() {
        // getCount returns 0 when gApps is null, while RecyclerView sizes the list from
        // getItemCount instead.
        return StartActivity.gApps != null ? StartActivity.gApps.size() : 0;
    }


    public Object getItem(int position) {
        new Logger("LV_APPS", "getItem()").info("Called");
        return position;
    }

    @Override
    public int getItemCount() {
        // RecyclerView binds positions 0 up to one less than this count.
        return StartActivity.appCount(); //Used for RecyclerView
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Logger logger = new Logger(mClass, "getView");
        logger.info("position " + position);
        View view = null;
        // The text stays "appname" when either getApp(position) or gAD is null. Otherwise it is
        // gAD's shortname, which is the same for every position.
        String app = "appname";

        if(StartActivity.getApp(position) != null) {
            if (StartActivity.gAD != null) app = StrUtils.convertUTF8ToString( StartActivity.gAD.getShortname() );
        }

        // A new row is inflated only when no view is being recycled. Its holder is stored as the
        // tag so later calls can reuse it through getTag.
        if (convertView == null) {
            view = mAppInflater.inflate(R.layout.parishlv, null);

            AppViewHolder hold = new AppViewHolder(view);
            hold.appTV =  (TextView) view.findViewById(R.id.parishname_lvTV);
            if (hold.appTV != null) {
                hold.appTV.setFocusable(false);
                hold.appTV.setFocusableInTouchMode(false);
            } else {
                logger.error("info_lv_key field not found");
            }

            hold.appTV =  (TextView) view.findViewById(R.id.parishname_lvTV);
            if (hold.appTV != null) {
                hold.appTV.setFocusable(false);
                hold.appTV.setFocusableInTouchMode(false);
            } else {
                logger.error("info_lv_value field not found");
            }
            view.setTag(hold);
        } else {
            view = convertView;
        }
        // A recycled convertView must carry an AppViewHolder tag, or this cast throws.
        AppViewHolder hold = (AppViewHolder) view.getTag();

        if(hold.appTV != null) {
            hold.appTV.setText(app);
        }
        return view;
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull final ViewGroup parent, final int viewType) {
        // Passing the parent applies the XML layout params, and attachToRoot is false because
        // RecyclerView attaches the view itself.
        View view = mAppInflater.inflate(R.layout.appitem, parent, false);
        return new AppViewHolder(view);

    }

    @Override
    public void onBindViewHolder(@NonNull final AppViewHolder holder, final int position) {
        final Logger logger = new Logger(mClass, "AA.onBindView");
        String txt = "";

        // reloadApps runs on every bind, and a position at or past the count it returns keeps
        // empty text. For example, with a count of 3, position 3 shows "".
        if (position < StartActivity.reloadApps("AA.onBindView")) {
            final AppSummary app = StartActivity.getApp(position);
            if (app != null) {
                final StringBuilder sb = new StringBuilder();
                // A name "Math" with notes "Room 2" gives "Math, Room 2", and null notes give just
                // "Math". Both parts go through convertUTF8ToString.
                sb.append(StrUtils.convertUTF8ToString(app.getAppName()));
                if (app.getNotes() != null) {
                    sb.append(", ");
                    sb.append(StrUtils.convertUTF8ToString(app.getNotes()));
                }
                txt = sb.toString();
            } else {
                logger.warn(position + " App is null");
            }
        }
        // appTV is the view found by id atv in the holder, so a row layout without that id makes
        // this call throw.
        holder.appTV.setText(txt);
    }

    /**
     * RecyclerView holder
     */
    class AppViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        TextView appTV;
        public AppViewHolder(View itemView) {
            super(itemView);
            // The text view is looked up once, and the holder registers itself so that taps on the
            // whole row reach onClick.
            appTV = (TextView) itemView.findViewById(R.id.atv);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(final View v) {
            final Logger logger = new Logger("AppHld", "onClick");
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the item was removed
            // or a layout is pending, and that value is passed on unchanged.
            final int adapterPosition = getAdapterPosition();

            if (mOnClickListener != null) {
                mOnClickListener.onListItemClick(adapterPosition);
            } else {
                logger.warn("onClickListener is null");
            }
        }
    }
}
