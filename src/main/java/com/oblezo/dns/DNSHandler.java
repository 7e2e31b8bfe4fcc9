/*
 * Runs DNS and host lookups for A, AAAA, SRV and NAPTR records and converts the dnsjava results
 * into the project's own record types. Timeout, local server list and A/AAAA query mode are static
 * and shared by every instance. The constructor installs a process-wide default resolver built
 * from them, so these settings must be set before a handler is created. A passed server address
 * overrides that resolver for one lookup only. SRV and NAPTR results are ranked by a quicksort
 * that uses the Comparer rules.
 */
package com.oblezo.dns;

import com.oblezo.mvutil.Log;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.xbill.DNS.AAAARecord;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.Type;

/**
 * DNSHandler class. Manages DNS querrys and parsing.
 * 
 */
public class DNSHandler {
  /**
   * Static class for sorting DNS records. Sorting rullse:
   * 
   * SRV
   *  Target host with the lowest priority value will have the highest priority.
   *  If multiple targets have the same priority value, then the one with
   *  the higher weight value comes first.
   * 
   * NAPTR
   *  Rule with lowest order value has highest priority.
   *  If rules have equal order value then lowest preference will be the highest priority.
   */
  private static class Comparer {
    /**
     * Compare two DNS records. (NAPTR or SRV)
     * @param a - First record
     * @param b - Second record
     * @return int - 1 if a > b, 0 if a==b, -1 if a < b.
     */
    public static int compare(Object a, Object b) {
      // Only the type of 'a' is checked, so both arguments must be the same record type; the sort
      // only ever compares records from a single array, which keeps this true.
      if (a instanceof DNS_NAPTRRecord) {
        return compareNAPTR((DNS_NAPTRRecord)a, (DNS_NAPTRRecord)b);
      } else {
        return compareSRV((DNS_SRVRecord)a, (DNS_SRVRecord)b);
      }
    }
    /**
     * Compare two NAPTR records for relative ranking.
     */
    private static int compareNAPTR(DNS_NAPTRRecord a, DNS_NAPTRRecord b)  {
      if (a.getOrder() > b.getOrder()) {
        return 1;
      } else if (a.getOrder() == b.getOrder()) {
        if (a.getPreference() > b.getPreference())
          return 1;
        else if (a.getPreference() < b.getPreference())
          return -1;
        else
          return 0;
      } else {
        return -1;
      }
    }
    /**
     * Compare two SRV records for relative ranking.
     */
    private static int compareSRV(DNS_SRVRecord a, DNS_SRVRecord b)  {
      if (a.getPriority() > b.getPriority()) {
        return 1;
      } else if (a.getPriority() == b.getPriority()) {
        // Weight is the reverse of priority: with equal priority 10, a record of weight 60 against
        // one of weight 20 returns -1, so the heavier record sorts first.
        if (a.getWeight() > b.getWeight())
          return -1;
        else if (a.getWeight() < b.getWeight())
          return 1;
        else
          return 0;
      } else {
        return -1;
      }
    }
  }
  private static final String TAG = "DNS";
  /**
   * Value in seconds, applied to the default resolver in the constructor and to each per-lookup
   * SimpleResolver.
   */
  static int timeOut = 30;
  static String[] localDNS = null;
  static DNSMode aQueryMode = DNSMode.DNS;

  public static void setLocalDNS(String[] dns) {
    localDNS = dns;
  }
  public static void setTimeout(int sec) {
    timeOut = sec;
  }

  public static void setAQueryMode(DNSMode mode) {
    aQueryMode = mode;
  }

