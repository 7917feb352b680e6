package com.alvonia.insight.rssapp.gui.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;
import com.alvonia.insight.rssapp.adapters.SpeedtestHistoryAdapter;
import com.alvonia.insight.rssapp.data.DatabaseHelper;
import com.alvonia.insight.rssapp.data.SpeedtestDbEntry;
import com.alvonia.insight.rssapp.gui.MainActivity;
import com.alvonia.insight.rssapp.util.ShareUtils;

import java.util.ArrayList;

public class HistoryFragment extends Fragment {

    /**
     * The fragment view
     */
    private View mView;

    /**
     * The speedtest list
     */
    private ArrayList<SpeedtestDbEntry> mSpeedtestList;

    /**
     * The speedtest history adapter which shows all measurements
     */
    private SpeedtestHistoryAdapter mSpeedtestHistoryAdapter;

    /**
     * The listview used to display the history entries
     */
    private AdapterView<ListAdapter> mListViewHistory;

    /**
     * The fragment used to load the map for history entries
     */
    private HistoryMapFragment mHistoryMapFragment;

    /**
     * The textview shown in case no measurement exists
     */
    private TextView mEmptyTextView;

    /**
     * The container for the list view
     */
    private LinearLayout mListContainerLinearLayout;

    /**
     * The on Header item click listener. Used to sort the history list on click
     */
    private OnHeaderItemClickListener mOnHeaderItemClickListener;

    /**
     * The current sort order
     */
    private SpeedtestHistoryAdapter.SortOrder mCurrentSortOrder = SpeedtestHistoryAdapter.SortOrder.DESC;

    /**
     * The current sort column
     */
    private SpeedtestHistoryAdapter.SortColumn mCurrentSortColumn = SpeedtestHistoryAdapter.SortColumn.TimeStamp;

    /**
     * The handler
     */
    Handler mHandler;

    //-------------------------------------------------------------------------------
    public HistoryFragment() {
        //Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view tree kept from an earlier call must be detached from its old parent first, or
        // attaching it to a new container throws because a view can have only one parent.
        if (mView != null) {
            ViewGroup parent = (ViewGroup) mView.getParent();
            if (parent != null) {
                parent.removeView(mView);
            }
        }
        // Each call normally inflates a fresh tree and replaces mView. If inflation
        // throws InflateException, the previous tree is kept and all the lookups below run against
        // it.
        try {
            mView = inflater.inflate(R.layout.fragment_speedtest_history, container,
                    false);
        } catch (InflateException e) {
            //The view is already there, just use the current mView
        }


        //The fragment has an action bar entry, enable it
        setHasOptionsMenu(true);

        //Find views and store them
        mListContainerLinearLayout = (LinearLayout) mView.findViewById(R.id.ll_speedtester_results);
        mEmptyTextView = (TextView) mView.findViewById(R.id.speedtester_results_overview_empty_textview);


        //Create and set header button clicklisteners
        mOnHeaderItemClickListener = new OnHeaderItemClickListener();
        // All five header layouts share one listener, which tells them apart by view id. Any id
        // missing from its switch falls into the default branch.
        LinearLayout button = (LinearLayout) mView.findViewById(R.id.speedtester_results_overview_layout_type);
        button.setOnClickListener(mOnHeaderItemClickListener);

        button = (LinearLayout) mView.findViewById(R.id.speedtester_results_overview_layout_date);
        button.setOnClickListener(mOnHeaderItemClickListener);

        button = (LinearLayout) mView.findViewById(R.id.speedtester_results_overview_layout_download);
        button.setOnClickListener(mOnHeaderItemClickListener);

        button = (LinearLayout) mView.findViewById(R.id.speedtester_results_overview_layout_upload);
        button.setOnClickListener(mOnHeaderItemClickListener);

        button = (LinearLayout) mView.findViewById(R.id.speedtester_results_overview_layout_ping);
        button.setOnClickListener(mOnHeaderItemClickListener);

        //Setup textviews
        TextView textViewType = (TextView) mView.findViewById(R.id.speedtester_results_tv_type);
        textViewType.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        TextView textViewDate = (TextView) mView.findViewById(R.id.speedtester_results_tv_date);
        textViewDate.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        TextView textViewDownload = (TextView) mView.findViewById(R.id.speedtester_results_tv_download);
        textViewDownload.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        TextView textViewUpload = (TextView) mView.findViewById(R.id.speedtester_results_tv_upload);
        textViewUpload.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        TextView textViewPing = (TextView) mView.findViewById(R.id.speedtester_results_tv_ping);
        textViewPing.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        TextView textViewMap = (TextView) mView.findViewById(R.id.tv_history_map);
        textViewMap.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        //Setup icons
        ImageView testImage = (ImageView) mView.findViewById(R.id.speedtester_results_iv_type);
        Drawable testImageDrawable = testImage.getDrawable();
        // SRC_IN keeps each icon's alpha shape and replaces its colors with the header color. The
        // same color is reused for every header icon below.
        int color = getResources().getColor(R.color.history_header_icons);
        testImageDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        testImage = (ImageView) mView.findViewById(R.id.speedtester_results_iv_date);
        testImageDrawable = testImage.getDrawable();
        testImageDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        testImage = (ImageView) mView.findViewById(R.id.speedtester_results_iv_download);
        testImageDrawable = testImage.getDrawable();
        testImageDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        testImage = (ImageView) mView.findViewById(R.id.speedtester_results_iv_upload);
        testImageDrawable = testImage.getDrawable();
        testImageDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);

