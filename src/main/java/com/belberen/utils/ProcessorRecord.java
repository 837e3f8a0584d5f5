/*
 * Builds a processor's settings from one already-split row of at least 12 text fields. The fields
 * are read in a fixed column order into public fields.
 */
package com.belberen.utils;

public class ProcessorRecord
{

    public ProcessorRecord(String fields[])
    {
        code = fields[0];
        description = fields[1];
        limit = PosUtils.parseIntSafe(fields[2]);
        // Each flag is true only for exactly "Y"; "y", "N" and the empty string all give false.
        requiresSignature = fields[3].equals("Y");
        transactionType = fields[4];
        allowsKeyed = fields[5].equals("Y");
        allowsSwipe = fields[6].equals("Y");
        allowsInsert = fields[7].equals("Y");
        allowsContactless = fields[8].equals("Y");
        allowsRefund = fields[9].equals("Y");
        allowsVoid = fields[10].equals("Y");
        allowsAuth = fields[11].equals("Y");
    }

    public boolean isSpecialType()
    {
        // Putting the constant first keeps a null transactionType from throwing.
        return "08".equals(transactionType);
    }

    public String code;
    public String description;
    public int limit;
    public boolean requiresSignature;
    public String transactionType;
    public boolean allowsKeyed;
    public boolean allowsSwipe;
    public boolean allowsInsert;
    public boolean allowsContactless;
    public boolean allowsRefund;
    public boolean allowsVoid;
    public boolean allowsAuth;
}
