/*
 * Turns a SIP target (protocol, host, port, transport) into a sorted list of LocationUri
 * destinations. resolve chooses a stage from which of transport, port and literal IP are present.
 * A literal IP is used directly. A host name with a transport goes through SRV, and a host name
 * with only a port goes straight to address lookup. Otherwise NAPTR records drive the SRV and
 * address lookups. Every lookup ends in doGenericAquery, which adds to the shared resolvedUri
 * list; that list is sorted by priority and weight and returned read-only, and DNS failures are
 * logged rather than thrown.
 */
package com.oblezo.sip.resolver;

import com.oblezo.dns.DNSHandler;
import com.oblezo.dns.DNS_AAAARecord;
import com.oblezo.dns.DNS_ARecord;
import com.oblezo.dns.DNS_NAPTRRecord;
import com.oblezo.dns.DNS_SRVRecord;
import com.oblezo.mvutil.Log;
import com.oblezo.uri.LocationUri;
import com.oblezo.uri.UriException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.xbill.DNS.Address;

/**
 * Is responsible for resolving location from URI. Does NAPTR, SRV and A queries 
 * while resolving location
 */
public class LocationResolver {
	/**
	 * Results in list of Destinations
	 */
	private List<LocationUri> resolvedUri;
    private String protocol;
    private String host;
    private int port;
    private String transport;
    /**
     * Selects AAAA instead of A lookups, and the IPv6 family when testing whether host is a
     * literal address.
     */
    private boolean isIPv6 = false; 

    //holds local dns server address
    private String preferedDnsAddress = null;
    
    // for NAPTR 
    private String matcher = null;

    private final static String TAG = "LocationResolver";

	/**
	 * Services tried through SRV queries when no NAPTR record is found
	 */
	private static final String[] SUPPORTED_SERVICES = {
																"SIPS+D2T", "SIP+D2T", "SIP+D2U"
														};

	/**
	 * Default ports used when none is given or found: 5060 for sip, and 5061 for sips over tls or
	 * tcp.
	 */
	public final static int PORT_5060 = 5060;
	public final static int PORT_5061 = 5061;

	public LocationResolver(boolean isIPv6, String protocol, String host, int port, String transport) {
		this.isIPv6 = isIPv6;
		// A null protocol defaults to sip; lower-casing lets the later equals checks against sip
		// and sips also match upper-case input.
		this.protocol		= protocol != null ? protocol.toLowerCase() : "sip";
		this.host			= host;
		this.port			= port;
		this.transport		= transport;
                
        resolvedUri = new ArrayList<LocationUri>();
    }
	
	/**
	 * Sets prefered local dns server address which will respond 
	 * to dns queries.  
	 * @param preferedDnsAddress
	 */
    public void setPreferedDnsAddress(String preferedDnsAddress) {
        // When null, the A, AAAA and SRV lookups call the DNSHandler overload without a server
        // argument, while the NAPTR lookup passes the null through.
        this.preferedDnsAddress = preferedDnsAddress;
    }

    /**
     * Sets the matcher used to derive the next hop from NAPTR records.
     * @param regExpMatcher
     */
    public void setRegExpMatcher(String regExpMatcher) {
    	// Handed to getNextHop of NAPTR records in doStage42 for the u and a flags.
    	this.matcher = regExpMatcher;
    }
    
	private boolean hasTransport() {
		return transport != null;
    }
    
    private boolean hasPort() {
		// Zero or negative counts as no port, so defaults or SRV answers supply one.
		return port > 0;
    }
    
    private boolean isIP(String host) {
		// dnsjava's Address.toArray returns bytes only for a literal of the requested family (1
		// for IPv4, 2 for IPv6), so a host name, or an IPv4 literal in IPv6 mode, is not treated
		// as an IP.
		return Address.toArray(host, this.isIPv6 ? 2 : 1) != null;
	}

