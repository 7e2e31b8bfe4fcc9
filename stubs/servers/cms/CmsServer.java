package cms;

import com.caucho.hessian.io.SerializerFactory;
import com.caucho.hessian.server.HessianSkeleton;
import com.oblezo.mvutil.enums.TransportType;
import com.oblezo.ws.hostlynx.services.commons.cos.DistributionUserCOS.FieldVisibilityStatus;
import com.oblezo.ws.hostlynx.services.distribution.DistributionEnums;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BAdditionalClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCodec;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BConfigurationVisibility;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BMobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BNativeAddressBookEntry;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BOperationResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSipConfiguration;
import com.oblezo.ws.hostlynx.services.distribution.client.base.OperationFailureReasons;
import com.oblezo.ws.hostlynx.services.distribution.client.v4.token.base.BTokenResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryRequest;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.ApplicationUsersQueryResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.Codec;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.CombinedLoginResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.DistributionHessianClientService;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.KeepAliveResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParams;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.MobileDeviceRequestParamsWithUiInfo;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SignupResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.SmsResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.TriggerCallbackResultWrapper;
import com.oblezo.ws.hostlynx.services.distribution.client.v5.token.DistributionHessianClientTokenService;
import com.oblezo.ws.manager.DistributionServerUtils;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

/**
 * Stand-in for the CMS (the provisioning server of the distribution services), which can't be had.
 * Serves the v5 distribution and token services over Hessian on 127.0.0.1 (default port 18080) under
 * /cms, with the users of a properties file (default stubs/cms/cms-users.properties).
 * Start: java -cp TEST_CLASS_PATH cms.CmsServer [port] [users file]   (.ci/servers does it)
 *
 * Every call but getToken is authorized first: its at must be one this server issued and its ct
 * must be DistributionServerUtils.getAuthValue(at, uid) for the uid sent; otherwise the reply is
 * AUTHORIZATION_REQUIRED with a new at. Every reply carries a new at.
 */
public class CmsServer implements DistributionHessianClientService, DistributionHessianClientTokenService {

    /**
     * Serves the v5 distribution and token services over a JDK HttpServer. Each request body goes
     * to a Hessian skeleton, and the reply is written back. If invocation throws, the answer is
     * status 500 with no body. A setting is read as "uid.key", falling back to "default.key". Each
     * token put in issued stays valid for the server's lifetime, so a client refused once can
     * retry with the token from the refusal. Login records the uid in lastSeen, and keepAlive
     * answers LOGIN_REQUIRED until it is there. queryApplicationUsers counts as known the sip.user
     * values of all non-default users.
     */
    private final Properties users;
    private final String serverToken = UUID.randomUUID().toString();
    private final Set<String> issued = ConcurrentHashMap.newKeySet();
    /** uid -> time of its last login or keep-alive */
    private final Map<String, Long> lastSeen = new ConcurrentHashMap<>();

    public CmsServer(Properties users) {
        this.users = users;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        Properties users = new Properties();
        try (Reader in = new FileReader(args.length > 1 ? args[1] : "stubs/cms/cms-users.properties")) {
            users.load(in);
        }
        CmsServer cms = new CmsServer(users);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/cms/DistributionHessianClientServiceV5", handler(cms, DistributionHessianClientService.class));
        server.createContext("/cms/DistributionHessianClientTokenServiceV5", handler(cms, DistributionHessianClientTokenService.class));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("CMS stand-in listening on 127.0.0.1:" + port + "/cms");
    }

    private static HttpHandler handler(Object impl, Class<?> api) {
        HessianSkeleton skeleton = new HessianSkeleton(impl, api);
        SerializerFactory sf = new SerializerFactory();
        // BTokenResultWrapper is not Serializable
        sf.setAllowNonSerializable(true);
        return exchange -> {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            int status = 200;
            try (InputStream in = exchange.getRequestBody()) {
                skeleton.invoke(in, buf, sf);
            } catch (Exception e) {
                e.printStackTrace();
                status = 500;
                buf.reset();
            }
            exchange.getResponseHeaders().set("Content-Type", "x-application/hessian");
            exchange.sendResponseHeaders(status, buf.size() == 0 ? -1 : buf.size());
            try (OutputStream out = exchange.getResponseBody()) {
                buf.writeTo(out);
            }
        };
    }

