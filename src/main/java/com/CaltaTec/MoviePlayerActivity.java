/*
 * Plays one movie full screen as the intent's extras ask, then reports back through
 * MoviePlayerController's static calls and finishes. onCreate reads boolean flags and paths from
 * extras, builds a FrameLayout holding the SurfaceView, optional Skip and Action buttons and one
 * of two control sets, opens prepared players and starts playback. The display is attached later,
 * in surfaceCreated. Both control sets drive playback through the MediaPlayerControl methods,
 * which keep an optional separate audio player in step with the video. mFollow polls the video
 * every quarter second until onDestroy removes it.
 */
package com.CaltaTec;

import static com.CaltaTec.ButtonPaths.*;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.*;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.*;
import android.view.*;
import android.widget.*;

import java.io.*;

/*
	plays the movie that MoviePlayerController asks for, full screen, and reports back through it
*/
public class MoviePlayerActivity extends Activity implements MediaController.MediaPlayerControl, SurfaceHolder.Callback
{
	/**
	 * Every extra name is this prefix plus a key such as "VideoPath" or "SkipEnabled".
	 */
	private final static String EXTRA = "android.intent.extra.movie.";
	private final static int WRAP = FrameLayout.LayoutParams.WRAP_CONTENT;
	private final static int MATCH = FrameLayout.LayoutParams.MATCH_PARENT;
	/**
	 * The video player gives all timing; mAudio stays null unless a separate audio file is asked
	 * for and named.
	 */
	private MediaPlayer mVideo;
	private MediaPlayer mAudio;
	private FrameLayout mLayout;
	private SurfaceView mSurface;
	/**
	 * Null when its flag is off; toggle ignores null.
	 */
	private View mSkipButton;
	private View mActionButton;
	/**
	 * These four are built only for the own controls, so they stay null under native controls.
	 */
	private LinearLayout mControls;
	private ImageButton mPlayButton;
	private SeekBar mSlider;
	private Drawable mPlayImage;
	private Drawable mPauseImage;
	/**
	 * Null whenever the own controls are in use, which the tap handler relies on.
	 */
	private MediaController mMediaController;

