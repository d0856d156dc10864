/*
	Replacement for the APK expansion zip library, which no registry serves: the member that the
	plug-in calls. It opens the game's main expansion file; the plug-in asks for no patch file.
*/
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport
{
	/** Null when the device has no expansion folder or the file isn't there. */
	public static ZipResourceFile getAPKExpansionZipFile( Context context, int mainVersion, int patchVersion ) throws IOException
	{
		File main = new File( context.getObbDir() + "/main." + mainVersion + "." + context.getPackageName() + ".obb" );
		return context.getObbDir() != null && main.isFile() ? new ZipResourceFile( main ) : null;
	}
}
