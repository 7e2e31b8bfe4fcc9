package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * What every distribution reply carries: the next authorization token (at), the server token (st),
 * the operation result (or) and, when it failed, the failure reason (fr).
 */
public class BOperationResultWrapper implements Serializable {

    private String at;
    private String st;
    private boolean or;
    private OperationFailureReasons fr;

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getSt() {
        return st;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public boolean isOr() {
        return or;
    }

    public void setOr(boolean or) {
        this.or = or;
    }

    public OperationFailureReasons getFr() {
        return fr;
    }

    public void setFr(OperationFailureReasons fr) {
        this.fr = fr;
    }
}
