package com.oblezo.sdp.util;

/**
 * A codec this side offers or accepts in SDP: MIME name, clock rate, channels, preferred payload
 * type, fmtp, ptime and one optional extra media attribute.
 */
public class SupportedCodec {
	private String mime;
	private int clockRate;
	private int channels = 1;
	private int preferredPt;
	private String fmtp;
	private boolean optionalFmtp;
	private int pTime = -1;
	private String attributeName;
	private String attributeValue;
	private String tcpSetup;
	private boolean newTcpConnection;

	/**
	 * @param fullMime "name/clockrate[/channels]", e.g. "PCMU/8000"
	 */
	public SupportedCodec(String fullMime, int preferredPt) {
		String[] p = fullMime.trim().split("/");
		this.mime = p[0];
		this.clockRate = p.length > 1 ? Integer.parseInt(p[1].trim()) : OfferAnswerUtil.getClockRate(p[0]);
		if (p.length > 2)
			this.channels = Integer.parseInt(p[2].trim());
		this.preferredPt = preferredPt;
	}

	public SupportedCodec(String mime, int clockRate, int channels, int preferredPt, String fmtp, boolean isOptionalFmtp) {
		// the name may come with its rate ("G729/8000"); the rate given here counts
		this.mime = mime.split("/")[0];
		this.clockRate = clockRate;
		this.channels = channels > 0 ? channels : 1;
		this.preferredPt = preferredPt;
		this.fmtp = fmtp;
		this.optionalFmtp = isOptionalFmtp;
	}

	public String getMime() {
		return mime;
	}

	public String getFullMimeName() {
		return mime + "/" + clockRate + (channels > 1 ? "/" + channels : "");
	}

	public int getClockRate() {
		return clockRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getPreferredPt() {
		return preferredPt;
	}

	public String getFmtp() {
		return fmtp;
	}

	public void setFmtp(String fmtp) {
		this.fmtp = fmtp;
	}

	/** An optional fmtp may be left out of the answer when the other side sent none. */
	public boolean isOptionalFmtp() {
		return optionalFmtp;
	}

	public int getPTime() {
		return pTime;
	}

	public void setPTime(int pTime) {
		this.pTime = pTime;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttribute(String name, String value) {
		this.attributeName = name;
		this.attributeValue = value;
	}

	/** RFC 4145 a=setup value for TCP media; none for RTP over UDP. */
	public String getTCPSetup() {
		return tcpSetup;
	}

	public boolean isNewTcpConnection() {
		return newTcpConnection;
	}

	/** Same codec (name and rate, case-insensitive name). */
	boolean sameAs(String otherMime, int otherRate) {
		return mime.equalsIgnoreCase(otherMime) && clockRate == otherRate;
	}

	SupportedCodec withPt(int pt) {
		SupportedCodec c = new SupportedCodec(mime, clockRate, channels, pt, fmtp, optionalFmtp);
		c.pTime = pTime;
		c.attributeName = attributeName;
		c.attributeValue = attributeValue;
		return c;
	}

	@Override
	public String toString() {
		return getFullMimeName() + " pt=" + preferredPt + " ptime=" + pTime + (fmtp != null ? " fmtp=" + fmtp : "")
				+ (attributeName != null ? " a=" + attributeName + ":" + attributeValue : "");
	}
}
