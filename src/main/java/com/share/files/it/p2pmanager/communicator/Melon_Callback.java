package com.share.files.it.p2pmanager.communicator;

import com.share.files.it.p2pmanager.model.P2PNeighbor;

/**
 * Told on the main thread when the device on the other end is found or lost.
 */
public interface Melon_Callback {
    void Melon_Found(P2PNeighbor susceptible);

    void Melon_Removed(P2PNeighbor missing);
}