	/** Moves the slider along with the movie. */
	private final Runnable mFollow = () ->
	{
		// Both values are in milliseconds, so a 1000 ms movie halfway through gives max 1000 and
		// progress 500.
		mSlider.setMax( getDuration() );
		mSlider.setProgress( getCurrentPosition() );
		// Reposts itself with no end; only onDestroy stops it.
		mLayout.postDelayed( this.mFollow, 250 );
	};

	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		setRequestedOrientation( getIntent().getIntExtra( EXTRA + "Orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED ) );
		mLayout = new FrameLayout( this );
		mSurface = new SurfaceView( this );
		mSurface.getHolder().addCallback( this );
		mLayout.addView( mSurface );
		setContentView( mLayout );

		if( flag( "SkipEnabled" ) )
		{
			// The transparent Skip button has no image and spans the whole layout in both
			// directions; the other sits top right.
			mSkipButton = flag( "TransparentSkipBtn" ) ? addButton( mLayout, null, "Skip", MATCH, Gravity.FILL )
				: addButton( mLayout, images( SKIP_BIG, SKIP_BIG_PUSHED, SKIP_SMALL, SKIP_SMALL_PUSHED ), "Skip", WRAP, Gravity.TOP | Gravity.RIGHT );
			mSkipButton.setOnClickListener( v -> { MoviePlayerController.UnitySendMovieSkipped(); finish(); } );
			// The button exists even when hidden, so a tap can show it later.
			show( mSkipButton, flag( "SkipVisible" ) );
		}
		if( flag( "ActionEnabled" ) )
		{
			mActionButton = addButton( mLayout, images( ACTION_BIG, ACTION_BIG_PUSHED, ACTION_SMALL, ACTION_SMALL_PUSHED ), "Action", WRAP, Gravity.TOP | Gravity.LEFT );
			// The key is read at click time and may be null when no extra is set.
			mActionButton.setOnClickListener( v -> { MoviePlayerController.UnitySendMovieAction( getIntent().getStringExtra( EXTRA + "ActionKey" ) ); finish(); } );
			show( mActionButton, flag( "ActionVisible" ) );
		}

		try
		{
			// A missing file arrives here as FileNotFoundException; returning after fail leaves
			// mVideo null, which onPause, onDestroy and surfaceCreated check for.
			mVideo = open( "VideoPath" );
			// Separate audio needs both the flag and a path.
			if( flag( "UseSeparateAudioFile" ) && getIntent().getStringExtra( EXTRA + "AudioPath" ) != null )
				mAudio = open( "AudioPath" );
		}
		catch( IOException e )
		{
			fail( e.toString() );
			return;
		}
		// Resizes the surface once the video's size is known.
		mVideo.setOnVideoSizeChangedListener( ( mp, width, height ) -> scale( width, height ) );
		mVideo.setOnCompletionListener( mp -> { MoviePlayerController.UnitySendMovieCompleted(); finish(); } );

		if( flag( "NativeControls" ) )
		{
			mMediaController = new MediaController( this );
			mMediaController.setMediaPlayer( this );
			mMediaController.setAnchorView( mLayout );
			// Posted so the controller shows after the layout is attached; a timeout of 0 keeps it
			// up until hidden.
			mLayout.post( () -> mMediaController.show( 0 ) );
		}
		else
		{
			mPlayImage = images( PLAY_BIG, PLAY_BIG_PUSHED, PLAY_SMALL, PLAY_SMALL_PUSHED );
			mPauseImage = images( PAUSE_BIG, PAUSE_BIG_PUSHED, PAUSE_SMALL, PAUSE_SMALL_PUSHED );
			mControls = new LinearLayout( this );
			mControls.setGravity( Gravity.CENTER_VERTICAL );
			// The play button gets its image only when start calls showPlaying.
			mPlayButton = addButton( mControls, null, null, WRAP, Gravity.NO_GRAVITY );
			mPlayButton.setOnClickListener( v -> { if( isPlaying() ) pause(); else start(); } );
			// The ids let the SeekBar find both layers; it sets the ClipDrawable's level so only
			// the played part of the foreground shows.
			LayerDrawable track = new LayerDrawable( new Drawable[] { image( SLIDER_BACKGROUND ),
				new ClipDrawable( image( SLIDER_FOREGROUND ), Gravity.LEFT, ClipDrawable.HORIZONTAL ) } );
			track.setId( 0, android.R.id.background );
			track.setId( 1, android.R.id.progress );
			mSlider = new SeekBar( this );
			mSlider.setProgressDrawable( track );
			mSlider.setThumb( image( SLIDER_HANDLE ) );
			mSlider.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
			{
				public void onProgressChanged( SeekBar bar, int position, boolean fromUser )
				{
					// Only the viewer's drags seek; mFollow's own setProgress calls would
					// otherwise seek the movie to where it already is, four times a second.
					if( fromUser )
						seekTo( position );
				}

				public void onStartTrackingTouch( SeekBar bar ) {}

				public void onStopTrackingTouch( SeekBar bar ) {}
			} );
			// Width 0 with weight 1 gives the slider all the row's width that the play button
			// leaves.
			mControls.addView( mSlider, new LinearLayout.LayoutParams( 0, WRAP, 1 ) );
			mLayout.addView( mControls, new FrameLayout.LayoutParams( MATCH, WRAP, Gravity.BOTTOM ) );
			mLayout.post( mFollow );
		}

		// A tap on the movie shows or hides what may be toggled
		mLayout.setOnClickListener( v ->
		{
			if( flag( "SkipToggleEnabled" ) )
				toggle( mSkipButton );
			if( flag( "ActionToggleEnabled" ) )
				toggle( mActionButton );
			// Without this flag a tap toggles only the buttons.
			if( !flag( "NativeControlsToggle" ) )
				return;
			if( mMediaController == null )
				toggle( mControls );
			else if( mMediaController.isShowing() )
				mMediaController.hide();
			else
				mMediaController.show( 0 );
		} );
		// Playback starts before the surface exists; picture appears once surfaceCreated sets the
		// display.
		start();
	}

	private boolean flag( String name )
	{
		// A missing flag reads as false.
		return getIntent().getBooleanExtra( EXTRA + name, false );
	}

	/** A prepared player on the file that the extra names. */
	private MediaPlayer open( String extra ) throws IOException
	{
		String path = getIntent().getStringExtra( EXTRA + extra );
		// From documents, the path is relative to the app's external files dir and the whole file
		// is used; otherwise the controller resolves it, and null means not found.
		AssetFileDescriptor fd = flag( "LoadFromDocuments" )
			? new AssetFileDescriptor( ParcelFileDescriptor.open( new File( getExternalFilesDir( null ), path ), ParcelFileDescriptor.MODE_READ_ONLY ), 0, AssetFileDescriptor.UNKNOWN_LENGTH )
			: MoviePlayerController.getAssetFileDescriptor( path );
		if( fd == null )
			throw new FileNotFoundException( path );
		MediaPlayer player = new MediaPlayer();
		// Returning true marks the error handled, so the completion listener does not also fire.
		player.setOnErrorListener( ( mp, what, detail ) -> { fail( "MediaPlayer error " + what ); return true; } );
		player.setDataSource( fd );
		fd.close();
		// prepare blocks until the source is ready, so duration and size are known before start.
		player.prepare();
		return player;
	}

	private void fail( String message )
	{
		Log.e( "MoviePlayerActivity", message );
		// Without SkipOnException a failure sends Unity nothing; the activity just finishes.
		if( flag( "SkipOnException" ) )
			MoviePlayerController.UnitySendMovieSkipped();
		finish();
	}

