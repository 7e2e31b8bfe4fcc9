/*
 * Decides whether an outgoing number may be dialled, and how, by running it through the stored
 * client configuration returned by Prefs.getClrw().getClrw().getCc(). isCallValid first rewrites
 * the number through the short-number table and then the prefix rules. It then checks the two
 * exact-match override sets, then the wildcard list, then the network list for the roaming or home
 * state. Wildcard rules become regular expressions in convertToPatternFormat and are matched
 * against the whole number by matchPrefix. Each helper reads the configuration from Prefs again,
 * and the verdict comes back in a mutable CallProperties holder.
 */
package com.oblezo.android.ucdc.app.policies;

import android.content.Context;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.ucdc.UcdcApplication;
import com.oblezo.android.ucdc.preferences.Prefs;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BPrefixManipulator;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BShortNumber;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BSimplifiedBasicClientConfiguration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BSCallPolicy {
    /**
     * Configured network lists are compared with these constant names as strings, so list entries
     * must be spelled exactly "WIFI", "THIRD_GENERATION" or "ASK" to count; isNetworkValid never
     * produces GPRS.
     */
    private enum CallNetwork {WIFI, THIRD_GENERATION, GPRS, ASK}

    /**
     * ASK tells the caller to let the user decide, as opposed to a plain allow or deny.
     */
    public enum CallNetworkResult {
        TRUE,
        FALSE,
        ASK
    }

    /**
     * Checks run in a fixed order and the first decisive one returns. Policy off or no
     * configuration allows the call, and an empty number denies it. Override sets allow the call
     * and also choose VoIP or GSM. A failed wildcard list gives ASK, and the network list for the
     * current roaming state decides the rest.
     */
    public static CallProperties isCallValid(final String number) {
        // Starts as deny with isVoip true and the raw number; early returns before conversion keep
        // the unconverted number.
        CallProperties cp = new CallProperties(CallNetworkResult.FALSE, true, number);

        // is call policy active ???
        if (!UcdcApplication.isUseCallPolicy()) {
            cp.result = CallNetworkResult.TRUE;
            return cp;
        }

        // an empty number is not valid
        if (number == null || number.equals("")) {
            cp.result = CallNetworkResult.FALSE;
            return cp;
        }

        // no stored client configuration: allow the call
        BSimplifiedBasicClientConfiguration cc = Prefs.getClrw().getClrw().getCc();
        if (cc == null) {
            cp.result = CallNetworkResult.TRUE;
            return cp;
        }

        // The converted number is what every later check sees and what the caller receives, so
        // override and list entries must be written in converted form.
        String numberAfterConvert = numberManipulation(number);
        cp.phoneNumber = numberAfterConvert;

        // check overide number as voip
        if (overideCallAsVoip(numberAfterConvert)) {
            cp.result = CallNetworkResult.TRUE;
            cp.isVoip = true;
            return cp;
        }

        // check overide number as gsm
        if (overideCallAsGsm(numberAfterConvert)) {
            cp.result = CallNetworkResult.TRUE;
            cp.isVoip = false;
            return cp;
        }

        // is number in white list or black list
        if (!isWhiteBlcakListValid(numberAfterConvert, cc.isCcpwl(), cc.getCcp())) {
            // A number rejected by the wildcard list is not refused outright; the user is asked
            // instead.
            cp.result = CallNetworkResult.ASK;
            return cp;
        }

        // While roaming only the isEvncc flag and getVnp list apply, and at home only isEhncc and
        // getHnp; a cleared flag denies the call regardless of the list.
        TelephonyManager tManager = (TelephonyManager) AndroidAdapter.getContext().getSystemService(Context.TELEPHONY_SERVICE);

        // check roaming policy
        if (tManager.isNetworkRoaming()) {
            if (cc.isEvncc()) {
                cp.result = isNetworkValid(cc.getVnp());
                return cp;
            } else {
                cp.result = CallNetworkResult.FALSE;
                return cp;
            }
        } else {
            if (cc.isEhncc()) {
                cp.result = isNetworkValid(cc.getHnp());
                return cp;
            } else {
                cp.result = CallNetworkResult.FALSE;
                return cp;
            }
        }
    }

    /**
     * Maps the active connection to a CallNetwork and scans the list. A match gives TRUE at once,
     * and an "ASK" entry gives ASK only when nothing matched. For example, ["WIFI","ASK"] on
     * mobile data returns ASK. No connection or an empty list gives FALSE.
     */
    private static CallNetworkResult isNetworkValid(List<String> networkList) {
        if (networkList == null || networkList.isEmpty())
            return CallNetworkResult.FALSE;

        ConnectivityManager cm = (ConnectivityManager) AndroidAdapter.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            CallNetwork cn = null;
            // Any mobile data connection counts as THIRD_GENERATION; other connection types leave
            // cn null, so only an "ASK" entry can affect the result.
            switch (cm.getActiveNetworkInfo().getType()) {
                case ConnectivityManager.TYPE_MOBILE:
                    cn = CallNetwork.THIRD_GENERATION;
                    break;
                case ConnectivityManager.TYPE_WIFI:
                    cn = CallNetwork.WIFI;
                    break;
            }

            boolean ask = false;
            for (String s : networkList) {
                if (cn != null && s.equals(cn.toString()))
                    return CallNetworkResult.TRUE;
                if (s.equals(CallNetwork.ASK.toString()))
                    ask = true;
            }
            return ask ? CallNetworkResult.ASK : CallNetworkResult.FALSE;

        } else {
            return CallNetworkResult.FALSE;
        }
    }

    /**
     * Returns true when the list is empty. Otherwise a match with any pattern returns isWhiteList,
     * and no match returns its opposite. For example, with a whitelist {"05*"}, "0512" passes and
     * "0612" fails; the same set as a blacklist reverses both.
     */
    private static boolean isWhiteBlcakListValid(String number, boolean isWhiteList, Set<String> listStr) {
        if (listStr == null || listStr.isEmpty())
            return true;

        for (String s : listStr) {
            if (matchPrefix(number, s))
                return isWhiteList;
        }
        return !isWhiteList;
    }

    /**
     * Exact string comparison only, no wildcards; a hit forces the call to VoIP. overideCallAsGsm
     * below does the same with getOml and forces GSM, and the VoIP set is checked first.
     */
    private static boolean overideCallAsVoip(String number) {
        BSimplifiedBasicClientConfiguration cc = Prefs.getClrw().getClrw().getCc();
        if (cc == null)
            return false;

        Set<String> setNumbers = cc.getOvl();
        if (setNumbers == null)
            return false;
        for (String phone : setNumbers) {
            if (phone.equals(number))
                return true;
        }
        return false;
    }

    private static boolean overideCallAsGsm(String number) {
        BSimplifiedBasicClientConfiguration cc = Prefs.getClrw().getClrw().getCc();
        if (cc == null)
            return false;

        Set<String> setNumbers = cc.getOml();
        if (setNumbers == null)
            return false;
        for (String phone : setNumbers) {
            if (phone.equals(number))
                return true;
        }
        return false;
    }

    /**
     * Uses Matcher.matches, so the pattern must cover the entire number: "05" does not match
     * "0512" but "05*" does.
     */
    private static boolean matchPrefix(String strOrig, String prefix) {
        // convert wildcard characters into regular expression format
        prefix = convertToPatternFormat(prefix);
        Pattern p = Pattern.compile(prefix);    // the pattern to search for
        Matcher m = p.matcher(strOrig);
        return m.matches();
    }

    /**
     * Maps the rule syntax to regex: '?' becomes any one character, '*' any run, '+' a literal
     * plus and '$' a literal asterisk; other characters are copied unchanged. For example "+1?*"
     * becomes "\+1..*".
     */
    private static String convertToPatternFormat(String retular) {
        StringBuffer regx = new StringBuffer();
        for (int i = 0; i < retular.length(); i++) {
            char ch = retular.charAt(i);
            switch (ch) {
                case '$':
                    regx.append("\\*");
                    break; // stands for a literal asterisk
                case '?':
                    regx.append(".");
                    break; // single-character wildcard
                case '*':
                    regx.append(".*");
                    break; // multi-character wildcard
                case '+':
                    regx.append("\\+");
                    break; // literal plus sign, escaped for the regular expression
                default:
                    regx.append(ch);
            }
        }
        return regx.toString();
    }

    /**
     * Short-number replacement runs before prefix rewriting, so a prefix rule can act on the full
     * number a short code expands to.
     */
    private static String numberManipulation(String number) {
        BSimplifiedBasicClientConfiguration cc = Prefs.getClrw().getClrw().getCc();
        if (cc != null) {
            number = shortNumberManipulation(number, cc.getSn());
            number = prefixManipulation(number, cc.getPm());
        }
        return number;
    }

    @SuppressWarnings("unchecked")
    private static String shortNumberManipulation(String number, Set<BShortNumber> listShortNumber) {
        if (listShortNumber == null)
            return number;
        Object shortNumbers[] = {};

        // Elements may be HashMap instances rather than BShortNumber, so the set is copied to a
        // plain Object array and each element's type is tested.
        if (listShortNumber instanceof HashSet) {
            shortNumbers = ((HashSet<BShortNumber>) listShortNumber).toArray();
        } else {
            BShortNumber temp[] = new BShortNumber[listShortNumber.size()];
            shortNumbers = listShortNumber.toArray(temp);
        }

        for (Object o : shortNumbers) {
            // Map entries are read by the keys "sn" and "fn"; the first entry whose "sn" equals
            // the number supplies the replacement, and no match returns the number unchanged.
            if (o instanceof HashMap) {
                // handle hash
                HashMap<String, Object> h = (HashMap<String, Object>) o;
                if (h.get("sn").equals(number)) {
                    return h.get("fn").toString();
                }
            } else {
                // handle BShortNumber
                BShortNumber sn = (BShortNumber) o;
                if (sn.getSn().equals(number))
                    return sn.getFn();
            }
        }

        return number;
    }

    @SuppressWarnings("unchecked")
    private static String prefixManipulation(String number, Set<BPrefixManipulator> listPrefix) {
        if (listPrefix == null)
            return number;

        Object numberPrefix[] = null;

        if (listPrefix instanceof HashSet) {
            numberPrefix = ((HashSet<BPrefixManipulator>) listPrefix).toArray();
        } else {
            BPrefixManipulator temp[] = new BPrefixManipulator[listPrefix.size()];
            numberPrefix = listPrefix.toArray(temp);
        }

        // Only the first matching rule is applied (break), so when several patterns match, the
        // set's iteration order decides which one wins.
        for (Object o : numberPrefix) {
            String op;
            int noctr;
            String ap;
            if (o instanceof HashMap) {
                // handle hash
                HashMap<String, Object> h = (HashMap<String, Object>) o;
                op = h.get("op").toString();
                if (matchPrefix(number, op)) {
                    noctr = 0;
                    // A "noctr" value that is missing or not a number leaves the count at 0, so
                    // nothing is stripped before the added prefix.
                    try {
                        noctr = Integer.parseInt((String) h.get("noctr"));
                    } catch (Throwable e) {
                    }

                    ap = h.get("ap").toString();
                    // Drops the first noctr characters and prepends the added prefix. For example,
                    // rule "0*" with noctr 1 and "+9" turns "0123" into "123", then "+9123".
                    number = number.substring(noctr);
                    number = ap + number;
                    break;
                }
            } else {
                // handle BPrefixManipulator
                BPrefixManipulator pm = (BPrefixManipulator) o;
                if (matchPrefix(number, pm.getOp())) {
                    number = number.substring(pm.getNoctr());
                    number = pm.getAp() + number;
                    break;
                }
            }
        }

        return number;
    }

    /**
     * Mutable result holder that isCallValid fills in: the verdict, whether the call should go
     * over VoIP, and the number to dial.
     */
    static public class CallProperties {
        public CallNetworkResult result;
        public boolean isVoip;
        public String phoneNumber;

        public CallProperties(CallNetworkResult result, boolean isVoip, String phoneNumber) {
            this.result = result;
            this.isVoip = isVoip;
            this.phoneNumber = phoneNumber;
        }
    }
}
