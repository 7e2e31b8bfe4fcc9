/*
 * Static facade that sends init, signup, combined login and last-error calls to a single manager.
 * That manager is the instance given to setInstance when it is non-null, or else the singleton for
 * the selected CMS version. The choice is made again on every call, so a later setCMSVersion or
 * setInstance redirects all following calls.
 */
package com.oblezo.ws.manager;

import android.content.Context;

import com.oblezo.ws.hostlynx.services.distribution.client.base.BCmsError;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.manager.v4.WsManager;
import com.oblezo.ws.manager.v5.CmsManager;
import com.oblezo.ws.manager.v6.CmsManagerV6;

/**
 * The CMS client the app uses: the manager given to setInstance (the standalone one), or else the
 * manager of the chosen CMS version.
 */
public final class CmsWrapper {

    public enum CMSVersion {
        version4, version5, version6
    }

    /**
     * Defaults to version 5 when setCMSVersion is never called.
     */
    private static CMSVersion cmsVersion = CMSVersion.version5;
    /**
     * When non-null, it overrides the version choice entirely; setting it back to null restores
     * selection by version.
     */
    private static ManagerInterface instance;

    private CmsWrapper() {
    }

    public static void setCMSVersion(CMSVersion version) {
        cmsVersion = version;
    }

    public static void setInstance(ManagerInterface managerInterface) {
        instance = managerInterface;
    }

    private static ManagerInterface manager() {
        if (instance != null)
            return instance;
        // Version 4 maps to WsManager and version 6 to CmsManagerV6; version 5 falls to the
        // default branch.
        switch (cmsVersion) {
            case version4:
                return WsManager.getInstance();
            case version6:
                return CmsManagerV6.getInstance();
            default:
                return CmsManager.getInstance();
        }
    }

    public static void init(String distributionServiceBaseUrl, String tokenServiceBaseUrl, Context context, String branchName) {
        manager().init(distributionServiceBaseUrl, tokenServiceBaseUrl, context, branchName);
    }

    public static BaseSRW signup(String uniqueUserIdentifier) {
        return manager().signup(uniqueUserIdentifier);
    }

    public static BCombinedLoginResultWrapper combinedLogin() {
        return manager().combinedLogin();
    }

    public static BCmsError getLastErrorFromCMS() {
        return manager().getLastErrorFromCMS();
    }
}
