/*
 * Handles the setCurrentScreen command: records the screen name sent by the app. Whenever the name
 * changes, it inserts the push signup view into the foreground activity on main_menu, or removes
 * it on any other screen. The last name is kept per instance, so repeated calls with the same name
 * do nothing.
 */
package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;

import com.sysafen.enhance.Enhance;
import com.sysafen.enhance.Log;
import com.sysafen.enhance.pushnotifications.FGLPushManager;

public class CommandSetCurrentScreen extends Command
{
    public void execute(Activity activity, Intent intent)
    {
        try
        {
            String currentScreen = null;
            try
            {
                currentScreen = intent.getExtras().getString( "name" );
            }
            catch (Exception e)
            {
                // This is OK, screen name is null anyway
            }

            if ( currentScreen == null )
            {
                // A missing name is treated as an empty string, so the comparisons below never see
                // null.
                currentScreen = "";
            }

            Log.d( "Enhance", "current screen is now: " + currentScreen );

            // Show push signup iframe if necessary
            if (!currentScreen.equals(m_currentScreen))
            {
                // m_currentScreen starts null, so the first call always takes this branch, even
                // with an empty name.
                if (currentScreen.equals("main_menu")) {
                    FGLPushManager.insertPushSignupView(Enhance.getForegroundActivity());
                } else {
                    FGLPushManager.removePushSignupView(Enhance.getForegroundActivity(), false);
                }
                m_currentScreen = currentScreen;
            }
        }
        catch( Error e )
        {
            Log.e( "Enhance", "exception in CommandSetCurrentScreen.execute: " + e.toString(), e );
        }
    }

    public String getCommandName()
    {
        return "setCurrentScreen";
    }

    private String m_currentScreen;
}
