/*
 * Lists installed apps that hold the INTERNET permission, showing icons, labels and a selection
 * marker, and lets a text filter narrow the list. populateList builds and sorts the full list in
 * mPackages, and ItemFilter derives mFilteredData from it; every adapter read goes through
 * mFilteredData. Selection state is the selectedApps set, held by reference: getView and the
 * comparator read it, but nothing here changes it. Order reflects the set as it was at populate
 * time, so later selection changes update markers but not order until populateList runs again.
 */
package com.dordabex.simpleovpncon.adapter;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dordabex.simpleovpncon.R;

import java.text.Collator;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class PackageAdapter extends BaseAdapter implements Filterable {

    private final PackageManager mPm;
    private Vector<ApplicationInfo> mPackages;
    /**
     * Starts as the same vector as mPackages; the two diverge only once a filter publishes
     * results.
     */
    private Vector<ApplicationInfo> mFilteredData;
    private final LayoutInflater mInflater;
    private ItemFilter mFilter = new ItemFilter();
    /**
     * Held by reference from the constructor or setSelectedApps, so changes to the caller's set
     * show on the next redraw.
     */
    protected Set<String> selectedApps = new HashSet<>();

    public PackageAdapter(Context context, Set<String> checkedApps) {

        mPm = context.getPackageManager();
        mInflater = LayoutInflater.from(context);
        mPackages = new Vector<ApplicationInfo>();
        mFilteredData = mPackages;
        this.selectedApps = checkedApps;
    }

    public void setSelectedApps(Set<String> selectedApps) {
        this.selectedApps = selectedApps;
    }

    /**
     * Builds the list on the calling thread; the list fields are assigned and notifyDataSetChanged
     * called on the UI thread, where the list view reads them.
     */
    public void populateList(Activity a) {
        List<ApplicationInfo> list = mPm
                .getInstalledApplications(PackageManager.GET_META_DATA);

        // Stays 0 if the "android" lookup fails, in which case apps with uid 0 are left out by the
        // loop below.
        int androidUid = 0;

        // the system "android" package is listed as well
        Vector<ApplicationInfo> vlist = new Vector<ApplicationInfo>();


        try {
            ApplicationInfo android = mPm.getApplicationInfo("android", PackageManager.GET_META_DATA);
            androidUid = android.uid;
            vlist.add(android);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The uid check keeps packages sharing the system uid out of the list, next to the
        // "android" entry already added.
        for (ApplicationInfo app : list) {
            if (PackageManager.PERMISSION_GRANTED == mPm.checkPermission(
                    Manifest.permission.INTERNET, app.packageName)
                    && app.uid != androidUid)
                vlist.add(app);
        }


        // Sorting finishes before the hand-off, so the list view never sees an unsorted list.
        Collections.sort(vlist, new DisplayNameComparator(mPm));

        a.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Both fields are reset to the new list, which drops any active filter until it is
                // run again.
                mPackages = vlist;
                mFilteredData = vlist;
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getCount() {
        return mFilteredData.size();
    }

    @Override
    public Object getItem(int position) {
        return mFilteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the package name hash rather than the position, so an item keeps its id when
        // filtering moves it.
        return mFilteredData.get(position).packageName.hashCode();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppViewHolder holder = AppViewHolder.createOrRecycle(mInflater, convertView, parent);
        // The holder keeps the app's info so a click handler can find the app from the row.
        holder.mInfo = mFilteredData.get(position);


        final ApplicationInfo info = mFilteredData.get(position);
        CharSequence name = info.loadLabel(mPm);

        // Apps with no label fall back to their package name, the same naming used by the filter
        // and the comparator.
        if (TextUtils.isEmpty(name)) {
            name = info.packageName;
        }

        holder.appName.setText(name);

        Drawable dr = info.loadIcon(mPm);
        holder.appIcon.setImageDrawable(dr);
        // The package name is kept on the marker view so a click handler can add it to or remove
        // it from selectedApps.
        holder.checkBox.setTag(info.packageName);

        // Both images are set because a recycled row may carry the other state.
        if (selectedApps.contains(info.packageName)) {
            holder.checkBox.setImageResource(R.drawable.ic_circle_en);
        } else {
            holder.checkBox.setImageResource(R.drawable.ic_circle_dis);
        }

        return holder.rootView;
    }

    // class to hold a reference to each item of ListView layout
    public static class AppViewHolder {
        public View rootView;
        public ImageView appIcon;
        public TextView appName;
        public ImageView checkBox;

        public ApplicationInfo mInfo;

        /**
         * Create a new ViewHolder item for ListView,
         * or recycle existing one from ListView
         */
        public static AppViewHolder createOrRecycle(LayoutInflater inflater,
                                             View convertView, ViewGroup parent)
        {
            // Here view may be passed in for re-use, or we make a new one
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.app_list_item,
                        parent, false);
                // Creates a ViewHolder and store references to the
                // child views
                AppViewHolder holder = new AppViewHolder();
                holder.rootView = convertView;
                holder.appName = convertView.findViewById(R.id.app_name);
                holder.appIcon = convertView.findViewById(R.id.app_icon);
                holder.checkBox = convertView.findViewById(R.id.app_checked);
                // The holder is stored as the view's tag, so every recycled view must come from
                // this same layout and already carry a holder.
                convertView.setTag(holder);
                return holder;
            }

            // View recycled
            return (AppViewHolder) convertView.getTag();
        }
    }

    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Runs on the Filter's worker thread. It does a case-insensitive substring match on
            // the label, or on the package name when the label is empty, so an empty constraint
            // keeps every app. Because it reads mPackages, each new constraint filters the full
            // list, not the previous result. Example: "ma" matches both "Maps" and "Gmail".
            String filterString = constraint.toString().toLowerCase(Locale.getDefault());

            FilterResults results = new FilterResults();

            final int count = mPackages.size();

            final Vector<ApplicationInfo> newValues = new Vector<ApplicationInfo>(count);

            String filterableString ;

            for (int i = 0; i < count; i++) {
                final ApplicationInfo info = mPackages.get(i);
                CharSequence name = info.loadLabel(mPm);
                if (TextUtils.isEmpty(name)) {
                    name = info.packageName;
                }
                filterableString = name.toString();
                if (filterableString.toLowerCase(Locale.getDefault()).contains(filterString)) {

                    newValues.add(info);
                }
            }

            results.values = newValues;
            results.count = newValues.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The Filter calls this on the UI thread, so mFilteredData is swapped on the same
            // thread that getView reads it from.
            mFilteredData = (Vector<ApplicationInfo>)results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Orders selected apps first, then alphabetically by label.
     */
    public class DisplayNameComparator implements Comparator<ApplicationInfo> {
        private final Collator sCollator = Collator.getInstance();
        private final PackageManager mPM;

        public DisplayNameComparator(PackageManager pm) {
            mPM = pm;
        }

        /**
         * This is an inner class because it reads the enclosing adapter's selectedApps. Example: a
         * selected "Zeta" against an unselected "Alpha" gives -1, so Zeta sorts first. Two
         * selected or two unselected apps fall through to the collator, which compares by the
         * default locale's rules.
         */
        public final int compare(ApplicationInfo aa, ApplicationInfo ab) {
            CharSequence  sa = mPM.getApplicationLabel(aa);
            if (TextUtils.isEmpty(sa)) {
                sa = aa.packageName;
            }
            CharSequence  sb = mPM.getApplicationLabel(ab);
            if (TextUtils.isEmpty(sb)) {
                sb = ab.packageName;
            }

            if (selectedApps.contains(aa.packageName) && !selectedApps.contains(ab.packageName)) {
                return -1;
            } else if (!selectedApps.contains(aa.packageName) && selectedApps.contains(ab.packageName)) {
                return 1;
            } else {
                return sCollator.compare(sa.toString(), sb.toString());
            }
        }
    }
}
