package com.share.files.it.model;

/**
 * Posted on EventBus by the sending service whenever its hotspot or a transfer moves on.
 */
public class FileTransferEvent {
}
