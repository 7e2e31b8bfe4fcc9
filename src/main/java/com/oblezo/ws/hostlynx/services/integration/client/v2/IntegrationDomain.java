package com.oblezo.ws.hostlynx.services.integration.client.v2;

import java.io.Serializable;

/**
 * A domain a user may log in to.
 */
public class IntegrationDomain implements Serializable {

    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
