/*
 * Robolectric tests of the control screens against two simulated lamps, one on each of the
 * application's two links. Setup connects lamp1 through server 1 and lamp2 through server 2, so
 * every test starts with both links up. Tests then tap views and check the bytes each lamp last
 * received, the power button's drawable, SelectActivity launches and the link indicators.
 */
package com.solrevio.cool.cool;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.solrevio.cool.cool.activity.MainTabActivity;
import com.solrevio.cool.cool.activity.SelectActivity;
import com.solrevio.cool.cool.appliacation.CollApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LampTest {
    private MainTabActivity tab;
    private ActivityController<MainActivity> mainController;
    private MainActivity main;
    private final Lamp lamp1 = new Lamp("AA:00:00:00:00:01", "CL16-1");
    private final Lamp lamp2 = new Lamp("AA:00:00:00:00:02", "CL16-2");

    @Before
    public void startAndConnectBoth() {
        // lightImgId is static, so it outlives one test; setting it gives the power button a known
        // start image.
        MainTabActivity.lightImgId = R.drawable.start;
        tab = AppStart.start();
        mainController = AppStart.mainActivity(tab);
        main = mainController.get();
        CollApplication app = (CollApplication) tab.getApplication();
        // Server 1 carries lamp1 and server 2 lamp2 in every test below.
        app.getServer1().connect(lamp1.address);
        lamp1.accept();
        app.getServer2().connect(lamp2.address);
        lamp2.accept();
    }

    /**
     * Reads the drawable's source resource id through Robolectric, so tests compare R.drawable
     * ids, not bitmaps.
     */
    private int image(int id) {
        return shadowOf(((ImageView) tab.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void assertSelectActivityWith(int connected) {
        Intent next = shadowOf(tab).getNextStartedActivity();
        assertEquals(SelectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(connected, next.getIntExtra("CON", -1));
    }

    @Test
    public void powerSwitchesBothLampsOnAndOff() {
        // Power on writes {1, 1} to both lamps and shows the stop image; tapping the surrounding
        // second_layout then writes {1, 0} and restores start.
        tab.findViewById(R.id.second_btn).performClick();
        assertArrayEquals(new byte[]{1, 1}, lamp1.written());
        assertArrayEquals(new byte[]{1, 1}, lamp2.written());
        assertEquals(R.drawable.stop, image(R.id.second_btn));

        tab.findViewById(R.id.second_layout).performClick();
        assertArrayEquals(new byte[]{1, 0}, lamp1.written());
        assertArrayEquals(new byte[]{1, 0}, lamp2.written());
        assertEquals(R.drawable.start, image(R.id.second_btn));
    }

    @Test
    public void powerWithALinkDownOpensSelectActivity() {
        lamp2.drop();
        tab.findViewById(R.id.second_btn).performClick();
        // Only link one is up, so CON is 1; the image stays at start.
        assertSelectActivityWith(1);
        assertEquals(R.drawable.start, image(R.id.second_btn));
    }

    @Test
    public void lampStatusReplySwitchesThePowerImage() {
        // The third reply value drives the image: 1 from lamp1 shows stop, 0 from lamp2 shows
        // start again, so either link's reply counts.
        lamp1.reply(0, 0, 1);
        assertEquals(R.drawable.stop, image(R.id.second_btn));
        lamp2.reply(0, 0, 0);
        assertEquals(R.drawable.start, image(R.id.second_btn));
    }

    @Test
    public void tilesSendTheirCommandToBothLampsAndShowTheChoice() {
        int[] brightness = {R.id.lowlight_layout, R.id.midlelight_layout, R.id.highlight_layout};
        int[] colours = {R.id.red_layout, R.id.yellow_layout, R.id.green_layout, R.id.lightblue_layout,
                R.id.blue_layout, R.id.purple_layout, R.id.white_layout, R.id.rand_layout,
                R.id.flick_layout, R.id.mix_layout, R.id.grad_layout};
        int[][] groups = {brightness, colours};
        for (int g = 0; g < groups.length; g++) {
            for (int n = 0; n < groups[g].length; n++) {
                main.findViewById(groups[g][n]).performClick();
                // First byte is the group index plus 2, second the tile index: brightness tiles
                // send 2, colour tiles 3, so the third brightness tile sends {2, 2} and purple,
                // colour index 5, sends {3, 5}.
                byte[] command = {(byte) (g + 2), (byte) n};
                assertArrayEquals(command, lamp1.written());
                assertArrayEquals(command, lamp2.written());
                // Only the tapped tile of its group is disabled: that is how the screen marks the
                // current choice.
                for (int other = 0; other < groups[g].length; other++) {
                    assertEquals(other != n, main.findViewById(groups[g][other]).isEnabled());
                }
            }
        }
    }

    @Test
    public void tileWithALinkDownOpensSelectActivity() {
        lamp1.drop();
        main.findViewById(R.id.blue_layout).performClick();
        assertSelectActivityWith(1);
    }

    @Test
    public void statusIsAskedOfLinkOneAndItsReplySelectsTheTiles() {
        main.findViewById(R.id.red_layout).performClick();
        main.findViewById(R.id.status_layout).performClick();
        // Status writes {0, 0} to lamp1 only; lamp2 still holds the {3, 0} the red tile sent.
        assertArrayEquals(new byte[]{0, 0}, lamp1.written());
        assertArrayEquals(new byte[]{3, 0}, lamp2.written());

        // The fourth and fifth reply values pick tiles by index: 2 disables highlight_layout, the
        // third brightness tile, and 9 disables mix_layout, the tenth colour tile, while red is
        // enabled again.
        lamp1.reply(0, 0, 1, 2, 9);
        assertFalse(main.findViewById(R.id.highlight_layout).isEnabled());
        assertFalse(main.findViewById(R.id.mix_layout).isEnabled());
        assertTrue(main.findViewById(R.id.red_layout).isEnabled());
    }

    @Test
    public void resumeAsksLinkOneForStatus() {
        main.findViewById(R.id.red_layout).performClick();
        mainController.pause().resume();
        // Red left {3, 0} on lamp1, so {0, 0} here shows resume sent a status request.
        assertArrayEquals(new byte[]{0, 0}, lamp1.written());
    }

    @Test
    public void indicatorsFollowEachLink() {
        View img1 = main.findViewById(R.id.status_img);
        View img2 = main.findViewById(R.id.status_img2);
        // A running animation on each status image marks its link as up; dropping a lamp clears
        // only its own image's animation and static flag.
        assertNotNull(img1.getAnimation());
        assertNotNull(img2.getAnimation());
        assertTrue(MainTabActivity.mConnected && MainTabActivity.mConnected2);

        lamp2.drop();
        assertNotNull(img1.getAnimation());
        assertNull(img2.getAnimation());
        assertTrue(MainTabActivity.mConnected);
        assertFalse(MainTabActivity.mConnected2);

        lamp1.drop();
        assertNull(img1.getAnimation());
        assertFalse(MainTabActivity.mConnected);
    }
}