    // ---- users

    /** The user's setting, else the default one, else null. */
    private String get(String uid, String key) {
        return users.getProperty(uid + "." + key, users.getProperty("default." + key));
    }

    private List<String> list(String uid, String key) {
        List<String> values = new ArrayList<>();
        String v = get(uid, key);
        if (v != null)
            for (String s : v.split(","))
                if (!s.trim().isEmpty())
                    values.add(s.trim());
        return values;
    }

    /** NONE for an active user, else why the user can't log in. */
    private OperationFailureReasons status(String uid) {
        String status = uid == null ? null : users.getProperty(uid + ".status");
        if (status == null)
            return OperationFailureReasons.USER_DOES_NOT_EXIST;
        switch (status) {
            case "locked":
                return OperationFailureReasons.USER_IS_LOCKED;
            case "expired":
                return OperationFailureReasons.USER_HAS_EXPIRED;
            default:
                return OperationFailureReasons.NONE;
        }
    }

    // ---- tokens

    private boolean authorized(BMobileDeviceRequestParams p) {
        return p != null && p.getAt() != null && issued.contains(p.getAt()) && p.getCt() != null
                && p.getCt().equals(DistributionServerUtils.getAuthValue(p.getAt(), p.getUid()));
    }

    private String newToken() {
        String at = UUID.randomUUID().toString();
        issued.add(at);
        return at;
    }

    private <T extends BOperationResultWrapper> T reply(String call, String uid, T r, OperationFailureReasons fr) {
        r.setAt(newToken());
        r.setSt(serverToken);
        r.setFr(fr);
        r.setOr(fr == OperationFailureReasons.NONE);
        System.out.println(call + " " + uid + " -> " + fr);
        return r;
    }

    @Override
    public BTokenResultWrapper getToken() {
        BTokenResultWrapper r = new BTokenResultWrapper(newToken());
        r.setAf(0);
        r.setOr(true);
        r.setFr(OperationFailureReasons.NONE);
        return r;
    }

    // ---- distribution service

    @Override
    public SignupResultWrapper signup(String uniqueUserIdentifier, MobileDeviceRequestParams p) {
        SignupResultWrapper r = new SignupResultWrapper();
        OperationFailureReasons fr = authorized(p) ? status(uniqueUserIdentifier) : OperationFailureReasons.AUTHORIZATION_REQUIRED;
        if (fr == OperationFailureReasons.NONE) {
            r.setUid(uniqueUserIdentifier);
            r.setXu(get(uniqueUserIdentifier, "xsi.url"));
            r.setXun(get(uniqueUserIdentifier, "xsi.username"));
            r.setXe(Boolean.parseBoolean(get(uniqueUserIdentifier, "xsi.enabled")));
            r.setXv(get(uniqueUserIdentifier, "xsi.version"));
        }
        return reply("signup", uniqueUserIdentifier, r, fr);
    }

    @Override
    public CombinedLoginResultWrapper combinedLoginWithUiInfo(MobileDeviceRequestParamsWithUiInfo w) {
        return login(w.getMdrp());
    }

    @Override
    public CombinedLoginResultWrapper combinedLogin(MobileDeviceRequestParams p) {
        return login(p);
    }

