package com.oblezo.ws.manager.v5;

import com.oblezo.ws.manager.ManagerInterface;

/**
 * The v5 CMS client: CmsManager, or the standalone manager that needs no CMS.
 */
public interface CmsManagerInterface extends ManagerInterface {
}
