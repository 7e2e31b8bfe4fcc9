/*
 * A single test reads one resource of each kind, string, raw and string array, and compares it
 * with known content.
 */
package com.Cyvarel.android.uc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The resources that aapt builds reach the code through the generated R of both packages. */
@RunWith(AppTestRunner.class)
public class ResourcesTest {

    @Test
    public void configStringsAndRawFilesAreReadThroughGeneratedR() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // ve_type comes from the library package's R and cms_version from the app's own R, which
        // must parse as the integer 5.
        assertEquals("AC", ctx.getString(com.oblezo.android.ucdc.R.string.ve_type));
        assertEquals(5, Integer.parseInt(ctx.getString(R.string.cms_version)));
        try (InputStream in = ctx.getResources().openRawResource(com.oblezo.android.ucdc.R.raw.ringback)) {
            byte[] head = new byte[4];
            // A four-byte read must fill the whole buffer and spell the RIFF tag that begins a WAV
            // file.
            assertEquals(4, in.read(head));
            assertEquals("RIFF", new String(head, "US-ASCII"));
        }
        assertTrue(ctx.getResources().getStringArray(R.array.supported_codec_list)[0].startsWith("PCMU/8000,0,"));
    }
}
