package com.sysafen.enhance.command;

import android.app.Activity;
import android.content.Intent;

/**
 * One command that the game sends as an intent with the extra "command"; Enhance runs the
 * command whose name matches.
 */
public abstract class Command {

    public abstract String getCommandName();

    /**
     * Gets the whole intent, so extras beside "command" can be read.
     */
    public abstract void execute(Activity activity, Intent intent);
}
