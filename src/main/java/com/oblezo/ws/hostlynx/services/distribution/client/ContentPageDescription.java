/*
 * Serializable bean sent when asking for a content page; both fields start null and are filled
 * through the setters.
 */
package com.oblezo.ws.hostlynx.services.distribution.client;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.ContentPageType;
import java.io.Serializable;

/**
 * A content page asked for, with the version the client holds (-1 = none).
 */
public class ContentPageDescription implements Serializable {

    private ContentPageType type;
    /**
     * A Long, so it can be null as well as a number such as -1.
     */
    private Long version;

    public ContentPageType getType() {
        return type;
    }

    public void setType(ContentPageType type) {
        this.type = type;
    }

    public Long getVersion() {
        return version;
    }

    public void setVersion(Long version) {
        this.version = version;
    }
}
