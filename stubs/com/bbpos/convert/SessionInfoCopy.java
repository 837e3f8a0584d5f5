// Stand-in for the card-reader SDK's public session record (outside SDK, not in the repo).
package com.bbpos.convert;

public class SessionInfoCopy {
    public String key;
    public String version;
    public int type;
    public String id;
    public byte[] data;
    public String name;
    public String checksum;
}
