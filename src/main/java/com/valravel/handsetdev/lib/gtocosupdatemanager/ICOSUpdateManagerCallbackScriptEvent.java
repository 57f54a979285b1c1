/*
 * Declares loading and running notifications for service, audit and patch scripts, one pair per
 * script kind, each taking the script name.
 */
package com.valravel.handsetdev.lib.gtocosupdatemanager;

public interface ICOSUpdateManagerCallbackScriptEvent
{
    void TalvaToManagerEventLoadingServiceScript(String scriptName);
    void TalvaToManagerEventRunningServiceScript(String scriptName);

    void TalvaToManagerEventLoadingAuditScript(String scriptName);
    void TalvaToManagerEventRunningAuditScript(String scriptName);

    void TalvaToManagerEventLoadingPatchScript(String scriptName);
    void TalvaToManagerEventRunningPatchScript(String scriptName);
}
