package com.valravel.device.cosupgrademanager;

import java.util.Map;

import cos.upgrade.BackupErrorMessages;

/**
 * Meaning of the status words the OS returns when backing up its CI data before the switch to
 * PBL mode.
 */
public class COSUpgradeCiRetentionErrorCode {

	public static final Map<String, String> BACKUP_ERROR_MAP = new BackupErrorMessages();
}
