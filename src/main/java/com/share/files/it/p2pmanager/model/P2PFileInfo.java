package com.share.files.it.p2pmanager.model;

/**
 * A file offered or picked for transfer. Equal when name, type and size match, which is what both
 * the sending and the receiving side know of a file; the percent done does not count.
 */
public class P2PFileInfo {
    public String name;
    public int type;
    public long size;
    public String path;
    public int percent;

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof P2PFileInfo)) {
            return false;
        }
        P2PFileInfo other = (P2PFileInfo) o;
        return type == other.type && size == other.size
                && (name == null ? other.name == null : name.equals(other.name));
    }

    @Override
    public int hashCode() {
        return 31 * (name == null ? 0 : name.hashCode()) + type * 17 + (int) size;
    }
}
