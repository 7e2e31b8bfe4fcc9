package com.oblezo.android.infra;

import com.oblezo.mvutil.Log;

import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * SRV lookups for the SIP and XMPP servers of a domain, asked of the DNS servers of the current
 * network (AndroidAdapter.getNetConfig()).
 */
public class DnsUtils {
	private static final String TAG = "MVDnsUtils";
	private static final Duration TIMEOUT = Duration.ofSeconds(5);

	public static SRVRecord srvSip(String domain) {
		return srv("_sip._udp." + domain);
	}

	public static SRVRecord srvXmpp(String domain) {
		return srv("_xmpp-client._tcp." + domain);
	}

	/**
	 * The record with the lowest priority, the highest weight among equals; null when there is
	 * none, no DNS server is known or the lookup fails.
	 */
	private static SRVRecord srv(String name) {
		NetConfig nc = AndroidAdapter.getNetConfig();
		List<Resolver> resolvers = new ArrayList<Resolver>();
		for (InetAddress dns : new InetAddress[] { nc.getDNS1(), nc.getDNS2() }) {
			if (dns != null) {
				resolvers.add(new SimpleResolver(dns));
			}
		}
		if (resolvers.isEmpty()) {
			Log.w(TAG, "no DNS server to look up " + name);
			return null;
		}
		try {
			ExtendedResolver resolver = new ExtendedResolver(resolvers);
			resolver.setTimeout(TIMEOUT);
			Lookup lookup = new Lookup(name, Type.SRV);
			lookup.setResolver(resolver);
			lookup.setCache(null);
			Record[] records = lookup.run();
			if (records == null) {
				Log.d(TAG, "no SRV record for " + name + ": " + lookup.getErrorString());
				return null;
			}
			SRVRecord best = null;
			for (Record r : records) {
				SRVRecord srv = (SRVRecord) r;
				if (best == null || srv.getPriority() < best.getPriority()
						|| (srv.getPriority() == best.getPriority() && srv.getWeight() > best.getWeight())) {
					best = srv;
				}
			}
			return best;
		} catch (Exception e) {
			Log.e(TAG, "SRV lookup of " + name + " failed", e);
			return null;
		}
	}
}
