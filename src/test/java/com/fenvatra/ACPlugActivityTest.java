/*
 * Drives the AC plug screen opened from SelectActivity: each toggle click switches the plug at the
 * box and plays the notification tone through a new MediaPlayer. Every player created is captured
 * in order, so players.get(0) and get(1) belong to the first and second clicks, and their states
 * show whether the tone played and was released.
 */
package com.fenvatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The AC plug screen. */
public class ACPlugActivityTest extends BoxTest {
    @Test
    public void toggleSwitchesThePlugAndPlaysTheTone() throws Exception {
        // Robolectric's player only prepares sources it was told about; this gives the
        // notification sound a 500 ms length and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(),
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)), new ShadowMediaPlayer.MediaInfo(500, 0));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // HID 10 is the box's plug 0A, and spinner position 6 is the model the opened screen shows
        // as "AC Plug".
        addLight("10", "Heater", 6);
        Activity plug = open(Robolectric.buildActivity(SelectActivity.class).setup().get(), "Heater");
        assertEquals("AC Plug", ((EditText) plug.findViewById(R.id.ET_Model_AC)).getText().toString());

        AudioManager audio = (AudioManager) plug.getSystemService(Context.AUDIO_SERVICE);
        // A non-zero alarm volume lets the tone play; the second click sets it to 0 to take the
        // muted path.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        plug.findViewById(R.id.tBTN_Switch_AC).performClick();
        assertTrue(box.device(10).on);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        // 600 ms of looper time passes the tone's 500 ms end, by which point the player must have
        // reached END, that is, been released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        // A muted alarm stream plays nothing and frees the player, and the plug is switched all the same.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        plug.findViewById(R.id.tBTN_Switch_AC).performClick();
        assertFalse(box.device(10).on);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());

        ((EditText) plug.findViewById(R.id.ET_ID_AC)).setText("");
        plug.findViewById(R.id.tBTN_Switch_AC).performClick();
        assertEquals("ID must be a decimal number.", ShadowToast.getTextOfLatestToast());
    }
}
