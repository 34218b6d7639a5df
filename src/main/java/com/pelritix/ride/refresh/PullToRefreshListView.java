/*
 * Supplies the ListView for PullToRefreshBase. It builds the list with a hidden status header and
 * shows that header only while a refresh from the top runs. It answers the readiness checks from
 * the positions and edges of the visible rows, and setAdapter and setOnItemClickListener forward
 * to the inner list.
 */
package com.pelritix.ride.refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelritix.ride.R;

/**
 * A ListView with pull-to-refresh. The list carries one non-selectable header row (the status
 * line), so item positions seen by listeners start at 1.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {

    /**
     * Assigned inside createRefreshableView during the superclass constructor. It must keep no
     * initializer, since one would run afterwards and reset it to null.
     */
    private TextView header;

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView listView = new ListView(context, attrs);
        // The list is built from this wrapper's attributes and so would take its android:id.
        // Clearing it leaves the id on the wrapper alone.
        listView.setId(View.NO_ID);
        listView.setVisibility(View.VISIBLE);
        header = new TextView(context);
        header.setGravity(Gravity.CENTER);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        header.setPadding(0, padding, 0, padding);
        header.setText(R.string.refresh_loading_label);
        header.setVisibility(View.GONE);
        listView.addHeaderView(header, null, false);
        return listView;
    }

    @Override
    protected void onRefreshingChanged(boolean refreshing, boolean fromStart) {
        // Refreshes from the bottom show no indicator.
        header.setVisibility(refreshing && fromStart ? View.VISIBLE : View.GONE);
    }

    @Override
    protected boolean isReadyForPullStart() {
        ListView listView = getRefreshableView();
        // An empty list counts as ready at both ends, so any long enough pull on it refreshes.
        if (listView.getChildCount() == 0) {
            return true;
        }
        // The header is position 0. This asks whether the first row is shown with its top at or
        // below the top padding.
        return listView.getFirstVisiblePosition() == 0
                && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        ListView listView = getRefreshableView();
        int count = listView.getChildCount();
        if (count == 0) {
            return true;
        }
        // getCount includes the header. The last row must be visible with its bottom inside the
        // bottom padding.
        return listView.getLastVisiblePosition() >= listView.getCount() - 1
                && listView.getChildAt(count - 1).getBottom() <= listView.getHeight() - listView.getPaddingBottom();
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }
}
