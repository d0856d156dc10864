/*
 * Lets Unity play a movie in a separate native activity and hear back about how it ended. The
 * constructor lists the APK assets under CaltaTec and, when an expansion zip loads, its entries
 * under assets/CaltaTec into static arrays that AssetExists searches. Setters store options that
 * are only read when PlayFromAsset's posted runnable runs on the UI thread and copies them into
 * Intent extras for MoviePlayerActivity. The static getAssetFileDescriptor and UnitySend methods
 * use static state, so SetUnityObjectName must be called before any result is reported.
 */
package com.CaltaTec;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.util.Log;

import com.android.vending.expansion.zipfile.APKExpansionSupport;
import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
	provides access to a CaltaTec from Unity
*/
public class MoviePlayerController
{
    private final static String TAG = "MoviePlayerController";
    /**
     * Taken from UnityPlayer.currentActivity when the object is built; field initializers run
     * before the constructor body, so ListAssets can use it.
     */
    private Activity mContext = UnityPlayer.currentActivity;
    /**
     * Static so the static UnitySend methods can reach it; it stays null until SetUnityObjectName
     * is called, and it is shared by every instance.
     */
    private static String mUnityObjectName;
    private int mScaleType;
    private String mActionKey;
    private boolean mSkipEnabled; // Is the skip button enabled in movie?
    private boolean mSkipToggleEnabled; // Default is false, set to true to show visible toggle
    private boolean mSkipVisible; // Keeps track of if the button is visible
    private boolean mActionEnabled; // Is the action button enabled in movie?
    private boolean mActionToggleEnabled; // Default is false, set to true to show visible toggle
    private boolean mActionVisible; // Keeps track of if the button is visible
    
    private boolean mSkipOnException;
    private boolean mLoadFromDocuments;
    
    private boolean mNativeControlsEnabled; // Use Android's native controls
    private boolean mNativeControlsToggleEnabled; // Allow user to toggle native controls visible/hidden
    private boolean mUseSeparateAudioFile; // Use a separate file for audio
    /**
     * Both lists are static and start empty, so AssetExists returns false before anything is
     * listed; each construction replaces them.
     */
    private static String[] mAssets = new String[0];
    private static String[] mExpansionAssets = new String[0];
    private static ZipResourceFile mExpansionFile;
    private boolean mUseFullscreenTransparentSkipButton; // Use big transparent full screen button for skip

    public MoviePlayerController()
    {
        ListAssets( "CaltaTec" );
        try
        {   
            // Android OBB expansions
            mExpansionFile = APKExpansionSupport.getAPKExpansionZipFile( mContext, getVersionCode(), -1 );
        }
        catch( IOException e )
        {   
            // On failure mExpansionFile keeps whatever it held before, which is null unless an
            // earlier instance loaded a zip.
            e.printStackTrace();
        }
        // Without a zip the expansion list keeps its earlier contents, which are empty on first
        // construction.
        if( mExpansionFile != null )
        {
        	ListExpansionAssets( "assets/CaltaTec" );
        }
    }

    public void SetUnityObjectName( String name )
    {
    	Log.d( TAG, "SetUnityObjectName " + name );
        mUnityObjectName = name;
    }

    public void PlayFromAsset( final String assetName, final String audioFile )
    {
        startMovieActivity( assetName, audioFile );
    }
    
    public void SetScale( int type )
    {
        mScaleType = type;
    }

    public void SetActionKey( String key )
    {
    	mActionKey = key;
    }
    
