package com.oblezo.ws.hostlynx.services.distribution.client.base;

import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.ConnectionPolicy;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.DtmfSendMode;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums.FeatureTransportTypes;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * Client settings: codecs in order of preference (cp); SMS enabled (esms) and its transport (smst); DTMF mode (dsm);
 * connection policy (cpl); call interception (eci); call policy: ccp is a white list when ccpwl, else a black list;
 * networks allowed when roaming (vnp, checked when evncc) and at home (hnp, checked when ehncc); numbers always
 * called over VoIP (ovl) or mobile (oml); short numbers (sn) and prefix rules (pm).
 */
public class BSimplifiedBasicClientConfiguration implements Serializable {

    private List<BCodec> cp;
    private boolean esms;
    private FeatureTransportTypes smst;
    private DtmfSendMode dsm;
    private ConnectionPolicy cpl;
    private boolean eci;
    private boolean ccpwl;
    private Set<String> ccp;
    private boolean evncc;
    private List<String> vnp;
    private boolean ehncc;
    private List<String> hnp;
    private Set<String> ovl;
    private Set<String> oml;
    private Set<BShortNumber> sn;
    private Set<BPrefixManipulator> pm;

    public List<BCodec> getCp() {
        return cp;
    }

    public void setCp(List<BCodec> cp) {
        this.cp = cp;
    }

    public boolean isEsms() {
        return esms;
    }

    public void setEsms(boolean esms) {
        this.esms = esms;
    }

    public FeatureTransportTypes getSmst() {
        return smst;
    }

    public void setSmst(FeatureTransportTypes smst) {
        this.smst = smst;
    }

    public DtmfSendMode getDsm() {
        return dsm;
    }

    public void setDsm(DtmfSendMode dsm) {
        this.dsm = dsm;
    }

    public ConnectionPolicy getCpl() {
        return cpl;
    }

    public void setCpl(ConnectionPolicy cpl) {
        this.cpl = cpl;
    }

    public boolean isEci() {
        return eci;
    }

    public void setEci(boolean eci) {
        this.eci = eci;
    }

    public boolean isCcpwl() {
        return ccpwl;
    }

    public void setCcpwl(boolean ccpwl) {
        this.ccpwl = ccpwl;
    }

    public Set<String> getCcp() {
        return ccp;
    }

    public void setCcp(Set<String> ccp) {
        this.ccp = ccp;
    }

    public boolean isEvncc() {
        return evncc;
    }

    public void setEvncc(boolean evncc) {
        this.evncc = evncc;
    }

    public List<String> getVnp() {
        return vnp;
    }

    public void setVnp(List<String> vnp) {
        this.vnp = vnp;
    }

    public boolean isEhncc() {
        return ehncc;
    }

    public void setEhncc(boolean ehncc) {
        this.ehncc = ehncc;
    }

    public List<String> getHnp() {
        return hnp;
    }

    public void setHnp(List<String> hnp) {
        this.hnp = hnp;
    }

    public Set<String> getOvl() {
        return ovl;
    }

    public void setOvl(Set<String> ovl) {
        this.ovl = ovl;
    }

    public Set<String> getOml() {
        return oml;
    }

    public void setOml(Set<String> oml) {
        this.oml = oml;
    }

    public Set<BShortNumber> getSn() {
        return sn;
    }

    public void setSn(Set<BShortNumber> sn) {
        this.sn = sn;
    }

    public Set<BPrefixManipulator> getPm() {
        return pm;
    }

    public void setPm(Set<BPrefixManipulator> pm) {
        this.pm = pm;
    }
}
