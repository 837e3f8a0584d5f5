/*
 * Holds process-wide point-of-sale configuration in one lazily created instance and exposes it
 * through static methods that take a Context. Settings are read from Session, cached in fields on
 * first use and written back by the setters, while merchant, category and promotion lists come
 * from the DatabaseAdapter and stay cached until replaced or cleared. The stored brand, processor,
 * country code and host index choose between parallel card-range and card-type tables, UI
 * resources and archive names. Most accessors go through getInstance first, so the first call with
 * any Context builds the instance, runs initLibrary and loads stored settings before anything else
 * is read.
 */
package com.belberen.utils;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.belberen.cashregister.R;
import com.belberen.cashregister.peripheral.Promotion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class AppConfig {
    /**
     * Each row has thirteen strings: low and high account-number prefix bounds, a card length, an
     * "N" flag, a two-digit type code matching the first column of cardTypes, seven empty fields
     * and a label. Prefix bounds come in ten- and eight-digit widths, and one prefix span can
     * appear once per length, e.g. 4000000000 to 4999999999 once for length 13 and once for 16.
     * The last row spans 00000000 to 99999999 with length "0" and type "07". getCardRules wraps
     * these rows in table order.
     */
    public static final String[][] defaultCardRanges = { 
    	{"2221000000","2720999999","16","N","02","","","","","","","","MASTERCARD"}, 
    	{"4000000000","4999999999","13","N","01","","","","","","","","VISA"}, 
    	{"4000000000","4999999999","16","N","01","","","","","","","","VISA"}, 
    	{"5100000000","5599999999","16","N","02","","","","","","","","MASTERCARD"}, 
    	{"3400000000","3499999999","15","N","03","","","","","","","","AMEX"}, 
    	{"3700000000","3799999999","15","N","03","","","","","","","","AMEX"}, 
    	{"3000000000","3099999999","14","N","04","","","","","","","","DISCOVER"}, 
    	{"3000000000","3099999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"3528000000","3589999999","15","N","04","","","","","","","","DISCOVER"}, 
    	{"3528000000","3589999999","16","N","04","","","","","","","","JCB"}, 
    	{"3600000000","3699999999","14","N","04","","","","","","","","DISCOVER"}, 
    	{"3800000000","3899999999","14","N","04","","","","","","","","DISCOVER"}, 
    	{"3800000000","3899999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"6011000000","6011999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"6200000000","6299999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"6400000000","6499999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"6500000000","6599999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"30000000","30599999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"30950000","30959999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"35280000","35899999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"36000000","36999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"38000000","39999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60110000","60110399","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60110400","60110499","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60110500","60110999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60112000","60114999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60117400","60117499","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60117700","60117999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60118600","60119999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"62212600","62292599","16","N","04","","","","","","","","DISCOVER"}, 
    	{"62400000","62699999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"62820000","62889999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"64400000","65999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"70000000","79999999","16","N","08","","","","","","","","PRIVATE"}, 
    	{"70000000","79999999","19","N","08","","","","","","","","PRIVATE"}, 
    	{"00000000","99999999","0","N","07","","","","","","","","DEBIT"} 
    };
    
    /**
     * Same thirteen-column layout as defaultCardRanges, chosen by getCardRanges when isEvertec is
     * true. Compared with the default table it has no 2221000000 to 2720999999 row and adds
     * 5077120000 to 5077129999 with length 19 and type "09", the code getEbtCode returns for this
     * brand and that only evertecCardTypes defines.
     */
    public static final String[][] evertecCardRanges = { 
    	{"4000000000","4999999999","13","N","01","","","","","","","","VISA"}, 
    	{"4000000000","4999999999","16","N","01","","","","","","","","VISA"}, 
    	{"5100000000","5599999999","16","N","02","","","","","","","","MASTERCARD"}, 
    	{"5077120000","5077129999","19","N","09","","","","","","","","EBT"}, 
    	{"3400000000","3499999999","15","N","03","","","","","","","","AMEX"}, 
    	{"3700000000","3799999999","15","N","03","","","","","","","","AMEX"}, 
    	{"3000000000","3099999999","14","N","04","","","","","","","","DISCOVER"}, 
    	{"3000000000","3099999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"3528000000","3589999999","15","N","04","","","","","","","","DISCOVER"}, 
    	{"3528000000","3589999999","16","N","04","","","","","","","","JCB"}, 
    	{"3600000000","3699999999","14","N","04","","","","","","","","DISCOVER"}, 
    	{"3800000000","3899999999","14","N","04","","","","","","","","DISCOVER"}, 
    	{"3800000000","3899999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"6011000000","6011999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"6200000000","6299999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"6400000000","6499999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"6500000000","6599999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"30000000","30599999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"30950000","30959999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"35280000","35899999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"36000000","36999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"38000000","39999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60110000","60110399","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60110400","60110499","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60110500","60110999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60112000","60114999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60117400","60117499","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60117700","60117999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"60118600","60119999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"62212600","62292599","16","N","04","","","","","","","","DISCOVER"}, 
    	{"62400000","62699999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"62820000","62889999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"64400000","65999999","16","N","04","","","","","","","","DISCOVER"}, 
    	{"70000000","79999999","16","N","08","","","","","","","","PRIVATE"}, 
    	{"70000000","79999999","19","N","08","","","","","","","","PRIVATE"}, 
    	{"00000000","99999999","0","N","07","","","","","","","","DEBIT"} 
    };
	
    /**
     * Rows are code, name, two-letter abbreviation and the code again. getCardRangeMap keys a
     * CardTypeInfo by the first column, so codes must stay unique or a later row replaces an
     * earlier one in the map.
     */
    public static final String[][] cardTypes = {
		{"01", "VISA", "VI", "01"},
		{"02", "MASTERCARD", "MC", "02"},
		{"03", "AMERICANEXPRESS", "AX", "03"},
		{"04", "DISCOVER", "DC", "04"},
		{"07", "DEBIT", "DB", "07"},
		{"08", "PRIVATE", "PR", "08"},
	};
	
    /**
     * Differs from cardTypes in the name given to "03" and in the extra "09" row, which lets the
     * "09" range rows of evertecCardRanges resolve to a type through getCardRangeMap.
     */
    public static final String[][] evertecCardTypes = {
		{"01", "VISA", "VI", "01"},
		{"02", "MASTERCARD", "MC", "02"},
		{"03", "AMEX", "AX", "03"},
		{"04", "DISCOVER", "DC", "04"},
		{"07", "DEBIT", "DB", "07"},
		{"08", "PRIVATE", "PR", "08"},
		{"09", "EBT", "ET", "09"},
	};
	    
    /**
     * Created by getInstance and never reset to null in this class, so every cache below lives for
     * the rest of the process.
     */
    private static AppConfig instance = null;
    /**
     * Null until getCardRangeMap first runs; then it holds one CardTypeInfo per type code of the
     * table chosen at that moment.
     */
    private Hashtable<String, CardTypeInfo> cardRangeMap;
    
    private float screenDensity;
    private int screenWidth;
    private int screenHeight;
    private String brand;
    private byte[] countryCodeBytes;
    private byte[] currencyCodeBytes;
    private String currencySymbol;
    /**
     * Loaded from the "Processor" setting by initialize and changed only through setProcessor;
     * every isProcessorN check and isReversalSupported compare against it.
     */
    private int processor;

    private String deviceId;
    public static final String manufacturer = Build.MANUFACTURER;
    public static final String model = Build.MODEL;

    private String currentUser;
    private DatabaseAdapter dataStore;
    private AppSettings sessionManager;
    private CryptoStore configLoader;

    private ArrayList<Customer> merchants;
    private ArrayList<Category> plans;
    private ArrayList<CartItem> categories;
    private ArrayList<CartItem> recentCategories;
    private ArrayList<CartItem> favoriteCategories;
    private ArrayList<Promotion> items;

    /**
     * Null until getCardRules first runs; then one ProcessorRecord per range row, in the same
     * order as the range table.
     */
    private ProcessorRecord[] cardRules;

    /**
     * Only the first call creates the instance, so the Context passed then is the one used to open
     * the database, the settings and the key store; later calls ignore their Context here.
     */
    public static AppConfig getInstance(Context context) {
        if (instance == null) {
            instance = new AppConfig(context);
            instance.initialize(context);
        }
        
        return instance;
    }

    /**
     * Builds the storage helpers and runs initLibrary with the same Context; settings that need
     * parsing are loaded afterwards by initialize.
     */
    private AppConfig(Context context) {
        dataStore = new DatabaseAdapter(context);
        sessionManager = new AppSettings(context);
        initLibrary(context);
    }

    /**
     * Copies stored settings into fields. The "screenDensity" setting must hold a value
     * Float.parseFloat accepts, otherwise a NumberFormatException leaves the first getInstance
     * call.
     */
    private void initialize(Context context) {
        processor = Session.getIntSetting(context, "Processor");
        screenDensity = Float.parseFloat(Session.getSetting(context, "screenDensity"));
        screenWidth = Session.getIntSetting(context, "screenWidth");
        screenHeight = Session.getIntSetting(context, "screenHeight");
        brand = Session.getSetting(context, "brand");
        
        deviceId = PosUtils.getDeviceSerial(context);

        // The key store is built with a null argument and its key is loaded once here;
        // getConfigLoader hands out this same object for the rest of the process.
        configLoader = new CryptoStore(null);
        configLoader.loadKey(context);
    }

	/**
	 * Public and static; the constructor calls it before initialize reads any settings, passing
	 * the Context it was built with.
	 */
	public static void initLibrary(Context mc) {
        d.a.a.a.c_2.a(mc, new com.b.a.a_2());
    }

    public static DatabaseAdapter getDataStore(Context context) {
        return getInstance(context).dataStore;
    }

    public static AppSettings getSessionManager(Context context) {
        return getInstance(context).sessionManager;
    }
    
    /**
     * Updates the cached field and persists the value with Float.toString, the format initialize
     * parses on the next start.
     */
    public static void setScreenDensity(Context context, float density) {
        getInstance(context).screenDensity = density;
        Session.setSetting(context, "screenDensity", Float.toString(density));
    }

    public static void setProcessor(Context context, int val) {
        getInstance(context).processor = val;
        // Persisted as a decimal string, which initialize reads back through getIntSetting.
        Session.setSetting(context, "Processor", "" + val);
    }

    /**
     * Stores the code and then rebuilds countryCodeBytes from the stored setting, not from val,
     * with one leading '0' added; if hexToBytes throws, the bytes of "0000" are used instead.
     */
    public static void setCountryCode(Context context, String val) {
        Session.setSetting(context, "CountryCode", val);
        try{
        	getInstance(context).countryCodeBytes = PosUtils.hexToBytes('0' + Session.getSetting(context, "CountryCode"));
        }catch(Exception e){
            getInstance(context).countryCodeBytes = PosUtils.hexToBytes("0000");
        }
    }
    
    /**
     * The map is built once from the card-type table chosen by the brand at the first call;
     * setBrand does not clear it, so that choice holds afterwards. Example: with isEvertec true,
     * key "09" maps to a CardTypeInfo made from {"09","EBT","ET","09"}; with any other brand "09"
     * is absent and Hashtable.get returns null.
     */
    public static Hashtable<String, CardTypeInfo> getCardRangeMap(Context context) {
        AppConfig instance = AppConfig.getInstance(context);
    	if(instance.cardRangeMap == null) {
            instance.cardRangeMap = new Hashtable<String, CardTypeInfo>();
            String[][] types = getCardTypes(context);
            for(int idx = 0; idx < types.length; idx++) {
            	CardTypeInfo typeInfo = new CardTypeInfo(types[idx][0], types[idx][1], types[idx][2], types[idx][3]);
            	instance.cardRangeMap.put(types[idx][0], typeInfo);
            }
    	}
        
    	return instance.cardRangeMap;
    }

    /**
     * Wraps each range row in a ProcessorRecord, keeping table order, and caches the array, so
     * like the range map it reflects the brand at first call. The cached array itself is returned,
     * so a change a caller makes to it is seen by every later caller.
     */
    public static ProcessorRecord[] getCardRules(Context context) {
        AppConfig instance = AppConfig.getInstance(context);
        if(instance.cardRules == null) {
            String[][] cardRanges = getCardRanges(context);
            instance.cardRules = new ProcessorRecord[cardRanges.length];
            for(int idx = 0; idx < cardRanges.length; idx++) {
                instance.cardRules[idx] = new ProcessorRecord(cardRanges[idx]);
            }
    	}
        
        return instance.cardRules;
    }

    /**
     * Returns the shared static arrays themselves, not copies, so writing into a returned row
     * changes the table for every caller.
     */
    public static String[][] getCardRanges(Context context) {
    	if (isEvertec(context)){
    		return evertecCardRanges;
    	} else {
    		return defaultCardRanges;
    	}
    }

    /**
     * "09" matches the extra rows in evertecCardRanges and evertecCardTypes; the other tables
     * define no such type, so other brands get the empty string.
     */
    public static String getEbtCode(Context context) {
    	if (isEvertec(context)){
    		return "09";
    	} else {
    		return "";
    	}
    }

    /**
     * Delegates to RegisterPermissions and reads nothing from this instance.
     */
    public static boolean isDebitSupported(Context context) {
        return com.belberen.cashregister.peripheral.RegisterPermissions.isDebitEnabled(context);
    }

    /**
     * The type PosUtils.lookupCardType gives a house (gift) card. Its range rows have the private-label
     * code "08", which the strict lookup skips, so a house card looks up as the undefined type "00".
     */
    public static String getHouseCardType(Context context) {
    	return Constants.undefinedCardType00.key;
    }

    /**
     * Replaces the cached list; passing null makes the next getMerchants reload it from the
     * database.
     */
    public static void setMerchants(Context context, ArrayList<Customer> merchants) {
        getInstance(context).merchants = merchants;
    }

    public static void setPlans(Context context, ArrayList<Category> plans) {
        getInstance(context).plans = plans;
    }

    /**
     * Loads customers only while the cache is null and returns the cached list itself, unlike
     * getItems, so a caller's edits change what everyone else sees.
     */
    public static ArrayList<Customer> getMerchants(Context context) {
        AppConfig instance = getInstance(context);

        if(instance.merchants == null) {
            instance.merchants = instance.dataStore.getCustomers();
        }
        
        return instance.merchants;
    }

    /**
     * A null plans list triggers loadLists, which resets all four category-related lists together,
     * not just plans.
     */
    public static ArrayList<Category> getPlans(Context context) {
    	AppConfig instance = getInstance(context);

        if(instance.plans == null) {
            loadLists();
        }
        
        return instance.plans;
    }

    /**
     * Like getPlans, a null list here reloads all four lists; after loadLists this one starts
     * empty.
     */
    public static ArrayList<CartItem> getFavoriteCategories(Context context) {
    	AppConfig instance = getInstance(context);

        if(instance.favoriteCategories == null) {
            loadLists();
        }
        
        return instance.favoriteCategories;
    }

    /**
     * Replaces the cached list; it is overwritten by the next loadLists, which runs whenever any
     * of the four lists is found null.
     */
    public static void setFavoriteCategories(Context context, ArrayList<CartItem> categories) {
        getInstance(context).favoriteCategories = categories;
    }

    /**
     * After loadLists this list comes from getProducts on the database, not from getCategories.
     */
    public static ArrayList<CartItem> getRecentCategories(Context context) {
        AppConfig instance = AppConfig.getInstance(context);

        if(instance.recentCategories == null) {
            loadLists();
        }
        
        return instance.recentCategories;
    }

    /**
     * Same overwrite rule as setFavoriteCategories: a later loadLists triggered by another null
     * list replaces this value.
     */
    public static void setRecentCategories(Context context, ArrayList<CartItem> categories) {
        getInstance(context).recentCategories = categories;
    }

    /**
     * Loads promotions with getPromotions(true) once, then returns a new ArrayList each call, so
     * callers may add or remove entries without touching the cache; the Promotion objects inside
     * are shared.
     */
    public static ArrayList<Promotion> getItems(Context context) {
        AppConfig instance = getInstance(context);

        if(instance.items == null) {
            instance.items = instance.dataStore.getPromotions(true);
        }
        
        return new ArrayList<Promotion>(instance.items);
    }

    /**
     * Drops the cache so the next getItems reads promotions from the database again.
     */
    public static void clearItems(Context context) {
        getInstance(context).items = null;
    }

    /**
     * Reads "CurrentUser" only while the cache is null; after the setting changes,
     * clearCurrentUser must run before the new value is returned.
     */
    public static String getCurrentUser(Context context) {
        AppConfig instance = AppConfig.getInstance(context);
        if(instance.currentUser == null) {
            instance.currentUser = Session.getSetting(context, "CurrentUser");
        }
        
        return instance.currentUser;
    }

    public static void clearCurrentUser(Context context) {
        getInstance(context).currentUser = null;
    }

    /**
     * The isEvertec brand gets six progress drawables and every other brand a single one, so
     * callers should size any animation on the array length.
     */
    public static int[] getProgressIcons(Context context) {
    	if (AppConfig.isEvertec(context)){
        	return new int[]{
    			R.drawable.empty_progress,
    			R.drawable.progress0,
    			R.drawable.progress1,
    			R.drawable.progress2,
    			R.drawable.progress3,
    			R.drawable.progress4};
    	} else {
        	return new int[]{R.drawable.progress_icon};
    	}
    }
    
    /**
     * One density-independent pixel converted with PosUtils.dpToPx for the isEvertec brand; every
     * other brand gets no padding.
     */
    public static int getDisplayPadding(Context context) {
    	if (AppConfig.isEvertec(context)){
    		return  PosUtils.dpToPx(context, 1.0F);
    	} else {
    		return 0;
    	}
    }

    /**
     * Only the file extension depends on the brand: ".otf" for isEvertec, ".ttf" otherwise.
     */
    public static String getPrimaryFontName(Context context) {
    	String fontName = "primary_font.otf";
    	if (!AppConfig.isEvertec(context)){
    		fontName = "primary_font.ttf";
    	}
    	return fontName;
    }

    /**
     * Follows the same extension rule as getPrimaryFontName.
     */
    public static String getBoldFontName(Context context) {
    	String fontName = "bold_font.otf";
    	if (!AppConfig.isEvertec(context)){
    		fontName = "bold_font.ttf";
    	}
    	return fontName;
    }

    /**
     * Looks up the stored "CurrencyCode" in currencySymbols and caches the result. An unlisted
     * code gives null and falls back to "$", but a code mapped to the empty string, such as "064",
     * stays empty because only null triggers the fallback. setCurrencyCode does not clear this
     * cache, so the symbol cached first stays in use.
     */
    public static String getCurrencySymbol(Context context) {
        AppConfig instance = getInstance(context);

        if (instance.currencySymbol == null) {
        	instance.currencySymbol = currencySymbols.get(Session.getSetting(context, "CurrencyCode"));
        	
        	if (instance.currencySymbol == null) {
            	instance.currencySymbol = "$";
        	}
        }
        
        return instance.currencySymbol;
    }

    /**
     * A null list triggers loadLists; after it this list starts empty and is filled only through
     * setCategories.
     */
    public static ArrayList<CartItem> getCategories(Context context) {
        AppConfig instance = getInstance(context);

        if(instance.categories == null) {
            loadLists();
        }
        
        return instance.categories;
    }

    /**
     * The list set here is replaced by a new empty one if any of the other three lists is later
     * found null and loadLists runs.
     */
    public static void setCategories(Context context, ArrayList<CartItem> list) {
        getInstance(context).categories = list;
    }

    /**
     * Fills all four lists at once whichever one was null: plans from getCategories,
     * recentCategories from getProducts, favoriteCategories and categories as new empty lists. It
     * reads the static instance directly, so it relies on its callers having called getInstance
     * first.
     */
    private static void loadLists() {
        instance.plans = instance.dataStore.getCategories();
        instance.favoriteCategories = new ArrayList<CartItem>();
        instance.categories = new ArrayList<CartItem>();
        instance.recentCategories = instance.dataStore.getProducts();
    }

    /**
     * Bound to the main looper, so Runnables posted to it run on the UI thread; handler below is
     * the same object.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Reads the setting on every call and compares the raw string, so a stored value formatted
     * differently, e.g. with a leading zero, does not match.
     */
    public static boolean isCostaRica(Context context) {
    	//Costa Rica Country Code 188
        return (Session.getSetting(context, "CountryCode").equals("188"));
    }
    
    /**
     * Same raw string comparison as isCostaRica, with "591".
     */
    public static boolean isBolivia(Context context) {
        return (Session.getSetting(context, "CountryCode").equals("591"));
    }

    /**
     * Converts the stored code once and caches the bytes. A leading '0' pads a three-digit code to
     * four characters, e.g. a stored "188" is passed to hexToBytes as "0188"; if that throws, the
     * bytes of "0000" are cached instead.
     */
    public static byte[] getCountryCodeBytes(Context context) {
        AppConfig instance = getInstance(context);

        if(instance.countryCodeBytes == null) {
            try{
            	instance.countryCodeBytes = PosUtils.hexToBytes('0' + Session.getSetting(context, "CountryCode"));
            }catch(Exception e){
            	instance.countryCodeBytes = PosUtils.hexToBytes("0000");
            }
        }
        
        return instance.countryCodeBytes;
    }

    /**
     * Same padding, caching and "0000" fallback as getCountryCodeBytes, applied to the
     * "CurrencyCode" setting.
     */
    public static byte[] getCurrencyCodeBytes(Context context) {
        AppConfig instance = getInstance(context);

        if(instance.currencyCodeBytes == null) {
            try{
                instance.currencyCodeBytes = PosUtils.hexToBytes('0' + Session.getSetting(context, "CurrencyCode"));
            }catch(Exception e){
                instance.currencyCodeBytes = PosUtils.hexToBytes("0000");
            }
        }
        
        return instance.currencyCodeBytes;
    }

    /**
     * Rebuilds the cached bytes from the stored setting, but leaves currencySymbol unchanged, so
     * getCurrencySymbol keeps its earlier answer.
     */
    public static void setCurrencyCode(Context context, String val) {
        Session.setSetting(context, "CurrencyCode", val);
        try{
        	getInstance(context).currencyCodeBytes = PosUtils.hexToBytes('0' + Session.getSetting(context, "CurrencyCode"));
        }catch(Exception e){
            getInstance(context).currencyCodeBytes = PosUtils.hexToBytes("0000");
        }
    }

    /**
     * Persists the brand and updates the field that every brand check reads; the card-range map,
     * card rules and currency symbol built earlier are not rebuilt.
     */
    public static void setBrand(Context context, String val) {
        Session.setSetting(context, "brand", val);
        getInstance(context).brand = val;
    }

    /**
     * Returns the cached ID loaded at initialize or set by setProcessor; Session is not read again
     * here.
     */
    public static int getProcessor(Context context) {
        return getInstance(context).processor;
    }

    /**
     * Each isProcessorN check compares the cached processor ID with one fixed number, so at most
     * one of them is true at a time.
     */
    public static boolean isProcessor16(Context context) {
        return getProcessor(context) == 16;
    }

    public static boolean isProcessor27(Context context) {
        return getProcessor(context) == 27;
    }

    public static boolean isProcessor20(Context context) {
        return getProcessor(context) == 20;
    }

    public static boolean isProcessor24(Context context) {
        return getProcessor(context) == 24;
    }

    public static boolean isProcessor6(Context context) {
        return getProcessor(context) == 6;
    }

    public static boolean isProcessor22(Context context) {
        return getProcessor(context) == 22;
    }

    public static boolean isProcessor7(Context context) {
        return getProcessor(context) == 7;
    }

    public static float getScreenDensity(Context context) {
        return getInstance(context).screenDensity;
    }
    
    /**
     * Persisted as a decimal string, which initialize reads back through getIntSetting on the next
     * start.
     */
    public static void setScreenWidth(Context context, int width) {
        getInstance(context).screenWidth = width;
        Session.setSetting(context, "screenWidth", Integer.toString(width));
    }
    
    public static int getScreenWidth(Context context) {
        return getInstance(context).screenWidth;
    }
    
    /**
     * A "HostNameIndex" of 0 selects the production archive name; any other value gets the test
     * name.
     */
    public static String getOsUpdateArchive(Context context) {
    	boolean productionMode = (Session.getIntSetting(context, "HostNameIndex") == 0);
    	String osUpdateArchive = "M000-TESTOSUPDATE-V1-4.tar";// test
    	if (productionMode) {
    		osUpdateArchive = "M000-OSUPDATE-V1-4.tar";// production
    	}
    	return osUpdateArchive;
    }

    /**
     * Persisted the same way as setScreenWidth.
     */
    public static void setScreenHeight(Context context, int height) {
        getInstance(context).screenHeight = height;
        Session.setSetting(context, "screenHeight", Integer.toString(height));
    }
    
    public static int getScreenHeight(Context context) {
        return getInstance(context).screenHeight;
    }
    
    public static String getBrand(Context context) {
        return getInstance(context).brand;
    }
    
    /**
     * Exact, case-sensitive match on the cached brand; isBelbeRen, isEvertec and isTripoint work
     * the same way with their own strings.
     */
    public static boolean isRbm(Context context) {
        return (getBrand(context).equals("RBM"));
    }

    public static boolean isBelbeRen(Context context) {
        return (getBrand(context).equals("CHARGE Anywhere"));
    }

    public static boolean isEvertec(Context context) {
        return (getBrand(context).equals("Evertec"));
    }

    /** The batch number line is printed whenever the gateway returned one. */
    public static boolean showBatchNumber(Context context) {
        return true;
    }

    /**
     * True for the isEvertec brand unless the stored country code is "591" or "188", that is
     * unless isBolivia or isCostaRica holds.
     */
    public static boolean isEvertecOnly(Context context) {
        return (isEvertec(context) && !isBolivia(context) && !isCostaRica(context));
    }

    /**
     * Offline EMV declines are reported to the host when "EMVOfflineDeclines" is on.
     */
    public static boolean isHostReportingEnabled(Context context) {
        return Session.isSettingOne(context, "EMVOfflineDeclines");
    }

    /**
     * Processors whose host decides EMV cards online (23, 24, 27) take reversals rather than voids.
     */
    public static boolean isReversalSupported(Context context) {
        // Processor 23 has no isProcessorN helper, so it is compared with getProcessor directly.
        return getProcessor(context) == 23 || isProcessor24(context) || isProcessor27(context);
    }

    public static boolean isTripoint(Context context) {
        return (getBrand(context).equals("Tripoint"));
    }

    /**
     * Read once through PosUtils.getDeviceSerial during initialize and not refreshed afterwards.
     */
    public static String getDeviceId(Context context) {
        return getInstance(context).deviceId;
    }
    
    /**
     * The same key store object is returned on every call; its key was loaded once in initialize.
     */
    public static CryptoStore getConfigLoader(Context context) {
        return getInstance(context).configLoader;
    }

    public static String getBlankValue(Context context) {
    	return "";
    }

    public static String getBlankValueAlt(Context context) {
    	return "";
    }

    /**
     * Starts from the test name. For isBelbeRen only a "HostNameIndex" of 0 switches to the
     * production name; for isEvertec the same flag chooses between the two; any other brand gets
     * the empty string even in production. Example: brand "RBM" with index 0 returns "".
     */
    public static String getMpiArchive(Context context) {
    	boolean productionMode = (Session.getIntSetting(context, "HostNameIndex") == 0);
    	String mpiArchive = "M000-TESTMPI-V1-45.tar";// test
    	if (AppConfig.isBelbeRen(context)) {
    		if (productionMode){
    	    	mpiArchive = "M000-MPI-V1-45.tar";// production
    		}
    	} else if (AppConfig.isEvertec(context)) {
    		if (productionMode){
        		mpiArchive = "M000-MPI-V1-45.tar";// production
    		} else {
        		mpiArchive = "M000-TESTMPI-V1-45.tar";// test
    		}
    	} else {
			mpiArchive = "";
    	}
    	
    	return mpiArchive;
    }

    /**
     * Same brand-then-mode choice as getMpiArchive, but the brands use different configuration
     * archives: isBelbeRen gets the CONF17 names and isEvertec the CONF31 names, and the
     * production names end in V2.
     */
    public static String getMpiConfArchive(Context context) {
    	boolean productionMode = (Session.getIntSetting(context, "HostNameIndex") == 0);
    	String mpiConfArchive = "M000-TESTMPI-Vx-x-CONF17-V1.tar";// test
    	if (AppConfig.isBelbeRen(context)) {
    		if (productionMode){
        		mpiConfArchive = "M000-MPI-Vx-x-CONF17-V2.tar";// production
    		}
    	} else if (AppConfig.isEvertec(context)) {
    		if (productionMode){
            	mpiConfArchive = "M000-MPI-Vx-x-CONF31-V2.tar";// production
    		} else {
            	mpiConfArchive = "M000-TESTMPI-Vx-x-CONF31-V2.tar";// test
    		}
    	} else {
    		mpiConfArchive = "";
    	}
    	
    	return mpiConfArchive;
    }

    /**
     * Same brand-then-mode choice again; both brands share the CONF99 names, production V2 and
     * test V1, and other brands get "".
     */
    public static String getMpiConf99Archive(Context context) {
    	boolean productionMode = (Session.getIntSetting(context, "HostNameIndex") == 0);
    	String mpiConf99Archive = "M000-TESTMPI-Vx-x-CONF99-V1.tar";// test
    	if (AppConfig.isBelbeRen(context)) {
    		if (productionMode){
        		mpiConf99Archive = "M000-MPI-Vx-x-CONF99-V2.tar";// production
    		}
    	} else if (AppConfig.isEvertec(context)) {
    		if (productionMode){
        		mpiConf99Archive = "M000-MPI-Vx-x-CONF99-V2.tar";// production
    		} else {
        		mpiConf99Archive = "M000-TESTMPI-Vx-x-CONF99-V1.tar";// test
    		}
    	} else {
    		mpiConf99Archive = "";
    	}
    	
    	return mpiConf99Archive;
    }

    /**
     * Both brands give "1-45" in either mode; any other brand gets the empty string, matching the
     * empty archive names above.
     */
    public static String getVersionTag(Context context) {
    	boolean productionMode = (Session.getIntSetting(context, "HostNameIndex") == 0);
    	String versionTag = "";
    	if (AppConfig.isBelbeRen(context)) {
    		if (productionMode){
        		versionTag = "1-45";// production
    		} else {
        		versionTag = "1-45";// test
    		}
    	} else if (AppConfig.isEvertec(context)) {
    		if (productionMode){
            	versionTag = "1-45";// production
    		} else {
            	versionTag = "1-45";// test
    		}
    	} else {
    		versionTag = "";
    	}
    	
    	return versionTag;
    }

    /**
     * Chosen by isEvertec at each call; getCardRangeMap uses the answer only once, when it builds
     * its cache.
     */
    public static String[][] getCardTypes(Context context) {
    	if (AppConfig.isEvertec(context)) {
    		return evertecCardTypes;
    	} else {
    		return cardTypes;
    	}
    }

    /**
     * Built once at class load. Keys are three-digit ISO 4217 numeric currency codes kept as
     * strings with leading zeros, such as "008", so lookups must use the zero-padded form. The map
     * is a mutable HashMap, so a put by any caller changes what getCurrencySymbol finds.
     */
    public static final Map<String, String> currencySymbols = buildCurrencySymbols();
    
    private static Map<String, String> buildCurrencySymbols()
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put("784", "\u062F\u002E\u0625"); // AED
        map.put("971", "Af"); // AFN
        map.put("008", "L"); // ALL
        map.put("051", "\u0534"); // AMD
        map.put("973", "Kz"); // AOA
        map.put("032", "$"); // ARS
        map.put("036", "$"); // AUD
        map.put("533", "\u0192"); // AWG
        map.put("944", "\u043C\u0430\u043D"); // AZN
        map.put("977", "\u041A\u041C"); // BAM
        map.put("052", "$"); // BBD
        map.put("050", "\u09F3"); // BDT
        map.put("975", "\u043B\u0432"); // BGN
        map.put("048", "\u0628\u002E\u062F"); // BHD
        map.put("108", "\u20A3"); // BIF
        map.put("060", "$"); // BMD
        map.put("096", "$"); // BND
        map.put("068", "Bs."); // BOB
        map.put("986", "R$"); // BRL
        map.put("044", "$"); // BSD
        // An empty symbol is a non-null value, so getCurrencySymbol shows nothing for this code
        // instead of falling back to "$"; the same holds for the other empty entries.
        map.put("064", ""); // BTN
        map.put("072", "P"); // BWP
        map.put("974", "Br"); // BYR
        map.put("084", "$"); // BZD
        map.put("124", "$"); // CAD
        map.put("976", "\u20A3"); // CDF
        map.put("756", "\u20A3"); // CHF
        map.put("152", "$"); // CLP
        map.put("156", "\u00A5"); // CNY
        map.put("170", "$"); // COP
        map.put("188", "\u20A1"); // CRC
        map.put("192", "$"); // CUP
        map.put("132", "$"); // CVE
        map.put("203", "K\u010D"); // CZK
        map.put("262", "\u20A3"); // DJF
        map.put("208", "kr"); // DKK
        map.put("214", "$"); // DOP
        map.put("012", "\u062F\u002E\u062C"); // DZD
        map.put("818", "\u00A3"); // EGP
        map.put("232", "Nfk"); // ERN
        map.put("230", ""); // ETB
        map.put("978", "\u20AC"); // EUR
        map.put("242", "$"); // FJD
        map.put("238", "\u00A3"); // FKP
        map.put("826", "\u00A3"); // GBP
        map.put("981", "\u10DA"); // GEL
        map.put("936", "\u20B5"); // GHS
        map.put("292", "\u00A3"); // GIP
        map.put("270", "D"); // GMD
        map.put("324", "\u20A3"); // GNF
        map.put("320", "Q"); // GTQ
        map.put("328", "$"); // GYD
        map.put("344", "$"); // HKD
        map.put("340", "L"); // HNL
        map.put("191", "Kn"); // HRK
        map.put("332", "G"); // HTG
        map.put("348", "Ft"); // HUF
        map.put("360", "Rp"); // IDR
        map.put("376", "\u20AA"); // ILS
        map.put("356", "\u20A8"); // INR
        map.put("368", "\u0639\u002E\u062F"); // IQD
        map.put("364", "\uFDFC"); // IRR
        map.put("352", "Kr"); // ISK
        map.put("388", "$"); // JMD
        map.put("400", "\u062F\u002E\u0627"); // JOD
        map.put("392", "\u00A5"); // JPY
        map.put("404", "Sh"); // KES
        map.put("417", ""); // KGS
        map.put("116", "\u17DB"); // KHR
        map.put("408", "\u20A9"); // KPW
        map.put("410", "\u20A9"); // KRW
        map.put("414", "\u062F\u002E\u0643"); // KWD
        map.put("136", "$"); // KYD
        map.put("398", "\u3012"); // KZT
        map.put("418", "\u20AD"); // LAK
        map.put("422", "\u0644\u002E\u0644"); // LBP
        map.put("144", "Rs"); // LKR
        map.put("430", "$"); // LRD
        map.put("426", "L"); // LSL
        map.put("434", "\u0644\u002E\u062F"); // LYD
        map.put("504", "\u062F\u002E\u0645\u002E"); // MAD
        map.put("498", "L"); // MDL
        map.put("969", ""); // MGA
        map.put("807", "\u0434\u0435\u043D"); // MKD
        map.put("104", "K"); // MMK
        map.put("496", "\u20AE"); // MNT
        map.put("446", "P"); // MOP
        map.put("478", "UM"); // MRO
        map.put("480", "\u20A8"); // MUR
        map.put("462", "\u0783\u002E"); // MVR
        map.put("454", "MK"); // MWK
        map.put("484", "$"); // MXN
        map.put("458", "RM"); // MYR
        map.put("943", "MTn"); // MZN
        map.put("516", "$"); // NAD
        map.put("566", "\u20A6"); // NGN
        map.put("558", "C$"); // NIO
        map.put("578", "kr"); // NOK
        map.put("524", "\u20A8"); // NPR
        map.put("554", "$"); // NZD
        map.put("512", "\u0631\u002E\u0639\u002E"); // OMR
        map.put("590", "B/."); // PAB
        map.put("604", "S/."); // PEN
        map.put("598", "K"); // PGK
        map.put("608", "\u20B1"); // PHP
        map.put("586", "\u20A8"); // PKR
        map.put("985", "z\u0142"); // PLN
        map.put("600", "\u20B2"); // PYG
        map.put("634", "\u0631\u002E\u0642"); // QAR
        map.put("946", "L"); // RON
        map.put("941", "din"); // RSD
        map.put("643", "\u0440\u002E"); // RUB
        map.put("646", "\u20A3"); // RWF
        map.put("682", "\u0631\u002E\u0633"); // SAR
        map.put("090", "$"); // SBD
        map.put("690", "\u20A8"); // SCR
        map.put("938", "\u00A3"); // SDG
        map.put("752", "kr"); // SEK
        map.put("702", "$"); // SGD
        map.put("654", "\u00A3"); // SHP
        map.put("694", "Le"); // SLL
        map.put("706", "Sh"); // SOS
        map.put("968", "$"); // SRD
        map.put("678", "Db"); // STD
        map.put("760", "\u0644\u002E\u0633"); // SYP
        map.put("748", "L"); // SZL
        map.put("764", "\u0E3F"); // THB
        map.put("972", "\u0405\u041C"); // TJS
        map.put("934", "m"); // TMT
        map.put("788", "\u062F\u002E\u062A"); // TND
        map.put("776", "T$"); // TOP
        map.put("949", "\u20A4"); // TRY
        map.put("780", "$"); // TTD
        map.put("901", "$"); // TWD
        map.put("834", "Sh"); // TZS
        map.put("980", "\u20B4"); // UAH
        map.put("800", "Sh"); // UGX
        map.put("840", "$"); // USD
        map.put("858", "$"); // UYU
        map.put("860", ""); // UZS
        map.put("937", "Bs F"); // VEF
        map.put("704", "\u20AB"); // VND
        map.put("548", "Vt"); // VUV
        map.put("882", "T"); // WST
        map.put("950", "\u20A3"); // XAF
        map.put("951", "$"); // XCD
        map.put("953", "\u20A3"); // XPF
        map.put("886", "\uFDFC"); // YER
        map.put("710", "R"); // ZAR
        map.put("967", "ZK"); // ZMK
        map.put("932", "$"); // ZWL
        return map;
     }

    /**
     * Same Handler object as mainHandler, so posting to either runs on the main looper.
     */
    public static final Handler handler = mainHandler;
    /**
     * Same string as model, taken from Build.MODEL when the class loads.
     */
    public static final String deviceName = model;

    /**
     * Ignores the Context; the answer comes only from DeviceModel.isSpecialDevice.
     */
    public static boolean isDedicatedDevice(Context context) {
        return DeviceModel.isSpecialDevice();
    }
}