        testImage = (ImageView) mView.findViewById(R.id.speedtester_results_iv_ping);
        testImageDrawable = testImage.getDrawable();
        testImageDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);


        //Add a button listener to the map button
        LinearLayout buttonHistoryMap = (LinearLayout) mView.findViewById(R.id.speedtester_results_overview_map_button);
        buttonHistoryMap.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The map fragment is created on the first click and reused afterwards, so later
                // clicks replace the content with the same instance.
                if (mHistoryMapFragment == null) {
                    mHistoryMapFragment = new HistoryMapFragment();
                }
                loadMap();
            }
        });

        //-----------------------------------------------HISTORY LIST--------------------------------------------------------------------------

        mListViewHistory = (ListView) mView.findViewById(R.id.speedmonitor_results_listView);

        mListViewHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                // A null entry means there is nothing to show, so no details fragment is opened.
                SpeedtestDbEntry entry = mSpeedtestHistoryAdapter.getItem(position);

                if (entry == null) {
                    return;
                }

                //Create an argument bundle
                Bundle bundle = new Bundle();

                //Add all values to the bundle for later use in the history details fragment
                bundle.putLong(HistoryDetailsFragment.KEY_ID, entry.id);
                bundle.putLong(HistoryDetailsFragment.KEY_TIME, entry.timestamp);
                bundle.putInt(HistoryDetailsFragment.KEY_DOWNLOAD, entry.download);
                bundle.putInt(HistoryDetailsFragment.KEY_UPLOAD, entry.upload);
                bundle.putInt(HistoryDetailsFragment.KEY_PING, entry.ping);
                bundle.putString(HistoryDetailsFragment.KEY_CONNECTIONTYPE, entry.connectionType);
                bundle.putString(HistoryDetailsFragment.KEY_OPERATOR, entry.operator);
                bundle.putString(HistoryDetailsFragment.KEY_RAT, entry.rat);
                bundle.putString(HistoryDetailsFragment.KEY_SSID, entry.wifiSSID);
                bundle.putDouble(HistoryDetailsFragment.KEY_LATITUDE, entry.latitude);
                bundle.putDouble(HistoryDetailsFragment.KEY_LONGITUDE, entry.longitude);

                //Create the fragment and add the given values
                HistoryDetailsFragment fragment = new HistoryDetailsFragment();
                fragment.setArguments(bundle);

                //Load the fragment
                FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                // The last two animations are used when the back stack is popped, so returning
                // slides the history back in from the left.
                fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
                fragmentTransaction.replace(R.id.content_frame, fragment);
                // Because of the back stack entry, Back returns to the history list instead of
                // leaving the activity.
                fragmentTransaction.addToBackStack(null);
                fragmentTransaction.commit();

                ((MainActivity) getActivity()).setCurrentId(-1);
            }
        });

        //Setup the long click listener, which is used in combination with a pop-up dialog
        mListViewHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long rowId) {
                // The position is used directly as an index into mSpeedtestList. The measurement
                // id is read now, so the delete dialog targets this exact row even though it runs
                // later.
                if (position != -1) {
                    askReallyClearThisSpeedTest(getActivity(), getResources().getString(R.string.confirmation),
                            getResources().getString(R.string.speedtester_results_delete_one_speedtest_confirmation), position,
                            mSpeedtestList.get(position).id);
                }
                // Returning true consumes the long press, so the normal item click that opens the
                // details is not fired as well.
                return true;
            }
        });

        //refresh to update the list
        refreshList();

        return mView;
    }

    /**
     * Called to load the history map, used to visualise measurements on a map
     */
    private void loadMap() {
        //Load the history map fragment
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right);
        // Same transition and back stack handling as opening a details entry, so Back from the map
        // returns here.
        fragmentTransaction.replace(R.id.content_frame, mHistoryMapFragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();

        //Reset the current navigation id of the main activity
        ((MainActivity) getActivity()).setCurrentId(-1);
    }

    /**
     * Called on long click of a history entry, shows a DB delete dialog to the user
     *
     * @param context   The context
     * @param title     The dialog title
     * @param text      The text which is to be displayed
     * @param location  The index of the entry in the list to be deleted
     * @param measureId The id of the measurement in the DB to be deleted
     */
    public void askReallyClearThisSpeedTest(Context context, String title, String text, final int location, final long measureId) {

        // The dialog cannot be dismissed by Back or an outside touch. Only the Cancel and OK
        // buttons close it.
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_history_item_delete);
        dialog.setCancelable(false);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        dialogTitle.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        dialogTitle.setText(title);

        TextView dialogText = (TextView) dialog.findViewById(R.id.textViewContent);
        dialogText.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        dialogText.setText(text);

        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        dialogButtonCancel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button dialogButtonOk = (Button) dialog.findViewById(R.id.buttonOk);
        dialogButtonOk.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        dialogButtonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog closes before the delete runs. Nothing below depends on it still
                // being shown.
                dialog.cancel();

                // An empty or missing list means there is nothing to delete, so the OK click then
                // does nothing but close the dialog.
                if (mSpeedtestList != null && mSpeedtestList.size() > 0) {

                    DatabaseHelper db = new DatabaseHelper(getActivity());

                    //delete
                    db.deleteFromSpeedtest(measureId);
                    // Removing by index shifts every later entry down by one. For example,
                    // deleting position 2 of 5 leaves 4 rows, and the old row 3 becomes row 2.
                    mSpeedtestList.remove(location);

                    //refresh views
                    if (mSpeedtestHistoryAdapter != null && mSpeedtestList.size() > 0) {
                        mSpeedtestHistoryAdapter.notifyDataSetChanged();
                    } else {
                        refreshList();
                    }

                    Toast.makeText(
                            getActivity(),
                            getResources().getString(R.string.speedtester_results_one_speedtest_deleted),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });

        dialog.show();
    }

    /**
     * Refresh the list
     */
    private void refreshList() {

        //fetch from db
        DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
        // Each refresh replaces mSpeedtestList with a new list read from the database and builds a
        // new adapter around it. References to the old list or adapter no longer match what is
        // shown.
        mSpeedtestList = dbHelper.readSpeedtestResults();

        //create the adapter and set in the view
        mSpeedtestHistoryAdapter = new SpeedtestHistoryAdapter(getActivity(), mSpeedtestList);
        mListViewHistory.setAdapter(mSpeedtestHistoryAdapter);

        // Exactly one of the empty message and the list container is visible at a time.
        if (mSpeedtestList.size() == 0) {
            mEmptyTextView.setVisibility(View.VISIBLE);
            mListContainerLinearLayout.setVisibility(View.GONE);
        } else {
            mEmptyTextView.setVisibility(View.GONE);
            mListContainerLinearLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_main, menu);
        // The menu items are inflated before the superclass call, so they are in the menu when the
        // superclass handles it.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.itemExportSpeedtests) {
            // Export is offered only when there is at least one measurement. Otherwise a toast
            // explains that exporting is not possible.
            if (mSpeedtestList.size() > 0) {
                showExportSpeedtestDialog();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.export_not_possible), Toast.LENGTH_SHORT).show();
            }
            ((MainActivity) getActivity()).closeDrawer();
            // Returning true marks the export item as handled, so no other handler processes it.
            return true;

        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The header listener class. Used to sort the speedtest list on click
     */
    private class OnHeaderItemClickListener implements View.OnClickListener {

        /**
         * Clicking the column that is already active flips the order. Clicking a new column
         * switches to it and keeps the current order. For example, starting from TimeStamp DESC,
         * clicking date gives TimeStamp ASC, and then clicking download gives Downlink ASC.
         */
        @Override
        public void onClick(View view) {
            //Get the view id
            int viewId = view.getId();

            //True, if the column has changed (or the view is unknown); the order is only reversed otherwise
            boolean columnChanged = false;

            //Decide which column to sort by
            switch (viewId) {
                case R.id.speedtester_results_overview_layout_type:
                    //If the column changed, store the new column and set the flag to true
                    if (mCurrentSortColumn != SpeedtestHistoryAdapter.SortColumn.ConnectionType) {
                        mCurrentSortColumn = SpeedtestHistoryAdapter.SortColumn.ConnectionType;
                        columnChanged = true;
                    }
                    break;

                case R.id.speedtester_results_overview_layout_date:
                    //If the column changed, store the new column and set the flag to true
                    if (mCurrentSortColumn != SpeedtestHistoryAdapter.SortColumn.TimeStamp) {
                        mCurrentSortColumn = SpeedtestHistoryAdapter.SortColumn.TimeStamp;
                        columnChanged = true;
                    }
                    break;

                case R.id.speedtester_results_overview_layout_download:
                    //If the column changed, store the new column and set the flag to true
                    if (mCurrentSortColumn != SpeedtestHistoryAdapter.SortColumn.Downlink) {
                        mCurrentSortColumn = SpeedtestHistoryAdapter.SortColumn.Downlink;
                        columnChanged = true;
                    }
                    break;

                case R.id.speedtester_results_overview_layout_upload:
                    //If the column changed, store the new column and set the flag to true
                    if (mCurrentSortColumn != SpeedtestHistoryAdapter.SortColumn.Uplink) {
                        mCurrentSortColumn = SpeedtestHistoryAdapter.SortColumn.Uplink;
                        columnChanged = true;
                    }
                    break;

                case R.id.speedtester_results_overview_layout_ping:
                    //If the column changed, store the new column and set the flag to true
                    if (mCurrentSortColumn != SpeedtestHistoryAdapter.SortColumn.Ping) {
                        mCurrentSortColumn = SpeedtestHistoryAdapter.SortColumn.Ping;
                        columnChanged = true;
                    }
                    break;

                default:
                    //Unknown view, keep the current order
                    columnChanged = true;
                    break;
            }

            //If the column did not change, reverse order
            if (!columnChanged) {
                // This flip runs only on a repeated click of the active column. It alternates
                // between ASC and DESC.
                if (mCurrentSortOrder == SpeedtestHistoryAdapter.SortOrder.ASC)
                    mCurrentSortOrder = SpeedtestHistoryAdapter.SortOrder.DESC;
                else
                    mCurrentSortOrder = SpeedtestHistoryAdapter.SortOrder.ASC;
            }


            //Sort the list shown by the adapter
            mSpeedtestHistoryAdapter.sort(mCurrentSortColumn, mCurrentSortOrder);
        }
    }

    /**
     * Shows the dialog with the option to export all speedtests
     */
    private void showExportSpeedtestDialog() {
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_message);

        TextView dialogTitle = (TextView) dialog.findViewById(R.id.textViewTitle);
        dialogTitle.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        dialogTitle.setText(R.string.speedtest_share_my_speedtest);

        TextView dialogText = (TextView) dialog.findViewById(R.id.textViewContent);
        dialogText.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        dialogText.setText(R.string.speedtest_share_export_desc);

        Button dialogButtonCancel = (Button) dialog.findViewById(R.id.buttonCancel);
        dialogButtonCancel.setText(R.string.generic_cancel);
        dialogButtonCancel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        dialogButtonCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        Button dialogButtonOk = (Button) dialog.findViewById(R.id.buttonOk);
        dialogButtonOk.setText(R.string.generic_continue);
        dialogButtonOk.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        dialogButtonOk.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is closed first, then the export of all measurements starts from the
                // activity.
                dialog.cancel();

                ShareUtils.exportAllSpeedtests(getActivity());
            }
        });

        dialog.show();
    }
}
