package com.oblezo.ws.hostlynx.services.distribution.client.base;

import java.io.Serializable;

/**
 * Number rewrite: a number matching the pattern op loses its first noctr characters and gets ap in front.
 */
public class BPrefixManipulator implements Serializable {

    private String op;
    private int noctr;
    private String ap;

    public BPrefixManipulator() {
    }

    public BPrefixManipulator(String op, int noctr, String ap) {
        this.op = op;
        this.noctr = noctr;
        this.ap = ap;
    }

    public String getOp() {
        return op;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public int getNoctr() {
        return noctr;
    }

    public void setNoctr(int noctr) {
        this.noctr = noctr;
    }

    public String getAp() {
        return ap;
    }

    public void setAp(String ap) {
        this.ap = ap;
    }
}