  public static DNSMode getAQueryMode() {
    return aQueryMode;
  }
  /**
   * Lookup.setDefaultResolver is global, so each new handler replaces the resolver that all
   * lookups without an explicit address use, including lookups made by handlers created earlier.
   */
  public DNSHandler() {
    try {
      Resolver simpleResolver = new SimpleResolver();
      ExtendedResolver ext_resolver = null;
      if (localDNS != null) {
        // With configured servers those are queried; otherwise the ExtendedResolver takes the
        // platform's default server list.
        ext_resolver = new ExtendedResolver(localDNS);
      } else {
        ext_resolver = new ExtendedResolver();
      }
      // The SimpleResolver, which targets the default server, is added alongside the servers
      // above.
      ext_resolver.addResolver(simpleResolver);
      ext_resolver.setTimeout(timeOut);
      Lookup.setDefaultResolver(ext_resolver);
    } catch (UnknownHostException e) {
      Log.e(TAG,"unknown host",e);
    }
  }

  public DNS_ARecord[] searchARecords(String domain) throws Exception {
    return searchARecords(domain, null);
  }

  public DNS_ARecord[] searchARecords(String domain, String address) throws Exception {
    DNS_ARecord a_rec[] = null;
    // The fallback modes try the second source only when the first returns null; an empty array
    // does not trigger the fallback.
    switch (aQueryMode) {
      case DNS:
        a_rec = searchDNSARecords(domain, address);
        break;
      case LOCAL:
        a_rec = searchLocalARecords(domain);
        break;
      case DNS_LOCAL:
        a_rec = searchDNSARecords(domain, address);
        if (a_rec == null)
          a_rec = searchLocalARecords(domain);
        break;
      case LOCAL_DNS:
        a_rec = searchLocalARecords(domain);
        if (a_rec == null)
          a_rec = searchDNSARecords(domain, address);
        break;
    }
    return a_rec;
  }

  private DNS_ARecord[] searchLocalARecords(String domain) throws Exception {
    InetAddress[] iaddr = null;
    try {
      iaddr = InetAddress.getAllByName(domain);
    } catch (Exception e) {
      Log.w(TAG,"Inet Address resolving did not find a match.",e);
    }

    DNS_ARecord[] a_rec = null;
    // When the host resolves only to IPv6 addresses, len stays 0 and an empty, non-null array is
    // returned, so LOCAL_DNS will not fall back to DNS.
    if (iaddr != null && iaddr.length != 0) {
      int len = 0;
      // A first pass counts IPv4 addresses so the result array can be sized exactly before the
      // second pass fills it.
      for (int i=0;i<iaddr.length;i++) {
        if (iaddr[i] instanceof Inet4Address) len++;
      }

      a_rec = new DNS_ARecord[len];

      int n = 0;
      for (int i=0;i<iaddr.length;i++) {
        if (iaddr[i] instanceof Inet4Address) {
          a_rec[n++] = new DNS_ARecord(iaddr[i].getHostAddress());
          Log.d(TAG,"Found:"+iaddr[i].getHostAddress());
        }
      }
    } else {
      Log.d(TAG,"No local A records found.");
    }

    return a_rec;
  }

  private DNS_ARecord[] searchDNSARecords(String domain,String address) throws Exception{

    Log.d(TAG,"Requesting A records for domain: "+domain+".");
    Lookup lookup = new Lookup(domain, Type.A);
    // A given address replaces the global default resolver for this lookup alone, with the same
    // timeout.
    if (address != null) {
      SimpleResolver resolver=new SimpleResolver(address);
      resolver.setTimeout(timeOut);
      lookup.setResolver(resolver);
    }
    lookup.setCredibility(1);
    Record[] reply = lookup.run();

    DNS_ARecord a_rec[] = null;
    if (reply != null && reply.length != 0) {
      a_rec = new DNS_ARecord[reply.length];
      for(int i=0;i<reply.length;i++){
        // The cast assumes the lookup for Type.A returns only A records.
        ARecord r = (ARecord)reply[i];
        a_rec[i] = new DNS_ARecord(r.getAddress().getHostAddress());
        Log.d(TAG,"Found:"+r.toString());
      }
    } else {
      Log.d(TAG, "No A records found by DNS Querry.");
    }

    return a_rec;
  }

  /**
   * Same dispatch as searchARecords, but for IPv6 addresses.
   */
  public DNS_AAAARecord[] searchAAAARecords(String domain) throws Exception {
    return searchAAAARecords(domain,null);
  }

