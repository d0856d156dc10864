/*
	Replacement for the APK expansion zip library, which no registry serves: it opens the game's
	main expansion file, or gives null; the plug-in asks for no patch file.
*/
package com.android.vending.expansion.zipfile;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport
{
	public static ZipResourceFile getAPKExpansionZipFile( Context context, int mainVersion, int patchVersion ) throws IOException
	{
		File dir = context.getObbDir();
		File main = new File( dir, "main." + mainVersion + "." + context.getPackageName() + ".obb" );
		return dir != null && main.isFile() ? new ZipResourceFile( main ) : null;
	}
}