	/** ScaleType is Unity's FullScreenMovieScalingMode: 0 none, 1 aspect fit, 2 aspect fill, 3 fill. */
	private void scale( int width, int height )
	{
		// A zero size would make the scale ratios infinite.
		if( width == 0 || height == 0 )
			return;
		int type = getIntent().getIntExtra( EXTRA + "ScaleType", 0 );
		DisplayMetrics screen = getResources().getDisplayMetrics();
		float x = (float) screen.widthPixels / width;
		float y = (float) screen.heightPixels / height;
		// On a 1080x1920 screen with 1920x1080 video, x is 0.5625 and y 1.778; type 1 takes the
		// smaller for a 1080x608 surface, type 2 the larger for 3413x1920, type 3 keeps both for
		// 1080x1920, type 0 keeps 1920x1080.
		if( type != 3 )
			x = y = type == 0 ? 1 : type == 1 ? Math.min( x, y ) : Math.max( x, y );
		// Centered, so a surface bigger than the screen is cut equally on both sides.
		mSurface.setLayoutParams( new FrameLayout.LayoutParams( Math.round( width * x ), Math.round( height * y ), Gravity.CENTER ) );
	}

	private Drawable image( String path )
	{
		try( InputStream in = getAssets().open( path ) )
		{
			return new BitmapDrawable( getResources(), in );
		}
		catch( IOException e )
		{
			Log.e( "MoviePlayerActivity", "No image " + path );
			// A missing image leaves the button blank rather than stopping playback.
			return null;
		}
	}

	/** The big images on large screens, the small ones elsewhere; the pushed one while pressed. */
	private Drawable images( String big, String bigPushed, String small, String smallPushed )
	{
		// 600 dp on the shortest side marks a large screen.
		boolean large = getResources().getConfiguration().smallestScreenWidthDp >= 600;
		StateListDrawable states = new StateListDrawable();
		// The pressed state goes first because a StateListDrawable uses the first state that
		// matches, and the wildcard matches every state.
		states.addState( new int[] { android.R.attr.state_pressed }, image( large ? bigPushed : smallPushed ) );
		states.addState( StateSet.WILD_CARD, image( large ? big : small ) );
		return states;
	}

	private ImageButton addButton( ViewGroup parent, Drawable images, String word, int size, int gravity )
	{
		ImageButton button = new ImageButton( this );
		button.setImageDrawable( images );
		button.setContentDescription( word );
		button.setBackground( null );
		// The one size is used for both width and height.
		parent.addView( button, new FrameLayout.LayoutParams( size, size, gravity ) );
		return button;
	}

	private static void show( View view, boolean visible )
	{
		// GONE rather than INVISIBLE, so a hidden view takes no space.
		view.setVisibility( visible ? View.VISIBLE : View.GONE );
	}

	private static void toggle( View view )
	{
		if( view != null )
			show( view, view.getVisibility() != View.VISIBLE );
	}

	private void showPlaying( boolean playing )
	{
		if( mPlayButton != null )
		{
			// While playing the button shows Pause, because pressing it pauses.
			mPlayButton.setImageDrawable( playing ? mPauseImage : mPlayImage );
			mPlayButton.setContentDescription( playing ? "Pause" : "Play" );
		}
	}

	// Native and own controls both play, pause and seek through these

	public void start()
	{
		mVideo.start();
		if( mAudio != null )
			mAudio.start();
		showPlaying( true );
	}

	public void pause()
	{
		mVideo.pause();
		if( mAudio != null )
			mAudio.pause();
		showPlaying( false );
	}

	public void seekTo( int position )
	{
		// Both players seek to the same millisecond.
		mVideo.seekTo( position );
		if( mAudio != null )
			mAudio.seekTo( position );
	}

	public int getDuration()
	{
		return mVideo.getDuration();
	}

	public int getCurrentPosition()
	{
		return mVideo.getCurrentPosition();
	}

	public boolean isPlaying()
	{
		return mVideo.isPlaying();
	}

	public int getBufferPercentage()
	{
		// The source is a local file, so buffering is reported as complete.
		return 100;
	}

	public boolean canPause()
	{
		return true;
	}

	public boolean canSeekBackward()
	{
		return true;
	}

	public boolean canSeekForward()
	{
		return true;
	}

	public int getAudioSessionId()
	{
		return mVideo.getAudioSessionId();
	}

	/** The video shows on the surface once it is there. */
	public void surfaceCreated( SurfaceHolder holder )
	{
		// Null when opening failed and the activity is already finishing.
		if( mVideo != null )
			mVideo.setDisplay( holder );
	}

	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {}

	public void surfaceDestroyed( SurfaceHolder holder ) {}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Pausing through pause also resets the play button's image.
		if( mVideo != null && isPlaying() )
			pause();
	}

	@Override
	protected void onDestroy()
	{
		// Polling stops before release, since mFollow would otherwise query a released player.
		mLayout.removeCallbacks( mFollow );
		if( mMediaController != null )
			mMediaController.hide();
		if( mVideo != null )
			mVideo.release();
		if( mAudio != null )
			mAudio.release();
		super.onDestroy();
	}
}