	/**
	 * Dispatch: with a transport, an IP goes to stage 2 and a name to stage 1; without one, an IP
	 * goes to stage 2, a name with a port to stage 3, and a bare name to the NAPTR stage 4.
	 */
	public List<LocationUri> resolve(boolean isE164) throws Exception {
		if (hasTransport()) {
			if (isIP(host)) {
				// stage 2
				doStage2();
			}
			else {
				// stage 1
				doStage1();
			}
		}
		else {
			if (isIP(host)) {
   				if (protocol.equals("sip"))
    				transport = "udp";
    			else if (protocol.equals("sips"))
    				transport = "tcp";
    			else
    				throw new UriException("protocol: " + protocol + " is not supported");
					
				// stage2
				doStage2();
			}
			else {
				if (hasPort()) {
	     			if (protocol.equals("sip"))
	    				transport = "udp";
	    			else if (protocol.equals("sips"))
	    				transport = "tcp";
	    			else
	    				throw new UriException("protocol: " + protocol + " is not supported");

					// stage3
					doStage3();
				}
				else {
					// stage4
					doStage4(isE164);
				}
			}
		}
		// sort list of destinations according cost. 
		// lowest first
		Collections.sort(resolvedUri, new PriorityComparer());
		// The field is replaced by the read-only view that is handed to the caller.
		resolvedUri = Collections.unmodifiableList(resolvedUri);

		return resolvedUri;
	}

	private void doStage1() {
		// An explicit port skips SRV; priority -1 marks an entry with no SRV priority, which the
		// comparator sorts after all others.
		if (hasPort()) {
			// skip -> ignore srv
			doGenericAquery(host, port, protocol, transport, -1, 0);
		}
		else {
			// SRV query
			// _<protocol>._<transport>.<host>
			String queryAddress = "_" + protocol + "._" + transport + "." + host;

			// For host example.com, protocol sip and transport tcp the query name is
			// _sip._tcp.example.com.
			DNS_SRVRecord[] srvRec = doSRVquery(queryAddress);

			if (srvRec == null || srvRec.length == 0) {
				// query A record
				int port = PORT_5060;

				// With no SRV answer the host itself is looked up on the default port, which is
				// 5061 only for sips over tls or tcp.
				if (protocol.equals("sips") && (transport.equals("tls") || transport.equals("tcp")))
					port = PORT_5061;

				doGenericAquery(host, port, protocol, transport, -1, 0);
			}
			else {
				// Each SRV target keeps its own port, priority and weight, so the final sort can
				// order them.
				for (int i = 0; i < srvRec.length; i++) {
					doGenericAquery(
							srvRec[i].getTarget(), srvRec[i].getPort(), protocol,
							transport, srvRec[i].getPriority(), srvRec[i].getWeight());
				}

			}
		}
	}

	private void doStage2() throws UriException {
		int port;

		if (hasPort()) {
			port = this.port;
		}
		else {
			// Only these protocol and transport pairs have a default port: sip over udp gets 5060,
			// sips over tls gets 5061, and sips over udp throws.
			if (protocol.equals("sip") && (transport.equals("tcp") || transport.equals("udp") || transport.equals("sctp"))) {
				port = PORT_5060;
			}
            else if (protocol.equals("sips") && (transport.equals("tls") || transport.equals("tcp"))) {
            	port = PORT_5061;
            }
			else {
				throw new UriException("protocol=" + protocol + " with transport= " + transport + " is not supported");
			}
		}
		addResolved(new LocationUri(host, port, transport, protocol));
    }

	private void doStage3() {
		// Priority 0 is passed here, whereas the other lookups without SRV data pass -1.
		doGenericAquery(host, port, protocol, transport, 0, 0);
	}
	
