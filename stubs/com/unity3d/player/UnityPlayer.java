/*
	Stand-in for the Unity engine, which can't run here: UnitySendMessage prints what Unity gets
*/
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage( String object, String method, String message )
	{
		System.out.println( object + "." + method + "(" + message + ")" );
	}
}
