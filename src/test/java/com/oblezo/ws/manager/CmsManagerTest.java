package com.oblezo.ws.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.Cyvarel.android.uc.AppTestRunner;
import com.oblezo.android.ucdc.R;
import com.oblezo.android.ucdc.app.data.errors.ErrorManager;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.manager.v5.CLRW;
import com.oblezo.ws.manager.v5.CmsManager;
import com.oblezo.ws.manager.v5.SRW;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The v5 CMS client against the CMS stand-in (stubs/servers/cms, users in stubs/cms/cms-users.properties),
 * which .ci/servers starts on 127.0.0.1:18080.
 */
@RunWith(AppTestRunner.class)
public class CmsManagerTest {

    /**
     * The Robolectric application; it gives the string resources and is the context that
     * ErrorManager formats errors with.
     */
    private Context app;

    /** As BSService.initCms does with the app's resources. */
    private void initCms(String cms) {
        CmsWrapper.setCMSVersion(CmsWrapper.CMSVersion.version5);
        CmsWrapper.init(cms, cms, app, app.getString(R.string.branch_name));
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The manager is one shared instance across tests, and signup overwrites its identifier
        // with the code (the last check of the first test), so each test starts again from
        // "unknown".
        CmsManager.getInstance().setUniqueUserIdentifier("unknown");
        initCms(app.getString(R.string.cms));
    }

    @Test
    public void signupWithCodeGivesXsiAccount() {
        // For an active user CmsServer sets the uid to the code and fills the XSI fields from that
        // user's settings, falling back to the default ones.
        SRW srw = (SRW) CmsWrapper.signup("123456");

        assertNotNull(srw);
        assertNull(CmsWrapper.getLastErrorFromCMS());
        assertEquals("123456", srw.getCmsUniqueID());
        assertEquals("http://127.0.0.1:18081", srw.getXsiUrl());
        assertEquals("alice", srw.getXsiUsername());
        assertTrue(srw.isXsiEnabled());
        assertEquals("v2", srw.getXsiVersion());
        assertEquals("123456", CmsManager.getInstance().getUniqueUserIdentifier());
    }

    /** The reason the login screen shows through ErrorManager. */
    @Test
    public void signupRefusedShowsCmsReason() {
        // Each row holds a code, the failure reason name and the shown text. CmsServer gives
        // USER_DOES_NOT_EXIST when a user has no status property, USER_IS_LOCKED for "locked" and
        // USER_HAS_EXPIRED for "expired".
        String[][] cases = { { "999999", "USER_DOES_NOT_EXIST", "User does not exist" },
                { "222222", "USER_IS_LOCKED", "User is locked" }, { "333333", "USER_HAS_EXPIRED", "User has expired" } };
        for (String[] c : cases) {
            // The code is the assertion message, so a failing row names itself.
            assertNull(c[0], CmsWrapper.signup(c[0]));
            assertEquals(OperationFailureReasons.valueOf(c[1]), CmsWrapper.getLastErrorFromCMS().getFailureReason());
            assertEquals(c[2], ErrorManager.getCmsErrorAsString(app));
        }
    }

    /** No failure reason: CmsLoginActivity takes its "CMS not responding" branch. */
    @Test
    public void signupWithCmsNotAnswering() {
        // Points both CMS addresses at port 1 instead of the cms resource, so no CmsServer reply
        // comes back.
        initCms("http://127.0.0.1:1/cms");

        assertNull(CmsWrapper.signup("123456"));
        assertNotNull(CmsWrapper.getLastErrorFromCMS());
        // Every CmsServer reply sets a failure reason. A null reason here therefore marks an error
        // that arose without any server answer.
        assertNull(CmsManager.getInstance().getLastErrorFromCMS().getFailureReason());
    }

