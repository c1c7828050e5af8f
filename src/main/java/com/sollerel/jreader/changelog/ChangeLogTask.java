/*
 * Decides off the UI thread whether to show the changelog dialog, then shows it on the UI thread.
 * The constructor reads the installed version code. doInBackground sends install or upgrade
 * analytics, parses R.xml.changelog, and prepares an AlertDialog.Builder when the dialog should
 * appear, returning true. onPostExecute then builds the dialog, adds a header and a per-version
 * list to it, and shows it. The changeLog and alertBuilder fields carry these results from the
 * background step to the UI step. The last version handled is stored in shared preferences under
 * prefs_changelog_dialog_last_version, written when either button is pressed or when an unforced
 * run skips the dialog.
 */
package com.sollerel.jreader.changelog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.sollerel.jreader.R;
import com.sollerel.jreader.ResourceLoader;
import com.sollerel.jreader.api.AnalyticsHelper;
import com.sollerel.jreader.api.AndroidHelper;
import com.sollerel.jreader.preferences.PrefsHelper;
import com.sollerel.jreader.share.RateAppIntent;
import com.sollerel.jreader.sync.account.JRAccountHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChangeLogTask extends AsyncTask<Void, Void, Boolean> {

    private final transient Activity activity;
    private transient AlertDialog.Builder alertBuilder;
    private transient AlertDialog alertDialog;
    /**
     * When true, the account and version checks are bypassed, analytics are skipped, and no
     * version is saved unless a button is pressed.
     */
    private final transient boolean forceShow;
    /**
     * Stays 0 if the package lookup in the constructor fails.
     */
    private transient int installedVersion;
    private ChangeLog changeLog;

    public ChangeLogTask(Activity activity, boolean forceShow) {
        super();
        this.activity = activity;
        this.forceShow = forceShow;
        try {
            installedVersion = AndroidHelper.getAppVersionCode(activity);
        } catch (PackageManager.NameNotFoundException e) {
            // Only logged; installedVersion keeps its default of 0.
            Log.e(getClass().getSimpleName(), "Exception occurred while getting application info");
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        boolean ret = false;

        // Analytics: a missing saved-version key counts as a fresh install, and a stored version
        // below installedVersion counts as an upgrade. Neither is sent on forced runs.
        if (activity!=null) {
            // Track analytics 
            if (!forceShow && !PrefsHelper.shPrefs.contains(activity.getString(R.string.prefs_changelog_dialog_last_version))) {
                AnalyticsHelper.INSTANCE.gaTrackEventAppInstall();
            } else if (!forceShow && PrefsHelper.CHANGELOG_LAST_VER < installedVersion) {
                AnalyticsHelper.INSTANCE.gaTrackEventAppUpgrade();
            }

            // Don't show if no accounts created
            if (forceShow || JRAccountHelper.accountsExist
                    && PrefsHelper.CHANGELOG_LAST_VER < installedVersion) {

                // Reached when forceShow is set, or when accounts exist and the stored version is
                // below the installed one; && binds before ||, so forceShow alone is enough.
                changeLog = ChangeLog.getCahngeLog(activity, R.xml.changelog);

                // Unforced, the dialog appears only when the top buildcode in the XML equals the
                // installed version. Example: installed 42 with a top entry of 41 goes to the else
                // branch and saves 42 silently.
                if (forceShow || (changeLog.getMaxVersionCode()==installedVersion)) {
                    alertBuilder = new AlertDialog.Builder(activity);
                    // Not cancelable, so the dialog is closed through a button, and each button
                    // saves the version.
                    alertBuilder.setCancelable(false);
                    alertBuilder.setTitle(R.string.dlg_changelog_title);

                    alertBuilder.setNeutralButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Saving installedVersion makes the next launch's comparison
                                    // fail, so the dialog does not return until the next upgrade.
                                    PrefsHelper.shPrefs.edit().putInt(activity.getString(R.string.prefs_changelog_dialog_last_version), installedVersion).commit();
                                }
                            }
                    );

                    alertBuilder.setPositiveButton(R.string.dlg_changelog_button_rate,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the rating flow and also records the version, like the
                                    // neutral button.
                                    new RateAppIntent(activity).rate();
                                    PrefsHelper.shPrefs.edit().putInt(activity.getString(R.string.prefs_changelog_dialog_last_version), installedVersion).commit();
                                }
                            }
                    );
                    // Tells onPostExecute that alertBuilder and changeLog are ready.
                    ret = true;
                } else {
                    //Save new version
                    if (!forceShow) {
                        // Saved so that an upgrade without a matching changelog entry does not
                        // re-parse the XML on every launch.
                        PrefsHelper.shPrefs.edit().putInt(activity.getString(R.string.prefs_changelog_dialog_last_version), installedVersion).commit();
                    }
                }
            }
        }
        return Boolean.valueOf(ret);
    }

    @Override
    protected void onPostExecute(Boolean result) {

        // Skips showing the dialog when nothing was prepared or the activity is already closing.
        if (result.booleanValue() &&
                activity!=null && !activity.isFinishing()) {
            // Created once from the builder made in doInBackground and reused if it already
            // exists.
            if (alertDialog == null) {
                alertDialog = alertBuilder.create();
            }

            // Add the changelog list to the dialog
            ListView myList = new ListView(alertDialog.getContext());

            TextView headerView = new TextView(alertDialog.getContext());
            int padding_medium = alertDialog.getContext().getResources().getDimensionPixelSize(R.dimen.padding_medium);
            int padding_large = alertDialog.getContext().getResources().getDimensionPixelSize(R.dimen.padding_large);
            headerView.setPadding(padding_large, padding_medium, padding_large, padding_medium);
            headerView.setText("Have suggestions or want to report bugs? Please use the built-in Feedback option (check the menu). Thank you!");
            // The header takes the list's first position, and the adapter's versions follow it in
            // XML order.
            myList.addHeaderView(headerView);

            ChangeLogAdapter myAdapter = new ChangeLogAdapter(alertDialog.getContext(),
                    R.layout.dlg_changelog_list_item, changeLog.getVersionsList());
            myList.setAdapter(myAdapter);

            alertDialog.setView(myList);
            alertDialog.show();
        }
    }

    /**
     * Each row shows one ChangelogVersion: its name, its formatted date, and one inflated child
     * view per log item placed in the row's LinearLayout.
     */
    private class ChangeLogAdapter extends ArrayAdapter<ChangelogVersion> {

        private final transient LayoutInflater inflater;
        private DateFormat dateFormat;

        public ChangeLogAdapter(Context context, int textViewResourceId, List<ChangelogVersion> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
            // The device's locale date format, used to display the parsed yyyyMMdd dates.
            dateFormat = android.text.format.DateFormat.getDateFormat(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // reuse views
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.dlg_changelog_list_item, parent, false);

                ViewHolder viewHolder = new ViewHolder();
                viewHolder.versionText = (TextView) rowView.findViewById(R.id.dlg_changelog_list_item_textView_version);
                viewHolder.dateText = (TextView) rowView.findViewById(R.id.dlg_changelog_list_item_textView_date);
                viewHolder.rootLayout = (LinearLayout) rowView.findViewById(R.id.dlg_changelog_list_item_linearLayout);

                // The holder caches the three view lookups, so recycled rows skip findViewById.
                rowView.setTag(viewHolder);
            }

            // fill data
            ViewHolder holder = (ViewHolder) rowView.getTag();

            // Shows the localized "version" label, a space, then the build name.
            holder.versionText.setText(getContext().getString(R.string.dlg_changelog_version) + " " + getItem(position).getBuildName());
            // Dates in the XML are expected as yyyyMMdd, e.g. 20140131; on ParseException the date
            // view is emptied.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.US);
            try {
                Date date = sdf.parse(getItem(position).getDate());
                // Re-formats the parsed date in the device's own style.
                holder.dateText.setText(dateFormat.format(date));
            } catch (ParseException e) {
                holder.dateText.setText("");
                Log.i("ChangeLogTask", e.getMessage());
            }

            // Recycled rows still hold the previous version's items; without clearing them, the
            // items would pile up.
            holder.rootLayout.removeAllViews();
            for (ChangeLogItem changeLogItem : getItem(position).getItemsList()) {
                // Inflated with attachToRoot false and then added explicitly below.
                View view = inflater.inflate(R.layout.dlg_changelog_list_item_logitem, holder.rootLayout, false);
                ImageView iconImage = (ImageView) view.findViewById(R.id.dlg_changelog_list_item_imageView_icon);
                TextView logText = (TextView) view.findViewById(R.id.dlg_changelog_list_item_textView_log);

                logText.setText(changeLogItem.getValue());

                // The type is matched case-sensitively against four values. Any other type keeps
                // the icon from the item layout. A missing type would make getType return null
                // here.
                if (changeLogItem.getType().equals("new")) {
                    iconImage.setImageResource(ResourceLoader.icIdChangelogNew);
                } else if (changeLogItem.getType().equals("mod")) {
                    iconImage.setImageResource(ResourceLoader.icIdChangelogMod);
                } else if (changeLogItem.getType().equals("fix")) {
                    iconImage.setImageResource(ResourceLoader.icIdChangelogFix);
                } else if (changeLogItem.getType().equals("note")) {
                    iconImage.setImageResource(ResourceLoader.icIdChangelogNote);
                }
                holder.rootLayout.addView(view);
            }


            return rowView;
        }
    }

    /**
     * Holds a row's view references, stored as the row's tag.
     */
    static class ViewHolder {
        public TextView versionText;
        public TextView dateText;
        public LinearLayout rootLayout;
    }
}
