// Stand-in for the card-reader SDK's public enum BatteryLevel (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum BatteryLevel {
    CRITICALLY_LOW,
    LOW
}
