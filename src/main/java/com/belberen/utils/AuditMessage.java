/*
 * Holds one audit record and sends it to the server as a query string through
 * PosUtils.postFormDefaultTimeout. The user name is lower-cased on both set and get. The date,
 * message and flags are public fields that callers fill in before calling uploadTrace.
 */
package com.belberen.utils;

import android.content.Context;
import android.util.Log;
import java.net.URLEncoder;

public class AuditMessage
{

    /**
     * Strings start empty and the flags false, so a fresh record uploads empty values rather than
     * "null".
     */
    public AuditMessage()
    {
        userName = "";
        logDateAndTime = "";
        auditMessage = "";
        sent = false;
        failed = false;
    }

    public String getUserName()
    {
        return userName != null ? userName.toLowerCase() : null;
    }

    /**
     * Sends the message as query parameters and returns the response text, or "" if anything
     * throws. The audit message is URL-encoded; in the other values only spaces are changed, to '+'.
     */
    public String uploadTrace(Context context)
    {
        String responseText = "";
        try
        {
            String url = String.format("https://%s%s", new Object[] {
                Session.getHostName(context), "/chargeanywheremanager/LogAuditMessage.asp"
            });
            Log.d(PosUtils.class.getName(), "Uploading trace...");
            String did = Session.getSetting(context, "Identification");
            // A null message or null user name is written by %s as the text "null".
            url = String.format("%s?AuditMessage=%s&DeviceId=%s&LogDateAndTime=%s&UserName=%s&AppName=%s&HardwareId=%s", new Object[] {
                url, auditMessage != null ? URLEncoder.encode(auditMessage, "UTF-8") : null, did, logDateAndTime, getUserName(), "Android", AppConfig.getDeviceId(context)
            });
            // URLEncoder has already turned spaces in the message into '+', so this only changes
            // the device id, date, user name and hardware id.
            url = url.replace(' ', '+');
            responseText = PosUtils.postFormDefaultTimeout(context, url);
            Log.d(PosUtils.class.getName(), String.format("Response: %s", new Object[] {
                responseText
            }));
        }
        catch(Exception e)
        {
            // Any exception from encoding, the settings lookups or the post ends here with an
            // empty response.
            responseText = "";
        }
        return responseText;
    }

    public void setUserName(String userName)
    {
        this.userName = userName != null ? userName.toLowerCase() : null;
    }

    private String userName;
    public String logDateAndTime;
    public String auditMessage;
    public boolean sent;
    public boolean failed;
    public int level;
}