    /**
     * Maps numeric keys to flags, for example SetBooleanVariable(4, true) turns on the fullscreen
     * transparent skip button; key 10 and any unlisted key are ignored without error.
     */
    public void SetBooleanVariable( int key, boolean value )
    {
        switch (key)
        {
	        case 0:
	        {
	        	mSkipEnabled = value;
	        	break;
	        }
	        case 1:
	        {
	        	mSkipToggleEnabled = value;
	        	break;
	        }
	        case 2:
	        {
	        	mSkipVisible = value;
	        	break;
	        }
	        case 5:
	        {
	        	mActionEnabled = value;
	        	break;
	        }
	        case 6:
	        {
	        	mActionToggleEnabled = value;
	        	break;
	        }
	        case 7:
	        {
	        	mActionVisible = value;
	        	break;
	        }
	        case 3:
	        {
	        	mSkipOnException = value;
	        	break;
	        }
	        case 4:
	        {
	        	mUseFullscreenTransparentSkipButton = value;
	        	break;
	        }
	        case 8:
	        {
	        	mNativeControlsEnabled = value;
	        	break;
	        }
	        case 9:
	        {
	        	mNativeControlsToggleEnabled = value;
	        	break;
	        }
	        case 12:
	        {
	        	mUseSeparateAudioFile = value;
	        	break;
	        }
	        case 11:
	        {
	        	mLoadFromDocuments = value;
	        	break;
	        }
        }
    }

    /** 
     * Get a list of files in the assets directory.
     */
    private void ListAssets( String path )
    {
        try 
		{
			// A null path lists the asset root instead.
			if( path == null )
				path = "";
			
			String[] list = mContext.getAssets().list(path);
			mAssets = new String[list.length];
			for( int n = 0; n < list.length; n++ )
			{
				// Each name is prefixed with the folder, giving "CaltaTec/intro.mp4", the form
				// AssetExists compares against; if list throws, mAssets keeps its previous
				// contents.
				mAssets[n] = path + File.separator + list[n]; 
			}
		} catch ( IOException e) {
			e.printStackTrace();
		}
    }
    
    private void ListExpansionAssets( String path )
    {
    	List<String> files = new ArrayList<String>();
		ZipResourceFile.ZipEntryRO[] list = mExpansionFile.getAllEntries();
		for( int n = 0; n < list.length; n++ )
		{
			ZipResourceFile.ZipEntryRO e = list[n];
			// Full entry names are kept, e.g. "assets/CaltaTec/intro.mp4", to match
			// AssetExists's "assets/" + fileName.
			if( e.mFileName.startsWith(path) )
			{
				files.add( e.mFileName );
			}
		}
		// Replaces the whole previous expansion list.
		mExpansionAssets = files.toArray(new String[0]);
    }

