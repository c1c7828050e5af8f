/*
 * Decides whether a URL should be blocked, either by matching its host against fixed lists or by
 * resolving the host's addresses. getHost and getBaseDomain parse the URL for both checks.
 * shouldBlockURL is a pure string check, while hostIsBlocked does a DNS lookup through InetAddress
 * and may block the calling thread.
 */
package com.sollerel.jreader.api;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.HashSet;

public class AdBlocker {

    private static final String LOCALHOST_IP = "127.0.0.1";

    /**
     * Exact host names; a subdomain of one of these is not matched by this set.
     */
    private static final String[] blockedHostsArr = { "da.feedsportal.com", "stats.wordpress.com", "s.stats.wordpress.com", "ads.pheedo.com", "adserver.adtechus.com", "counter.rambler.ru", "mc.yandex.ru" };

    /**
     * Compared with the last two labels of a host, so every subdomain of these entries is blocked
     * as well.
     */
    private static final String[] blockedBaseDomainsArr = { "doubleclick.net", "gravatar.com", "quantserve.com", "googlesyndication.com", "googleadservices.com", "scorecardresearch.com", "statcounter.com", "imrworldwide.com", "sitemeter.com" };

    private static final HashSet<String> blockedHosts = new HashSet<String>(Arrays.asList(blockedHostsArr));

    private static final HashSet<String> blockedBaseDomains = new HashSet<String>(Arrays.asList(blockedBaseDomainsArr));

    public static boolean shouldBlockURL(String remoteHref) {
        final String host = getHost(remoteHref);
        if (blockedHosts.contains(host)) {
            return true;
        }

        final String domain = getBaseDomain(remoteHref);
        if (blockedBaseDomains.contains(domain)) {
            return true;
        }
        return false;
    }

    public static boolean hostIsBlocked(String remoteHref) {
        try {
            InetAddress[] hostInetAddress = InetAddress.getAllByName(getHost(remoteHref));
            for (InetAddress address : hostInetAddress) {
                if (LOCALHOST_IP.equals(address.getHostAddress())) {
                    return true;
                }
            }
            return false;
        } catch (UnknownHostException ex) {
            // unresolvable hosts are treated as blocked
        }

        return true;
    }

    public static String getHost(String url) {
        String host;
        if (url == null || url.length() == 0) {
            host = "";
        } else {
            // Skips past the scheme separator; without "//" parsing starts at index 0, so
            // "example.com/a" gives "example.com".
            int doubleslash = url.indexOf("//");
            if (doubleslash == -1) {
                doubleslash = 0;
            } else {
                doubleslash += 2;
            }

            int end = url.indexOf('/', doubleslash);
            end = (end >= 0) ? end : url.length();
            host = url.substring(doubleslash, end);
            // without the port, if any
            host = host.replaceFirst(":\\d*$", "");
        }

        return host;
    }

    /**
     * The loop leaves startIndex just after the second-to-last dot; for "a.b.example.com" it stops
     * at 4 and returns "example.com". A host with one dot or none is returned whole.
     */
    public static String getBaseDomain(String url) {
        final String host = getHost(url);

        int startIndex = 0;
        int nextIndex = host.indexOf('.');
        final int lastIndex = host.lastIndexOf('.');
        while (nextIndex < lastIndex) {
            startIndex = nextIndex + 1;
            nextIndex = host.indexOf('.', startIndex);
        }
        if (startIndex > 0) {
            return host.substring(startIndex);
        } else {
            return host;
        }
    }

}
