package com.share.files.it.p2pmanager.model;

/**
 * A device on the other end of a transfer; the same device when the address is the same.
 */
public class P2PNeighbor {
    public String alias;
    public String ip;

    @Override
    public boolean equals(Object o) {
        return o instanceof P2PNeighbor && ip != null && ip.equals(((P2PNeighbor) o).ip);
    }

    @Override
    public int hashCode() {
        return ip == null ? 0 : ip.hashCode();
    }
}
