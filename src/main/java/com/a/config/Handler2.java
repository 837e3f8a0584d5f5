package com.a.config;

/**
 * Takes the packets a worker hands on, and tells which packet is being handled.
 */
interface Handler2 {
    void handle(CommandPacket commandPacket);

    CommandPacket currentPacket();
}