    /**
     * fileName is relative to the asset root, e.g. "CaltaTec/intro.mp4". The expansion
     * list is checked before the APK list.
     */
    public boolean AssetExists( String fileName )
    {
        for( int n = 0; n < mExpansionAssets.length; n++ )
        {
        	// Maps "CaltaTec/intro.mp4" to "assets/CaltaTec/intro.mp4", the form stored by
        	// ListExpansionAssets.
        	String path = "assets" + File.separator + fileName; 
        	if( path.equals(mExpansionAssets[n]) )
        	{
        		return true;
        	}
        }
    	    	
        // Reached only when no expansion entry matched, so a file in either the zip or the APK
        // counts as present.
        for( int n = 0; n < mAssets.length; n++ )
        {
            if( fileName.equals(mAssets[n]) )
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Static so it can be called without an instance; any exception is caught and printed, and
     * null is returned, so callers must check for null.
     */
    public static AssetFileDescriptor getAssetFileDescriptor( String path )
    {
    	AssetFileDescriptor descriptor = null;
        try 
        {
        	// When a zip is loaded only the zip is searched; APK assets are opened only when
        	// mExpansionFile is null.
        	if( mExpansionFile != null )
        	{
	        	// Zip entries carry the "assets/" prefix, so it is added to the asset-relative
	        	// path.
	        	descriptor = mExpansionFile.getAssetFileDescriptor( "assets" + File.separator + path );
        	}
        	else
        	{
        		descriptor = UnityPlayer.currentActivity.getAssets().openFd( path );
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return descriptor;
    }
    
    private int getVersionCode()
    {
        // Stays -1 if the package lookup fails.
        int code = -1;
        try {
            code = UnityPlayer.currentActivity.getPackageManager().getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e ) {
            e.printStackTrace();
        }
        return code;
    }
    
    public static void UnitySendMovieSkipped()
    {
    	Log.d( TAG, mUnityObjectName + ".OnMovieSkipped" );
        // Sends an empty string as the message argument.
        UnityPlayer.UnitySendMessage(mUnityObjectName, "OnMovieSkipped", "");
    }

    public static void UnitySendMovieCompleted()
    {
    	Log.d( TAG, mUnityObjectName + ".OnMovieCompleted" );
    	UnityPlayer.UnitySendMessage(mUnityObjectName, "OnMovieCompleted", "");
    }

    public static void UnitySendMovieAction( String key )
    {
    	Log.d( TAG, mUnityObjectName + ".OnMovieAction" );
    	// The action key becomes the message argument, so the Unity handler receives it.
    	UnityPlayer.UnitySendMessage(mUnityObjectName, "OnMovieAction", key);
    }
    
    private void startMovieActivity( final String assetName, final String audioFile )
    {
        // The option fields are read when this runnable runs on the UI thread, not when
        // PlayFromAsset is called.
        mContext.runOnUiThread(new Runnable() 
        {
           public void run()
           {
               // Before the extras are set, mSkipVisible is forced true when skip is enabled
               // without a toggle; the field keeps that value for later plays.
               Intent i = new Intent(mContext, MoviePlayerActivity.class);
               
               // If we are forcing skip button visible always, set that on now
               mSkipVisible = (mSkipEnabled && !mSkipToggleEnabled) || mSkipVisible;
               
               // Any landscape request becomes sensor landscape, so the movie can turn between
               // both landscape sides; portrait requests become sensor portrait in the same way.
               int androidOrientation;
        	   switch( mContext.getRequestedOrientation() )
               {
               	   case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
               	   case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
               	   case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
               	   {
               		   androidOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
               		   break;
               	   }
               	   case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
               	   case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
               	   case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
               	   {
               		   androidOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
               		   break;
               	   }
               	   default:
               	   {
               		   // Other orientations are passed through unchanged and logged as an error;
               		   // as the last case it needs no break.
               		   androidOrientation = mContext.getRequestedOrientation();
               		   Log.e( TAG, "Requested orientation " + androidOrientation + " not handled by CaltaTec." );
               	   }
               }

               // assetName and audioFile are passed exactly as given, null included.
               i.putExtra("android.intent.extra.movie.VideoPath", assetName);
               i.putExtra("android.intent.extra.movie.AudioPath", audioFile);
               i.putExtra("android.intent.extra.movie.ScaleType", mScaleType);
               i.putExtra("android.intent.extra.movie.Orientation", androidOrientation);
               i.putExtra("android.intent.extra.movie.SkipEnabled", mSkipEnabled);
               i.putExtra("android.intent.extra.movie.SkipToggleEnabled", mSkipToggleEnabled);
               i.putExtra("android.intent.extra.movie.SkipVisible", mSkipVisible);
               i.putExtra("android.intent.extra.movie.TransparentSkipBtn", mUseFullscreenTransparentSkipButton);
               i.putExtra("android.intent.extra.movie.ActionEnabled", mActionEnabled);
               i.putExtra("android.intent.extra.movie.ActionToggleEnabled", mActionToggleEnabled);
               i.putExtra("android.intent.extra.movie.ActionVisible", mActionVisible);
               i.putExtra("android.intent.extra.movie.LoadFromDocuments", mLoadFromDocuments);
               i.putExtra("android.intent.extra.movie.UseSeparateAudioFile", mUseSeparateAudioFile);
               i.putExtra("android.intent.extra.movie.SkipOnException", mSkipOnException);
               // mActionKey is null if SetActionKey was never called.
               i.putExtra("android.intent.extra.movie.ActionKey", mActionKey);
               i.putExtra("android.intent.extra.movie.NativeControls", mNativeControlsEnabled);
               i.putExtra("android.intent.extra.movie.NativeControlsToggle", mNativeControlsToggleEnabled);
               // setFlags replaces every flag on the Intent with just no-animation.
               i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
               mContext.startActivity(i);
           }
        });
    }
}
