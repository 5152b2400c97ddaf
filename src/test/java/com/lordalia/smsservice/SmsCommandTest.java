package com.lordalia.smsservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.lordalia.ConsoleReset;
import com.lordalia.NixApplication;
import com.lordalia.NixService;
import com.lordalia.NixSettings;

import controls.RecordingProvider;

import host.AgentHost;
import host.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** SMS remote commands, sent as the system delivers a received SMS. */
@RunWith(RobolectricTestRunner.class)
public class SmsCommandTest {

    /** The prefix SMSReceiver.parseCommand requires (the code's own literal). */
    private static final String PREFIX = "suremdm";

    private ManagementServer server;
    private RecordingProvider provider;
    private final List<String> passedOn = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = ManagementServer.start();
        server.holdMillis = 1000;
        AgentHost.enrol(server);
        ConsoleReset.await();
        NixService.setupHandler();
        provider = new RecordingProvider(AgentHost.app());
        NixApplication.setServiceProvider(provider);
        // The system holds BROADCAST_SMS; the default SMS app, below SMSReceiver's priority, sees
        // the SMS the agent lets through.
        shadowOf(AgentHost.app()).grantPermissions("android.permission.BROADCAST_SMS", "android.permission.RECEIVE_SMS");
        IntentFilter filter = new IntentFilter("android.provider.Telephony.SMS_RECEIVED");
        filter.setPriority(-100);
        AgentHost.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                passedOn.add(intent.getAction());
            }
        }, filter);
    }

    @After
    public void tearDown() {
        NixService.stopPolling();
        server.stop();
    }

    @Test
    public void agentIsStoppedAndStartedAndTheCommandIsConsumed() {
        NixService.isNixStarted = true;
        receiveSms(PREFIX + "$stop$lordalia");
        assertEquals("false", NixSettings.getIsStarted());
        assertFalse(NixService.isNixStarted);

        receiveSms(PREFIX + "$Start$Lordalia");
        assertEquals("true", NixSettings.getIsStarted());
        assertTrue(NixService.isNixStarted);
        assertTrue(passedOn.isEmpty());
    }

    @Test
    public void wifiGpsAndDataFollowTheirCommands() {
        WifiManager wifi = (WifiManager) AgentHost.app().getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        receiveSms(PREFIX + "$stop$wifi");
        assertFalse(wifi.isWifiEnabled());
        receiveSms(PREFIX + "$start$wifi");
        assertTrue(wifi.isWifiEnabled());

        receiveSms(PREFIX + "$stop$gps");
        receiveSms(PREFIX + "$start$gps");
        assertEquals(List.of(2, 1), provider.gpsStates);

        receiveSms(PREFIX + "$stop$data");
        receiveSms(PREFIX + "$restart$data");
        assertEquals(List.of(2, 2, 1), provider.mobileDataStates);

        receiveSms(PREFIX + "$stop$data");
        receiveSms(PREFIX + "$ignoreBlockMobileDataTillNextCycle$1");
        assertTrue(NixSettings.isIgnoreBlockMobileDataTillNextCycle());
        assertEquals(List.of(2, 2, 1, 2, 1), provider.mobileDataStates);
    }

    @Test
    public void shoutPlaysTheAlarmLoudForTheGivenSecondsOrUntilStopped() {
        Application app = AgentHost.app();
        receiveSms(PREFIX + "$start$shout$3");
        assertEquals(3000, SMSReceiver.shoutDelayMillis);
        Intent started = shadowOf(app).getNextStartedService();
        while (started != null && !MusicService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(app).getNextStartedService();
        }
        assertNotNull(started);

        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class, started).create();
        service.startCommand(0, 1);
        MediaPlayer player = playerOf(service.get());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(playerOf(service.get()));
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        receiveSms(PREFIX + "$stop$shout");
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(MusicService.class.getName(), stopped.getComponent().getClassName());
    }

    @Test
    public void launchAppStartsAnInstalledAppAndNamesAMissingOne() {
        Application app = AgentHost.app();
        ComponentName maps = new ComponentName("com.example.maps", "com.example.maps.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(maps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(maps, launcher);

        receiveSms(PREFIX + "$launch$app$com.example.maps");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        Intent launched = shadowOf(app).getNextStartedActivity();
        assertNotNull(launched);
        assertEquals(maps, launched.getComponent());

        receiveSms(PREFIX + "$launch$app$com.example.gone");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("Cannot find com.example.gone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void otherMessagesAreLeftAlone() {
        NixService.isNixStarted = true;
        receiveSms("Meet you at " + PREFIX + "$stop$lordalia");
        receiveSms(PREFIX + "$stop");
        receiveSms("See you at 5");
        assertTrue(NixService.isNixStarted);
        assertEquals(3, passedOn.size());
        assertTrue(provider.mobileDataStates.isEmpty());
    }

    /** Delivers the text as the ordered SMS_RECEIVED broadcast with one GSM PDU, and runs what it posts. */
    private void receiveSms(String text) {
        Intent intent = new Intent("android.provider.Telephony.SMS_RECEIVED");
        intent.putExtra("pdus", new Object[]{deliverPdu("+15551234567", text)});
        intent.putExtra("format", "3gpp");
        AgentHost.app().sendOrderedBroadcast(intent, "android.permission.RECEIVE_SMS");
        AgentHost.pump(200);
    }

    /** An SMS-DELIVER PDU (no SMSC, UCS-2 text). */
    private static byte[] deliverPdu(String sender, String text) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        String digits = sender.replace("+", "");
        pdu.write(digits.length());
        pdu.write(0x91);
        String padded = digits.length() % 2 == 0 ? digits : digits + "F";
        for (int i = 0; i < padded.length(); i += 2) {
            pdu.write(Integer.parseInt("" + padded.charAt(i + 1) + padded.charAt(i), 16));
        }
        pdu.write(0x00);
        pdu.write(0x08);
        pdu.writeBytes(new byte[]{0x52, 0x10, 0x21, 0x31, 0x24, 0x53, 0x00});
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    private static MediaPlayer playerOf(MusicService service) {
        try {
            java.lang.reflect.Field field = MusicService.class.getDeclaredField("player");
            field.setAccessible(true);
            return (MediaPlayer) field.get(service);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
