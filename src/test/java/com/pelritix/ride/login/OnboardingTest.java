/*
 * Checks the guide pages opened from the user manual and the guide video that leads to sign-up.
 * The page test moves the pager through every page. On each page it checks for two non-empty texts
 * used nowhere else and confirms that only the current page's dot is filled, then it waits until
 * every page image has a drawable. The video test calls the VideoView's prepared and completion
 * listeners by hand with a Robolectric media player. It then checks how the finish button behaves
 * on the first run and on a repeat, which the "is_first_login" flag in the "save_login"
 * preferences controls.
 */
package com.pelritix.ride.login;

import static com.pelritix.ride.login.SignUpTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.pelritix.ride.AppTestBase;
import com.pelritix.ride.R;
import com.pelritix.ride.login.activity.PageActivity;
import com.pelritix.ride.login.activity.RegisterActivity;
import com.pelritix.ride.login.activity.VideoActivity;
import com.pelritix.ride.personal.activity.UserManualActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.HashSet;
import java.util.Set;

/** The guide pages opened from the user manual, and the guide video. */
public class OnboardingTest extends AppTestBase {

    /**
     * Signs in before opening the user manual.
     */
    @Test
    public void guidePagesShowEachImage() {
        signIn("600500500");
        UserManualActivity manual = start(UserManualActivity.class, new Intent(app, UserManualActivity.class));
        click(manual, R.id.use_bike_layout);
        PageActivity page = start(PageActivity.class, shadowOf(manual).getNextStartedActivity());
        ViewPager pager = page.findViewById(R.id.page_view);
        int count = pager.getAdapter().getCount();
        // The pager must hold exactly one page per entry of the logo page array.
        assertEquals(app.getResources().obtainTypedArray(R.array.logo_page_array).length(), count);
        LinearLayout dots = page.findViewById(R.id.page_bottom_dot);
        assertEquals(count, dots.getChildCount());
        Set<String> texts = new HashSet<>();
        for (int i = 0; i < count; i++) {
            pager.setCurrentItem(i);
            String one = text(page, R.id.page_text_one);
            String two = text(page, R.id.page_text_two);
            // HashSet.add returns false on a repeat, so a text reused on another page, or by both
            // lines of one page, fails here.
            assertTrue(!one.isEmpty() && !two.isEmpty() && texts.add(one) && texts.add(two));
            for (int d = 0; d < count; d++) {
                // Compares the resource each dot's background was created from: the solid drawable
                // for the selected page, the hollow one for every other page.
                assertEquals(d == i ? R.drawable.solid_img : R.drawable.hollow_img,
                        shadowOf(dots.getChildAt(d).getBackground()).getCreatedFromResId());
            }
        }
        // After the loop the pager must rest on the last page, which shows each setCurrentItem
        // call took effect.
        assertEquals(count - 1, pager.getCurrentItem());
        // Polls until every page view the pager holds has a drawable, since the images can be set
        // after the pages are laid out.
        waitFor(() -> {
            for (int c = 0; c < pager.getChildCount(); c++) {
                if (((ImageView) pager.getChildAt(c)).getDrawable() == null) {
                    return false;
                }
            }
            return true;
        });
    }

    @Test
    public void guideVideoPlaysAndItsButtonLeadsToSignUpOnce() throws Exception {
        VideoActivity video = start(VideoActivity.class, new Intent(app, VideoActivity.class));
        ShadowVideoView view = shadowOf((VideoView) video.findViewById(R.id.page_guide_video));
        Uri uri = Uri.parse(view.getVideoURIString());
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.product_2, uri.toString());
        // Registers a one-second duration for the video's data source so the shadow media player
        // can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(app, uri);
        player.prepare();
        // Calls the activity's own prepared listener with this player; it is expected to start
        // playback.
        view.getOnPreparedListener().onPrepared(player);
        assertTrue(player.isPlaying());
        // Pausing first lets the next check show that the completion listener starts playback
        // again.
        player.pause();
        view.getOnCompletionListener().onCompletion(player);
        assertTrue(player.isPlaying());

        click(video, R.id.page_guide_video_finish_btn);
        assertEquals(RegisterActivity.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
        assertTrue(video.isFinishing());
        // Pressing the finish button the first time stores "1" under "is_first_login".
        assertEquals("1", app.getSharedPreferences("save_login", Context.MODE_PRIVATE).getString("is_first_login", ""));

        // With the flag stored, a second launch shows another button label, and its click only
        // finishes the screen without opening sign-up.
        VideoActivity again = start(VideoActivity.class, new Intent(app, VideoActivity.class));
        assertEquals(app.getString(R.string.page_btn_text_two),
                ((Button) again.findViewById(R.id.page_guide_video_finish_btn)).getText().toString());
        click(again, R.id.page_guide_video_finish_btn);
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.isFinishing());
    }
}
