/*
 * Checks the inbox against the fake server. It covers the map's unread badge, pages of ten rows,
 * marking messages read, collecting and deleting a message, and how failed or empty pages end a
 * refresh. rows() counts adapter items minus list header views. row() lays out the ListView so the
 * child at a given adapter position can be clicked. Adding request codes to server.failing makes
 * those calls fail.
 */
package com.pelritix.ride.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelritix.ride.R;
import com.pelritix.ride.map.activity.InboxActivity;
import com.pelritix.ride.map.activity.MainActivity;
import com.pelritix.ride.refresh.PullToRefreshListView;
import com.pelritix.ride.utils.CommonUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.stream.Collectors;

import backend.State;

public class InboxTest extends MapTestBase {

    @Test
    public void badgeOpensTheInboxWhichPagesByTen() {
        signIn("600100600");
        MainActivity activity = startMap();
        TextView badge = activity.findViewById(R.id.main_message_text);
        waitFor(() -> badge.getVisibility() == View.VISIBLE);
        // The badge shows twelve, the same number of rows the inbox reaches once both pages are
        // loaded.
        assertEquals("12", badge.getText().toString());

        activity.findViewById(R.id.main_info_layout).performClick();
        // Clicking the info layout hides the badge at once, before the inbox is even built.
        assertEquals(View.GONE, badge.getVisibility());
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(InboxActivity.class.getName(), intent.getComponent().getClassName());
        InboxActivity inbox = Robolectric.buildActivity(InboxActivity.class, intent).setup().get();
        PullToRefreshListView list = inbox.findViewById(R.id.inbox_list);
        waitFor(() -> rows(list) == 10);
        // The inbox's and the map's receivers take broadcasts only from senders holding the app's own permission.
        assertEquals(Arrays.asList(CommonUtils.APP_BROADCAST_PERMISSION, CommonUtils.APP_BROADCAST_PERMISSION),
                shadowOf(app).getRegisteredReceivers().stream()
                        .filter(w -> w.intentFilter.hasAction(InboxActivity.DELETE_INBOX) || w.intentFilter.hasAction("unlocking_success"))
                        .map(w -> w.broadcastPermission).collect(Collectors.toList()));

        // Pulling up asks for the next page: ten rows plus the remaining two makes twelve. After
        // that, every message on the server is marked read.
        inbox.onPullUpToRefresh(list);
        waitFor(() -> rows(list) == 12);
        assertTrue(server.state.messages.stream().allMatch(m -> m.read));

        // Pulling down reloads from the first page, so the list drops back to ten rows.
        inbox.onPullDownToRefresh(list);
        waitFor(() -> rows(list) == 10);
    }

    @Test
    public void collectAndDeleteAMessage() {
        State.User user = signIn("600100601");
        InboxActivity inbox = Robolectric.setupActivity(InboxActivity.class);
        PullToRefreshListView list = inbox.findViewById(R.id.inbox_list);
        waitFor(() -> rows(list) == 10);
        State.Message newest = server.state.messages.get(server.state.messages.size() - 1);
        // Position 1 is the first data row because position 0 is the list header. The newest
        // server message, the last in the list, is shown first.
        assertEquals(newest.title, ((TextView) row(list, 1).findViewById(R.id.inbox_title_text)).getText().toString());

        list.getRefreshableView().performItemClick(row(list, 1), 1, 0);
        row(list, 1).findViewById(R.id.inbox_collect_image).performClick();
        // Collecting sets the server message's status to "1", and the row's collect icon then
        // becomes visible.
        waitFor(() -> "1".equals(newest.status));
        waitFor(() -> row(list, 1).findViewById(R.id.inbox_collect_image).getVisibility() == View.VISIBLE);

        row(list, 1).findViewById(R.id.inbox_delete_image).performClick();
        // Deleting removes the row, from ten to nine. The server message is flagged deleted and
        // still belongs to the signed-in user.
        waitFor(() -> rows(list) == 9);
        assertTrue(newest.deleted);
        assertEquals(user.uId, newest.uId);
    }

    @Test
    public void emptyNextPageStopsLoadingMore() {
        signIn("600100602");
        // With two of the twelve messages deleted, only ten remain, so the next page comes back
        // empty.
        server.state.messages.get(0).deleted = true;
        server.state.messages.get(1).deleted = true;
        InboxActivity inbox = Robolectric.setupActivity(InboxActivity.class);
        PullToRefreshListView list = inbox.findViewById(R.id.inbox_list);
        waitFor(() -> rows(list) == 10);
        inbox.onPullUpToRefresh(list);
        // The row count cannot show that the empty page has finished loading, so the test waits
        // for the loading dialog to close.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(10, rows(list));

        // Restoring one message and pulling up again yields an eleventh row, so an empty page does
        // not stop later pull-ups from loading.
        server.state.messages.get(0).deleted = false;
        inbox.onPullUpToRefresh(list);
        waitFor(() -> rows(list) == 11);
    }

    @Test
    public void failedOrEmptyPagesEndTheRefresh() {
        signIn("600100603");
        InboxActivity inbox = Robolectric.setupActivity(InboxActivity.class);
        PullToRefreshListView list = inbox.findViewById(R.id.inbox_list);
        waitFor(() -> rows(list) == 10);
        // The pull header is read through reflection to watch its visibility.
        View header = ReflectionHelpers.getField(list, "header");

        // A failing "60001" list request must still hide the header that the pull showed.
        server.failing.add("60001");
        pull(list, true);
        assertEquals(View.VISIBLE, header.getVisibility());
        waitServiceError();
        assertEquals(View.GONE, header.getVisibility());
        inbox.onPullUpToRefresh(list);
        waitServiceError();
        // With "60005" failing, the delete does not go through.
        server.failing.add("60005");
        row(list, 1).findViewById(R.id.inbox_delete_image).performClick();
        waitServiceError();
        server.failing.clear();
        inbox.onPullUpToRefresh(list);
        // Once failures are cleared, a pull-up still reaches all twelve rows, so the failed list
        // and delete requests left the rows and paging intact.
        waitFor(() -> rows(list) == 12);

        // With every message deleted, a refresh hides the whole list as well as the header.
        server.state.messages.forEach(m -> m.deleted = true);
        pull(list, true);
        waitFor(() -> list.getVisibility() == View.GONE);
        assertEquals(View.GONE, header.getVisibility());
    }

    private static int rows(PullToRefreshListView list) {
        ListView view = list.getRefreshableView();
        // A null adapter counts as zero. Header views are subtracted so a list holding only its
        // header also counts zero.
        return view.getAdapter() == null ? 0 : view.getAdapter().getCount() - view.getHeaderViewsCount();
    }

    private static View row(PullToRefreshListView list, int position) {
        ListView view = list.getRefreshableView();
        // populateItems creates the child views. getChildAt works on visible children, so the
        // adapter position is offset by the first visible position.
        shadowOf(view).populateItems();
        return view.getChildAt(position - view.getFirstVisiblePosition());
    }
}
