/*
 * Detects when the previous run did not end with a clean shutdown, and lets the last recorded
 * install be rolled back. Persistent state lives in the InstalledModsManager singleton: onStartup
 * reads its running flag and then saves, onShutdown marks a clean exit, and recordInstall and
 * clearRecord set and clear the last-install record. The only state held here is the in-memory
 * crash flag. That flag is set only by onStartup and cleared by a successful uninstallLastMod or
 * by dismissCrashWarning.
 */
package com.pelrelor.util;

import com.pelrelor.DownloadableMod;

/**
 * Detects a crash on the previous run and can uninstall the last installed mod.
 */
public class CrashRecovery {
    private static CrashRecovery instance;
    private boolean hadCrash = false;
    
    private CrashRecovery() {
    }
    
    public static CrashRecovery getInstance() {
        if (instance == null) {
            instance = new CrashRecovery();
        }
        return instance;
    }
    
    public void onStartup() {
        InstalledModsManager manager = InstalledModsManager.getInstance();
        
        if (manager.wasRunning()) {
            hadCrash = true;
            String lastMod = manager.getLastInstalledModName();
            DownloadableMod.LOGGER.warn("Detected previous crash! Last installed mod: {}", lastMod);
        }
        
        manager.saveInstalledMods();
    }
    
    public void onShutdown() {
        InstalledModsManager.getInstance().markCleanShutdown();
    }
    
    public void recordInstall(String modId, String modName) {
        InstalledModsManager.getInstance().recordLastInstall(modId, modName);
    }
    
    public void clearRecord() {
        InstalledModsManager.getInstance().clearLastInstall();
    }
    
    public boolean hadCrashOnLastRun() {
        // Reports a crash only while a last-install id is still recorded, so after clearRecord
        // this returns false even if the flag is set.
        return hadCrash && InstalledModsManager.getInstance().getLastInstalledModId() != null;
    }
    
    public String getLastInstalledModId() {
        return InstalledModsManager.getInstance().getLastInstalledModId();
    }
    
    public String getLastInstalledModName() {
        return InstalledModsManager.getInstance().getLastInstalledModName();
    }
    
    /**
     * Uninstalls the last installed mod if it is still installed.
     * 
     * @return true if successfully uninstalled
     */
    public boolean uninstallLastMod() {
        String lastModId = getLastInstalledModId();
        if (lastModId == null) {
            return false;
        }
        
        InstalledModsManager manager = InstalledModsManager.getInstance();
        
        // If the recorded mod is no longer installed, this returns false and leaves both the
        // record and the crash flag in place.
        if (manager.isInstalled(lastModId)) {
            manager.unregisterMod(lastModId);
            DownloadableMod.LOGGER.info("Uninstalled crash-causing mod: {}", getLastInstalledModName());
            clearRecord();
            hadCrash = false;
            return true;
        }
        
        return false;
    }
    
    public void dismissCrashWarning() {
        hadCrash = false;
    }
}
