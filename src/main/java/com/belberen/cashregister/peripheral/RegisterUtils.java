/*
 * Pulls register data from the CR.asmx web service over HTTPS and stores it locally for the cash
 * register. Each request carries the stored MerchantId, TerminalId and Identification settings;
 * the reply has its &lt; and &gt; decoded, the named list element is cut out, an XML declaration
 * is prepended and a SAX handler reads the result. Most sync methods set a "...SyncNeeded" setting
 * to "0" before starting and back to "1" only when they finish, replace the matching data store
 * contents, and post progress text to a LoadingDialog through AppConfig.mainHandler. Icons are
 * downloaded into app-private files by downloadIcon and read back through two static caches.
 * syncProducts attaches products to the categories that syncCategories stored with
 * AppConfig.setPlans, and syncCategories with attachProducts reads the product list that
 * syncProducts passed to AppConfig.setRecentCategories.
 */
package com.belberen.cashregister.peripheral;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;

import com.belberen.cashregister.LoadingDialog;
import com.belberen.cashregister.R;
import com.belberen.deviceutils.DeviceManager;
import com.belberen.utils.AppConfig;
import com.belberen.utils.CartItem;
import com.belberen.utils.Customer;
import com.belberen.utils.CustomerXmlHandler;
import com.belberen.utils.PosUtils;
import com.belberen.utils.Category;
import com.belberen.utils.Session;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Every member is static; the two icon caches below are the only state this class keeps between
 * calls.
 */
public class RegisterUtils {

    /**
     * Decoded product icons keyed by the bare icon name stored in a product's reference (without
     * the file prefix); nothing in this class removes entries, so each icon is decoded at most
     * once per process unless a read fails.
     */
    private static HashMap<String, BitmapDrawable> productIconCache = new HashMap<String, BitmapDrawable>();
    /**
     * Decoded category icons keyed by the full file name, prefix included, as assignCategoryIcon
     * stores it in a category's path.
     */
    private static HashMap<String, BitmapDrawable> categoryIconCache = new HashMap<String, BitmapDrawable>();

    /**
     * Returns 0 when the permissions were parsed, 1 when the UserPermissions element could not be
     * cut out of the reply, and 2 when only parsing failed. The UserPermissionsParser receives the
     * context, so any storing of permissions happens inside that handler.
     */
    public static int syncUserPermissions(final Context context, final LoadingDialog loadingDialog) {
        int ret = 0;
        // The dialog is updated through AppConfig.mainHandler instead of directly, so the text
        // change runs on that handler's thread; the post returns at once and the network call
        // below does not wait for it.
        AppConfig.mainHandler.post(new Runnable() {
            public void run() {
                loadingDialog.setMessage(context.getString(R.string.Syncing_User_Permissions));
            }
        });

        // Only the user name is URL-encoded; the three stored settings are appended exactly as
        // stored.
        String strRequest = "MerchantId=" + Session.getSetting(context, "MerchantId") +
                "&TerminalId=" + Session.getSetting(context, "TerminalId") +
                "&Identification=" + Session.getSetting(context, "Identification") +
                "&Username=" + PosUtils.urlEncode(AppConfig.getCurrentUser(context));
        String strUrl = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/GetUserPermissions?" + strRequest;
        String strResponse = PosUtils.postFormDefaultTimeout(context, strUrl);
        try {
            // The payload arrives XML-escaped inside the service's own wrapper. Only &lt; and &gt;
            // are decoded here, so other entities reach the parser still escaped.
            strResponse = strResponse.replaceAll("&lt;", "<");
            strResponse = strResponse.replaceAll("&gt;", ">");
            // If either tag is absent, indexOf gives -1 and the substring below usually throws,
            // which lands in the catch and sets code 1.
            int nPos = strResponse.indexOf("<UserPermissions>");
            int xxPos = strResponse.indexOf("</UserPermissions>");
            // The end index adds the closing tag's length so the cut keeps "</UserPermissions>"
            // itself, giving a complete element from the opening tag to the closing tag.
            String strXML = strResponse.substring(nPos, xxPos + "</UserPermissions>".length());
            // Prepending the declaration turns the cut-out fragment into a standalone document for
            // the SAX parser.
            strXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strXML;
            strResponse = strXML;
        } catch (Exception ex) {
            ex.printStackTrace();
            // Parsing below still runs on the uncut reply, which normally fails too; the check
            // before setting 2 keeps this earlier code 1 from being overwritten.
            ret = 1;
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            // Turning off external general and parameter entities stops a DOCTYPE in the reply
            // from making the parser read local files or remote URLs; every parse in this class
            // sets the same two features.
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            UserPermissionsParser aph = new UserPermissionsParser(context);
            xr.setContentHandler(aph);

            InputSource is = new InputSource(new StringReader(strResponse));
            xr.parse(is);

        } catch (Exception ex) {
            ex.printStackTrace();
            if (ret == 0) {
                ret = 2;
            }
        }
        return ret;
    }

