// Stand-in for the card-reader SDK's public enum TransactionType (outside SDK, not in the repo).
package com.bbpos.convert.sdk;

public enum TransactionType {
    CASHBACK,
    GOODS,
    INQUIRY,
    PAYMENT,
    REFUND,
    REVERSAL,
    SERVICES,
    TRANSFER,
    VOID
}
