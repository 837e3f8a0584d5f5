package com.belberen.utils;

import android.content.Context;

import com.belberen.cashregister.peripheral.AttributeXmlHandler;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Comparator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class CartItem
{
    private String internalCode = "";
    private String title ="";
    private String productCode = "";
    private String category = "";
    private String categoryId ="";
    private String label = "";
    private String description = "";
    private String reference  = "";
    private String note = "";
    private boolean giftCard, manualPrice, taxExempt;
    private long unitCost, unitCostAfterDiscount;
    private boolean taxable = false;
    private Taxes taxes = new Taxes();
    private long discountValue = 0;
    private int discountType = -1;
    private boolean parentItem = true;
    private boolean parentLocked = false;
    private boolean variation = false;
    private String attributesXml ="";
    private ArrayList<String[]> attributes = null;
    private String parentId = "";
    private String remark = "";
    private long realUnitCost;
    private long extendedAmount;
    private boolean excludeFromTax;
    private long taxTotal;
    private String discountName = "Discount";
    private long discountTotal, productDiscount, customDiscountRate, customDiscountAmount;
    private long grandTotal;
    private String rawXml ="";
    private GiftCardInfo giftCardInfo;
    private long amountOfSale;
    private String extraInfo;
    private int  quantity;
    private int originalQuantity;
    private boolean  priceOverride;
    private ArrayList<CartItem> options;
    private boolean hasCombo, autoCreate;
    private ArrayList<CartItem> comboItems;
    private boolean hasChoices;
    private ArrayList<CartItem> choices;
    private CartItem selectedChoice;
    private ArrayList<CartItem> parents;
    private boolean discountBlocked;

    /** Initializes an empty line item. */
    public CartItem()
    {
    }

    /**
     * Initializes a new instance by copying from an existing CartItem,
     * using the given quantity (1 for gift cards) and price override flag.
     */
    public CartItem(Context context, CartItem source, int quantity, boolean priceOverride)
    {
        internalCode = source.internalCode;
        title = source.title;
        productCode = source.productCode;
        category = source.category;
        categoryId = source.categoryId;
        label = source.label;
        description = source.description;
        reference = source.reference;
        note = source.note;
        giftCard = source.giftCard;
        manualPrice = source.manualPrice;
        taxExempt = source.taxExempt;
        unitCost = source.unitCost;
        unitCostAfterDiscount = source.unitCostAfterDiscount;
        taxable = source.taxable;
        discountValue = source.discountValue;
        discountType = source.discountType;
        parentItem = source.parentItem;
        parentId = source.parentId;
        parentLocked = source.parentLocked;
        variation = source.variation;
        remark = source.remark;
        realUnitCost = source.realUnitCost;
        extendedAmount = source.extendedAmount;
        excludeFromTax = source.excludeFromTax;
        taxTotal = source.taxTotal;
        discountName = source.discountName;
        discountTotal = source.discountTotal;
        productDiscount = source.productDiscount;
        customDiscountRate = source.customDiscountRate;
        customDiscountAmount = source.customDiscountAmount;
        grandTotal = source.grandTotal;
        amountOfSale = source.amountOfSale;
        if (source.giftCardInfo != null)
        {
            this.giftCardInfo = new GiftCardInfo();
            // The gift card info is rebuilt from its delimited text instead of being shared with
            // the source.
            this.giftCardInfo.parseDelimited(source.getGiftCardInfo().toString());
        }
        extraInfo = source.extraInfo;

        // An exact, case-sensitive title match promotes the copy to a gift card even when the
        // source flag was off.
        if (title.equals("Gift Card"))
            giftCard = true;
        // A gift card line always has a quantity of 1; its amount is carried in the unit cost.
        if (giftCard)
            this.quantity = 1;
        else
            this.quantity = quantity;
        this.priceOverride = priceOverride;
        // A TaxPrompt of 0, or a non-taxable item, leaves no taxes. A value of 2 takes the device
        // tax setting. Any other value copies the source taxes, which must then be non-null.
        int taxPrompt = Session.getIntSetting(context, "TaxPrompt");
        if (taxPrompt == 0 || !taxable)
            taxes = null;
        else if (taxPrompt == 2)
            taxes = new Taxes(Session.getSetting(context, "DeviceTaxes"));
        else
            taxes = new Taxes(source.taxes.toString());

        // Attributes
        attributesXml = source.attributesXml;
        // The attributes list and options list are shared with the source, not copied.
        attributes = source.getAttributes();
        options = source.getOptions();

        // Combo
        hasCombo = source.hasCombo;
        if (source.getComboItems() != null)
        {
            // Each combo item is copied through the copy constructor, so nested combos and choices
            // are copied recursively.
            comboItems = new ArrayList<CartItem>();
            for (CartItem item : source.getComboItems())
                comboItems.add(new CartItem(item));
        }

        // Choices
        hasChoices = source.hasChoices;
        if (source.getChoices() != null)
        {
            choices = new ArrayList<CartItem>();
            for (CartItem item : source.getChoices())
                choices.add(new CartItem(item));
        }
        // The chosen entry is the copy at the source's chosen position (an option, or a choice
        // that is not listed, stays the source's object), so the copy's choices XML marks it.
        int chosen = (source.choices != null ? source.choices.indexOf(source.selectedChoice) : -1);
        selectedChoice = (chosen >= 0 ? choices.get(chosen) : source.selectedChoice);
        discountBlocked = source.discountBlocked;
    }

    /** Initializes a new instance by copying from an existing CartItem. */
    public CartItem(CartItem source)
    {
        internalCode = source.internalCode;
        title = source.title;
        productCode = source.productCode;
        category = source.category;
        categoryId = source.categoryId;
        label = source.label;
        description = source.description;
        reference = source.reference;
        note = source.note;
        giftCard = source.giftCard;
        manualPrice = source.manualPrice;
        taxExempt = source.taxExempt;
        unitCost = source.unitCost;
        unitCostAfterDiscount = source.unitCostAfterDiscount;
        taxable = source.taxable;
        // Taxes are rebuilt from their text form, so the copy does not share the source's tax
        // lines.
        taxes = (source.taxes != null ? new Taxes(source.taxes.toString()) : null);
        discountValue = source.discountValue;
        discountType = source.discountType;
        parentItem = source.parentItem;
        parentId = source.parentId;
        parentLocked = source.parentLocked;
        variation = source.variation;
        remark = source.remark;
        realUnitCost = source.realUnitCost;
        priceOverride = source.priceOverride;
        quantity = source.getQuantity();
        // The source's current quantity becomes the baseline original quantity of the copy.
        originalQuantity = source.getQuantity();
        extendedAmount = source.extendedAmount;
        excludeFromTax = source.excludeFromTax;
        taxTotal = source.taxTotal;
        discountName = source.discountName;
        discountTotal = source.discountTotal;
        productDiscount = source.productDiscount;
        customDiscountRate = source.customDiscountRate;
        customDiscountAmount = source.customDiscountAmount;
        grandTotal = source.grandTotal;
        amountOfSale = source.amountOfSale;
        if (source.giftCardInfo != null)
        {
            this.giftCardInfo = new GiftCardInfo();
            this.giftCardInfo.parseDelimited(source.getGiftCardInfo().toString());
        }
        extraInfo = source.extraInfo;

        if (title.equals("Gift Card"))
            giftCard = true;

        // Attributes
        attributesXml = source.attributesXml;
        // The attributes list and options list are shared with the source, not copied.
        attributes = source.getAttributes();
        options = source.getOptions();

        // Combo
        hasCombo = source.hasCombo;
        if (source.getComboItems() != null)
        {
            comboItems = new ArrayList<CartItem>();
            for (CartItem item : source.getComboItems())
                comboItems.add(new CartItem(item));
        }

        // Choices
        hasChoices = source.hasChoices;
        if (source.getChoices() != null)
        {
            choices = new ArrayList<CartItem>();
            for (CartItem item : source.getChoices())
                choices.add(new CartItem(item));
        }
        int chosen = (source.choices != null ? source.choices.indexOf(source.selectedChoice) : -1);
        selectedChoice = (chosen >= 0 ? choices.get(chosen) : source.selectedChoice);
        discountBlocked = source.discountBlocked;
    }

    /** Parses the attributes XML into a string array. */
    private void parseAttributesXml()
    {
        try
        {
            // Any parse failure is swallowed, leaving attributes at their previous value while
            // attributesXml already holds the new text.
            SAXParser sp = SAXParserFactory.newInstance().newSAXParser();
            XMLReader xr = sp.getXMLReader();
            xr.setFeature("http://xml.org/sax/features/namespaces", true);
            AttributeXmlHandler handler = new AttributeXmlHandler();
            xr.setContentHandler(handler);
            InputSource iSource = new InputSource(new StringReader(attributesXml));
            xr.parse(iSource);
            attributes = handler.getAttributes();
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Determines whether this CartItem has the same set of combo items and choices as another CartItem.
     * Both objects must have the same number of combo items and corresponding combo items must have
     * the same selected choices (if any) and quantities.
     */
    private boolean sameComboAs(CartItem item)
    {
        boolean result = false;
        // Combo items are compared position by position, so the same items in a different order do
        // not match. Both items must have a non-null combo list when hasCombo is set.
        if (this.hasCombo && item.hasCombo &&
            this.comboItems.size() == item.comboItems.size())
        {
            result = true;
            for (int i = 0; i < this.comboItems.size(); i++)
            {
                // When a combo entry has a selected choice, that choice's code and quantity stand
                // in for the entry's own.
                String ccompid = (this.comboItems.get(i).hasChoices && this.comboItems.get(i).selectedChoice != null ? this.comboItems.get(i).selectedChoice.getInternalCode() : this.comboItems.get(i).getInternalCode());
                String icompid = (item.comboItems.get(i).hasChoices && item.comboItems.get(i).selectedChoice != null ? item.comboItems.get(i).selectedChoice.getInternalCode() : item.comboItems.get(i).getInternalCode());
                int cqty = (this.comboItems.get(i).hasChoices && this.comboItems.get(i).selectedChoice != null ? this.comboItems.get(i).selectedChoice.getQuantity() : this.comboItems.get(i).getQuantity());
                int iqty = (item.comboItems.get(i).hasChoices && item.comboItems.get(i).selectedChoice != null ? item.comboItems.get(i).selectedChoice.getQuantity() : item.comboItems.get(i).getQuantity());
                if (!ccompid.equals(icompid) || cqty != iqty)
                {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    /** Gets the options (modifiers) for this item. */
    public ArrayList<CartItem> getOptions()
    {
        return options;
    }

    /** Gets additional information about this cart item. */
    public String getRemark()
    {
        return remark;
    }

    /** Gets the quantity of this cart item. */
    public int getQuantity()
    {
        return quantity;
    }

    /** Gets the original quantity of the cart item. */
    public int getOriginalQuantity()
    {
        return originalQuantity;
    }

    /** Gets the extended price of this item. */
    public long getExtendedAmount()
    {
        return extendedAmount;
    }

    /** Gets the total discount amount (unit discount times quantity). */
    public long getDiscountTotal()
    {
        return discountTotal;
    }

    /** Gets the grand total. */
    public long getGrandTotal()
    {
        return grandTotal;
    }

    /** Gets the data from the encoded gift card. */
    public GiftCardInfo getGiftCardInfo()
    {
        return giftCardInfo;
    }

    /** Gets the XML representation of the attributes. */
    public String getAttributesXml()
    {
        // The XML is built once and cached in attributesXml. setAttributes clears the cache so it
        // is rebuilt. Each entry must have at least two elements: a name at index 0 and a value at
        // index 1.
        if (attributesXml.isEmpty() && attributes != null)
        {
            // Build the XML from the attribute list
            attributesXml += "<Attributes>";
            for (String[] nv : attributes)
            {
                attributesXml += "<Attribute>";
                attributesXml += "<Name>" + nv[0] + "</Name>";
                attributesXml += "<Value>" + nv[1] + "</Value>";
                attributesXml += "</Attribute>";
            }
            attributesXml += "</Attributes>";
        }
        return attributesXml;
    }

    /** Gets attributes for this item. */
    public ArrayList<String[]> getAttributes()
    {
        return attributes;
    }

    /** Sets the attributes for this item and clears the cached attributes XML. */
    public void setAttributes(ArrayList<String[]> value)
    {
        attributesXml = "";
        attributes = value;
    }

    /** Calculates the extended amount. */
    public long calculateExtended()
    {
        // This uses unitCostAfterDiscount, so calculateDiscount must run first. It also resets
        // amountOfSale, so any applyDiscount or applyCustomDiscount done before this call is lost.
        // The order is calculateDiscount, calculateExtended, the sale-level discounts,
        // calculateTax, then calculateGrandTotal.
        extendedAmount = unitCostAfterDiscount * quantity;
        amountOfSale = extendedAmount;
        return extendedAmount;
    }

    /** Gets the gross sale amount (calculated without discounts). */
    public long getGrossAmount()
    {
        return unitCost * quantity;
    }

    /** Calculates a new unit price from an applicable discount rate or amount. */
    public long calculateDiscount()
    {
        long result = 0;
        if (discountValue > 0)
        {
            if (discountType == 1) // Percent
                unitCostAfterDiscount = unitCost - Math.round(unitCost * discountValue * 0.0001f);
            else if (discountType == 2) // Flat amount
                unitCostAfterDiscount = unitCost - discountValue;
            else
                unitCostAfterDiscount = unitCost;
        }
        else
            unitCostAfterDiscount = unitCost;
        // The per-unit reduction is multiplied by the quantity. For example, a unit cost of 1000
        // with a flat 150 off and a quantity of 3 gives a discount total of 450.
        discountTotal = (unitCost - unitCostAfterDiscount) * quantity;
        result = discountTotal;
        return result;
    }

    /** Gets the amount of sale. */
    public long getAmountOfSale()
    {
        return amountOfSale;
    }

    /** Calculates the taxes applicable for this cart item. */
    public long calculateTax()
    {
        // Reads amountOfSale, so this must follow every discount applied to the sale amount. With
        // no taxes the total is 0.
        taxTotal = 0;
        if (taxes != null)
        {
            for (TaxLine line : taxes.getDetails())
            {
                if (line.isPriceDependant())
                {
                    // A price-dependent line applies only when the sale is strictly above its
                    // threshold. At exactly the threshold it is disabled.
                    if (amountOfSale > line.getThreshold())
                    {
                        line.setEnabled(true);
                        // With apply-above-threshold, only the excess is taxed. For example, a
                        // sale of 12000 with a threshold of 11000 taxes 1000. When the item is
                        // excluded from tax, the line stays enabled but the amount to tax is 0.
                        if (line.isApplyAboveThreshold())
                            line.setAmountToTax((excludeFromTax ? 0 : amountOfSale - line.getThreshold()));
                        else
                            line.setAmountToTax((excludeFromTax ? 0 : amountOfSale));
                    }
                    else
                        line.setEnabled(false);
                }
                else
                {
                    line.setEnabled(true);
                    line.setAmountToTax((excludeFromTax ? 0 : amountOfSale));
                }
                taxTotal += line.getTaxAmount();
            }
        }
        return taxTotal;
    }

    /** Calculates the grand total. */
    public void calculateGrandTotal()
    {
        // Uses the taxTotal from the most recent calculateTax call.
        grandTotal = amountOfSale + taxTotal;
    }

    /** Generates the XML representation of this line item. */
    public String toXml()
    {
        // Most values are written twice, under a named tag and a short tag. Elements for the
        // product code, discount rate or amount, tax, remark, note and parent id appear only when
        // their conditions hold.
        StringBuilder xml = new StringBuilder(1024);
        xml.append("<LB>");
        xml.append("<LB>");
        xml.append("<InternalProductCode>");
        xml.append(internalCode);
        xml.append("</InternalProductCode>");
        xml.append("<LP>");
        xml.append(internalCode);
        xml.append("</LP>");
        if (productCode.length() > 0)
        {
            xml.append("<ProductCode>");
            xml.append(productCode);
            xml.append("</ProductCode>");
            xml.append("<LC>");
            xml.append(productCode);
            xml.append("</LC>");
        }
        xml.append("<Title>");
        xml.append(title);
        xml.append("</Title>");
        xml.append("<LD>");
        xml.append(title);
        xml.append("</LD>");
        xml.append("<CategoryId>");
        xml.append(categoryId);
        xml.append("</CategoryId>");
        xml.append("<Category>");
        xml.append(category);
        xml.append("</Category>");
        xml.append("<Quantity>");
        xml.append(quantity);
        xml.append("</Quantity>");
        xml.append("<LE>");
        xml.append(quantity);
        xml.append("</LE>");
        xml.append("<UnitCost>");
        xml.append(PosUtils.formatAmount(unitCost));
        xml.append("</UnitCost>");
        xml.append("<RealUnitCost>");
        xml.append(PosUtils.formatAmount(realUnitCost));
        xml.append("</RealUnitCost>");
        xml.append("<PTotalAmount>");
        xml.append(PosUtils.formatAmount(unitCost * quantity));
        xml.append("</PTotalAmount>");
        xml.append("<PDiscountName>");
        xml.append(discountName);
        xml.append("</PDiscountName>");
        // The percent rate is formatted like an amount, for example 1250 is written as the
        // formatted form of 12.50, and fromXml reads it back with parseFloatToCents.
        if (discountType == 1) // Percent discount
        {
            xml.append("<PDiscountRate>");
            xml.append(PosUtils.formatAmount(discountValue));
            xml.append("</PDiscountRate>");
            xml.append("<LK>");
            xml.append(PosUtils.formatAmount(discountValue));
            xml.append("</LK>");
        }
        else if (discountType == 2) // Flat amount discount
        {
            xml.append("<PDiscountAmount>");
            xml.append(PosUtils.formatAmount(discountValue));
            xml.append("</PDiscountAmount>");
            xml.append("<LJ>");
            xml.append(PosUtils.formatAmount(discountValue));
            xml.append("</LJ>");
        }
        xml.append("<PDiscount>");
        xml.append(PosUtils.formatAmount(discountTotal));
        xml.append("</PDiscount>");
        xml.append("<PDiscountedAmount>");
        // For example, a gross of 3000 with a discount total of 450 gives 2550.
        xml.append(PosUtils.formatAmount(getGrossAmount() - discountTotal));
        xml.append("</PDiscountedAmount>");
        xml.append("<ODiscountAppiedToProduct>");
        xml.append(PosUtils.formatAmount(productDiscount));
        xml.append("</ODiscountAppiedToProduct>");
        xml.append("<CustDiscountRate>");
        xml.append(PosUtils.formatAmount(customDiscountRate));
        xml.append("</CustDiscountRate>");
        xml.append("<CustDiscountAmount>");
        xml.append(PosUtils.formatAmount(customDiscountAmount));
        xml.append("</CustDiscountAmount>");
        xml.append("<PAmountOfSale>");
        xml.append(PosUtils.formatAmount(amountOfSale));
        xml.append("</PAmountOfSale>");
        xml.append("<LL>");
        xml.append(PosUtils.formatAmount(extendedAmount));
        xml.append("</LL>");
        xml.append("<Taxable>");
        xml.append(taxable ? "1" : "0");
        xml.append("</Taxable>");
        xml.append("<PGrandTotal>");
        xml.append(PosUtils.formatAmount(grandTotal));
        xml.append("</PGrandTotal>");
        if (taxable)
        {
            xml.append("<LG>");
            xml.append(PosUtils.formatAmount(taxTotal));
            xml.append("</LG>");
        }
        if (remark.length() > 0)
        {
            xml.append("<LH>");
            xml.append(remark);
            xml.append("</LH>");
        }
        // Line item note
        if (note.length() > 0)
        {
            xml.append("<LO>");
            xml.append(note);
            xml.append("</LO>");
        }
        if (giftCardInfo != null)
            xml.append(giftCardInfo.toXml());
        if (taxable)
        {
            xml.append("<LI>");
            xml.append("<TB>");
            xml.append("<TE>");
            xml.append(PosUtils.formatAmount(taxTotal));
            xml.append("</TE>");
            xml.append("<PTaxAmount>");
            xml.append(PosUtils.formatAmount(taxTotal));
            xml.append("</PTaxAmount>");
            xml.append("</TB>");
            xml.append("</LI>");
        }
        xml.append("<Variation>");
        xml.append(variation ? "1" : "0");
        xml.append("</Variation>");
        xml.append("<ParentChild>");
        xml.append(parentItem ? "p" : "c");
        xml.append("</ParentChild>");
        if (!isParentItem())
        {
            xml.append("<ParentId>");
            xml.append(parentId);
            xml.append("</ParentId>");
        }
        if (taxes != null)
            xml.append(taxes.toXml());
        // ComboXML is appended after all of the item's own tags, and each combo product inside it
        // repeats tags such as Title and Quantity.
        if (hasCombo)
        {
            xml.append("<ComboXML>");
            for (CartItem ci : comboItems)
                xml.append(ci.toProductXml());
            xml.append("</ComboXML>");
        }
        xml.append("</LB>");
        xml.append("</LB>");
        return xml.toString();
    }

    /**
     * Generates a Product element representing this item, or the selected choice
     * when the item has choices or options and a choice was selected.
     */
    public String toProductXml()
    {
        String productXml;
        // Recurses through the selected choice, which may itself have a selected choice.
        if ((hasChoices || hasOptions()) && selectedChoice != null)
            productXml = selectedChoice.toProductXml();
        else
        {
            productXml = "<Product>" +
                "<InternalProductCode>" + internalCode + "</InternalProductCode>" +
                "<LP>" + internalCode + "</LP>" +
                "<Title>" + title + "</Title>" +
                "<LD>" + title + "</LD>" +
                "<Quantity>" + quantity + "</Quantity>" +
                "<LE>" + quantity + "</LE>" +
                "</Product>";
        }
        return productXml;
    }

    /** Gets the XML that was previously set using the setRawXml method. */
    public String getRawXml()
    {
        return rawXml;
    }

    /** If the product contains combo, get the list of combo items. */
    public ArrayList<CartItem> getComboItems()
    {
        return comboItems;
    }

    /** Returns True if the product contains combo. */
    public boolean hasCombo()
    {
        return hasCombo;
    }

    /** Returns True if the combo is created automatically. */
    public boolean isAutoCreate()
    {
        return autoCreate;
    }

    /** Gets item choices (variations). */
    public ArrayList<CartItem> getChoices()
    {
        return choices;
    }

    /** Returns True if the product has choices, such as variations. */
    public boolean hasChoices()
    {
        return hasChoices;
    }

    /** Gets the item choice selected by the user. */
    public CartItem getSelectedChoice()
    {
        return selectedChoice;
    }

    /** Returns True if this item has parent items. */
    public boolean hasParent()
    {
        // A non-null parent list counts even when it is empty.
        return parents != null;
    }

    /** Sets the options (modifiers) for this item. */
    public void setOptions(ArrayList<CartItem> options)
    {
        this.options = options;
    }

    /** Returns True if this item has at least one option (modifier). */
    public boolean hasOptions()
    {
        // An empty options list counts as no options.
        return options != null && !options.isEmpty();
    }

    /**
     * Increases the quantity of this item if it matches an existing item by adding the quantities.
     * If this item is a gift card we change the amount instead of the quantity.
     * This is called when adding items to the cart.
     * 
     * @return True if the item was merged with an existing item, False otherwise.
     */
    public boolean mergeQuantity(CartItem item)
    {
        boolean bRet = true;
        // No merge when the codes differ or when this item has parents. A differing unit cost also
        // blocks the merge, except for gift cards.
        if (!item.internalCode.equals(internalCode) || parents != null ||
            (item.unitCost != unitCost && !this.isGiftCard()))
            bRet = false;
        else if (this.isGiftCard())
        {
            // Both items must carry gift card info here, since their card numbers are compared
            // directly. A matching card adds the other item's amount to the unit cost, and the
            // quantity stays unchanged.
            if (item.isGiftCard() && this.giftCardInfo.getCardNumber().equals(item.getGiftCardInfo().getCardNumber()))
                this.unitCost += item.unitCost;
            else
                bRet = false;
        }
        else if (this.hasCombo && !this.sameComboAs(item))
            bRet = false; // combo items with different options are not the same product
        else if (this.quantity + item.getQuantity() > 9999)
            bRet = false;
        else
            this.quantity += item.getQuantity();
        return bRet;
    }

    /**
     * Applies a discount to the amount of sale, either as a rate in hundredths
     * of a percent or as a flat amount.
     */
    public long applyDiscount(long discount, boolean percentAmount)
    {
        // Computed on the current amountOfSale and then subtracted from it. For example, 10000 at
        // a rate of 1000 gives a discount of 1000, leaving 9000.
        if (percentAmount)
            productDiscount = Math.round(amountOfSale * discount * 0.0001f);
        else
            productDiscount = discount;
        amountOfSale -= productDiscount;
        return productDiscount;
    }

    /** Gets a multi-line representation of the items in the combo. */
    public String describeCombo()
    {
        String desc = "";
        if (hasCombo)
        {
            for (CartItem citem : comboItems)
                desc += citem.getDisplayLine() + "\n";
        }
        return desc;
    }

    /**
     * Sets the discount type as follows:
     *   1 = Percent
     *   2 = Flat amount
     * Any other value means no discount.
     */
    public void setDiscountType(int value)
    {
        discountType = value;
    }

    /** Sets the real unit cost. */
    public void setRealUnitCost(long value)
    {
        realUnitCost = value;
    }

    /** Loads the list of possible choices or variations for this item from XML. */
    public void loadChoices(Context context, String xml)
    {
        // An empty string leaves the choices untouched. Otherwise the item becomes neither a
        // parent nor a variation.
        if (!xml.isEmpty())
        {
            choices = new ArrayList<CartItem>();
            hasChoices = true;
            parentItem = false;
            variation = false;
            int from = 0;
            String choicexml = PosUtils.substringBetween(xml, "<Choice>", "</Choice>");
            do
            {
                String str = PosUtils.substringBetween(choicexml.substring(from),
                    "<Product>", "</Product>");
                if (str.isEmpty())
                    break;
                // The offset moves past the extracted content plus the 19 characters of
                // "<Product>" and "</Product>". For example, 30 characters of content move it by
                // 49. The next search starts from there, and the loop ends when no further Product
                // element is found or the offset reaches the end.
                from += str.length() + 19; // length of "<Product></Product>"
                String id = PosUtils.substringBetween(str, "<Id>", "</Id>");
                String qtystr = PosUtils.substringBetween(str, "<Qty>", "</Qty>");
                int qty = PosUtils.parseIntOrZero(qtystr);
                // This local shadows the variation field; the field set above is unaffected.
                CartItem variation = AppConfig.getDataStore(context).getProductByCode(id);
                boolean selected = PosUtils.substringBetween(str, "<Selected>", "</Selected>").equals("1");
                // Codes not found in the data store are skipped. A missing or unparsable quantity
                // becomes 0. If several entries are flagged as selected, the last one wins.
                if (variation != null)
                {
                    variation.setQuantity(qty);
                    choices.add(variation);
                    if (selected)
                        selectedChoice = variation;
                }
            }
            while (from < choicexml.length());
        }
    }

    /** Gets the XML listing the choices of this item, or an empty string if there are none. */
    public String getChoicesXml()
    {
        String result;
        if (choices != null && !choices.isEmpty())
        {
            StringBuilder xml = new StringBuilder("<Choice>");
            for (CartItem choice : choices)
            {
                xml.append("<Product><Id>").append(choice.getInternalCode()).append("</Id>")
                    .append("<Qty>").append(choice.getQuantity()).append("</Qty>")
                    .append("<Selected>").append(choice.equals(selectedChoice) ? "1" : "0")
                    .append("</Selected></Product>");
            }
            result = xml.append("</Choice>").toString();
        }
        else
            result = "";
        return result;
    }

    /** Gets the XML listing the combo items of this item, or an empty string if there are none. */
    public String getComboXml()
    {
        String result;
        if (comboItems != null && !comboItems.isEmpty())
        {
            // AutoCreate is written ahead of the Combo element, and loadCombo reads both back from
            // the same string.
            StringBuilder xml = new StringBuilder("<AutoCreate>" + (autoCreate ? "1" : "0") + "</AutoCreate>");
            xml.append("<Combo>");
            for (CartItem citem : comboItems)
            {
                xml.append("<Product><Id>").append(citem.getInternalCode()).append("</Id>")
                    .append("<Qty>").append(citem.getQuantity()).append("</Qty></Product>");
            }
            result = xml.append("</Combo>").toString();
        }
        else
            result = "";
        return result;
    }

    /**
     * Returns True if this item has parents, or if any of its combo items
     * has choices, parents or options.
     */
    public boolean hasSelectableParts()
    {
        if (hasParent())
            return true;
        if (hasCombo)
        {
            for (CartItem citem : comboItems)
            {
                if (citem.hasChoices || citem.hasParent() || citem.hasOptions())
                    return true;
            }
        }
        return false;
    }

    /**
     * Gets the XML of the combo items, using the selected choice for items
     * that have choices or options.
     */
    public String getSelectedComboXml()
    {
        StringBuilder xml = new StringBuilder();
        if (hasCombo)
        {
            xml.append("<Combo>");
            for (CartItem citem : comboItems)
            {
                // An item with choices or options must have a selected choice here, since its
                // fields are read directly.
                if (citem.hasChoices || citem.hasOptions())
                    citem = citem.selectedChoice;
                xml.append("<Product>");
                xml.append("<Id>").append(citem.getInternalCode()).append("</Id>");
                xml.append("<Title>").append(citem.getTitle()).append("</Title>");
                xml.append("<Qty>").append(citem.getQuantity()).append("</Qty>");
                xml.append("</Product>");
            }
            xml.append("</Combo>");
        }
        return xml.toString();
    }

    /** Sets the taxes. */
    public void setTaxes(Taxes value)
    {
        taxes = value;
    }

    /** Sets the gift card info for this item. */
    public void setGiftCardInfo(GiftCardInfo value)
    {
        giftCardInfo = value;
    }

    /** Initializes the Internal Product Code for this item. */
    public void setInternalCode(String value)
    {
        internalCode = value;
    }

    /** Gets the Internal Product Code of this item. */
    public String getInternalCode()
    {
        return internalCode;
    }

    /** Sets whether the price of this item is manual. */
    public void setManualPrice(boolean value)
    {
        manualPrice = value;
    }

    /** Sets the quantity of this item. */
    public void setQuantity(int value)
    {
        quantity = value;
    }

    /** Sets the unit cost of an item. */
    public void setUnitCost(long value)
    {
        unitCost = value;
    }

    /** Loads the combo items and the AutoCreate flag from XML. */
    public void loadCombo(Context context, String xml)
    {
        if (!xml.isEmpty())
        {
            comboItems = new ArrayList<CartItem>();
            hasCombo = true;
            String aconfig = PosUtils.substringBetween(xml, "<AutoCreate>", "</AutoCreate>");
            // Only "1" turns auto-create on; a missing element turns it off.
            autoCreate = aconfig.equals("1");
            int from = 0;
            String combos = PosUtils.substringBetween(xml, "<Combo>", "</Combo>");
            do
            {
                String str = PosUtils.substringBetween(combos.substring(from),
                    "<Product>", "</Product>");
                if (str.isEmpty())
                    break;
                // Same stepping as in loadChoices: the content length plus 19 for the two Product
                // tags.
                from += str.length() + 19; // length of "<Product></Product>"
                String id = PosUtils.substringBetween(str, "<Id>", "</Id>");
                String sqty = PosUtils.substringBetween(str, "<Qty>", "</Qty>");
                int qty = PosUtils.parseIntOrZero(sqty);
                CartItem citem = AppConfig.getDataStore(context).getProductByCode(id);
                if (citem != null)
                {
                    citem.setQuantity(qty);
                    comboItems.add(citem);
                }
            }
            while (from < combos.length());
        }
    }

    /** Selects a variation or choice for this item. */
    public void setSelectedChoice(CartItem value)
    {
        selectedChoice = value;
    }

    /** Marks the item as a gift card. */
    public void setGiftCard(boolean value)
    {
        giftCard = value;
    }

    /** Sets the item title; an item titled "Gift Card" is marked as a gift card. */
    public void setTitle(String value)
    {
        title = value;
        if (value.equals("Gift Card"))
            giftCard = true;
    }

    /** Gets the item title. */
    public String getTitle()
    {
        return title;
    }

    /** Set the original quantity. */
    public void setOriginalQuantity(int value)
    {
        originalQuantity = value;
    }

    /**
     * Sets a discount applicable to this item.
     * When quantity is more than one, this is a discount on each item vs. the total extended amount.
     */
    public void setDiscountValue(long value)
    {
        discountValue = value;
    }

    /** Sets a Product Code for this merchandise. */
    public void setProductCode(String value)
    {
        productCode = value;
    }

    /** Sets a list of combo items. */
    public void setComboItems(ArrayList<CartItem> value)
    {
        // A non-null list sets hasCombo even when it is empty.
        hasCombo = (value != null);
        comboItems = value;
    }

    /** Setting TaxExempt tag for this line item. */
    public void setTaxExempt(boolean value)
    {
        taxExempt = value;
    }

    /** Gets the name for display purposes. */
    public String getDisplayName()
    {
        String dname;
        if (giftCardInfo == null)
        {
            dname = title;
            // A selected choice's name replaces the title, recursively.
            if (selectedChoice != null)
                dname = selectedChoice.getDisplayName(); // user's choice takes precedence
        }
        else
            dname = title + " " + giftCardInfo.maskedNumber();
        return dname;
    }

    /** Sets the discount applied to this product. */
    public void setProductDiscount(long value)
    {
        productDiscount = value;
    }

    /** Sets an extra information about the Product. */
    public void setExtraInfo(String value)
    {
        extraInfo = value;
    }

    /** Sets the list of choices for this item. */
    public void setChoices(ArrayList<CartItem> value)
    {
        // Clearing the choices leaves the parent and variation flags as they were.
        if (value == null)
            hasChoices = false;
        else
        {
            hasChoices = true;
            parentItem = false;
            variation = false;
        }
        choices = value;
    }

    /** Initializes a value which indicates the taxability of the Product. */
    public void setTaxable(boolean value)
    {
        taxable = value;
    }

    /** Gets a string to describe the line item, e.g. "(4) Nuggets". */
    public String getDisplayLine()
    {
        // The selected choice's quantity is shown instead of this item's own quantity.
        return "(" + (selectedChoice == null ? quantity : selectedChoice.getQuantity()) + ") " + getDisplayName();
    }

    /** Applies a custom discount to this item. */
    public long applyCustomDiscount(long rate)
    {
        customDiscountRate = rate;
        // Applied to whatever amountOfSale is at this point, so it compounds with an earlier
        // product discount. For example, 10000 reduced to 9000, then a rate of 500 gives 450,
        // leaving 8550.
        customDiscountAmount = Math.round(amountOfSale * rate * 0.0001f);
        amountOfSale -= customDiscountAmount;
        return customDiscountAmount;
    }

    /** Sets the category. */
    public void setCategory(String value)
    {
        category = value;
    }

    /** Initializes whether this item is a parent item. */
    public void setParentItem(boolean value)
    {
        parentItem = value;
    }

    /** Gets the product code. */
    public String getProductCode()
    {
        return productCode;
    }

    /** Sets the category ID. */
    public void setCategoryId(String value)
    {
        categoryId = value;
    }

    /** Excludes the item from tax. */
    public void setExcludeFromTax(boolean value)
    {
        excludeFromTax = value;
    }

    /** Indicates whether this is a manual price. */
    public boolean isManualPrice()
    {
        return manualPrice;
    }

    /** Sets a text describing this item. */
    public void setLabel(String value)
    {
        label = value;
    }

    /** Sets whether the combo is created automatically. */
    public void setAutoCreate(boolean value)
    {
        autoCreate = value;
    }

    /** Gets the extra information about a product. */
    public String getExtraInfo()
    {
        return extraInfo;
    }

    /** Initializes various information about this item. */
    public void setDescription(String value)
    {
        description = value;
    }

    /** Blocks the item from being discounted. */
    public void setDiscountBlocked(boolean value)
    {
        discountBlocked = value;
    }

    /** Gets a category name. */
    public String getCategory()
    {
        return category;
    }

    /** Initializes a few additional information about the product. */
    public void setReference(String value)
    {
        reference = value;
    }

    /**
     * Determines whether this product has been sold below cost (the real unit cost).
     * 
     * @param beforeDiscounts If True then the unit cost is compared
     *                        to the real unit cost. Otherwise the grand total is used
     *                        as opposed to the unit cost.
     */
    public boolean isSoldBelowCost(boolean beforeDiscounts)
    {
        // An item whose discounts are blocked is never considered sold below cost.
        boolean soldBelowCost = !discountBlocked &&
            (realUnitCost != 0 && (beforeDiscounts ? unitCost < realUnitCost : grandTotal < realUnitCost));
        return soldBelowCost;
    }

    /** Gets a category id. */
    public String getCategoryId()
    {
        return categoryId;
    }

    /** Initializes a text to attach to the Line Amount. */
    public void setNote(String value)
    {
        note = value;
    }

    /** Gets a text describing this item. */
    public String getLabel()
    {
        return label;
    }

    /**
     * Initializes the parent information for this item.
     * An empty id, "0" or the item's own internal code marks it as a parent item;
     * any other id marks it as a variation.
     */
    public void setParentId(String value)
    {
        parentId = value;
        // For example, with internal code "A1", the values "", "0" and "A1" make a parent, while
        // "B7" makes a variation.
        if (parentId.trim().isEmpty() || parentId.equals("0") || parentId.equals(internalCode))
        {
            variation = false;
            parentItem = true;
        }
        else
        {
            variation = true;
            parentItem = false;
        }
    }

    /** Gets various information about this item. */
    public String getDescription()
    {
        return description;
    }

    /** Initializes additional information about this cart item. */
    public void setRemark(String value)
    {
        remark = value;
    }

    /** Gets additional information about the product. */
    public String getReference()
    {
        return reference;
    }

    /**
     * Setting the proper attributes in the product.
     * If the product contains attributes, this XML might look like:
     *   <Attributes><Attribute><Name>Color</Name><Value>Black</Value></Attribute>
     *   <Attribute><Name>Size</Name><Value>32</Value></Attribute></Attributes>
     */
    public void setAttributesXml(String value)
    {
        // The text is stored before parsing, so the cached XML and the parsed list can disagree
        // when the parse fails.
        attributesXml = value;
        parseAttributesXml();
    }

    /** Gets a text to attach to the Line Amount. */
    public String getNote()
    {
        return note;
    }

    /**
     * Initializes parent or child property for the product.
     * 
     * @param value A non-empty string that does not contain the letter 'p' marks the item
     *              as a child (variation); anything else marks it as a parent item.
     */
    public void setParentChild(String value)
    {
        // The test is case-sensitive, so any non-empty value without a lowercase 'p', such as "c"
        // or "P", marks a child.
        if (!value.isEmpty() && !value.contains("p"))
        {
            parentItem = false;
            parentLocked = false;
            variation = true;
        }
        else // parent item
        {
            parentItem = true;
            parentLocked = false;
            variation = false;
        }
    }

    /** Gets the real unit cost. */
    public long getRealUnitCost()
    {
        return realUnitCost;
    }

    /**
     * Initializes this item from its line item XML when loading a transaction,
     * including the combo items listed in the ComboXML element.
     */
    public void fromXml(String xml)
    {
        String otxt = PosUtils.substringBetween(xml, "<InternalProductCode>", "</InternalProductCode>").trim();
        if (otxt.length() > 0)
            internalCode = otxt;
        otxt = PosUtils.substringBetween(xml, "<Title>", "</Title>").trim();
        if (otxt.length() > 0)
            title = otxt;
        otxt = PosUtils.substringBetween(xml, "<ProductCode>", "</ProductCode>").trim();
        if (otxt.length() > 0)
            productCode = otxt;
        otxt = PosUtils.substringBetween(xml, "<CategoryId>", "</CategoryId>").trim();
        if (otxt.length() > 0)
            categoryId = otxt;
        otxt = PosUtils.substringBetween(xml, "<Category>", "</Category>").trim();
        if (otxt.length() > 0)
            category = otxt;
        otxt = PosUtils.substringBetween(xml, "<GiftCardData>", "</GiftCardData>").trim();
        // Assigned unconditionally, so any earlier gift card info is replaced.
        giftCardInfo = GiftCardInfo.fromXml(otxt);
        otxt = PosUtils.substringBetween(xml, "<Quantity>", "</Quantity>").trim();
        if (otxt.length() > 0)
            quantity = PosUtils.parseIntOrZero(otxt);
        otxt = PosUtils.substringBetween(xml, "<UnitCost>", "</UnitCost>").trim();
        if (otxt.length() > 0)
            unitCost = PosUtils.parseAmountToCents(otxt);
        otxt = PosUtils.substringBetween(xml, "<RealUnitCost>", "</RealUnitCost>").trim();
        if (otxt.length() > 0)
            realUnitCost = PosUtils.parseAmountToCents(otxt);
        otxt = PosUtils.substringBetween(xml, "<PDiscountName>", "</PDiscountName>").trim();
        if (otxt.length() > 0)
            discountName = otxt;
        otxt = PosUtils.substringBetween(xml, "<PDiscountRate>", "</PDiscountRate>").trim();
        // The rate is stored in hundredths of a percent, for example "12.5" becomes 1250, matching
        // the scale used by calculateDiscount.
        if (otxt.length() > 0 && PosUtils.parseFloatToCents(otxt) > 0)
        {
            discountType = 1;
            discountValue = PosUtils.parseFloatToCents(otxt);
        }
        // Read after the rate, so when both elements are present with positive values the flat
        // amount wins.
        otxt = PosUtils.substringBetween(xml, "<PDiscountAmount>", "</PDiscountAmount>").trim();
        if (otxt.length() > 0 && PosUtils.parseAmountToCents(otxt) > 0)
        {
            discountType = 2;
            discountValue = PosUtils.parseAmountToCents(otxt);
        }
        otxt = PosUtils.substringBetween(xml, "<Taxable>", "</Taxable>").trim();
        if (otxt.length() > 0)
            taxable = otxt.equals("1");
        otxt = PosUtils.substringBetween(xml, "<LH>", "</LH>").trim();
        if (otxt.length() > 0)
            remark = otxt;
        otxt = PosUtils.substringBetween(xml, "<LO>", "</LO>").trim();
        if (otxt.length() > 0)
            note = otxt;
        // Taxes are always replaced here, even when the XML has no Taxes element. They are parsed
        // with the quantity read earlier in this method, so the Quantity lookup must stay above
        // this point.
        taxes = new Taxes();
        otxt = PosUtils.substringBetween(xml, "<Taxes>", "</Taxes>").trim();
        if (otxt.length() > 0)
        {
            taxes.parseXml(quantity, otxt);
        }
        otxt = PosUtils.substringBetween(xml, "<Variation>", "</Variation>").trim();
        if (otxt.length() > 0)
            variation = otxt.equals("1");
        otxt = PosUtils.substringBetween(xml, "<ParentChild>", "</ParentChild>").trim();
        // Case-insensitive here, unlike setParentChild.
        if (otxt.length() > 0)
            parentItem = otxt.equalsIgnoreCase("p");
        otxt = PosUtils.substringBetween(xml, "<ParentId>", "</ParentId>").trim();
        if (otxt.length() > 0)
            parentId = otxt;
        String comboxml = PosUtils.substringBetween(xml, "<ComboXML>", "</ComboXML");
        if (comboxml.length() > 0)
        {
            // Each combo product is read with fromXml, so it gets only the fields its Product
            // element carries.
            setComboItems(new ArrayList<CartItem>());
            int from = 0;
            do
            {
                String str = PosUtils.substringBetween(comboxml.substring(from),
                    "<Product>", "</Product>");
                if (str.isEmpty())
                    break;
                // Same stepping as in loadChoices: the content length plus 19 for the two Product
                // tags.
                from += str.length() + 19; // length of <Product></Product>
                CartItem citem = new CartItem();
                citem.fromXml(str);
                comboItems.add(citem);
            }
            while (from < comboxml.length());
        }
    }

    /** Sets the raw XML for this item. */
    public void setRawXml(String value)
    {
        rawXml = value;
    }

    /** Determines whether this item is a gift card. */
    public boolean isGiftCard()
    {
        return giftCard;
    }

    /**
     * Parses the contents of the Combo tag and sets or replaces the combo items.
     * If the combo contains choices, they are not parsed.
     */
    public void parseCombo(String comboxml)
    {
        // Only the code, quantity and title are filled in; no product lookup is made. A title of
        // "Gift Card" marks that entry as a gift card through setTitle.
        if (!comboxml.isEmpty())
        {
            setComboItems(new ArrayList<CartItem>());
            int from = 0;
            String combos = PosUtils.substringBetween(comboxml, "<Combo>", "</Combo>");
            do
            {
                String str = PosUtils.substringBetween(combos.substring(from),
                    "<Product>", "</Product>");
                if (str.isEmpty())
                    break;
                // Same stepping as in loadChoices: the content length plus 19 for the two Product
                // tags.
                from += str.length() + 19; // length of <Product></Product>
                CartItem citem = new CartItem();
                citem.setInternalCode(PosUtils.substringBetween(str, "<Id>", "</Id>"));
                citem.setQuantity(PosUtils.parseIntOrZero(PosUtils.substringBetween(str, "<Qty>", "</Qty>")));
                citem.setTitle(PosUtils.substringBetween(str, "<Title>", "</Title>"));
                comboItems.add(citem);
            }
            while (from < combos.length());
        }
    }

    /** Indicates whether the product is tax exempt. */
    public boolean isTaxExempt()
    {
        return taxExempt;
    }

    /** Gets the unit cost of this item. */
    public long getUnitCost()
    {
        return unitCost;
    }

    /** Determines whether this item is taxable. */
    public boolean isTaxable()
    {
        return taxable;
    }

    /** Gets tax information. */
    public Taxes getTaxes()
    {
        return taxes;
    }

    /** Gets the discount value that is to be applied to this item. */
    public long getDiscountValue()
    {
        return discountValue;
    }

    /**
     * Gets the discount type as follows:
     *   1 = Percent
     *   2 = Flat amount
     * Any other value means no discount.
     */
    public int getDiscountType()
    {
        return discountType;
    }

    /** Determines whether this item is a parent item. */
    public boolean isParentItem()
    {
        return parentItem;
    }

    /** Determines whether this item is a variation. */
    public boolean isVariation()
    {
        return variation;
    }

    /** Gets the parent ID. */
    public String getParentId()
    {
        return parentId;
    }

    /** Gets the parent items of this item when it is added to the cart. */
    public ArrayList<CartItem> getParents()
    {
        return parents;
    }

    /** Comparator to sort items by title, a.k.a. name. */
    public static class TitleComparator implements Comparator
    {
        /**
         * The comparison is case-sensitive.
         */
        public int compareTitles(CartItem c1, CartItem c2)
        {
            return c1.getTitle().compareTo(c2.getTitle());
        }

        @Override
        public int compare(Object o1, Object o2)
        {
            // Both arguments must be CartItem instances; anything else fails the cast.
            return compareTitles((CartItem)o1, (CartItem)o2);
        }
    }

    // Names Order and DatabaseAdapter call these by.

    /** Starts the sale amount again from the extended amount, with this promotion share. */
    public void setPromotionDiscount(long value)
    {
        calculateExtended();
        productDiscount = value;
    }

    public void setSelectedChoice(ArrayList<CartItem> value)
    {
        setChoices(value);
    }

    public boolean hasComboItems()
    {
        return comboItems != null && !comboItems.isEmpty();
    }

    /** The variable-price flag (isVariableAmount in the product sync) is kept as taxExempt. */
    public boolean isPriceEditable()
    {
        return isTaxExempt();
    }

    public boolean isVariablePriced()
    {
        return isTaxExempt();
    }
}
