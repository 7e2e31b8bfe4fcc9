/*
 * Bundles the device request params, the UI language and page request, and an extra token that is
 * kept apart from any token inside mdrp.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * Device request params with the user interface info of a combined login.
 */
public class BMobileDeviceRequestParamsWithUiInfo implements Serializable {

    private BMobileDeviceRequestParams mdrp;
    private BUiInfo ui;
    /**
     * Independent of mdrp's own at: setting one leaves the other unchanged.
     */
    private String at;

    public BMobileDeviceRequestParams getMdrp() {
        return mdrp;
    }

    public void setMdrp(BMobileDeviceRequestParams mdrp) {
        this.mdrp = mdrp;
    }

    public BUiInfo getUi() {
        return ui;
    }

    public void setUi(BUiInfo ui) {
        this.ui = ui;
    }

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }
}
