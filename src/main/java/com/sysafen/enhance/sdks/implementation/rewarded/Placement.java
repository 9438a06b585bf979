/*
 * Lists the fixed set of placement kinds for rewarded content.
 */
package com.sysafen.enhance.sdks.implementation.rewarded;

public enum Placement
{
    SUCCESS,
    HELPER,
    NEUTRAL,
    ANY,
    SURVEY_PLACEMENT
}
