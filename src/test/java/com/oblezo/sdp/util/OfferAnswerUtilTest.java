/*
 * Exercises SDP offer/answer handling. parse turns SDP text into a Media description, match picks
 * the local codecs that the remote side offers, and using derives the send parameters for each
 * matched codec. create writes an SDP body from a codec list and a direction, and answerDirection
 * maps an offered direction to the one to answer with. The hold test feeds create's output back
 * into parse.
 */
package com.oblezo.sdp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OfferAnswerUtilTest {
	/**
	 * Three local codecs; the G729 entry carries its own annexb=no, which the send parameters
	 * below must replace with the remote value.
	 */
	private static final List<SupportedCodec> LOCAL = Arrays.asList(
			new SupportedCodec("PCMU/8000", 0), new SupportedCodec("G729/8000", 8000, 1, 18, "annexb=no", true),
			new SupportedCodec("telephone-event/8000", 101));

	@Test
	public void answerTakesRemoteOrderAndPayloadTypesAndStaticTypesWithoutRtpmap() {
		String offer = "v=0\r\no=- 1 1 IN IP4 10.0.0.2\r\ns=-\r\nc=IN IP4 10.0.0.2\r\nt=0 0\r\n"
				+ "m=audio 7078 RTP/AVP 18 8 0 96\r\na=rtpmap:96 telephone-event/8000\r\na=fmtp:18 annexb=yes\r\na=ptime:30\r\n";
		OfferAnswerUtil.Media m = OfferAnswerUtil.parse(offer);
		// The offer lists 18, 8, 0 and 96; payload 8 has no local codec, so three codecs remain,
		// in the offer's order with G729 first.
		List<SupportedCodec> matched = OfferAnswerUtil.match(m, LOCAL);
		assertEquals(3, matched.size());
		assertEquals("G729", matched.get(0).getMime());
		// telephone-event is found through the rtpmap line and takes the remote type 96 instead of
		// the local 101.
		assertEquals(96, matched.get(2).getPreferredPt());
		// Address comes from the session c= line and port from m=; ptime 30 and annexb=yes come
		// from the offer, overriding the local 20 ms and annexb=no.
		List<UsingCodec> using = OfferAnswerUtil.using(m, matched, 40000, 20);
		assertEquals("G729 10.0.0.2:7078 pt 18 ptime 30 annexb=yes", using.get(0).getMime() + " " + using.get(0).getRemoteHost() + ":"
				+ using.get(0).getRemotePort() + " pt " + using.get(0).getSendPt() + " ptime " + using.get(0).getSendPTime() + " " + using.get(0).getRemoteFmtp());
		String answer = OfferAnswerUtil.create("127.0.0.1", 40000, 5, 1, matched, 20, OfferAnswerUtil.answerDirection(m.direction, false), true);
		// The answer m-line keeps the offer's order and numbers: 18 0 96.
		assertTrue(answer, answer.contains("m=audio 40000 RTP/AVP 18 0 96\r\n"));
		// Dynamic type 96 gets an rtpmap line, and an offer without a direction attribute is
		// answered sendrecv.
		assertTrue(answer.contains("a=rtpmap:96 telephone-event/8000\r\n") && answer.contains("a=sendrecv"));
		// a video stream before the audio keeps its address and direction to itself
		OfferAnswerUtil.Media video = OfferAnswerUtil.parse("v=0\r\nc=IN IP4 10.0.0.2\r\nm=video 9000 RTP/AVP 96\r\nc=IN IP4 10.0.0.9\r\na=inactive\r\nm=audio 7078 RTP/AVP 0\r\n");
		// The a=inactive line belongs to the video stream only, so the audio stream stays active.
		assertTrue(video.isActive());
		// The video stream's own c= line is ignored for audio, which still takes the session host
		// 10.0.0.2.
		assertEquals("10.0.0.2", OfferAnswerUtil.using(video, OfferAnswerUtil.match(video, LOCAL), 40000, 20).get(0).getRemoteHost());
	}

	@Test
	public void holdIsSendonlyWithZeroHostAndGivesNoCodecsEitherWay() {
		String hold = OfferAnswerUtil.create("127.0.0.1", 40000, 5, 2, LOCAL, 20, OfferAnswerUtil.SENDONLY, true);
		assertTrue(hold.contains("c=IN IP4 0.0.0.0\r\n") && hold.contains("a=sendonly\r\n"));
		OfferAnswerUtil.Media held = OfferAnswerUtil.parse(hold);
		assertTrue(held.isHold());
		// A sendonly offer is answered recvonly when the local side is not holding; with the local
		// hold flag set, below, the answer is inactive.
		assertEquals(OfferAnswerUtil.RECVONLY, OfferAnswerUtil.answerDirection(held.direction, false));
		// the answer to a hold keeps receiving at its own address
		assertFalse(OfferAnswerUtil.create("127.0.0.1", 40000, 5, 3, LOCAL, 20, OfferAnswerUtil.RECVONLY, true).contains("0.0.0.0"));
		assertEquals(OfferAnswerUtil.INACTIVE, OfferAnswerUtil.answerDirection(held.direction, true));
		// A held stream gives no send parameters at all.
		assertTrue(OfferAnswerUtil.using(held, OfferAnswerUtil.match(held, LOCAL), 40000, 20).isEmpty());
		// session-level direction applies when the stream has none
		OfferAnswerUtil.Media m = OfferAnswerUtil.parse("v=0\r\nc=IN IP4 10.0.0.2\r\na=inactive\r\nm=audio 7078 RTP/AVP 0\r\n");
		assertFalse(m.isActive());
		// Answering a sendrecv offer while holding locally gives sendonly.
		assertEquals(OfferAnswerUtil.SENDONLY, OfferAnswerUtil.answerDirection(OfferAnswerUtil.SENDRECV, true));
	}

	@Test
	public void configuredNamesMapToRtpNamesAndRates() {
		// Configured codec names map to the RTP name and clock rate, so G.711u becomes PCMU at
		// 8000.
		assertEquals("PCMU/8000", OfferAnswerUtil.getStandardMimeName("G.711u") + "/" + OfferAnswerUtil.getClockRate("G.711u"));
		// The rate suffix is dropped and G729a maps to plain G729.
		assertEquals("G729", OfferAnswerUtil.getStandardMimeName("G729a/8000"));
		// ISAC is the case here whose clock rate is not 8000.
		assertEquals(16000, OfferAnswerUtil.getClockRate("ISAC"));
		assertEquals("AMR/8000", new SupportedCodec("AMR", 8000, 1, 97, null, false).getFullMimeName());
		// An offer of only static type 9 has nothing in the local list, so match returns an empty
		// list.
		assertTrue(OfferAnswerUtil.match(OfferAnswerUtil.parse("m=audio 1 RTP/AVP 9\r\n"), LOCAL).isEmpty());
	}
}
