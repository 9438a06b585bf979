/*
 * Handles the setLocalNotification command: it either schedules a local notification with a title,
 * message and delay, or disables it, depending on the enable extra. Missing extras and a missing
 * flag both mean disable, and failures in either branch are only logged.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;

import com.sysafen.enhance.Log;
import com.sysafen.enhance.notification.LocalNotification;

public class CommandSetLocalNotification extends Command
{
	public void execute(Activity activity, Intent intent)
	{
		boolean enable;
		try
		{
			enable = intent.getExtras().getBoolean( "enable", false );
		}
		catch( Exception e )
		{
			enable = false;
		}
		
		try
		{
			if ( enable )
			{
				String body;
				String title;
				int seconds;
				
				title = intent.getExtras().getString( "title" );
				body = intent.getExtras().getString( "message" );
				// getInt returns 0 when delay is absent, and title or message may be null; all
				// three are passed to enable unchecked.
				seconds = intent.getExtras().getInt( "delay" );
				
				Log.d( "enhance.sdk.CommandSetLocalNotification", "enable local notification" );

				LocalNotification.getInstance().enable( title, body, seconds );
			}
			else
			{
				Log.d( "enhance.sdk.CommandSetLocalNotification", "disable local notification" );
				
				LocalNotification.getInstance().disable();
			}
		}
		catch( Exception e )
		{
			Log.e( "Enhance", "exception in CommandSetLocalNotification.execute: " + e.toString(), e );
		}
	}
	
	public String getCommandName()
	{
		return "setLocalNotification";
	}

	private static final String TAG = "enhance.sdk.CommandSetLocalNotification";

}