  public DNS_AAAARecord[] searchAAAARecords(String domain,String address) throws Exception{
    DNS_AAAARecord a_rec[] = null;
    switch (aQueryMode) {
      case DNS:
        a_rec = searchDNSAAAARecords(domain, address);
        break;
      case LOCAL:
        a_rec = searchLocalAAAARecords(domain);
        break;
      case DNS_LOCAL:
        a_rec = searchDNSAAAARecords(domain, address);
        if (a_rec == null)
          a_rec = searchLocalAAAARecords(domain);
        break;
      case LOCAL_DNS:
        a_rec = searchLocalAAAARecords(domain);
        if (a_rec == null)
          a_rec = searchDNSAAAARecords(domain, address);
        break;
    }

    return a_rec;
  }

  private DNS_AAAARecord[] searchLocalAAAARecords(String domain) throws Exception {
    InetAddress[] iaddr = null;
    try {
      iaddr = InetAddress.getAllByName(domain);
    } catch (Exception e) {
      Log.w(TAG,"Inet Address resolving did not find a match.",e);
    }

    DNS_AAAARecord[] aaaa_rec = null;
    // Mirrors the A case with Inet6Address; a host with only IPv4 addresses yields an empty array.
    if (iaddr != null && iaddr.length != 0) {
      int len = 0;
      for (int i=0;i<iaddr.length;i++) {
        if (iaddr[i] instanceof Inet6Address) len++;
      }

      aaaa_rec = new DNS_AAAARecord[len];

      int n = 0;
      for (int i=0;i<iaddr.length;i++) {
        if (iaddr[i] instanceof Inet6Address) {
          aaaa_rec[n++] = new DNS_AAAARecord(iaddr[i].getHostAddress());
          Log.d(TAG,"Found:"+iaddr[i].getHostAddress());
        }
      }
    } else {
      Log.d(TAG,"No local AAAA records found.");
    }

    return aaaa_rec;
  }

  private DNS_AAAARecord[] searchDNSAAAARecords(String domain,String address) throws Exception{
    Log.d(TAG,"Requesting AAAA records for domain: "+domain+".");
    Lookup lookup = new Lookup(domain, Type.AAAA);
    if (address != null) {
      SimpleResolver resolver=new SimpleResolver(address);
      resolver.setTimeout(timeOut);
      lookup.setResolver(resolver);
    }
    lookup.setCredibility(1);
    Record[] reply = lookup.run();

    DNS_AAAARecord[] a_rec = null;
    if (reply != null && reply.length != 0) {
      a_rec = new DNS_AAAARecord[reply.length];
      for(int i=0;i<reply.length;i++){
        AAAARecord r = (AAAARecord)reply[i];
        a_rec[i] = new DNS_AAAARecord(r.getAddress().getHostAddress());
        Log.d(TAG,"Found:"+r.toString());
      }
    } else {
      Log.d(TAG, "No AAAA records found by DNS Querry.");
    }

    return a_rec;
  }

  public DNS_SRVRecord[] searchSRVRecords(String domain) throws Exception {
    return searchSRVRecords(domain,null);
  }
  /**
   * Returns null when nothing is found; otherwise every reply record is kept and the array is
   * sorted by priority, then weight.
   */
  public DNS_SRVRecord[] searchSRVRecords(String domain,String address) throws Exception{
    Log.d(TAG,"Requesting SRV records for domain: "+domain+".");
    Lookup lookup = new Lookup(domain, Type.SRV);

    if (address != null) {
      SimpleResolver resolver=new SimpleResolver(address);
      resolver.setTimeout(timeOut);
      lookup.setResolver(resolver);
    }

    Record[] reply = lookup.run();

    DNS_SRVRecord[] srv_rec = null;
    if (reply != null && reply.length != 0) {
      srv_rec = new DNS_SRVRecord[reply.length];
      for(int i=0;i<reply.length;i++){
        SRVRecord r = (SRVRecord)reply[i];
        srv_rec[i] = new DNS_SRVRecord(r.getPriority(),r.getWeight(),r.getPort(),r.getTarget().toString());
        Log.d(TAG,"Found:"+r.toString());
      }
      srv_rec = sortSRVRecords(srv_rec);
    } else {
      Log.d(TAG, "No SRV records found.");
    }

    return srv_rec;
  }

