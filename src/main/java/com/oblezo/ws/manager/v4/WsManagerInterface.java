package com.oblezo.ws.manager.v4;

import com.oblezo.ws.manager.ManagerInterface;

/**
 * The v4 CMS client.
 */
public interface WsManagerInterface extends ManagerInterface {
}
