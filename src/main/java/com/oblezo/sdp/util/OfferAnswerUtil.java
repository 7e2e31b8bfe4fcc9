package com.oblezo.sdp.util;

import java.util.ArrayList;
import java.util.List;

/**
 * SDP offer/answer (RFC 3264, RFC 4566) for one audio stream: builds offers and answers from
 * SupportedCodec lists, reads the other side's description and gives the negotiated UsingCodecs.
 */
public class OfferAnswerUtil {
	public static final String SENDRECV = "sendrecv";
	public static final String SENDONLY = "sendonly";
	public static final String RECVONLY = "recvonly";
	public static final String INACTIVE = "inactive";

	/** Static payload types of RFC 3551 that may come without rtpmap. */
	private static final String[][] STATIC_PT = {
		{ "0", "PCMU", "8000" }, { "3", "GSM", "8000" }, { "4", "G723", "8000" }, { "8", "PCMA", "8000" },
		{ "9", "G722", "8000" }, { "18", "G729", "8000" }
	};

	/**
	 * Standard (RTP) MIME name of a codec name as configured, e.g. "G711u" -> "PCMU",
	 * "G729a/8000" -> "G729", "ilbc" -> "iLBC".
	 */
	public static String getStandardMimeName(String name) {
		String n = name.trim().split("/")[0];
		String u = n.toUpperCase().replace(".", "").replace("-", "").replace("_", "");
		if (u.equals("G711U") || u.equals("G711ULAW") || u.equals("ULAW") || u.equals("PCMU"))
			return "PCMU";
		if (u.equals("G711A") || u.equals("G711ALAW") || u.equals("ALAW") || u.equals("PCMA"))
			return "PCMA";
		if (u.startsWith("G729"))
			return "G729";
		if (u.equals("ILBC"))
			return "iLBC";
		if (u.equals("TELEPHONEEVENT"))
			return "telephone-event";
		if (u.equals("ISAC"))
			return "ISAC";
		if (u.equals("AMRWB"))
			return "AMR-WB";
		if (u.equals("OPUS"))
			return "opus";
		return n;
	}

	/** RTP clock rate: the rate after '/', else the codec's standard rate (8000 for narrow-band). */
	public static int getClockRate(String name) {
		String[] p = name.trim().split("/");
		if (p.length > 1)
			return Integer.parseInt(p[1].trim());
		String m = getStandardMimeName(p[0]);
		if (m.equals("ISAC") || m.equals("AMR-WB") || m.equalsIgnoreCase("SILK_WB"))
			return 16000;
		if (m.equals("opus"))
			return 48000;
		return 8000;
	}

	/** One payload format of a media description. */
	public static class Format {
		public final int pt;
		public String mime;
		public int clockRate;
		public String fmtp;

		Format(int pt) {
			this.pt = pt;
			for (String[] s : STATIC_PT)
				if (Integer.parseInt(s[0]) == pt) {
					mime = s[1];
					clockRate = Integer.parseInt(s[2]);
				}
		}
	}

	/** The audio stream of a session description. */
	public static class Media {
		public String host;
		public int port;
		public String direction = SENDRECV;
		public int ptime = -1;
		public final List<Format> formats = new ArrayList<Format>();

		/** Media flows both ways: port set, address not 0.0.0.0 and sendrecv. */
		public boolean isActive() {
			return port != 0 && host != null && !host.equals("0.0.0.0") && direction.equals(SENDRECV);
		}

		/** The other side holds the call: it sends only, or sends nothing, or points media at 0.0.0.0. */
		public boolean isHold() {
			return direction.equals(SENDONLY) || direction.equals(INACTIVE) || "0.0.0.0".equals(host);
		}

		Format format(int pt) {
			for (Format f : formats)
				if (f.pt == pt)
					return f;
			return null;
		}
	}

	/** Reads the first audio stream of an SDP body; null if there is none. */
	public static Media parse(String sdp) {
		Media m = null;
		String sessionHost = null;
		String sessionDir = null;
		boolean inAudio = false;
		boolean mediaDir = false;
		boolean inSession = true;
		for (String line : sdp.split("\r?\n")) {
			if (line.length() < 2 || line.charAt(1) != '=')
				continue;
			char t = line.charAt(0);
			String v = line.substring(2).trim();
			if (t == 'm') {
				inSession = false;
				if (m != null) {
					inAudio = false;
					continue;
				}
				String[] p = v.split(" +");
				if (!p[0].equals("audio") || p.length < 3)
					continue;
				m = new Media();
				inAudio = true;
				m.port = Integer.parseInt(p[1].split("/")[0]);
				for (int i = 3; i < p.length; i++)
					m.formats.add(new Format(Integer.parseInt(p[i])));
			} else if (t == 'c') {
				String[] p = v.split(" +");
				String host = p.length > 2 ? p[2].split("/")[0] : null;
				if (inAudio)
					m.host = host;
				else if (inSession)
					sessionHost = host;
			} else if (t == 'a') {
				String name = v, value = null;
				int c = v.indexOf(':');
				if (c > 0) {
					name = v.substring(0, c);
					value = v.substring(c + 1).trim();
				}
				boolean dir = name.equals(SENDRECV) || name.equals(SENDONLY) || name.equals(RECVONLY) || name.equals(INACTIVE);
				if (!inAudio) {
					if (inSession && dir)
						sessionDir = name;
					continue;
				}
				if (dir) {
					m.direction = name;
					mediaDir = true;
				} else if (name.equals("ptime") && value != null) {
					m.ptime = Integer.parseInt(value);
				} else if ((name.equals("rtpmap") || name.equals("fmtp")) && value != null) {
					int sp = value.indexOf(' ');
					if (sp < 0)
						continue;
					Format f = m.format(Integer.parseInt(value.substring(0, sp)));
					if (f == null)
						continue;
					String rest = value.substring(sp + 1).trim();
					if (name.equals("fmtp")) {
						f.fmtp = rest;
					} else {
						String[] p = rest.split("/");
						f.mime = p[0];
						f.clockRate = p.length > 1 ? Integer.parseInt(p[1]) : 8000;
					}
				}
			}
		}
		if (m != null) {
			if (m.host == null)
				m.host = sessionHost;
			if (sessionDir != null && !mediaDir)
				m.direction = sessionDir;
		}
		return m;
	}