    private CombinedLoginResultWrapper login(BMobileDeviceRequestParams p) {
        CombinedLoginResultWrapper r = new CombinedLoginResultWrapper();
        OperationFailureReasons fr = authorized(p) ? status(p.getUid()) : OperationFailureReasons.AUTHORIZATION_REQUIRED;
        if (fr == OperationFailureReasons.NONE) {
            String uid = p.getUid();
            lastSeen.put(uid, System.currentTimeMillis());
            r.setEka(true);
            r.setKasi(Integer.parseInt(get(uid, "keepalive.seconds")));
            r.setUvfi(get(uid, "update.version"));
            r.setUl(get(uid, "update.link"));

            BSipConfiguration sc = new BSipConfiguration();
            sc.setUn(get(uid, "sip.user"));
            sc.setDn(get(uid, "sip.domain"));
            sc.setAn(get(uid, "sip.auth"));
            sc.setAp(get(uid, "sip.password"));
            sc.setSsa(get(uid, "sip.host"));
            sc.setSsp(Integer.parseInt(get(uid, "sip.port")));
            sc.setSst(TransportType.valueOf(get(uid, "sip.transport")));
            FieldVisibilityStatus v = FieldVisibilityStatus.valueOf(get(uid, "visibility"));
            BConfigurationVisibility fv = new BConfigurationVisibility();
            fv.setUv(v);
            fv.setDnv(v);
            fv.setAnv(v);
            fv.setApv(v);
            fv.setSsav(v);
            fv.setSspv(v);
            fv.setSstv(v);
            BAdditionalClientConfiguration acc = new BAdditionalClientConfiguration();
            acc.setSc(sc);
            acc.setFv(fv);
            r.setAcc(acc);
            r.setCc(clientConfiguration(uid));

            // the user's named attributes over the default ones, and the SIP account again as attributes
            for (String prefix : new String[] { "default.attr.", uid + ".attr." })
                for (String key : users.stringPropertyNames())
                    if (key.startsWith(prefix))
                        r.setAttribute(key.substring(prefix.length()), users.getProperty(key));
            r.setAttribute("com.oblezo.sip.url", sc.getUn() + "@" + sc.getDn());
            r.setAttribute("com.oblezo.sip.authorizationname", sc.getAn());
            r.setAttribute("com.oblezo.sip.password", sc.getAp());
            r.setAttribute("com.oblezo.sip.host", sc.getSsa());
            r.setAttribute("com.oblezo.sip.port", String.valueOf(sc.getSsp()));
            r.setAttribute("com.oblezo.sip.transport", sc.getSst().name());
        }
        return reply("combinedLogin", p == null ? null : p.getUid(), r, fr);
    }

    private BSimplifiedBasicClientConfiguration clientConfiguration(String uid) {
        BSimplifiedBasicClientConfiguration cc = new BSimplifiedBasicClientConfiguration();
        // codecs: name/payload type[/fmtp]
        List<BCodec> codecs = new ArrayList<>();
        for (String c : list(uid, "codecs")) {
            String[] f = c.split("/", 3);
            Codec codec = new Codec();
            codec.setCdc(f[0]);
            codec.setPt(Integer.parseInt(f[1]));
            codec.setPr(f.length > 2 ? f[2] : "");
            codec.setPtm(Integer.parseInt(get(uid, "ptime")));
            codecs.add(codec);
        }
        cc.setCp(codecs);
        cc.setEsms(Boolean.parseBoolean(get(uid, "sms.enabled")));
        cc.setSmst(DistributionEnums.FeatureTransportTypes.valueOf(get(uid, "sms.transport")));
        cc.setDsm(DistributionEnums.DtmfSendMode.valueOf(get(uid, "dtmf")));
        cc.setCpl(DistributionEnums.ConnectionPolicy.valueOf(get(uid, "connection.policy")));
        cc.setEci(Boolean.parseBoolean(get(uid, "call.interception")));
        cc.setCcpwl(Boolean.parseBoolean(get(uid, "call.whitelist")));
        cc.setCcp(new HashSet<>(list(uid, "call.list")));
        cc.setEhncc(true);
        cc.setHnp(list(uid, "home.networks"));
        cc.setEvncc(true);
        cc.setVnp(list(uid, "roaming.networks"));
        cc.setOvl(new HashSet<>(list(uid, "voip.numbers")));
        cc.setOml(new HashSet<>(list(uid, "mobile.numbers")));
        Set<BShortNumber> sn = new HashSet<>();
        for (String s : list(uid, "short.numbers")) {
            String[] f = s.split("=", 2);
            sn.add(new BShortNumber(f[0], f[1]));
        }
        cc.setSn(sn);
        Set<BPrefixManipulator> pm = new HashSet<>();
        for (String s : list(uid, "prefix.rules")) {
            String[] f = s.split("/", 3);
            pm.add(new BPrefixManipulator(f[0], Integer.parseInt(f[1]), f[2]));
        }
        cc.setPm(pm);
        return cc;
    }