	private void doStage4(boolean isE164) {
		// do NAPTR query on the host
		String serviceTCP;
		String serviceUDP;

		if(isE164) {
			// E.164 numbers use the E2T/E2U services and domains use D2T/D2U; for protocol sip and
			// a domain this gives SIP+D2T and SIP+D2U after upper-casing.
			serviceTCP	= protocol + "+E2T";
			serviceUDP	= protocol + "+E2U";
		}
		else {
			serviceTCP	= protocol + "+D2T";
			serviceUDP	= protocol + "+D2U";
		}

		serviceTCP	= serviceTCP.toUpperCase();
		serviceUDP	= serviceUDP.toUpperCase();

		DNS_NAPTRRecord[] naptrRecTcp	= doNAPTRquery(host, serviceTCP);
		DNS_NAPTRRecord[] naptrRecUdp	= doNAPTRquery(host, serviceUDP);

		// Null and empty answers count alike; only when both NAPTR queries give nothing are the
		// fixed services tried through SRV.
		if ((naptrRecTcp == null || naptrRecTcp.length == 0) && (naptrRecUdp == null || naptrRecUdp.length == 0)) {	
			doStage41();
		} else {
			// The merged array holds the UDP records first, then the TCP ones.
			Object[] naptrRec = mergeArrays(naptrRecTcp, naptrRecUdp);
			doStage42(naptrRec);
		}
	}
	
	private void doStage41() {
		// stage 4)	
		for (int i = 0; i < SUPPORTED_SERVICES.length; i++) {
			// These locals shadow the fields, so each supported service is tried apart from the
			// caller's protocol and transport.
			String protocol		= "sip";
			String transport	= "udp";

			// SIPS+D2T maps to sips over tcp, SIP+D2T to sip over tcp, and SIP+D2U to sip over
			// udp.
			String service = SUPPORTED_SERVICES[i].toLowerCase();

			if (service.startsWith("sips"))
				protocol = "sips";

			if (service.endsWith("d2t"))
				transport = "tcp";

			// _<protocol>._<transport>.<host>
			// same as Stage1
            String queryAddress = "_" + protocol + "._" + transport + "." + host;

            DNS_SRVRecord[] srvRec = doSRVquery(queryAddress);

			if (srvRec == null || srvRec.length == 0) {
				// query A record
				int port		= PORT_5060;
				// On this fallback the transport is reset from the protocol alone: udp on 5060 for
				// sip, tcp on 5061 for sips.
				transport		= "udp";

	            if (protocol.equals("sips"))
					transport = "tcp";

	            if (protocol.equals("sips") && (transport.equals("tls") || transport.equals("tcp")))
					port = PORT_5061;
							
			    doGenericAquery(host, port, protocol, transport, -1, 0);
			}
			else { //hit
				for (int j = 0; j < srvRec.length; j++) {
					doGenericAquery(
							srvRec[j].getTarget(), srvRec[j].getPort(), protocol,
							transport, srvRec[j].getPriority(), srvRec[j].getWeight());
				}
			}
		}
	}
	
