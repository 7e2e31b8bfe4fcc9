/*
 * Pulls the new and old voice message counts out of a message-summary body. Both stay 0 when the
 * body is null or has no Voice-Message line.
 */
package com.oblezo.miniphone;

/**
 * Reads a message-summary body (RFC 3842): "Voice-Message: new/old (urgent new/urgent old)".
 */
public class MWIParser {
	private int newVoice;
	private int oldVoice;

	public MWIParser(String body) {
		if (body == null)
			return;
		for (String line : body.split("\r?\n")) {
			int c = line.indexOf(':');
			if (c < 0 || !line.substring(0, c).trim().equalsIgnoreCase("Voice-Message"))
				continue;
			// The text before "(" is split on "/", so " 2/8 (0/2)" gives new 2 and old 8. A later
			// Voice-Message line overwrites an earlier one.
			String[] p = line.substring(c + 1).split("\\(")[0].trim().split("/");
			try {
				newVoice = Integer.parseInt(p[0].trim());
				oldVoice = p.length > 1 ? Integer.parseInt(p[1].trim()) : 0;
			} catch (NumberFormatException e) {
				// no counts
			}
		}
	}

	public int getNewVoiceMsgCount() {
		return newVoice;
	}

	public int getOldVoiceMsgCount() {
		return oldVoice;
	}
}
