/*
 * Drives the trip history screen against rides seeded into server.state, covering paging and
 * pull-to-refresh, the group-ride summary, and the trip detail with its malfunction report. It
 * also checks how failed requests and an empty history end the loading spinner. Each test signs
 * in, seeds rides with the ride helper, then opens the screen with fixed current coordinates that
 * must be handed on to the feedback screen. Row counts include one row that is not a ride: the
 * newest ride is read at position 1, and N loaded rides show as N + 1 rows.
 */
package com.pelritix.ride.personal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.RideSummaryActivity;
import com.pelritix.ride.personal.activity.FeedbackActivity;
import com.pelritix.ride.personal.activity.MyTripActivity;
import com.pelritix.ride.personal.activity.MyTripDetailActivity;
import com.pelritix.ride.personal.bean.HistoryBean;
import com.pelritix.ride.refresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;


import backend.State;

public class MyTripActivityTest extends AppTestBase {

    /**
     * Adds a finished, paid ride with distance 1500 and fare 3.5 to server.state and returns it.
     * The id is 900 plus the number of rides already stored, so the first seeded ride gets 900 and
     * the twelfth gets 911. Times are in seconds: minutesAgo 60 puts the end 3600 seconds before
     * now, and the start 600 seconds before the end.
     */
    private State.Ride ride(State.User u, int minutesAgo, String rideUser) {
        State.Ride r = new State.Ride();
        r.id = 900 + server.state.rides.size();
        r.uId = u.uId;
        r.bike = server.state.bike("SC00001001");
        r.status = "2";
        r.endTime = server.state.now() - minutesAgo * 60L;
        r.startTime = r.date = r.endTime - 600;
        r.startLat = 50.0632;
        r.startLng = 19.9405;
        r.lat = 50.0617;
        r.lng = 19.9373;
        r.distance = 1500;
        r.fare = 3.5;
        r.paid = true;
        r.rideUser = rideUser;
        server.state.rides.add(r);
        return r;
    }

    /**
     * The curLat and curLng extras are strings; the detail test expects the same "50.0614" to
     * reach the feedback screen unchanged.
     */
    private MyTripActivity open() {
        Intent intent = new Intent(app, MyTripActivity.class);
        intent.putExtra("curLat", "50.0614");
        intent.putExtra("curLng", "19.9383");
        return Robolectric.buildActivity(MyTripActivity.class, intent).setup().get();
    }