	/**
	 * The codecs of both sides: for each remote format in the remote order, the local codec of the
	 * same name and rate, carrying the remote payload type.
	 */
	public static List<SupportedCodec> match(Media remote, List<SupportedCodec> local) {
		List<SupportedCodec> res = new ArrayList<SupportedCodec>();
		if (remote == null)
			return res;
		for (Format f : remote.formats) {
			if (f.mime == null)
				continue;
			for (SupportedCodec c : local) {
				if (c.sameAs(f.mime, f.clockRate)) {
					res.add(c.withPt(f.pt));
					break;
				}
			}
		}
		return res;
	}

	/**
	 * What to send: the matched codecs towards the remote address, empty unless media flows both
	 * ways.
	 */
	public static List<UsingCodec> using(Media remote, List<SupportedCodec> matched, int localPort, int defaultPTime) {
		List<UsingCodec> res = new ArrayList<UsingCodec>();
		if (remote == null || !remote.isActive())
			return res;
		for (SupportedCodec c : matched) {
			Format f = remote.format(c.getPreferredPt());
			int ptime = remote.ptime > 0 ? remote.ptime : c.getPTime() > 0 ? c.getPTime() : defaultPTime > 0 ? defaultPTime : 20;
			res.add(new UsingCodec(c.getMime(), c.getClockRate(), f != null ? f.fmtp : null, remote.host, remote.port, localPort, c.getPreferredPt(), ptime));
		}
		return res;
	}

	/** Direction this side answers with: the mirror of the offer, sendonly at most while holding. */
	public static String answerDirection(String offered, boolean holding) {
		if (offered.equals(INACTIVE) || (holding && offered.equals(SENDONLY)))
			return INACTIVE;
		if (offered.equals(SENDONLY))
			return RECVONLY;
		if (offered.equals(RECVONLY) || holding)
			return SENDONLY;
		return SENDRECV;
	}

	/**
	 * Builds a session description with one audio stream. Hold is direction sendonly; with
	 * zeroHost the connection address is 0.0.0.0 too (RFC 2543 style).
	 */
	public static String create(String host, int port, long sessionId, long version, List<SupportedCodec> codecs, int defaultPTime, String direction, boolean zeroHost) {
		StringBuilder pts = new StringBuilder();
		StringBuilder attrs = new StringBuilder();
		int ptime = -1;
		for (SupportedCodec c : codecs) {
			pts.append(' ').append(c.getPreferredPt());
			attrs.append("a=rtpmap:").append(c.getPreferredPt()).append(' ').append(c.getFullMimeName()).append("\r\n");
			if (c.getFmtp() != null && c.getFmtp().length() > 0)
				attrs.append("a=fmtp:").append(c.getPreferredPt()).append(' ').append(c.getFmtp()).append("\r\n");
			if (c.getAttributeName() != null && c.getAttributeName().length() > 0)
				attrs.append("a=").append(c.getAttributeName()).append(c.getAttributeValue() != null ? ":" + c.getAttributeValue() : "").append("\r\n");
			if (ptime < 0 && c.getPTime() > 0 && !c.getMime().equalsIgnoreCase("telephone-event"))
				ptime = c.getPTime();
		}
		if (ptime < 0)
			ptime = defaultPTime;
		String ip4 = host.indexOf(':') < 0 ? "IP4" : "IP6";
		String cHost = zeroHost && (direction.equals(SENDONLY) || direction.equals(INACTIVE)) ? "0.0.0.0" : host;
		StringBuilder sb = new StringBuilder();
		sb.append("v=0\r\n");
		sb.append("o=- ").append(sessionId).append(' ').append(version).append(" IN ").append(ip4).append(' ').append(host).append("\r\n");
		sb.append("s=-\r\n");
		sb.append("c=IN ").append(cHost.equals("0.0.0.0") ? "IP4" : ip4).append(' ').append(cHost).append("\r\n");
		sb.append("t=0 0\r\n");
		sb.append("m=audio ").append(port).append(" RTP/AVP").append(pts).append("\r\n");
		sb.append(attrs);
		if (ptime > 0)
			sb.append("a=ptime:").append(ptime).append("\r\n");
		sb.append("a=").append(direction).append("\r\n");
		return sb.toString();
	}
}
