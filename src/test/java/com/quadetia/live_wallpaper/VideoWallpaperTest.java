/*
 * Drives the video wallpaper under Robolectric and checks it only through Android's shadows. setUp
 * collects every MediaPlayer the wallpaper builds. writeWallpaper lays out the manifest, the video
 * and the sound marker in the private wallpaper folder, and registers the expected cached copy
 * with the player shadow. start and show push the service and engine through their callbacks. show
 * joins any running CopyMediaThread and idles the main looper, so each assertion sees the copy and
 * all posted work finished.
 */
package com.quadetia.live_wallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.PowerManager;
import android.service.wallpaper.WallpaperService;
import android.telephony.TelephonyManager;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the wallpaper as Android does: the service is set up, its engine created, shown, hidden and
 * destroyed, and each result is read from the outside.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoWallpaperTest
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final File folder = app.getDir("wallpaper", Context.MODE_PRIVATE);
	private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
	private final TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
	/**
	 * Every player built during the test, oldest first; player() reads the newest.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private ServiceController<VideoWallpaperService> service;
	private WallpaperService.Engine engine;

	@Before
	public void setUp()
	{
		// Registered before any service is built, so no player the wallpaper creates is missed.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
	}

	/** Writes a manifest naming this video, and the sound marker if asked; returns the cached copy's file. */
	private File writeWallpaper(byte[] video, boolean voice) throws Exception
	{
		Files.writeString(new File(folder, "manifest.xml").toPath(), "<wallpaper><VideoWallpaper src=\"v.mp4\"/></wallpaper>");
		Files.write(new File(folder, "v.mp4").toPath(), video);
		// The marker's presence alone asks for sound; deleting it when voice is false undoes a
		// marker left by an earlier call.
		File marker = new File(folder, "video_have_voice");
		if (voice)
		{
			marker.createNewFile();
		}
		else
		{
			marker.delete();
		}
		// The copy is named by the MD5 of the video in 32 hex digits; %032x restores leading zeros
		// that BigInteger's value drops, so a digest beginning 0x00 0x1f gives "001f…" rather than
		// "1f…".
		File cached = new File(app.getFilesDir(), "video/" + String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(video))));
		// The shadow is told about the cached path, the one the player is expected to open, as
		// media lasting 1000 ms that prepares with no delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		return cached;
	}

	/** Starts the service and its engine, waits for the copy, then shows it if asked. */
	private void start(boolean visible) throws Exception
	{
		service = Robolectric.buildService(VideoWallpaperService.class).create();
		engine = service.get().onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		// Hiding doubles as the wait: show(false) joins the copy thread and runs posted work, so
		// the copy is finished before anything is shown.
		show(false);
		if (visible)
		{
			show(true);
		}
	}

	/** Shows or hides the engine, then waits for the copy thread and the main looper. */
	private void show(boolean visible) throws Exception
	{
		engine.onVisibilityChanged(visible);
		// Only live threads are listed, so a copy that already ended is skipped; join blocks until
		// each running copy finishes.
		for (Thread thread : Thread.getAllStackTraces().keySet())
		{
			if (thread instanceof CopyMediaThread)
			{
				thread.join();
			}
		}
		// Runs after the joins, so work the copy posted to the main thread is done before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowMediaPlayer player()
	{
		return shadowOf(players.get(players.size() - 1));
	}

	@Test
	public void startCopiesAndLoopsTheVideoOnce() throws Exception
	{
		File cached = writeWallpaper(new byte[] {1, 2, 3}, false);
		service = Robolectric.buildService(VideoWallpaperService.class).create();
		engine = service.get().onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		show(true);

		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(cached.toPath()));
		assertEquals(State.STARTED, player().getState());
		assertTrue(players.get(0).isLooping());

		// A second show while already visible must not build another player.
		int built = players.size();
		show(true);
		assertEquals(built, players.size());
	}

	@Test
	public void noManifestOrNoTagPlaysNothing() throws Exception
	{
		// The first start finds no manifest at all; the second finds one that has no
		// VideoWallpaper tag.
		start(true);
		Files.writeString(new File(folder, "manifest.xml").toPath(), "<wallpaper><Image src=\"v.mp4\"/></wallpaper>");
		start(true);

		assertTrue(players.isEmpty());
		assertFalse(new File(app.getFilesDir(), "video").exists());
	}

	@Test
	public void sameVideoIsKeptAndAnotherReplacesIt() throws Exception
	{
		File first = writeWallpaper(new byte[] {1}, false);
		start(false);
		// Time 0 acts as a mark: if the restart had copied the same video again, the file would
		// carry a new time.
		first.setLastModified(0);
		service.destroy();
		start(false);
		assertEquals(0, first.lastModified());

		// The MD5 of {6} begins with a zero byte, yet names the copy by 32 hex characters.
		File second = writeWallpaper(new byte[] {6}, false);
		service.destroy();
		start(false);
		// Once the new video is copied, the old copy is expected to be gone, so only one cached
		// video remains.
		assertFalse(first.exists());
		assertTrue(second.exists());
	}

	@Test
	public void hideReleasesAndShowPlaysAgain() throws Exception
	{
		writeWallpaper(new byte[] {1}, false);
		start(true);
		ShadowMediaPlayer first = player();

		show(false);
		assertEquals(State.END, first.getState());
		show(true);
		// Showing again builds a second player rather than restarting the released one.
		assertEquals(2, players.size());
		assertEquals(State.STARTED, player().getState());
	}

	@Test
	public void screenOffReleasesThePlayer() throws Exception
	{
		writeWallpaper(new byte[] {1}, false);
		start(true);
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast is delivered through the main looper, so the looper is idled before the
		// check.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(State.END, player().getState());

		show(true);
		// Two check periods pass with the screen on, so the periodic check runs at least once and
		// must leave playback alone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2 * VideoWallpaperInterfaceImpl.checkDelayMillis));
		assertEquals(State.STARTED, player().getState());
		// The screen is reported off with no broadcast, so only the next periodic check can
		// release the player.
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoWallpaperInterfaceImpl.checkDelayMillis));
		assertEquals(State.END, player().getState());
	}

	@Test
	public void soundAndFocusOnlyWithTheMarker() throws Exception
	{
		writeWallpaper(new byte[] {1}, false);
		start(true);
		// Without the marker the video plays silent and asks for neither audio focus nor
		// phone-state updates.
		assertEquals(0f, player().getLeftVolume(), 0);
		assertNull(shadowOf(audioManager).getLastAudioFocusRequest());
		assertNull(shadowOf(telephony).getListener());

		writeWallpaper(new byte[] {2}, true);
		service.destroy();
		start(true);
		assertEquals(1f, player().getLeftVolume(), 0);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		show(false);
		// The listener given with the focus request is the same one abandoned when the engine is
		// hidden.
		assertSame(focus, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
	}

	@Test
	public void otherMusicMutesWithoutFocusRequest() throws Exception
	{
		writeWallpaper(new byte[] {1}, true);
		// Set before start, so music is already playing when the video loads.
		shadowOf(audioManager).setIsMusicActive(true);
		start(true);
		assertEquals(0f, player().getLeftVolume(), 0);
		// Muted, and focus is never requested, so the wallpaper takes no focus from the music.
		assertNull(shadowOf(audioManager).getLastAudioFocusRequest());
	}

	@Test
	public void callsMuteAndIdleRestores() throws Exception
	{
		writeWallpaper(new byte[] {1}, true);
		start(true);
		// The shadow calls the registered phone listener at once, so no looper idle is needed
		// before asserting.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(0f, player().getLeftVolume(), 0);

		show(false);
		show(true);
		// A reload during the call stays muted, so the call state outlives the player that saw it.
		assertEquals(0f, player().getLeftVolume(), 0);

		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(1f, player().getLeftVolume(), 0);

		// A video loaded while other music played stays muted after a call.
		shadowOf(audioManager).setIsMusicActive(true);
		show(false);
		show(true);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		assertEquals(0f, player().getLeftVolume(), 0);
	}

	@Test
	public void focusLossMutesAndGainRestores() throws Exception
	{
		writeWallpaper(new byte[] {1}, true);
		start(true);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
		// Called directly, as the system would call it on a transient loss.
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(0f, player().getLeftVolume(), 0);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		assertEquals(1f, player().getLeftVolume(), 0);
	}

	@Test
	public void playerErrorFreesTheNextLoad() throws Exception
	{
		writeWallpaper(new byte[] {1}, false);
		start(true);
		ShadowMediaPlayer first = player();
		first.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		// The error is expected to leave the player reset (IDLE), not released.
		assertEquals(State.IDLE, first.getState());

		// The next show releases the failed player (END) and builds a new one that plays.
		show(true);
		assertEquals(State.END, first.getState());
		assertEquals(State.STARTED, player().getState());
	}

	@Test
	public void soundMarkerAddedBeforeTheCopyIsHeard() throws Exception
	{
		writeWallpaper(new byte[] {1}, false);
		service = Robolectric.buildService(VideoWallpaperService.class).create();
		// The marker appears after the service is created but before the engine exists and the
		// copy runs, and it still counts.
		new File(folder, "video_have_voice").createNewFile();
		engine = service.get().onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		show(false);
		show(true);
		assertEquals(1f, player().getLeftVolume(), 0);
		// Ringing mutes, which shows the phone listener was registered as well as the volume set.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		assertEquals(0f, player().getLeftVolume(), 0);
	}

	@Test
	public void shutDownReleasesAndUnregisters() throws Exception
	{
		writeWallpaper(new byte[] {1}, true);
		start(true);
		service.destroy();

		// Destroying the service alone, without hiding the engine first, must release the player.
		assertEquals(State.END, player().getState());
		assertFalse(shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_SCREEN_OFF)));
		// ZERO means nothing remains scheduled on the main looper, so no repeating check outlives
		// the service.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}
}