    @Test
    public void tripsShowTotalsPagesAndRefresh() {
        State.User u = signIn("600200300");
        // Counting down from 11 stores the oldest ride first (660 minutes ago) and the newest last
        // (60 minutes ago), with ids 900 to 910.
        for (int i = 11; i >= 1; i--) ride(u, i * 60, "");
        MyTripActivity trips = open();
        PullToRefreshListView view = trips.findViewById(R.id.my_trip_list);
        ListView list = view.getRefreshableView();
        waitFor(() -> list.getCount() == 11);
        // 16.5 is the sum of 11 rides of 1500 each, 16500, divided by 1000.
        waitFor(() -> "16.5".equals(text(trips, R.id.total_miles)));
        ride(u, 1, "");
        pull(view, true);
        // The refresh must put the just-added ride, id 911, first among the rides while the count
        // stays 11, so a refresh reloads only a first page of 10 rides.
        waitFor(() -> "911".equals(((HistoryBean) list.getItemAtPosition(1)).getId()));
        assertEquals(11, list.getCount());
        // Scrolling to the last row and draining the main looper puts the list at its end before
        // the load-more pull.
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        pull(view, false);
        // The second page adds the remaining 2 of 12 rides, giving 13 rows; a further pull finds
        // nothing more and the count stays 13.
        waitFor(() -> list.getCount() == 13);
        pull(view, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(13, list.getCount());
    }

    @Test
    public void groupRideOpensSummaryAndRowOpensDetail() {
        State.User u = signIn("600200301");
        ride(u, 30, "");
        State.Ride host = ride(u, 10, "");
        // The third ride gets a non-empty rideUser and a hostId pointing at the second ride.
        ride(u, 10, "Tom").hostId = host.id;
        MyTripActivity trips = open();
        ListView list = ((PullToRefreshListView) trips.findViewById(R.id.my_trip_list)).getRefreshableView();
        // Three rides yield only 3 rows, one of them the non-ride row, so the ride with a hostId
        // is not listed on its own. The child count check waits until rows are laid out so
        // getChildAt returns a view.
        waitFor(() -> list.getCount() == 3 && list.getChildCount() > 1);
        list.getChildAt(1).findViewById(R.id.trip_history_details_text).performClick();
        waitFor(() -> shadowOf(trips).peekNextStartedActivity() != null);
        Intent summary = shadowOf(trips).getNextStartedActivity();
        assertEquals(RideSummaryActivity.class.getName(), summary.getComponent().getClassName());
        // Type 3, and a summary of 2 rides at 3.5 each totalling 7.00 PLN, show that the row's
        // details link opens the host ride together with the ride tied to it.
        assertEquals(3, summary.getIntExtra("type", 0));
        RideSummaryActivity group = Robolectric.buildActivity(RideSummaryActivity.class, summary).setup().get();
        assertEquals(2, ((ListView) group.findViewById(R.id.ride_summary_list)).getCount());
        assertEquals("7.00 PLN", text(group, R.id.ride_summary_total_fare));

        // Position 2 is a ride row. Its detail shows the 1500 distance as 1.5, and the map image
        // is set later, hence the wait.
        list.performItemClick(null, 2, 2);
        Intent detailIntent = shadowOf(trips).getNextStartedActivity();
        assertEquals(MyTripDetailActivity.class.getName(), detailIntent.getComponent().getClassName());
        MyTripDetailActivity detail = Robolectric.buildActivity(MyTripDetailActivity.class, detailIntent).setup().get();
        assertTrue(text(detail, R.id.trip_detail_distance).startsWith("1.5"));
        waitFor(() -> ((ImageView) detail.findViewById(R.id.map_detail_view)).getDrawable() != null);
        detail.findViewById(R.id.malfunction_btn).performClick();
        // The report intent carries the ride's bike number and the curLat extra first given to the
        // trip list.
        Intent report = shadowOf(detail).getNextStartedActivity();
        assertEquals(FeedbackActivity.class.getName(), report.getComponent().getClassName());
        assertEquals("SC00001001", report.getStringExtra("bikeNumber"));
        assertEquals("50.0614", report.getStringExtra("curLat"));
    }

    @Test
    public void httpErrorsAndEmptyPagesEndTheLoad() {
        State.User u = signIn("600200302");
        for (int i = 11; i >= 1; i--) ride(u, i * 60, "");
        // With these two request codes failing, opening the screen shows two toasts, the latest
        // being base_service_error.
        server.failing.add("20001");
        server.failing.add("30023");
        MyTripActivity trips = open();
        waitFor(() -> ShadowToast.shownToastCount() == 2);
        assertEquals(app.getString(R.string.base_service_error), ShadowToast.getTextOfLatestToast());
        server.failing.clear();
        PullToRefreshListView view = trips.findViewById(R.id.my_trip_list);
        ListView list = view.getRefreshableView();
        pull(view, true);
        waitFor(() -> list.getCount() == 11);
        // Failing only this code makes the load-more pull fail with a third toast. After clearing
        // it, the same pull loads the eleventh ride, giving 12 rows.
        server.failing.add("30023");
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        pull(view, false);
        waitFor(() -> ShadowToast.shownToastCount() == 3);
        server.failing.clear();
        pull(view, false);
        waitFor(() -> list.getCount() == 12);

        // With no rides left, twenty upward scrolls bring the list back to its top so the pull
        // counts as a refresh. The spinner runs while the request is out, and the empty result
        // hides the whole list view and stops the spinner.
        server.state.rides.clear();
        for (int i = 0; i < 20; i++) list.scrollListBy(-200);
        pull(view, true);
        assertTrue(spinning(list));
        waitFor(() -> view.getVisibility() == View.GONE);
        assertFalse(spinning(list));
    }
}
