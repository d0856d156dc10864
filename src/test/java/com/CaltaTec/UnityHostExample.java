package com.CaltaTec;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.*;
import java.time.Duration;

/*
	Unity's part of a game (Unity can't run here), as the README starts it
*/
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	@Test
	public void run() throws Exception
	{
		Path obb = MoviePlayerTest.unity( false ).toPath();
		if( System.getProperty( "obb" ) != null ) // Installed as Google Play would
			Files.copy( Paths.get( System.getProperty( "obb" ) ), obb );
		MoviePlayerController controller = new MoviePlayerController();
		controller.SetUnityObjectName( "MoviePlayer" );
		controller.SetActionKey( System.getProperty( "key", "" ) );
		// The viewer taps "Skip" or "Action", a button that is then enabled and shown
		String press = System.getProperty( "press", "" ).replace( "skip", "Skip,0" ).replace( "action", "Action,5,7" );
		for( String key : ( System.getProperty( "flags", "" ) + "," + press ).split( "," ) )
			if( key.matches( "\\d+" ) )
				controller.SetBooleanVariable( Integer.parseInt( key ), true );
		String movie = System.getProperty( "movie", "CaltaTec/intro.mp4" );
		System.out.println( "AssetExists(" + movie + ") = " + controller.AssetExists( movie ) );
		MoviePlayerActivity player = MoviePlayerTest.play( controller, movie, System.getProperty( "audio" ) );
		if( !press.isEmpty() )
			MoviePlayerTest.find( player, press.split( "," )[0] ).performClick();
		else
			shadowOf( Looper.getMainLooper() ).idleFor( Duration.ofSeconds( 2 ) );
	}
}