	/**
	 * Does rest of the NAPTR query
	 * @param naptrRecO
	 */
	private void doStage42(Object[] naptrRecO) {
		for (int i = 0; i < naptrRecO.length; i++) {
			// mergeArrays only ever receives NAPTR record arrays, so this cast holds.
			DNS_NAPTRRecord naptrRec = (DNS_NAPTRRecord)naptrRecO[i];
			/*
			      Flag:   "u" to signify "URI". nextHop is an URI (not supported)
				          "s" or empty to signify "SRV", nextHop is derived from SRV
				          "a" to signify "a", nextHop is derived from A/AAAA records
			 */
			String flag = naptrRec.getFlags();

			// Records with flag u are only logged and add no destination.
			if (flag.equalsIgnoreCase("u")) {		
				String destination = naptrRec.getNextHop(matcher);

				if (destination != null) {
                    // NOT SUPPORTED							
                    Log.d(TAG, "NAPTR record with flag 'u' is not implemented (skipped)"); 
				}
			}
			else {
				String protocol		= "sip";
				String transport	= "udp";
				
				// The service prefix decides the protocol and its suffix the transport, for
				// example SIPS+D2T gives sips over tcp.
				String service = naptrRec.getService().toLowerCase();
				
				if (service.startsWith("sips")) {
					protocol = "sips";
                }              
				if (service.endsWith("d2t")) {
					transport = "tcp";
                }
				// For flag a the next hop from the matcher is looked up directly, with transport
				// and port reset from the protocol as in the SRV fallback.
				if (flag.equalsIgnoreCase("a")) {
					int port			= PORT_5060;
					transport			= "udp";
					if (protocol.equalsIgnoreCase("sips")) {				
						transport = "tcp";
					}					
					if (
							protocol.equalsIgnoreCase("sips") && 
							(transport.equalsIgnoreCase("tls") || transport.equalsIgnoreCase("tcp"))
					) {
						port = PORT_5061;
                    }					
					String destination = naptrRec.getNextHop(matcher);
					doGenericAquery(destination, port, protocol, transport, -1, 0);					
				}
				else if (flag.equalsIgnoreCase("s") || flag.trim().length() == 0) {
					// For flag s, or an empty flag, the replacement field is the SRV query name.
					DNS_SRVRecord[] srvRec = doSRVquery(naptrRec.getReplacement());
					
					if (srvRec == null || srvRec.length == 0) {
						// query A record						
						int port = PORT_5060;
						transport = "udp";
						if (protocol.equalsIgnoreCase("sips")) {
							transport = "tcp";
						}
						if (protocol.equalsIgnoreCase("sips")
								&& (transport.equalsIgnoreCase("tls") || transport.equalsIgnoreCase("tcp"))) {
							port = PORT_5061;
						}
						// This fallback looks up the original host, not the NAPTR replacement.
						doGenericAquery(host, port, protocol, transport, -1, 0);						
					} else {
						for (int j = 0; j < srvRec.length; j++) {
							doGenericAquery(
									srvRec[j].getTarget(), srvRec[j].getPort(), protocol,
									transport, srvRec[j].getPriority(), srvRec[j].getWeight());
						}						
					}
				} else {
					// Records with any other flag are skipped.
					Log.e(TAG, "*** Unknown flag received in NAPTR record: " + flag);
				}
			}
		}
	}

	private void addResolved(LocationUri locationUri) {
		// Duplicates are dropped by LocationUri equality, so the same answer reached through
		// several paths appears once.
		if (!resolvedUri.contains(locationUri))
			resolvedUri.add(locationUri);
	}

	/**
	 * The record type follows isIPv6, not the form of the address.
	 */
	private void doGenericAquery(String address, int port, String protocol, String transport, int priority, int weight) {
		if (this.isIPv6) {
			doAAAAquery(address, port, protocol, transport, priority, weight);
		}
		else {
			doAquery(address, port, protocol, transport, priority, weight);
		}
	}

	private void doAAAAquery(String address, int port, String protocol, String transport, int priority, int weight) {
		DNS_AAAARecord[] foundAAAARec = null;
		
		DNSHandler dns_handler;
		
		try {
			// If no handler can be created, the lookup ends after logging and adds nothing.
			dns_handler = new DNSHandler();
		} catch (Exception e) {
			Log.e(TAG, "Failed to perform AAAA query", e);
			return;
		}
		
		try {
			if (preferedDnsAddress != null) {
				foundAAAARec = dns_handler.searchAAAARecords(address, preferedDnsAddress);
			} else {
				foundAAAARec = dns_handler.searchAAAARecords(address);
			}
		} catch (Exception ex) {
			// After a failed query foundAAAARec stays null and nothing is added.
			Log.e(TAG, "problems reaching local DNS server", ex);
		}
		
		if (foundAAAARec != null) {
			for (int j=0; j < foundAAAARec.length; j++) {				
				try {
					// Each address becomes its own destination with the same port, transport,
					// protocol, priority and weight; a record that fails is logged and the rest
					// still go in.
					LocationUri locationUri = new LocationUri(foundAAAARec[j].getAddress(), port, transport, protocol, priority, weight); 
					addResolved(locationUri);
				} catch (Exception e) {
					Log.e(TAG, "Failed to add resolved uri to list of uris found: " + e.getMessage());
				}
			}
		}
	}
	
