/*
 * Abstract base for updaters that check and update access rules, possibly failing with
 * OtaException.
 */
package com.google.euiccpixel.ota;

public abstract class AccessRuleUpdater {

    public abstract void updateAccessRules() throws OtaException;

}