    @Test
    public void combinedLoginGivesConfiguration() {
        // The login below uses the identifier that signup stores in the manager.
        assertNotNull(CmsWrapper.signup("123456"));
        BCombinedLoginResultWrapper result = CmsWrapper.combinedLogin();

        // The last error, if any, becomes the assertion message, so a refused login shows its
        // reason.
        assertNotNull(String.valueOf(CmsWrapper.getLastErrorFromCMS()), result);
        CLRW clrw = new CLRW(result);
        // CmsServer fills this from the user's keepalive.seconds setting.
        assertEquals(300, CmsManager.getInstance().getKeepAliveSecondsInterval());
        // SIP (SIPAdapter, BSService)
        assertTrue(clrw.isSipEnabled());
        assertEquals("1001", clrw.getSipUserName());
        assertEquals("127.0.0.1", clrw.getSipDomainName());
        assertEquals("1001", clrw.getSipAuthorizationName());
        assertEquals("secret1001", clrw.getSipAuthorizationPassword());
        assertEquals("127.0.0.1", clrw.getSipSoftSwitchAddress());
        assertEquals(5060, clrw.getSipSoftSwitchPort());
        assertEquals(TransportType.UDP, clrw.getSipSoftSwitchTransport());
        assertEquals("Alice", clrw.getSipDisplayName());
        assertEquals(DistributionEnums.DtmfSendMode.RTP_OUTOFBAND, clrw.getDsm());
        // CmsServer splits each comma-separated entry as name/payload type/fmtp, keeping the list
        // order. The third codec's fmtp is "0-16".
        List<BCodec> codecs = clrw.getCodesFromCMS();
        assertEquals(3, codecs.size());
        assertEquals("PCMU", codecs.get(0).getCdc());
        assertEquals(8, codecs.get(1).getPt());
        assertEquals("0-16", codecs.get(2).getPr());
        assertTrue(clrw.mwiEnale());
        assertEquals("8000", clrw.getVoiceMailPhoneNumber());
        // XMPP (XMPPAdapter, BSService)
        assertTrue(clrw.isXmppEnabled());
        assertEquals("alice@localhost", clrw.getXmppJid());
        assertEquals("secret", clrw.getXmppPassword());
        assertEquals("127.0.0.1", clrw.getXmppHost());
        assertEquals(5222, clrw.getXmppPort());
        assertFalse(clrw.xmppTLSEnale());
        // policies
        assertEquals(DistributionEnums.ConnectionPolicy.USER_CONTROLLED, clrw.getConnectionPolicy());
        assertTrue(clrw.isCmsOfflineModeAllowed());
        assertEquals(2, clrw.getCmsOfflineModeLimit());
        assertEquals("8000", result.getCc().getSn().iterator().next().getFn());
    }

    /**
     * A call without a token the CMS issued is refused once and retried with the token of the refusal;
     * when the retry's client token is refused too, the call fails with AUTHORIZATION_REQUIRED.
     */
    @Test
    public void tokenHandshakeRefused() {
        // Cast to reach the package-visible af field, which selects the value the client answers
        // the CMS with.
        CmsManagerBase cms = (CmsManagerBase) CmsManager.getInstance();
        cms.setUniqueUserIdentifier("123456");
        initCms(app.getString(R.string.cms));
        // no signup: no token yet, the refusal's token is answered
        assertNotNull(CmsWrapper.combinedLogin());

        // the client answers with the IMSI (empty under Robolectric) where the CMS checks the uid
        cms.af = BaseHessianManager.IMSI;
        try {
            // Both attempts fail because CmsServer checks ct against getAuthValue(at, uid) with
            // the uid sent, not the IMSI.
            assertNull(CmsWrapper.combinedLogin());
        } finally {
            // Restored even when the assertion fails, since the instance is shared with the other
            // tests.
            cms.af = BaseHessianManager.UUID;
        }
        assertEquals(OperationFailureReasons.AUTHORIZATION_REQUIRED, CmsWrapper.getLastErrorFromCMS().getFailureReason());
        // The error text is a resource key, not a shown message.
        assertEquals("ws.login.failure.authorizationRequired", CmsWrapper.getLastErrorFromCMS().getError());
    }
}
