/*
 * Holds the UI language code and the requested content page list. Both start null, and the setter
 * keeps the same list object it is handed.
 */
package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.client.ContentPageDescription;
import java.io.Serializable;
import java.util.List;

/**
 * User interface language (l) and the content pages asked for (cp).
 */
public class BUiInfo implements Serializable {

    /**
     * Stored without any format check on the language value.
     */
    private String l;
    private List<ContentPageDescription> cp;

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public List<ContentPageDescription> getCp() {
        return cp;
    }

    public void setCp(List<ContentPageDescription> cp) {
        this.cp = cp;
    }
}
