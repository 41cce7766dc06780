package com.share.files.it.p2pmanager.communicator;

import com.share.files.it.p2pmanager.model.P2PNeighbor;

/**
 * Told on the main thread when the device on the other end is found or lost.
 */
public interface Neighbor_Callback {
    void Neighbor_Found(P2PNeighbor neighbor);

    void Neighbor_Removed(P2PNeighbor neighbor);
}