	private void doAquery(String address, int port, String protocol, String transport, int priority, int weight) {
		DNS_ARecord[] foundARec = null;
		
		DNSHandler dns_handler;
		
		try {
			dns_handler = new DNSHandler();
		} catch (Exception e) {
			Log.e(TAG, "Failed to perform A query", e);
			return;
		}
		
		// Follows the same flow as doAAAAquery, for A records.
		try {
			if (preferedDnsAddress != null) {
				foundARec = dns_handler.searchARecords(address, preferedDnsAddress);
			} else {
				foundARec = dns_handler.searchARecords(address);
			}
		} catch (Exception ex) {
			Log.e(TAG, "problems reaching local DNS server", ex);
		}
		
		if (foundARec != null) {
			for (int j=0; j < foundARec.length; j++) {				
				try {
					LocationUri locationUri = new LocationUri(foundARec[j].getAddress(), port, transport, protocol, priority, weight); 
					addResolved(locationUri);
				} catch (Exception e) {
					Log.e(TAG, "Failed to add resolved uri to list of uris found: " + e.getMessage());
				}
			}
		}
	}
	
	private DNS_SRVRecord[] doSRVquery(String address) {
		DNS_SRVRecord[] srvRec = null;
		   
		DNSHandler dns_handler = null;
		 
		try {
			dns_handler = new DNSHandler();
			if (dns_handler == null) {				
				return null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Failed to perform SRV query", e);
			return null;
		}
		try {
        	if (preferedDnsAddress != null){
        		srvRec = dns_handler.searchSRVRecords(address, preferedDnsAddress);
        	} else {
        		srvRec = dns_handler.searchSRVRecords(address);
        	}
 		} 
        catch (Exception ex)
        { 	
			Log.e(TAG, "problems reaching local DNS server", ex);			
		}		
		// Null on failure; callers treat null and an empty array the same.
		return srvRec;
    }

    private DNS_NAPTRRecord[] doNAPTRquery(String address, String service) {
    	DNS_NAPTRRecord[] naptrRec = null;

		DNSHandler dns_handler = null;

		try {
			dns_handler = new DNSHandler();
		} catch (Exception e) {
			Log.e(TAG, "Failed to perform NAPTR query", e);
		}
        
        if (dns_handler == null) {
    	    naptrRec = null;
        } else {       
        	try  {
        		// The preferred server is passed even when it is null, and the last argument is
        		// always null here.
        		naptrRec = dns_handler.searchNAPTRRecords(address, service, preferedDnsAddress, null);
        	}
			catch (Exception e) {
		   		Log.e(TAG, "problems reaching local DNS server", e);									
			}
        }
		return naptrRec;
	}
     
    private static Object[] mergeArrays(Object[] arr1, Object[] arr2) {
		Object[] arrNew;
		// Returns the other array unchanged when one is null; otherwise arr2's elements come
		// before arr1's.
		if (arr1 == null && arr2 == null) {
			arrNew = null;
		}
		else if (arr1 == null) {
			arrNew = arr2;
		}
		else if (arr2 == null) {
			arrNew = arr1;
		}
		else {
			arrNew = new Object[arr1.length + arr2.length];
        
			System.arraycopy(arr2, 0, arrNew, 0, arr2.length);
			System.arraycopy(arr1, 0, arrNew, arr2.length, arr1.length);
		}
		return arrNew;
    }

    /**
     * Orders list of uris according priority and weight
     */
    private static class PriorityComparer implements Comparator {
       
		/**
		 * The raw Comparator receives Objects, which are cast because the list holds only
		 * LocationUri.
		 */
		public int compare(Object a, Object b) {
			return compareURI((LocationUri) a, (LocationUri) b);
        }

		private static int compareURI(LocationUri a, LocationUri b) {
			// Priority -1 sorts after any other priority, and two -1 entries compare equal.
			if (a.getPriority() == -1)
				return b.getPriority() == -1 ? 0 : 1;
			if (b.getPriority() == -1)
				return -1;
			// Lower priority comes first, and on equal priority higher weight comes first; for
			// example (10,5) precedes (10,1), which precedes (20,100).
			if (a.getPriority() > b.getPriority() )
				return 1; 
			if (a.getPriority() == b.getPriority()) {
				if (a.getWeight() > b.getWeight())
					return -1;
				else if (a.getWeight() < b.getWeight())
					return 1;
				else
					return 0;
			}
			return -1;
        }
    }    
}