    @Override
    public KeepAliveResultWrapper keepAlive(MobileDeviceRequestParams p) {
        OperationFailureReasons fr = OperationFailureReasons.AUTHORIZATION_REQUIRED;
        if (authorized(p)) {
            fr = lastSeen.containsKey(p.getUid()) ? OperationFailureReasons.NONE : OperationFailureReasons.LOGIN_REQUIRED;
            if (fr == OperationFailureReasons.NONE)
                lastSeen.put(p.getUid(), System.currentTimeMillis());
        }
        return reply("keepAlive", p == null ? null : p.getUid(), new KeepAliveResultWrapper(), fr);
    }

    @Override
    public SmsResultWrapper sendSms(MobileDeviceRequestParams p, String text, String destination) {
        OperationFailureReasons fr = OperationFailureReasons.AUTHORIZATION_REQUIRED;
        if (authorized(p)) {
            fr = destination == null || !destination.matches("\\+?[0-9]+") ? OperationFailureReasons.SMSC_REJECT : OperationFailureReasons.NONE;
            if (fr == OperationFailureReasons.NONE)
                System.out.println("SMS from " + p.getUid() + " to " + destination + ": " + text);
        }
        return reply("sendSms", p == null ? null : p.getUid(), new SmsResultWrapper(), fr);
    }

    @Override
    public TriggerCallbackResultWrapper triggerCallback(MobileDeviceRequestParams p, String destination) {
        OperationFailureReasons fr = authorized(p) ? OperationFailureReasons.NONE : OperationFailureReasons.AUTHORIZATION_REQUIRED;
        if (fr == OperationFailureReasons.NONE)
            System.out.println("callback for " + p.getUid() + " to " + destination);
        return reply("triggerCallback", p == null ? null : p.getUid(), new TriggerCallbackResultWrapper(), fr);
    }

    /**
     * The address book entries with a number of a known user (its SIP user); with sendSmsToAddressBook
     * the others are invited by SMS.
     */
    @Override
    public ApplicationUsersQueryResultWrapper queryApplicationUsers(MobileDeviceRequestParams p,
            ApplicationUsersQueryRequest request, boolean sendSmsToAddressBook) {
        ApplicationUsersQueryResultWrapper r = new ApplicationUsersQueryResultWrapper();
        OperationFailureReasons fr = authorized(p) ? OperationFailureReasons.NONE : OperationFailureReasons.AUTHORIZATION_REQUIRED;
        if (fr == OperationFailureReasons.NONE) {
            Set<String> known = new HashSet<>();
            for (String key : users.stringPropertyNames())
                if (key.endsWith(".sip.user") && !key.startsWith("default."))
                    known.add(users.getProperty(key));
            List<BNativeAddressBookEntry> found = new ArrayList<>();
            if (request != null && request.getAb() != null)
                for (BNativeAddressBookEntry e : request.getAb()) {
                    boolean user = e.getPn() != null && e.getPn().stream().anyMatch(known::contains);
                    if (user)
                        found.add(e);
                    else if (sendSmsToAddressBook)
                        System.out.println("SMS invitation from " + p.getUid() + " to " + e.getPn());
                }
            r.setApplicationUsers(found);
        }
        r.setAuthorizationToken(newToken());
        r.setServerToken(serverToken);
        r.setFailureReason(fr);
        r.setOperationResult(fr == OperationFailureReasons.NONE);
        System.out.println("queryApplicationUsers " + (p == null ? null : p.getUid()) + " -> " + fr);
        return r;
    }
}
