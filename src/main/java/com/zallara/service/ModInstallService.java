/*
 * Decides whether a mod may be installed and runs one installation at a time, handing the actual
 * download and staging to the update service. canInstall reports BUSY while a run holds the shared
 * installing flag, otherwise it scans installed mods and the pending plan queue. install takes
 * that flag with compareAndSet, re-checks authorization and the same conditions, and then wraps
 * the file name returned by stageNewInstall as a STAGED_FOR_RESTART result. installAsync runs
 * install on the supplied executor, and install's finally block clears both the flag and
 * currentInstallMod whatever the outcome.
 */
package com.zallara.service;

import com.zallara.api.model.FileInfo;
import com.zallara.api.model.ModInfo;
import com.zallara.cache.CacheService;
import com.zallara.config.PluginConfig;
import com.zallara.logging.UpdateLogger;
import com.zallara.model.InstalledMod;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

public class ModInstallService {
    private final ModScannerService scanner;
    private final UpdateLogger logger;
    private final ExecutorService executor;
    /**
     * Only install sets this, through compareAndSet, and its finally block always clears it, so at
     * most one install runs at a time.
     */
    private final AtomicBoolean installing = new AtomicBoolean();
    private volatile String currentInstallMod;
    /**
     * Volatile because it may be set from another thread after construction, and it may stay null;
     * updater() falls back when it is.
     */
    private volatile UpdateService updater;

    public enum InstallStatus { SUCCESS, STAGED_FOR_RESTART, ALREADY_INSTALLED, BUSY, NO_DOWNLOAD_URL, INVALID_FILE, DOWNLOAD_FAILED, HASH_MISMATCH, PERMISSION_DENIED, UNKNOWN_ERROR }
    public record InstallCheck(boolean canInstall, InstallStatus status, String reason) { public static InstallCheck ok(){return new InstallCheck(true,InstallStatus.SUCCESS,null);} public static InstallCheck fail(InstallStatus s,String r){return new InstallCheck(false,s,r);} }
    public record InstallResult(boolean success, InstallStatus status, String fileName, String modName, String errorMessage) {
        public boolean restartRequired(){return status==InstallStatus.STAGED_FOR_RESTART;}
        /**
         * Every successful result carries STAGED_FOR_RESTART, so restartRequired is true for every
         * success; failures leave fileName and modName null.
         */
        public static InstallResult success(String f,String m){return new InstallResult(true,InstallStatus.STAGED_FOR_RESTART,f,m,null);} public static InstallResult fail(InstallStatus s,String e){return new InstallResult(false,s,null,null,e);} }

    public ModInstallService(File mods, ModScannerService scanner, CacheService cache, PluginConfig config, UpdateLogger logger, ExecutorService executor) { this.scanner=scanner; this.logger=logger; this.executor=executor; }
    public void setUpdateService(UpdateService service) { this.updater = service; }
    /**
     * Lookup order is the injected service, then the plugin singleton's service, and otherwise an
     * IllegalStateException. check turns that exception into UNKNOWN_ERROR, while install's catch
     * reports it as INVALID_FILE.
     */
    private UpdateService updater() { if (updater != null) return updater; var plugin = com.zallara.ZallaRaPlugin.getInstance(); if (plugin != null && plugin.getUpdateService() != null) return plugin.getUpdateService(); throw new IllegalStateException("Updater is unavailable"); }

    private InstallCheck check(int project,String slug){
        for(InstalledMod mod:scanner.scanInstalledMods()){
            // A match on either key blocks the install: project 1234 matches a modId of "1234", or
            // the slug matches ignoring case. A null installed slug becomes "" so the comparison
            // cannot throw.
            if(Integer.toString(project).equals(mod.getModId())||(slug!=null&&slug.equalsIgnoreCase(Objects.toString(mod.getModSlug(),""))))return InstallCheck.fail(InstallStatus.ALREADY_INSTALLED,"Mod already present, including disabled artifacts");
        }
        try {
            // Queued plans are keyed "project:<id>", so project 1234 is blocked by a plan keyed
            // "project:1234".
            if(updater().getPlanStore().read().stream().anyMatch(p->p.key().equals("project:"+project)))return InstallCheck.fail(InstallStatus.ALREADY_INSTALLED,"Installation already queued");
        } catch (Exception error) { return InstallCheck.fail(InstallStatus.UNKNOWN_ERROR,"Unable to inspect pending queue"); }
        return InstallCheck.ok();
    }
    /**
     * The BUSY test here is not atomic with a later install, which is why install repeats the
     * checks after taking the flag.
     */
    public InstallCheck canInstall(int project,String slug){return installing.get()?InstallCheck.fail(InstallStatus.BUSY,"Installation running"):check(project,slug);}
    public InstallCheck canInstall(ModInfo mod){return mod==null?InstallCheck.fail(InstallStatus.INVALID_FILE,"Project metadata required"):canInstall(mod.id(),mod.slug());}
    public CompletableFuture<InstallResult> installAsync(ModInfo mod,FileInfo file,Consumer<Double>progress){return installAsync(mod,file,progress,false);}
    public CompletableFuture<InstallResult> installAsync(ModInfo mod,FileInfo file,Consumer<Double>progress,boolean allowUnknownHash){return installAsync(mod,file,progress,allowUnknownHash,()->true);}
    /**
     * If the executor refuses the task, for example after shutdown, callers get an
     * already-completed BUSY result instead of an exception.
     */
    public CompletableFuture<InstallResult> installAsync(ModInfo mod,FileInfo file,Consumer<Double>progress,boolean allowUnknownHash,BooleanSupplier authorized){try{return CompletableFuture.supplyAsync(()->install(mod,file,progress,allowUnknownHash,authorized),executor);}catch(RejectedExecutionException stopped){return CompletableFuture.completedFuture(InstallResult.fail(InstallStatus.BUSY,"Server is shutting down"));}}

    public InstallResult install(ModInfo mod,FileInfo file,Consumer<Double>progress){return install(mod,file,progress,false);}    public InstallResult install(ModInfo mod,FileInfo file,Consumer<Double>progress,boolean allowUnknownHash){return install(mod,file,progress,allowUnknownHash,()->true);}
    public InstallResult install(ModInfo mod,FileInfo file,Consumer<Double>progress,boolean allowUnknownHash,BooleanSupplier authorized){
        if(mod==null||file==null||authorized==null)return InstallResult.fail(InstallStatus.INVALID_FILE,"Project, selected file and authorization context are required");
        // A losing concurrent caller returns BUSY without touching the flag or currentInstallMod,
        // so it cannot clear another run's state.
        if(!installing.compareAndSet(false,true))return InstallResult.fail(InstallStatus.BUSY,"Installation already running");currentInstallMod=mod.name();
        try{
            // Authorization is read only after the flag is held, so a permission revoked while
            // waiting is still caught.
            if(!authorized.getAsBoolean())return InstallResult.fail(InstallStatus.PERMISSION_DENIED,"Authorization revoked");
            InstallCheck c=check(mod.id(),mod.slug());if(!c.canInstall())return InstallResult.fail(c.status(),c.reason());
            // The string returned by stageNewInstall is used as the result's file name.
            return InstallResult.success(updater().stageNewInstall(mod,file,progress,allowUnknownHash,authorized),mod.name());
        }catch(Exception e){logger.error("Install could not be prepared",e);return InstallResult.fail(InstallStatus.INVALID_FILE,e.getMessage());}finally{currentInstallMod=null;installing.set(false);}
    }
    public boolean isInstalling(){return installing.get();}    public String getCurrentInstallMod(){return currentInstallMod;}
}
