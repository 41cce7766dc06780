package com.share.files.it.model;

import com.share.files.it.p2pmanager.model.P2PFileInfo;
import com.share.files.it.p2pmanager.model.P2PNeighbor;

import java.util.ArrayList;
import java.util.List;

/**
 * The files picked to send or being received, and the last sender, shared between screens.
 */
public class Cache {
    public static List<P2PFileInfo> selectedList = new ArrayList<>();
    public static P2PNeighbor src;
}
