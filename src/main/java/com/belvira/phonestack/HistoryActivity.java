/*
 * Shows the current user's history records one calendar month at a time, within a window of
 * LOOKUP_PERIOD_MONTH months that ends with the current month. onCreate fixes that window and the
 * month to show, all in a GMT+09:00 calendar, then draws the header and requests that month. Each
 * press of previous or next moves mLookupDate by one month, empties the list, redraws the labels
 * and requests the new month. The server callback fills HistoryListAdapter, whose rows show start
 * time, duration, participant count and a win or lose label.
 */
package com.belvira.phonestack;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belvira.commonlib.advancedui.AdvancedActionBarActivity;
import com.belvira.commonlib.advancedui.AdvancedArrayAdapter;
import com.belvira.commonlib.util.FinishCallback;
import com.belvira.commonlib.util.ViewHolder;
import com.belvira.phonestack.io.HistoryInfoRequest;
import com.belvira.phonestack.model.HistoryInfo;
import com.belvira.phonestack.util.AccountUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HistoryActivity extends AdvancedActionBarActivity implements View.OnClickListener {

    /**
     * Number of reachable months, counting the current one; with 3 the window reaches back two
     * months.
     */
    private static final int LOOKUP_PERIOD_MONTH = 3;

    private TextView mTvCurrentMonth;
    private Button mBtnPrevious;
    private Button mBtnNext;
    private ListView mHistoryListView;

    private HistoryListAdapter mHistoryListAdapter;

    /**
     * The month on screen, kept on day 1 so it can be compared directly with the two period
     * bounds.
     */
    private Calendar mLookupDate;
    private Calendar mPeriodStart;
    private Calendar mPeriodEnd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_history);

        // All month arithmetic, and the year and month sent to the server, use this fixed
        // GMT+09:00 calendar rather than the device zone.
        mLookupDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+0900"), Locale.US);
        // first day of month, so that moving between months never clamps the day
        mLookupDate.set(Calendar.DAY_OF_MONTH, 1);

        // Both bounds are clones of mLookupDate, so they share its zone, day and time of day and
        // differ only in month; for a lookup date of May 1 the window runs from March 1 to May 1.
        mPeriodStart = (Calendar) mLookupDate.clone();
        mPeriodStart.add(Calendar.MONTH, -(LOOKUP_PERIOD_MONTH - 1));
        mPeriodEnd = (Calendar) mLookupDate.clone();

        mTvCurrentMonth = (TextView) findViewById(R.id.tv_current_month);
        mBtnPrevious = (Button) findViewById(R.id.btn_previous);
        mBtnNext = (Button) findViewById(R.id.btn_next);
        mBtnPrevious.setOnClickListener(this);
        mBtnNext.setOnClickListener(this);

        mHistoryListAdapter = new HistoryListAdapter(this);
        mHistoryListView = (ListView) findViewById(R.id.lv_history);
        mHistoryListView.setAdapter(mHistoryListAdapter);

        updateCurrentMonth();
        requestMonthlyHistory();
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.btn_previous:
                changeMonth(-1);
                break;
            case R.id.btn_next:
                changeMonth(+1);
                break;
        }
    }

    private void changeMonth(int deltaMonth) {
        // Only the buttons hidden at the window edges in updateCurrentMonth keep the month inside
        // the period; this method itself does not check the bounds.
        mLookupDate.add(Calendar.MONTH, deltaMonth);

        // clear list
        mHistoryListAdapter.clear();

        updateCurrentMonth();
        requestMonthlyHistory();
    }

    private void updateCurrentMonth() {
        SimpleDateFormat sdfCurrent = new SimpleDateFormat("MMMM yyyy", Locale.US);
        SimpleDateFormat sdfPrevNext = new SimpleDateFormat("MMM", Locale.US);
        sdfCurrent.setTimeZone(TimeZone.getTimeZone("GMT+0900"));
        sdfPrevNext.setTimeZone(TimeZone.getTimeZone("GMT+0900"));

        // current month, previous month, next month
        mTvCurrentMonth.setText(sdfCurrent.format(mLookupDate.getTime()));

        // The neighbouring months come from clones so that mLookupDate is not moved; from May the
        // buttons read "Apr" and "Jun".
        Calendar previousMonth = (Calendar) mLookupDate.clone();
        Calendar nextMonth = (Calendar) mLookupDate.clone();
        previousMonth.add(Calendar.MONTH, -1);
        nextMonth.add(Calendar.MONTH, +1);

        mBtnPrevious.setText(sdfPrevNext.format(previousMonth.getTime()));
        mBtnNext.setText(sdfPrevNext.format(nextMonth.getTime()));

        // compareTo compares exact instants, which match only because all three calendars come
        // from one clone with identical time fields; reaching the start hides the previous button
        // and reaching the end hides the next one.
        if (mLookupDate.compareTo(mPeriodStart) == 0) {
            mBtnPrevious.setVisibility(View.INVISIBLE);
        } else {
            mBtnPrevious.setVisibility(View.VISIBLE);

            if (mLookupDate.compareTo(mPeriodEnd) == 0) {
                mBtnNext.setVisibility(View.INVISIBLE);
            } else {
                mBtnNext.setVisibility(View.VISIBLE);
            }
        }
    }

    private void requestMonthlyHistory() {
        int year = mLookupDate.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so March (2) is sent as 3.
        int month = mLookupDate.get(Calendar.MONTH) + 1;

        HistoryInfoRequest.newMonthlyHistoryRequest(this, AccountUtil.getCurrentUser(this).googleId,
                year, month, new FinishCallback<ArrayList<HistoryInfo>>() {
            @Override
            public void onSuccess(ArrayList<HistoryInfo> result) {
                mHistoryListAdapter.setData(result);

                // The empty view is attached only when a month comes back empty; from then on
                // ListView shows it whenever the adapter has no rows.
                if (result.size() == 0) {
                    // empty view
                    mHistoryListView.setEmptyView(findViewById(R.id.tv_no_data));
                }
            }

            @Override
            public void onError(ErrorReason reason) {
                // On failure the list stays empty, since changeMonth already cleared it before the
                // request.
                showNetworkErrorToast();
            }
        }).execute();
    }

    private class HistoryListAdapter extends AdvancedArrayAdapter<HistoryInfo> {
        private SimpleDateFormat mSdfDate;

        public HistoryListAdapter(Context context) {
            super(context);
            // No time zone is set here, so start dates are formatted in the device's default zone,
            // unlike the GMT+09:00 month header.
            mSdfDate = new SimpleDateFormat("MM/dd HH:mm", Locale.US);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled row views are reused, and a row is inflated only when the list offers none.
            View view = convertView;
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.list_item_history, parent, false);
            }

            HistoryInfo historyInfo = getItem(position);
            TextView tvStartDate = ViewHolder.get(view, R.id.tv_start_date);
            TextView tvElapsedTime = ViewHolder.get(view, R.id.tv_elapsed_time);
            TextView tvParticipantCount = ViewHolder.get(view, R.id.tv_participant_count);
            TextView tvResult = ViewHolder.get(view, R.id.tv_result);

            tvStartDate.setText(mSdfDate.format(new Date(historyInfo.startDate)));

            // elapsedTime is in milliseconds and hours are not wrapped at 24: 3,725,000 ms gives 1
            // h, 2 min and 5 s and prints "01:02:05".
            int elapsedHour = (int)(historyInfo.elapsedTime / 1000 / 60 / 60);
            int elapsedMin = (int)(historyInfo.elapsedTime / 1000 / 60) % 60;
            int elapsedSec = (int)(historyInfo.elapsedTime / 1000) % 60;
            String elapsedTime = String.format(Locale.US, "%02d:%02d:%02d",
                    elapsedHour, elapsedMin, elapsedSec);
            tvElapsedTime.setText(elapsedTime);
            tvParticipantCount.setText(String.valueOf(historyInfo.participantCount));

            // Both branches set the text colour because a recycled row would otherwise keep the
            // colour of the record it showed before.
            if (historyInfo.isWinner) {
                tvResult.setText(R.string.label_win);
                tvResult.setTextColor(getResources().getColor(R.color.primary));
            } else {
                tvResult.setText(R.string.label_lose);
                tvResult.setTextColor(getResources().getColor(R.color.dark_gray));
            }

            return view;
        }
    }
}
