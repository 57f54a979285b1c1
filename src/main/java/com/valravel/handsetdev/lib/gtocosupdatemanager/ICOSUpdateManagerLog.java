/*
 * Adds no members, so implementing it means implementing ICOSLog alone.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

public interface ICOSUpdateManagerLog extends ICOSLog
{
}