  public DNS_NAPTRRecord[] searchNAPTRRecords(String domain, String service, String address, String service_attribute) throws Exception{
    Log.d(TAG,"Requesting NAPTR records for domain: "+domain+" and service: "+service);
    Lookup lookup = new Lookup(domain, Type.NAPTR);

    if (address != null) {
      SimpleResolver resolver=new SimpleResolver(address);
      resolver.setTimeout(timeOut);
      lookup.setResolver(resolver);
    }

    Record[] reply = lookup.run();

    DNS_NAPTRRecord[] NAPTRrecords = null;

    if (reply != null && reply.length != 0) {
      DNS_NAPTRRecord[] tmp_naptr_rec = new DNS_NAPTRRecord[reply.length];
      int size = 0;
      for(int i=0;i<reply.length;i++) {
        NAPTRRecord r = (NAPTRRecord)reply[i];
        // A record is kept only when its service matches ignoring case and, if an attribute is
        // given, its flags match too; a null attribute accepts any flags.
        if (r.getService().equalsIgnoreCase(service) && (service_attribute == null || r.getFlags().equalsIgnoreCase(service_attribute))) {
          tmp_naptr_rec[size] = new DNS_NAPTRRecord(r.getOrder(),r.getPreference(),r.getFlags(),r.getService(),r.getRegexp(),r.getReplacement().toString());
          size++;
        }
      }

      // Matches are copied into an exactly sized array; if none matched, the result is an empty
      // array, not null.
      NAPTRrecords = new DNS_NAPTRRecord[size];
      for(int i=0;i<size;i++) {
        NAPTRrecords[i] = tmp_naptr_rec[i];
        Log.d(TAG,"Found:"+NAPTRrecords[i].toString());
      }
      // Ranks by ascending order, then ascending preference.
      NAPTRrecords = sortNAPTRRecords(NAPTRrecords);

    } else {
      Log.d(TAG, "No NAPTR records found.");
    }

    return NAPTRrecords;
  }

  protected static DNS_NAPTRRecord[] sortNAPTRRecords(DNS_NAPTRRecord[] records) {
    // Sorting happens in place, and the same array is returned.
    sort(records, 0, records.length - 1);
    return records;
  }

  protected static DNS_SRVRecord[] sortSRVRecords(DNS_SRVRecord[] records) {
    sort(records, 0, records.length - 1);
    return records;
  }

  // Quicksort of a[left..right] using the Comparer ranking
  private static void sort(Object[] a, int left, int right) {
    Object buf;
    int i,j;
    Object center;

    // Arrays shorter than two are already ordered; subranges that small are never passed in,
    // because recursion needs left<j or i<right.
    if (a == null || a.length < 2) // Array size must be at least two
      return;

    i=left;
    j=right;
    // The pivot is held by reference, so swaps that move it do not change the value compared
    // against.
    center=a[(left+right)/2];
    do{
      while((i<right)&&(Comparer.compare(center,a[i])>0)) i++;
      while((j>left)&&(Comparer.compare(center,a[j])<0)) j--;
      // Trace for [B(priority 20), A(priority 10)]: the pivot is B, i stops at 0, j stops at 1
      // because A ranks lower, the swap gives [A,B], then i=1 and j=0 end the loop.
      if(i<j){                      // Swap places
        buf=a[i];
        a[i]=a[j];
        a[j]=buf;
      }
      if(i<=j){                     // Scan one more time
        i++;
        j--;
      }
    }while(i<=j);

    // After the loop i exceeds j, with a[left..j] ranked no higher than the pivot and a[i..right]
    // no lower; each side is recursed into only if it holds two or more records.
    if(i>j){
      if(left<j) sort(a,left,j);    // Sort left part
      if(i<right) sort(a,i,right);  // Sort right part
    }
  }
}
