package com.ralvidex.proxy.active;

public class PublicIPSubnetMaskFinder {

    /**
     * Returns the classful default mask of an IPv4 address: class A 255.0.0.0, B 255.255.0.0,
     * C 255.255.255.0. Anything else (IPv6, class D or E, not an address) throws.
     */
    public static String getSubnetMask(String ip) {
        String[] octets = ip == null ? new String[0] : ip.split("\\.", -1);
        if (octets.length != 4) {
            throw new IllegalArgumentException("Not an IPv4 address: " + ip);
        }
        for (String octet : octets) {
            if (!octet.matches("\\d{1,3}") || Integer.parseInt(octet) > 255) {
                throw new IllegalArgumentException("Not an IPv4 address: " + ip);
            }
        }

        int first = Integer.parseInt(octets[0]);
        if (first < 128) {
            return "255.0.0.0";
        } else if (first < 192) {
            return "255.255.0.0";
        } else if (first < 224) {
            return "255.255.255.0";
        }
        throw new IllegalArgumentException("No classful subnet mask for " + ip);
    }
}
