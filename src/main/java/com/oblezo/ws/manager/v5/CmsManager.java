package com.oblezo.ws.manager.v5;

import com.oblezo.ws.manager.CmsManagerBase;

/**
 * The v5 CMS client (all its work is in CmsManagerBase), one instance for the app.
 */
public class CmsManager extends CmsManagerBase implements CmsManagerInterface {

    /**
     * Created eagerly. setInstance can replace it, after which getInstance returns the replacement.
     */
    private static CmsManagerInterface ourInstance = new CmsManager();

    private CmsManager() {
    }

    public static CmsManagerInterface getInstance() {
        return ourInstance;
    }

    public static void setInstance(CmsManagerInterface inter) {
        ourInstance = inter;
    }
}