    /**
     * strPath is the bare icon name that assignProductIcon put into a product's reference; the
     * file opened is that name with the "productionIcon_" prefix, the same prefix downloadIcon was
     * given when saving it. Returns null for a null or empty name and when the file cannot be
     * opened or read; a failed read is not cached, so the next call tries the file again.
     */
    public static BitmapDrawable loadProductIcon(Context context, String strPath) {
        if ((strPath != null) && (!(strPath.equals("")))) {

            BitmapDrawable cacheImage = (BitmapDrawable) productIconCache.get(strPath);
            if (cacheImage != null) {
                return cacheImage;
            } else {
                try {
                    FileInputStream stream = context.openFileInput("productionIcon_" + strPath);
                    BufferedInputStream bs = new BufferedInputStream(stream);
                    Bitmap icon = BitmapFactory.decodeStream(bs);
                    bs.close();
                    BitmapDrawable reportingIcon = new BitmapDrawable(icon);
                    productIconCache.put(strPath, reportingIcon);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                // Returns the entry just stored, so the first and later calls hand back the same
                // drawable instance for a given name.
                return (BitmapDrawable) productIconCache.get(strPath);
            }
        }
        return null;
    }

    /**
     * Returns the text inside the CRWSResponse element of the reply, the whole decoded reply when
     * that element is missing, or "" when decoding throws. The customer's first name, display last
     * name, phone and email must be non-null, since toUpperCase runs on each before any request is
     * made.
     */
    public static String processCustomer(Context context,
                                         String strAction,
                                         Customer customer) {
        // Action, the two customer ids, OKToEmail and Discount go into the query unencoded; the
        // four text fields are upper-cased and then URL-encoded, so "Ann" is sent as "ANN".
        String strRequest =
                "MerchantId=" + Session.getSetting(context, "MerchantId") +
                        "&TerminalId=" + Session.getSetting(context, "TerminalId") +
                        "&Identification=" + Session.getSetting(context, "Identification") +
                        "&Action=" + strAction +
                        "&CustomerId=" + customer.getCustomerId() +
                        "&CustomerNumber=" + customer.getCustomerNumber() +
                        "&FirstName=" + PosUtils.urlEncode(customer.getFirstName().toUpperCase()) +
                        "&LastName=" + PosUtils.urlEncode(customer.getDisplayLastName().toUpperCase()) +
                        "&Phone=" + PosUtils.urlEncode(customer.getPhone().toUpperCase()) +
                        "&Email=" + PosUtils.urlEncode(customer.getEmail().toUpperCase()) +
                        "&OKToEmail=" + customer.isOkToEmail() +
                        "&Discount=" + customer.getDiscount();

        String strUrl = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/ProcessCustomers?" + strRequest;
        String hostResponse = "";
        hostResponse = PosUtils.postForm(context, strUrl, -1);
        try {
            // &amp; is decoded after &lt; and &gt;, so a doubly escaped "&amp;lt;" ends as the
            // literal text "&lt;" and not as "<".
            hostResponse = hostResponse.replaceAll("&lt;", "<");
            hostResponse = hostResponse.replaceAll("&gt;", ">");
            hostResponse = hostResponse.replaceAll("&amp;", "&");
            // Removes CRLF pairs so the returned text carries no Windows line breaks; a lone \n is
            // left in place.
            hostResponse = hostResponse.replaceAll("\r\n", "");

            int nStart = hostResponse.indexOf("<CRWSResponse>");
            int nEnd = hostResponse.indexOf("</CRWSResponse>");
            // Unlike the list readers in this class, a missing wrapper is not an error here: the
            // whole decoded reply is returned instead.
            if (nStart > -1 && nEnd > -1) {
                hostResponse = hostResponse.substring(nStart + "<CRWSResponse>".length(), nEnd);
            }
        } catch (Exception ex) {
            Log.e("RegisterUtils", "processCustomer hostResponse:" + hostResponse);
            ex.printStackTrace();
            // Reached for example when postForm gave back null and the first replaceAll threw.
            return "";
        }
        return hostResponse;
    }

    /**
     * Downloads the image at imageUrl and saves it as PNG in the app-private file localPrefix +
     * name, where name is the URL's last path segment. Returns that name without the prefix, or ""
     * when no bitmap could be fetched or an error happened before the file step finished.
     */
    public static String downloadIcon(Context context, String imageUrl, String localPrefix) {
        FileOutputStream fos;
        String iconName = "";
        boolean iconWritten = false;
        try {
            int writeImageTries = 0;
            boolean passedImageWrite = false;
            Bitmap orignalImage = PosUtils.getBitmapFromUrl(context, imageUrl);
            if (orignalImage == null) {
                return "";
            }

            if (imageUrl.lastIndexOf("/") > -1) {
                iconName = imageUrl.substring(imageUrl.lastIndexOf("/") + 1);
            } else {
                iconName = imageUrl;
            }

            // Each try reopens the file with MODE_PRIVATE, which truncates it, so a partial
            // earlier write is replaced; there are at most five tries, and the finally closes the
            // stream even when compress throws.
            do {
                fos = context.openFileOutput(localPrefix + iconName, Context.MODE_PRIVATE);
                try {
                    // Quality 100 is passed, but PNG is lossless, so the quality value has no
                    // effect on the saved pixels.
                    passedImageWrite = orignalImage.compress(Bitmap.CompressFormat.PNG, 100, fos);
                } finally {
                    fos.close();
                }
                writeImageTries++;
            } while ((!passedImageWrite) && (writeImageTries < 5));

            PosUtils.logDebug("", iconName + " writen in " + writeImageTries + " tries");
            // Marks that the file step is done, so an exception from the clean-up lines below
            // still returns the name instead of "".
            iconWritten = true;
            // The bitmap is not used after this point, so its pixel memory can be released at
            // once.
            orignalImage.recycle();
            System.gc();
        } catch (Exception ex) {
            // A failure before the icon was saved leaves no usable name
            if (!iconWritten) {
                iconName = "";
            }
            Log.e("downloadCategoryIcon", "downloadCategoryIcon failed " + ex.getMessage());
            Log.e("downloadCategoryIcon", "downloadCategoryIcon failed " + imageUrl);
            ex.printStackTrace();
            // Besides the logcat entries, the failure is recorded through Session.logUser with the
            // icon URL.
            Session.logUser(context, "Download failed for icon " + imageUrl);
            return iconName;
        }
        return iconName;
    }

    /**
     * Replaces the stored manager override codes with the server's list. If the ManagersList
     * element cannot be cut out or parsed, the stored codes are left as they are.
     */
    public static void syncManagersCodes(final Context context) {
        ArrayList<ManagerCredential> list = new ArrayList<ManagerCredential>();
        String strRequest =
                "MerchantId=" + Session.getSetting(context, "MerchantId") +
                        "&TerminalId=" + Session.getSetting(context, "TerminalId") +
                        "&Identification=" + Session.getSetting(context, "Identification");

        String strUrl = "https://" + Session.getHostName(context) + "/CashRegister/CRWS/CR.asmx/GetManagersCodes?" + strRequest;
        String hostResponse = "";
        hostResponse = PosUtils.postForm(context, strUrl, -1);
        try {
            // Decoding, cutting and parsing follow the same steps as syncUserPermissions; a
            // failure at either stage returns before the database is touched.
            hostResponse = hostResponse.replaceAll("&lt;", "<");
            hostResponse = hostResponse.replaceAll("&gt;", ">");
            int nStart = hostResponse.indexOf("<ManagersList>");
            int nEnd = hostResponse.indexOf("</ManagersList>");
            String strXML = hostResponse.substring(nStart, nEnd + "</ManagersList>".length());
            strXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strXML;
            hostResponse = strXML;
        } catch (Exception ex) {
            Log.e("RegisterUtils", ex.getMessage());
            ex.printStackTrace();
            return;
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ManagerCodeParser aph = new ManagerCodeParser();
            xr.setContentHandler(aph);
            InputSource is = new InputSource(new StringReader(hostResponse));
            xr.parse(is);
            // Reached only when parsing finishes; a parse failure keeps the stored codes.
            list = aph.getCredentials();
        } catch (Exception ex) {
            Log.e("RegisterUtils", "SAXParserFactory Exception:" + ex.getMessage());
            ex.printStackTrace();
            return;
        }

        // The table is cleared only after a complete parse, so a reply with an empty ManagersList
        // removes every stored override, while an unreadable reply removes none.
        RegisterDatabase rd = RegisterDatabase.getInstance(context);
        rd.clearManagerOverrides();
        for (ManagerCredential mc : list) {
            rd.insertManagerOverride(mc);
        }
        // Reloads the in-memory override cache from the table just rewritten, so later lookups see
        // the new codes without a restart.
        ManagerOverrideCache.reloadManagerOverrides(context);
    }

    /**
     * The product's description is used as the icon URL; the reference receives the bare file
     * name, or "" when the download fails, and loadProductIcon adds the prefix when reading.
     */
    public static void assignProductIcon(Context context, CartItem item) {
        item.setReference(downloadIcon(context, item.getDescription(), "productionIcon_"));
    }

    /**
     * Unlike products, the stored path already includes the "categoryIcon_" prefix, which is why
     * loadCategoryIcon opens it unchanged; a failed download leaves the path as the prefix alone.
     */
    public static void assignCategoryIcon(Context context, Category group) {
        group.setPath("categoryIcon_" + downloadIcon(context, group.getDescription(), "categoryIcon_"));
    }

    /**
     * Returns true only when at least one category was fetched and saved. When the fetch gives
     * null or an empty list, stored categories are left as they are and "categorySyncNeeded" stays
     * "0".
     */
    public static boolean syncCategories(final Context context, boolean attachProducts, final LoadingDialog loadingDialog) {
        boolean b = false;
        ArrayList<Category> plans = null;

        // Set to "0" before any work and back to "1" only at the end of a successful sync, so an
        // interrupted sync leaves the "0" in place.
        Session.setSetting(context, "categorySyncNeeded", "0");
        AppConfig.mainHandler.post(new Runnable() {
            public void run() {
                loadingDialog.setMessage(context.getString(R.string.Syncing_Categories));
            }
        });

        plans = fetchCategories(context);
        int count = plans == null ? 0 : plans.size();
        if (count != 0) {
            // Stored categories are cleared only once a non-empty list is in hand, so a failed
            // fetch never leaves the store empty.
            AppConfig.getDataStore(context).clearCategories();
            final Category.TitleComparator dc = new Category.TitleComparator();
            // Sorting before the loop means the progress numbers and the save order both follow
            // TitleComparator order.
            Collections.sort(plans, dc);

            // Icon paths keyed by description, which is also the icon URL: three categories
            // sharing one URL trigger one download, and the other two reuse the first one's path.
            Hashtable<String, String> cachedPathsList = new Hashtable<String, String>();
            for (int i = 0; i < count; i++) {
                // Final copies of the counter are needed because the anonymous Runnable can only
                // capture final locals and runs later, after i has moved on.
                final int number = i + 1;
                final int total = count;
                AppConfig.mainHandler.post(new Runnable() {
                    public void run() {
                        loadingDialog.setMessage(String.format(context.getString(R.string.Syncing_Categories_formatted), number, total));
                    }
                });

                Category current = plans.get(i);
                String cachedPath = cachedPathsList.get(current.getDescription());
                if (cachedPath == null) {
                    assignCategoryIcon(context, current);
                    cachedPathsList.put(current.getDescription(), current.getPath());
                } else {
                    current.setPath(cachedPath);
                }
                AppConfig.getDataStore(context).saveCategory(current);
            }

            AppConfig.mainHandler.post(new Runnable() {
                public void run() {
                    loadingDialog.setMessage(context.getString(R.string.Categories_Finalizing));
                }
            });

            // Products are matched by comparing each item's category id with a category's name;
            // when two categories share a name, the later one in sorted order owns the map entry
            // and receives the products.
            if (attachProducts) {
                HashMap<String, Category> categoryTable = new HashMap<String, Category>();
                for (Category rg : plans) {
                    categoryTable.put(rg.getName(), rg);
                }
                // Reads the CartItem list that syncProducts hands to
                // AppConfig.setRecentCategories, so products show up here only after a product
                // sync has run.
                ArrayList<CartItem> top20 = AppConfig.getRecentCategories(context);
                for (CartItem current : top20) {
                    if (categoryTable.get(current.getCategoryId()) != null) {
                        categoryTable.get(current.getCategoryId()).getEntries().add(current);
                    }
                }
            }
            // The sorted list, with icon paths and any attached products, becomes the in-memory
            // category list that buildCategoryMap reads later.
            AppConfig.setPlans(context, plans);
            Session.setSetting(context, "categorySyncNeeded", "1");
            b = true;
        }
        return b;
    }

    // Packs each vertical run of 8 pixels into one byte, setting a bit for every pixel that is not white
    private static byte[] toMonochromeBytes(Bitmap bitmap)
    {
        if (bitmap == null)
        {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The result holds one byte per column for each full band of 8 pixel rows: a 16x16 bitmap
        // gives 2 * 16 = 32 bytes, with band 0 in data[0..15] and band 1 in data[16..31].
        int rowWidth =  width / 8;
        int rowSize = 8;
        int[] rows = new int[width * rowSize];
        byte[] data = new byte[rowWidth * height];

        // Only whole bands are read, so with a height of 20 the loop covers rows 0 to 15 and rows
        // 16 to 19 are ignored.
        for (int j = 0; j < height / rowSize; j++) {
            // Copies the 8 pixel rows of band j into rows, with row b of the band starting at
            // index b * width.
            bitmap.getPixels(rows, 0, width, 0, j * rowSize, width, rowSize);

            for (int i = 0; i < width; i++) {
                for (int b = 0; b < rowSize; b++) {
                    // -1 is 0xFFFFFFFF, opaque white; any other pixel, including a transparent
                    // one, sets a bit. The band's top row maps to bit 7 and its bottom row to bit
                    // 0, so a column dark only at the top and bottom gives 0x81.
                    if (rows[(b * width) + i] != -1) {
                        data[(width * j) + i] |= (byte) (1 << (7-(b % 8)));
                    }
                }
            }
        }
        return data;
    }

    /**
     * Returns 0, 1 or 2 as syncUserPermissions does, except that 2 also covers exceptions while
     * handling the merchant logo after the settings were parsed.
     */
    public static int syncDeviceSettings(final Context context, final LoadingDialog loadingDialog) {
        int ret = 0;
        AppConfig.mainHandler.post(new Runnable() {
            public void run() {
                loadingDialog.setMessage(context.getString(R.string.Syncing_Device_Settings));
            }
        });

        // Set to "1" right after the settings parse, before the logo is handled, so a later logo
        // failure still leaves "1" while the method returns 2.
        Session.setSetting(context, "registerSyncNeeded", "0");

        String strRequest = "MerchantId=" + Session.getSetting(context, "MerchantId") +
                "&TerminalId=" + Session.getSetting(context, "TerminalId") +
                "&Identification=" + Session.getSetting(context, "Identification");

        String strUrl = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/GetDeviceSettings?" + strRequest;
        String strResponse = "";
        strResponse = PosUtils.postFormDefaultTimeout(context, strUrl);
        try {
            strResponse = strResponse.replaceAll("&lt;", "<");
            strResponse = strResponse.replaceAll("&gt;", ">");
            int nPos = strResponse.indexOf("<DeviceSettings>");
            int xxPos = strResponse.indexOf("</DeviceSettings>");
            String strXML = strResponse.substring(nPos, xxPos + "</DeviceSettings>".length());
            strXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strXML;
            strResponse = strXML;
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = 1;
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The handler gets the context to apply the settings; its logoUrl field, filled during
            // the parse, is read after parse returns.
            DeviceSettingsHandler aph = new DeviceSettingsHandler(context);
            xr.setContentHandler(aph);

            InputSource is = new InputSource(new StringReader(strResponse));
            xr.parse(is);

            Session.setSetting(context, "registerSyncNeeded", "1");
            String downloadLogoURL = aph.logoUrl;
            // A null or blank logo URL leaves the stored logo settings, files and DeviceManager
            // buffers untouched.
            if ((downloadLogoURL != null) && (!downloadLogoURL.trim().equals(""))) {
                // The URL is stored before the download is tried, so it is kept even when the
                // bitmap cannot be fetched.
                Session.setSetting(context, "MerchantLogoUrl", downloadLogoURL);
                byte[] logoRasterData;
                Bitmap bmp = PosUtils.getBitmapFromUrl(context, downloadLogoURL);

                if (bmp != null) {
                    // Keep the logo in each of its stored formats
                    PosUtils.saveBitmapPng(context, bmp, "merchantpBitmapBytes", "PRIVATE_LABEL_MERCHANT_BITMAP_BYTES_LOGO_NAME");
                    // ninthBuffer is read back from the PNG file written on the line above, so the
                    // save must come first.
                    DeviceManager.ninthBuffer = PosUtils.readFileBytes(context, "merchantpBitmapBytes", "PRIVATE_LABEL_MERCHANT_BITMAP_BYTES_LOGO_NAME");
                    DeviceManager.sixthBuffer = PosUtils.bitmapToMonoBytes(context, bmp, "merchantpmonoc");

                    logoRasterData = PosUtils.bitmapToRasterData(bmp);
                    PosUtils.saveBytes(context, logoRasterData, "merchantp", "PRIVATE_LABEL_MERCHANT_LOGO_NAME");
                    DeviceManager.secondBuffer = logoRasterData;

                    // fourthBuffer uses the band layout of toMonochromeBytes, which differs from
                    // the raster data kept in secondBuffer.
                    DeviceManager.fourthBuffer = toMonochromeBytes(bmp);

                    // Bytes per raster row: raster data of 4800 bytes for a 100-pixel-high logo
                    // gives a stored width of 48.
                    int bmp_width = logoRasterData.length / bmp.getHeight();
                    Session.setSetting(context, "MerchantLogoWidth", "" + bmp_width);
                    Session.setSetting(context, "PrivateLabeling", "1");
                } else {
                    // PrivateLabeling is still set to "1", but the two stored logo files are
                    // deleted and all four DeviceManager logo buffers are cleared.
                    Session.setSetting(context, "PrivateLabeling", "1");
                    context.deleteFile("merchantpBitmapBytes");
                    context.deleteFile("merchantp");
                    DeviceManager.secondBuffer = null;
                    DeviceManager.ninthBuffer = null;
                    DeviceManager.sixthBuffer = null;
                    DeviceManager.fourthBuffer = null;
                }
            }
        } catch (Exception ex) {
            if (ret == 0) {
                ret = 2;
            }
            ex.printStackTrace();
        }
        return ret;
    }

    /**
     * strPath is the full file name assignCategoryIcon stored, so the file is opened without
     * adding a prefix. Returns null for a null or empty path and when the file cannot be opened or
     * read; a failed read is not cached.
     */
    public static BitmapDrawable loadCategoryIcon(Context context, String strPath) {
        if ((strPath != null) && (!(strPath.equals("")))) {

            BitmapDrawable cacheImage = (BitmapDrawable) categoryIconCache.get(strPath);
            if (cacheImage != null) {
                return cacheImage;
            } else {
                try {
                    FileInputStream stream = context.openFileInput(strPath);
                    BufferedInputStream bs = new BufferedInputStream(stream);
                    Bitmap icon = BitmapFactory.decodeStream(bs);
                    bs.close();
                    BitmapDrawable reportingIcon = new BitmapDrawable(icon);
                    categoryIconCache.put(strPath, reportingIcon);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    return null;
                }
                return (BitmapDrawable) categoryIconCache.get(strPath);
            }
        }
        return null;
    }

    /**
     * Clears the entry list of every category returned by AppConfig.getPlans so a product sync can
     * refill them from scratch, and maps each category by name; when names repeat, the last one
     * wins.
     */
    public static HashMap<String, Category> buildCategoryMap(Context context) {
        ArrayList<Category> plans = AppConfig.getPlans(context);
        HashMap<String, Category> categoryTable = new HashMap<String, Category>();
        for (Category rg : plans) {
            rg.getEntries().clear();
            categoryTable.put(rg.getName(), rg);
        }
        return categoryTable;
    }

    /**
     * Returns the extra info of the first product the service lists for the code, the "Inventory
     * not found" string when none is listed or parsing fails, or the exception message when the
     * productList element cannot be cut out.
     */
    public static String getProductNameByCode(Context context, String barCode) {
        ArrayList<CartItem> items = new ArrayList<CartItem>();
        String hostResponse = "";

        String strRequest = "MerchantId=" + Session.getSetting(context, "MerchantId") +
                "&TerminalId=" + Session.getSetting(context, "TerminalId") +
                "&Identification=" + Session.getSetting(context, "Identification") +
                "&InternalCodeParam=" + barCode;

        String strUrl = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/GetProduct?" + strRequest;
        hostResponse = PosUtils.postForm(context, strUrl, -1);
        try {
            hostResponse = hostResponse.replaceAll("&lt;", "<");
            hostResponse = hostResponse.replaceAll("&gt;", ">");

            int nStart = hostResponse.indexOf("<productList>");
            int nEnd = hostResponse.indexOf("</productList>");
            String strXML = hostResponse.substring(nStart, nEnd + "</productList>".length());
            strXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strXML;
            hostResponse = strXML;
        } catch (Exception ex) {
            Log.e("RegisterUtils", "pullTop20Products Exception:" + ex.getMessage());
            Log.e("RegisterUtils", "URL:" + strUrl);
            Log.e("RegisterUtils", "hostResponse:" + hostResponse);
            ex.printStackTrace();
            // String concatenation turns a null exception message into the text "null" instead of
            // returning null.
            return "" + ex.getMessage();
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ProductXmlHandler aph = new ProductXmlHandler();
            xr.setContentHandler(aph);
            InputSource is = new InputSource(new StringReader(hostResponse));
            xr.parse(is);
            items = aph.getItems();
        } catch (Exception ex) {
            Log.e("RegisterUtils", "SAXParserFactory Exception:" + ex.getMessage());
            ex.printStackTrace();
        }
        // A parse failure also ends here, because items keeps the empty list it started with.
        if (items.size() < 1) {
            return context.getString(R.string.Inventory_not_found);
        }
        return items.get(0).getExtraInfo();
    }

    /**
     * Returns false and leaves the stored top-20 list untouched when the fetch gives null or
     * nothing. Unlike the other sync methods, this one posts no progress and sets no sync flag.
     */
    public static boolean syncTop20Products(Context context) {
        boolean b = false;
        ArrayList<CartItem> list = fetchTop20Products(context);
        int count = (list == null) ? 0 : list.size();
        if (count != 0) {
            AppConfig.getDataStore(context).clearTop20();
            final CartItem.TitleComparator sortOrder = new CartItem.TitleComparator();
            Collections.sort(list, sortOrder);
            for (int i = 0; i < count; i++) {
                CartItem current = list.get(i);
                Hashtable<String, String> cachedPathsList = new Hashtable<String, String>();
                String cachedPath = cachedPathsList.get(current.getDescription());
                if (cachedPath == null) {
                    // Uses the same "productionIcon_" prefix as full products, so loadProductIcon
                    // reads icons saved by either sync.
                    assignProductIcon(context, current);
                    cachedPathsList.put(current.getDescription(), current.getReference());
                } else {
                    current.setReference(cachedPath);
                }
                AppConfig.getDataStore(context).saveTop20Product(current);
            }

            b = true;
        }
        return b;
    }

    /**
     * Returns true only when at least one product was fetched; otherwise stored products stay and
     * "productSyncNeeded" stays "0". Category entries are rebuilt from the categories of the last
     * syncCategories run.
     */
    public static boolean syncProducts(final Context context, final LoadingDialog loadingDialog) {
        boolean b = false;
        AppConfig.mainHandler.post(new Runnable() {
            public void run() {
                loadingDialog.setMessage(context.getString(R.string.Syncing_Products));
            }
        });
        Session.setSetting(context, "productSyncNeeded", "0");

        ArrayList<CartItem> products = fetchProducts(context);
        int count = (products == null) ? 0 : products.size();
        if (count != 0) {
            AppConfig.getDataStore(context).clearProducts();
            final CartItem.TitleComparator sortOrder = new CartItem.TitleComparator();
            Collections.sort(products, sortOrder);

            // As in syncCategories, products sharing a description, which doubles as the icon URL,
            // download their icon once.
            Hashtable<String, String> cachedPathsList = new Hashtable<String, String>();
            ArrayList<CartItem> favorites = new ArrayList<CartItem>();
            ArrayList<CartItem> categories = new ArrayList<CartItem>();
            // Clears each stored category's entries first, so products from earlier syncs do not
            // pile up in them.
            HashMap<String, Category> categoryTable = buildCategoryMap(context);
            HashMap<String, ArrayList<CartItem>> variationMap = new HashMap<String, ArrayList<CartItem>>();

            for (int i = 0; i < count; i++) {
                final int number = i + 1;
                CartItem current = products.get(i);
                final int total = count;
                AppConfig.mainHandler.post(new Runnable() {
                    public void run() {
                        loadingDialog.setMessage(String.format(context.getString(R.string.Syncing_Products_formatted), number, total));
                    }
                });
                String cachedPath = cachedPathsList.get(current.getDescription());
                if (cachedPath == null) {
                    assignProductIcon(context, current);
                    cachedPathsList.put(current.getDescription(), current.getReference());
                } else {
                    current.setReference(cachedPath);
                }

                // Products that have combo items are gathered into the list later handed to
                // AppConfig.setCategories.
                if (current.hasCombo()) {
                    categories.add(current);
                }

                // Parent items are kept for option linking; an item that is a parent is never
                // grouped as a variation, even if isVariation is also true.
                if (current.isParentItem()) {
                    favorites.add(current);
                } else if (current.isVariation()) {
                    // Variations are grouped under their parent id; two variations with parent id
                    // "A1" give variationMap {"A1": [v1, v2]}.
                    String parentId = current.getParentId();
                    ArrayList<CartItem> relatedOptions = variationMap.get(parentId);
                    if (relatedOptions == null) {
                        relatedOptions = new ArrayList<CartItem>();
                        relatedOptions.add(current);
                        variationMap.put(parentId, relatedOptions);
                    } else {
                        relatedOptions.add(current);
                    }
                }

                if (categoryTable.get(current.getCategoryId()) != null) {
                    categoryTable.get(current.getCategoryId()).getEntries().add(current);
                }
                AppConfig.getDataStore(context).saveProduct(current);
            }

            AppConfig.mainHandler.post(new Runnable() {
                public void run() {
                    loadingDialog.setMessage(context.getString(R.string.Finalizing));
                }
            });
            // Options are linked only after the loop, because sorting by title can place a parent
            // before its variations, so variationMap must be complete first. A parent with
            // internal code "A1" then gets [v1, v2], and one with no variations gets null.
            for (CartItem item : favorites) {
                if (item.hasCombo()) {
                    // For a parent with combo items, the options go to each combo item, looked up
                    // by that item's own internal code, and the parent itself gets none.
                    ArrayList<CartItem> combos = item.getComboItems();
                    for (CartItem combo : combos) {
                        combo.setOptions(variationMap.get(combo.getInternalCode()));
                    }
                } else {
                    item.setOptions(variationMap.get(item.getInternalCode()));
                }
            }

            // The full sorted list is what syncCategories later reads through getRecentCategories
            // when attaching products.
            AppConfig.setRecentCategories(context, products);
            AppConfig.setFavoriteCategories(context, favorites);
            AppConfig.setCategories(context, categories);
            Session.setSetting(context, "productSyncNeeded", "1");

            b = true;
        }
        return b;
    }

    /**
     * Returns the parsed customers, or null when postForm's reply cannot be processed or parsing
     * fails. When the CustomersList tags are missing, the whole decoded reply is parsed instead of
     * failing.
     */
    public static ArrayList<Customer> fetchCustomers(Context context) {
        String strRequest =
                "MerchantId=" + Session.getSetting(context, "MerchantId") +
                        "&TerminalId=" + Session.getSetting(context, "TerminalId") +
                        "&Identification=" + Session.getSetting(context, "Identification");

        String strUrl = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/GetCustomers?" + strRequest;
        String hostResponse = "";
        hostResponse = PosUtils.postForm(context, strUrl, -1);
        try {
            hostResponse = hostResponse.replaceAll("&lt;", "<");
            hostResponse = hostResponse.replaceAll("&gt;", ">");
            int nStart = hostResponse.indexOf("<CustomersList>");
            int nEnd = hostResponse.indexOf("</CustomersList>");
            String strXML;
            if (nStart > -1 && nEnd > -1) {
                strXML = hostResponse.substring(nStart, nEnd + "</CustomersList>".length());
                strXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strXML;
            } else {
                // The uncut reply still begins with the service's own markup, so parsing usually
                // fails here and the method returns null.
                strXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + hostResponse;
            }
            hostResponse = strXML;
        } catch (Exception ex) {
            Log.e("RegisterUtils", "getCustomers Exception:" + ex.getMessage());
            Log.e("RegisterUtils", "URL:" + strUrl);
            Log.e("RegisterUtils", "hostResponse:" + hostResponse);
            ex.printStackTrace();
            return null;
        }

        ArrayList<Customer> customers = null;
        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // The handler receives the context; getCustomers is called only if parse completes,
            // otherwise customers stays null.
            CustomerXmlHandler aph = new CustomerXmlHandler(context);
            xr.setContentHandler(aph);
            InputSource is = new InputSource(new StringReader(hostResponse));
            xr.parse(is);
            customers = aph.getCustomers();
        } catch (Exception ex) {
            Log.e("RegisterUtils", "CustomerXMLParser Exception:" + ex.getMessage());
            ex.printStackTrace();
        }
        return customers;
    }

    public static boolean syncPromotions(final Context context, final LoadingDialog loadingDialog) {
        boolean b = false;
        // Set to "0" before the request and back to "1" only when the promotions have been stored.
        Session.setSetting(context, "promotionSyncNeeded", "0");
        AppConfig.mainHandler.post(new Runnable() {
            public void run() {
                loadingDialog.setMessage(context.getString(R.string.Syncing_Promotions));
            }
        });

        String strRequest = "MerchantId=" + Session.getSetting(context, "MerchantId") +
                "&TerminalId=" + Session.getSetting(context, "TerminalId") +
                "&Identification=" + Session.getSetting(context, "Identification");
        String strUrl = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/GetPromotions?" + strRequest;
        String strResponse = "";
        strResponse = PosUtils.postFormDefaultTimeout(context, strUrl);
        // Cutting, parsing and storing share one try block, so any failure skips the clearing
        // below and leaves the stored promotions in place.
        try {
            strResponse = strResponse.replaceAll("&lt;", "<");
            strResponse = strResponse.replaceAll("&gt;", ">");

            int nPos = strResponse.indexOf("<promotionList>");
            int xxPos = strResponse.indexOf("</promotionList>");
            String strXML = strResponse.substring(nPos, xxPos + "</promotionList>".length());
            strXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strXML;
            strResponse = strXML;
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            PromotionParser aph = new PromotionParser();
            xr.setContentHandler(aph);
            InputSource is = new InputSource(new StringReader(strResponse));
            xr.parse(is);

            // AppConfig.clearItems and clearPromotions run only after a complete parse, just
            // before the new promotions are saved.
            AppConfig.clearItems(context);
            AppConfig.getDataStore(context).clearPromotions();
            AppConfig.getDataStore(context).savePromotions(aph.getPromotions());

            Session.setSetting(context, "promotionSyncNeeded", "1");
            b = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return b;
    }

    /**
     * Returns null when the categoryList element cannot be cut out of the reply and also when
     * parsing fails, since list keeps its initial null; syncCategories treats both as no
     * categories.
     */
    private static ArrayList<Category> fetchCategories(Context context) {
        ArrayList<Category> list = null;
        String strRequest = "MerchantId=" + Session.getSetting(context, "MerchantId") +
                "&TerminalId=" + Session.getSetting(context, "TerminalId") +
                "&Identification=" + Session.getSetting(context, "Identification");

        String strUrl = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/GetCategories?" + strRequest;
        String hostResponse = "";
        hostResponse = PosUtils.postForm(context, strUrl, -1);
        try {
            hostResponse = hostResponse.replaceAll("&lt;", "<");
            hostResponse = hostResponse.replaceAll("&gt;", ">");

            int nStart = hostResponse.indexOf("<categoryList>");
            int nEnd = hostResponse.indexOf("</categoryList>");
            String strXML = hostResponse.substring(nStart, nEnd + "</categoryList>".length());
            strXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strXML;
            hostResponse = strXML;
        } catch (Exception ex) {
            Log.e("RegisterUtils", "getCategoriesFromServer Exception:" + ex.getMessage());
            Log.e("RegisterUtils", "URL:" + strUrl);
            Log.e("RegisterUtils", "hostResponse:" + hostResponse);
            ex.printStackTrace();
            return null;
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            CategoryParser aph = new CategoryParser();
            xr.setContentHandler(aph);
            InputSource is = new InputSource(new StringReader(hostResponse));
            xr.parse(is);
            list = aph.getCategories();
        } catch (Exception ex) {
            Log.e("RegisterUtils", "SAXParserFactory Exception:" + ex.getMessage());
        }
        return list;
    }

    /**
     * Returns false only when fetchCustomers gives null; an empty list still counts as success.
     */
    public static boolean syncCustomers(final Context context, final LoadingDialog loadingDialog) {
        boolean b = true;
        Session.setSetting(context, "customerSyncNeeded", "0");
        AppConfig.mainHandler.post(new Runnable() {
            public void run() {
                loadingDialog.setMessage(context.getString(R.string.Retrieving_Customers));
            }
        });

        ArrayList<Customer> customers = fetchCustomers(context);
        if (customers != null) {
            // Runs only once a customer list has arrived, before any customer is saved.
            Session.flushSentRecords(context);
            int size = customers.size();
            // With zero customers the progress messages and saves are skipped, but AppConfig still
            // receives the empty list and "customerSyncNeeded" is set to "1".
            if (size > 0) {
                final String foundMessage = size + " " + context.getString(R.string.Customers_Retrieved);
                AppConfig.mainHandler.post(new Runnable() {
                    public void run() {
                        loadingDialog.setMessage(foundMessage);
                    }
                });

                int index = 1;
                for (Customer current : customers) {
                    // The index and size fill the two placeholders of the formatted progress
                    // string, for example customer 3 of 40.
                    final String progressMessage = context.getString(R.string.Syncing_Customer_formatted, index, size);
                    AppConfig.mainHandler.post(new Runnable() {
                        public void run() {
                            loadingDialog.setMessage(progressMessage);
                        }
                    });
                    AppConfig.getDataStore(context).saveCustomer(current);
                    index++;
                }
            }
            AppConfig.setMerchants(context, customers);
            AppConfig.mainHandler.post(new Runnable() {
                public void run() {
                    loadingDialog.setMessage(context.getString(R.string.Customers_Updated));
                }
            });

            Session.setSetting(context, "customerSyncNeeded", "1");
        } else {
            b = false;
        }
        return b;
    }

    /**
     * Reads the GetTop20Products reply with the same productList cut and ProductXmlHandler as
     * fetchProducts; returns null when the element cannot be cut out or parsing fails.
     */
    private static ArrayList<CartItem> fetchTop20Products(Context context) {
        ArrayList<CartItem> items = null;
        String strRequest = "MerchantId=" + Session.getSetting(context, "MerchantId") +
                "&TerminalId=" + Session.getSetting(context, "TerminalId") +
                "&Identification=" + Session.getSetting(context, "Identification");

        String strUrl = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/GetTop20Products?" + strRequest;
        String hostResponse = "";
        hostResponse = PosUtils.postForm(context, strUrl, -1);
        try {
            hostResponse = hostResponse.replaceAll("&lt;", "<");
            hostResponse = hostResponse.replaceAll("&gt;", ">");

            int nStart = hostResponse.indexOf("<productList>");
            int nEnd = hostResponse.indexOf("</productList>");
            String strXML = hostResponse.substring(nStart, nEnd + "</productList>".length());
            strXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strXML;
            hostResponse = strXML;
        } catch (Exception ex) {
            Log.e("RegisterUtils", "getProductsFromServer Exception:" + ex.getMessage());
            Log.e("RegisterUtils", "URL:" + strUrl);
            Log.e("RegisterUtils", "hostResponse:" + hostResponse);
            ex.printStackTrace();
            return null;
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ProductXmlHandler aph = new ProductXmlHandler();
            xr.setContentHandler(aph);
            InputSource is = new InputSource(new StringReader(hostResponse));
            xr.parse(is);
            items = aph.getItems();
        } catch (Exception ex) {
            Log.e("RegisterUtils", "SAXParserFactory Exception:" + ex.getMessage());
            ex.printStackTrace();
        }
        return items;
    }

    /**
     * Returns the parsed products, or null when the productList element cannot be cut out of the
     * GetProducts reply or parsing fails; syncProducts counts null as zero products.
     */
    private static ArrayList<CartItem> fetchProducts(Context context) {
        ArrayList<CartItem> items = null;
        String strRequest = "MerchantId=" + Session.getSetting(context, "MerchantId") +
                "&TerminalId=" + Session.getSetting(context, "TerminalId") +
                "&Identification=" + Session.getSetting(context, "Identification");

        String strUrl = "https://" + Session.getHostName(context) + "/cashregister/CRWS/CR.asmx/GetProducts?" + strRequest;
        String hostResponse = "";
        hostResponse = PosUtils.postForm(context, strUrl, -1);
        try {
            hostResponse = hostResponse.replaceAll("&lt;", "<");
            hostResponse = hostResponse.replaceAll("&gt;", ">");

            int nStart = hostResponse.indexOf("<productList>");
            int nEnd = hostResponse.indexOf("</productList>");
            String strXML = hostResponse.substring(nStart, nEnd + "</productList>".length());
            strXML = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + strXML;
            hostResponse = strXML;
        } catch (Exception ex) {
            Log.e("RegisterUtils", "getProductsFromServer Exception:" + ex.getMessage());
            Log.e("RegisterUtils", "URL:" + strUrl);
            Log.e("RegisterUtils", "hostResponse:" + hostResponse);
            ex.printStackTrace();
            return null;
        }

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
            xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            ProductXmlHandler aph = new ProductXmlHandler();
            xr.setContentHandler(aph);
            InputSource is = new InputSource(new StringReader(hostResponse));
            xr.parse(is);
            items = aph.getItems();
        } catch (Exception ex) {
            Log.e("RegisterUtils", "SAXParserFactory Exception:" + ex.getMessage());
            ex.printStackTrace();
        }
        return items;
    }
}
