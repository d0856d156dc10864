/*
 * Robolectric tests that drive MoviePlayerController as a game would and check the activity it
 * starts. unity sets up storage, a current activity and an optional expansion zip holding INTRO;
 * controller redirects System.out so the lines UnitySendMessage prints land in unitySaw, and
 * records each created MediaPlayer. play starts playback through the controller and builds the
 * activity from the intent it sent. Tests turn numbered boolean variables on, then check views
 * found by content description and the messages seen, in order.
 */
package com.CaltaTec;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.*;
import android.widget.SeekBar;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

import java.io.*;
import java.time.Duration;
import java.util.*;
import java.util.zip.*;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerTest
{
	/**
	 * The entry's content is its own name, so reading it back checks the bytes.
	 */
	static final String INTRO = "CaltaTec/intro.mp4";
	final ByteArrayOutputStream unitySaw = new ByteArrayOutputStream();
	/**
	 * Players in creation order, so index 0 is the first one any test opens.
	 */
	final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

	/** The device's storage, Unity's activity and the game's expansion file, with INTRO if asked. */
	static File unity( boolean withObb ) throws IOException
	{
		// Gives the emulated device external storage for the files and expansion dirs.
		ShadowEnvironment.addExternalDir( "sdcard" );
		Activity unity = UnityPlayer.currentActivity = Robolectric.setupActivity( Activity.class );
		// The main expansion file, version 1, named after the package.
		File obb = new File( unity.getObbDir(), "main.1." + unity.getPackageName() + ".obb" );
		// Deleted first, so a file from an earlier call can't remain when withObb is false.
		obb.delete();
		if( withObb )
			try( ZipOutputStream zip = new ZipOutputStream( new FileOutputStream( obb ) ) )
			{
				ZipEntry entry = new ZipEntry( "assets/" + INTRO );
				CRC32 crc = new CRC32();
				crc.update( INTRO.getBytes() );
				// A stored entry needs its size and CRC before writing, or ZipOutputStream rejects
				// it; stored data can also be read in place at an offset.
				entry.setMethod( ZipEntry.STORED );
				entry.setSize( INTRO.length() );
				entry.setCrc( crc.getValue() );
				zip.putNextEntry( entry );
				zip.write( INTRO.getBytes() );
			}
		return obb;
	}

	/** Plays as the game does and starts the activity asked for; every source lasts a second. */
	static MoviePlayerActivity play( MoviePlayerController controller, String movie, String audio )
	{
		// Every source reports 1000 ms and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider( source -> new ShadowMediaPlayer.MediaInfo( 1000, 0 ) );
		controller.PlayFromAsset( movie, audio );
		// The controller starts the activity from Unity's activity; its intent is taken and run
		// through create, start and resume.
		return Robolectric.buildActivity( MoviePlayerActivity.class, shadowOf( UnityPlayer.currentActivity ).getNextStartedActivity() ).setup().get();
	}

	/** The shown view with that description, or null. */
	static View find( Activity activity, String word )
	{
		ArrayList<View> found = new ArrayList<View>();
		// Hidden views are not collected, so null means absent or hidden.
		activity.getWindow().getDecorView().findViewsWithText( found, word, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION );
		return found.isEmpty() ? null : found.get( 0 );
	}

	MoviePlayerController controller( boolean withObb, int... flags ) throws IOException
	{
		unity( withObb );
		System.setOut( new PrintStream( unitySaw, true ) );
		ShadowMediaPlayer.setCreateListener( ( player, shadow ) -> players.add( player ) );
		MoviePlayerController controller = new MoviePlayerController();
		controller.SetUnityObjectName( "Movie" );
		for( int key : flags )
			controller.SetBooleanVariable( key, true );
		return controller;
	}

	void assertUnitySaw( String... messages )
	{
		// With no messages expected, the output must be empty, since an empty string gives no
		// lines.
		assertArrayEquals( messages, unitySaw.toString().lines().toArray() );
	}

	@Test
	public void findsAndOpensAssetsInTheObbAndTheApk() throws IOException
	{
		controller( false );
		// Without an expansion file, assets still come from the app package.
		assertNotNull( MoviePlayerController.getAssetFileDescriptor( "CaltaTec/SkipButton_Big.png" ) );
		MoviePlayerController controller = controller( true );
		assertTrue( controller.AssetExists( INTRO ) );
		assertTrue( controller.AssetExists( "CaltaTec/SkipButton_Big.png" ) );
		assertFalse( controller.AssetExists( "CaltaTec/missing.mp4" ) );
		assertEquals( INTRO, new String( MoviePlayerController.getAssetFileDescriptor( INTRO ).createInputStream().readAllBytes() ) );
		assertNull( MoviePlayerController.getAssetFileDescriptor( "CaltaTec/missing.mp4" ) );
	}

	@Test
	public void playsToTheEnd() throws IOException
	{
		MoviePlayerController controller = controller( true );
		UnityPlayer.currentActivity.setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE );
		MoviePlayerActivity movie = play( controller, INTRO, null );
		// Reverse landscape is expected to come back as sensor landscape.
		assertEquals( ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, movie.getRequestedOrientation() );
		// Two seconds pass the one-second movie, so completion fires.
		shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
		assertTrue( movie.isFinishing() );
		assertUnitySaw( "Movie.OnMovieCompleted()" );
	}

	@Test
	public void skipAndActionButtonsReportToUnity() throws IOException
	{
		MoviePlayerController controller = controller( true, 0 );
		find( play( controller, INTRO, null ), "Skip" ).performClick();
		controller.SetBooleanVariable( 4, true );
		// With key 4 also set, Skip spans the whole screen.
		View transparent = find( play( controller, INTRO, null ), "Skip" );
		assertEquals( ViewGroup.LayoutParams.MATCH_PARENT, transparent.getLayoutParams().width );
		transparent.performClick();
		controller.SetBooleanVariable( 5, true );
		controller.SetBooleanVariable( 7, true );
		controller.SetActionKey( "jump" );
		MoviePlayerActivity movie = play( controller, INTRO, null );
		find( movie, "Action" ).performClick();
		assertTrue( movie.isFinishing() );
		// Two skips and then the action, with its key, in click order.
		assertUnitySaw( "Movie.OnMovieSkipped()", "Movie.OnMovieSkipped()", "Movie.OnMovieAction(jump)" );
	}

	@Test
	public void aTapTogglesWhatMayBeToggled() throws IOException
	{
		MoviePlayerActivity movie = play( controller( true, 0, 5, 6, 9 ), INTRO, null );
		assertNull( find( movie, "Action" ) );
		((View) find( movie, "Skip" ).getParent()).performClick();
		assertNotNull( find( movie, "Skip" ) );
		assertNotNull( find( movie, "Action" ) );
		// No Pause means the own controls row is hidden.
		assertNull( find( movie, "Pause" ) );
	}

	@Test
	public void ownAndNativeControlsPauseAndPlay() throws IOException
	{
		MoviePlayerController controller = controller( true );
		MoviePlayerActivity movie = play( controller, INTRO, null );
		find( movie, "Pause" ).performClick();
		assertFalse( movie.isPlaying() );
		// After pausing the button reads Play; its row holds the slider at index 1.
		SeekBar slider = (SeekBar) ((ViewGroup) find( movie, "Play" ).getParent()).getChildAt( 1 );
		// fromUser true makes the listener seek.
		shadowOf( slider ).getOnSeekBarChangeListener().onProgressChanged( slider, 500, true );
		shadowOf( Looper.getMainLooper() ).idle();
		assertEquals( 500, movie.getCurrentPosition() );
		find( movie, "Play" ).performClick();
		assertTrue( movie.isPlaying() );

		controller.SetBooleanVariable( 8, true );
		movie = play( controller, INTRO, null );
		shadowOf( Looper.getMainLooper() ).idle();
		// Key 8 turns on native controls, so there is no own Pause button.
		assertNull( find( movie, "Pause" ) );
		List<View> windows = ((ShadowWindowManagerImpl) Shadow.extract( movie.getWindowManager() )).getViews();
		// The MediaController's window is the last added; its pause button is found by the system
		// id.
		windows.get( windows.size() - 1 ).findViewById( Resources.getSystem().getIdentifier( "pause", "id", "android" ) ).performClick();
		assertFalse( movie.isPlaying() );
	}

	@Test
	public void playsFromTheDocumentsFolderWithSeparateAudio() throws IOException
	{
		MoviePlayerController controller = controller( false, 11 );
		new File( UnityPlayer.currentActivity.getExternalFilesDir( null ), "movie.mp4" ).createNewFile();
		assertFalse( play( controller, "movie.mp4", "movie.mp4" ).isFinishing() );
		// Without key 12 the audio path is ignored and only the video player is made.
		assertEquals( 1, players.size() );
		controller.SetBooleanVariable( 12, true );
		MoviePlayerActivity movie = play( controller, "movie.mp4", "movie.mp4" );
		// Index 2 is the audio player, after the two video players.
		assertTrue( players.get( 2 ).isPlaying() );
		movie.pause();
		assertFalse( players.get( 2 ).isPlaying() );
	}

	@Test
	public void aMovieThatCannotBePlayedEnds() throws IOException
	{
		MoviePlayerController controller = controller( true );
		assertTrue( play( controller, "CaltaTec/missing.mp4", null ).isFinishing() );
		// A missing movie without key 3 reports nothing.
		assertUnitySaw();
		controller.SetBooleanVariable( 3, true );
		assertTrue( play( controller, "CaltaTec/missing.mp4", null ).isFinishing() );
		MoviePlayerActivity movie = play( controller, INTRO, null );
		// The missing movies fail before any player is made, so index 0 is this movie's.
		shadowOf( players.get( 0 ) ).invokeErrorListener( MediaPlayer.MEDIA_ERROR_UNKNOWN, 0 );
		assertTrue( movie.isFinishing() );
		// One skip for the missing movie, one for the player error.
		assertUnitySaw( "Movie.OnMovieSkipped()", "Movie.OnMovieSkipped()" );
	}
}
