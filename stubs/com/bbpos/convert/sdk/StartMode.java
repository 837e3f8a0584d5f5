// Stand-in for the card-reader SDK's public enum StartMode (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum StartMode {
    START,
    START_WITH_FORCE_ONLINE
}
