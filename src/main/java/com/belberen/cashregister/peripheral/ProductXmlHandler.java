/*
 * Builds a list of CartItem objects from a product XML feed, acting as a SAX callback handler.
 * startElement adds a new CartItem at each "item" element. For a known field tag it raises that
 * field's flag and empties its text buffer. characters appends text to the buffer of the first
 * raised flag. endElement lowers the flag and writes the buffered text to one of these targets:
 * the newest item, the current Taxes or TaxLine, the current attribute pair, or the current combo
 * or choice product. Field elements must therefore follow the item they belong to, and getItems
 * returns the result after the parse.
 */
package com.belberen.cashregister.peripheral;

import com.belberen.utils.CartItem;
import com.belberen.utils.PosUtils;
import com.belberen.utils.TaxLine;
import com.belberen.utils.Taxes;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parse state lives in fields between callbacks, so one instance serves one parse at a time.
 * startDocument empties the same items list, so a second parse with this handler also empties any
 * list already returned by getItems.
 */
public class ProductXmlHandler extends DefaultHandler
{
	//Parsed products
	private ArrayList<CartItem> items;
	
	// booleans to determine how long we should keep collecting element info
	private boolean inTitle;
	private boolean inDescription;
	private boolean inImageUrl;
	private boolean inCode;
	private boolean inUnitOfMeasures;
	private boolean inPrice;
	private boolean inDiscount;
	private boolean inDiscountType;
	private boolean inTaxable;
	private boolean inQuantity;
	private boolean inTagCommodityCode;
	private boolean inCategory;
	private boolean inCategoryId;
	private boolean inIsStockable;
	private boolean inIsVariableAmount;
	private boolean inInternalCode;
	private boolean inParentChild;
	private boolean inParentInternalCode;
	private boolean inTaxTitle;
	private boolean inTaxType;
	private boolean inSubtitle;
	private boolean inTaxRate;
	private boolean inTaxType2;
	private boolean inPriceDependant;
	private boolean inThresholdAmount;
	private boolean inApplyAboveThreshold;
	private boolean inUnitCost;
	private boolean inAutoCreate;
	private boolean inDefaultSelection;
	private boolean inId;
	private boolean inProductQuantity;
	
	// strings to collect products
	private String imageUrlText;
	/**
	 * Each buffer is reset to "" when its element opens and grows with += in characters. A SAX
	 * parser may deliver one element's text in several chunks, so a plain assignment would keep
	 * only the last chunk.
	 */
	private String titleText;
	private String descriptionText;
	private String codeText;
	private String unitOfMeasuresText;
	private String priceText;
	private String discountText;
	private String discountTypeText;
	private String taxableText;
	private String unitCostText;
	private String quantityText;
	private String tagCommodityCodeText;
	private String categoryText;
	private String categoryIdText;
	private String isStockableText;
	private String isVariableAmountText;
	private String internalCodeText;
	private String parentChildText;
	private String parentInternalCodeText;
	
	//current xml element names (switch)
	private final String titleTag;
	private final String descriptionTag;
	private final String imageUrlTag;
	private final String codeTag;
	private final String unitOfMeasuresTag;
	private final String priceTag;
	private final String discountTag;
	private final String discountTypeTag;
	private final String taxableTag;
	private final String quantityTag;
	private final String tagCommodityCodeTag;
	private final String categoryTag;
	private final String categoryIdTag;
	private final String isStockableTag;
	private final String isVariableAmountTag;
	private final String internalCodeTag;
	private final String taxesTag;
	private final String taxTitleTag;
	private final String taxTypeTag;
	private final String taxTag;
	private final String subtitleTag;
	private final String taxRateTag;
	private final String taxType2Tag;
	private final String priceDependantTag;
	private final String thresholdAmountTag;
	private final String applyAboveThresholdTag;
	private final String parentChildTag;
	private final String parentInternalCodeTag;
	private final String attributesTag;
	private final String unitCostTag;
	private final String comboTag;
	private final String autoCreateTag;
	private final String choiceTag;
	private final String defaultSelectionTag;
	private final String productTag;
	private final String idTag;
	private final String productQuantityTag;
	
	private String autoCreateText;
	private String defaultSelectionText;
	private String idText;
	private String productQuantityText;
	
	//Taxes
	private TaxLine currentTax;
	/**
	 * currentTaxes and currentTax start as fresh objects here and are replaced with new ones at
	 * each Taxes or Tax opening tag. Each Taxes block therefore fills its own objects rather than
	 * those of the previous item.
	 */
	private Taxes currentTaxes;
	private String taxTitleText;
	private String taxTypeText;
	private String subtitleText;
	private String taxRateText;
	private String taxType2Text;
	private String priceDependantText;
	private String thresholdAmountText;
	private String applyAboveThresholdText;
	
	//attributes
	private String[] attributePair;
	private final String attributeTag;
	private final String nameTag;
	private final String valueTag;
	private boolean inName;
	private boolean inValue;
	private String nameText;
	private String valueText;
	
	//combo
	private CartItem currentProduct;

	/**
	 * Fixes the tag names, which are compared case-sensitively with each element's local name. It
	 * also starts with empty buffers and no items. nameText, valueText, attributePair and
	 * currentProduct stay null until their elements open.
	 */
	public ProductXmlHandler()
	{
		titleTag = "title";
		descriptionTag = "description";
		imageUrlTag = "imageURL";
		codeTag = "code";
		unitOfMeasuresTag = "unitOfMeasures";
		priceTag = "price";
		discountTag = "discount";
		discountTypeTag = "discountType";
		taxableTag = "taxable";
		quantityTag = "quantity";
		tagCommodityCodeTag = "tagCommodityCode";
		categoryTag = "category";
		categoryIdTag = "categoryId";
		isStockableTag = "isStockable";
		isVariableAmountTag = "isVariableAmount";
		internalCodeTag = "internalCode";
		taxesTag = "Taxes";
		taxTitleTag = "TaxTitle";
		taxTypeTag = "TaxType";
		taxTag = "Tax";
		subtitleTag = "Subtitle";
		taxRateTag = "TaxRate";
		taxType2Tag = "TaxType2";
		priceDependantTag = "PriceDependant";
		thresholdAmountTag = "ThresholdAmount";
		applyAboveThresholdTag = "ApplyAboveThreshold";
		parentChildTag  = "ParentChild";
		// Matched exactly as spelled, with a lowercase "internalcode"; "ParentInternalCode" would
		// not match.
		parentInternalCodeTag = "Parentinternalcode";
		attributesTag = "Attributes";
		unitCostTag = "UnitCost";
		comboTag = "Combo";
		autoCreateTag = "AutoCreate";
		choiceTag = "Choice";
		defaultSelectionTag = "DefaultSelection";
		productTag = "Product";
		idTag = "Id";
		// The capital Q keeps a combo or choice product's quantity apart from the item-level
		// "quantity" tag, since equals is case-sensitive. The two are buffered and stored
		// separately.
		productQuantityTag = "Quantity";
		
		items = new ArrayList<CartItem>();
		
		inTitle = false;
		inDescription = false;
		inImageUrl = false;
		inCode = false;
		inUnitOfMeasures = false;
		inPrice = false;
		inDiscount = false;
		inDiscountType = false;
		inTaxable = false;
		inQuantity = false;
		inTagCommodityCode = false;
		inCategory = false;
		inCategoryId = false;
		inIsStockable = false;
		inIsVariableAmount = false;
		inInternalCode = false;
		inParentChild = false;
		inParentInternalCode = false;
		
		inTaxTitle = false;
		inTaxType = false;
		inSubtitle = false;
		inTaxRate = false;
		inTaxType2 = false;
		inPriceDependant = false;
		inThresholdAmount = false;
		inApplyAboveThreshold = false;
		inUnitCost = false;
		
		inAutoCreate = false;
		inDefaultSelection = false;
		inId = false;
		inProductQuantity = false;
		
		imageUrlText = "";
		titleText = "";
		descriptionText = "";
		codeText = "";
		unitOfMeasuresText = "";
		priceText = "";
		discountText = "";
		discountTypeText = "";
		taxableText = "";
		unitCostText = "";
		quantityText = "";
		tagCommodityCodeText = "";
		categoryText = "";
		categoryIdText = "";
		isStockableText = "";
		isVariableAmountText = "";
		internalCodeText = "";
		parentChildText = "";
		parentInternalCodeText = "";
		
		taxTitleText = "";
		taxTypeText = "";
		subtitleText = "";
		taxRateText = "";
		taxType2Text = "";
		priceDependantText = "";
		thresholdAmountText = "";
		applyAboveThresholdText = "";
		
		currentTax = new TaxLine();
		currentTaxes = new Taxes();
		
		autoCreateText = "";
		defaultSelectionText = "";
		idText = "";
		productQuantityText = "";
		
		attributeTag = "Attribute";
		nameTag = "Name";
		valueTag = "Value";
		inName = false;
		inValue = false;
	}

	/**
	 * Returns the handler's own list rather than a new one, so the caller sees the parsed items
	 * after the parse ends. The next startDocument empties it.
	 */
	public ArrayList<CartItem> getItems()
	{
		return items;
	}
	
	/**
	 * Only the first raised flag in this chain receives the text. Text outside any recognised
	 * field, such as whitespace between tags, is dropped because no flag is up then.
	 */
	@Override
	public void characters(char[] ch, int start, int length)
	{
		if(inTitle)
		{
			titleText += new String(ch, start, length);
		}
		else if(inDescription)
		{
			descriptionText += new String(ch, start, length);
		}
		else if(inImageUrl)
		{
			imageUrlText += new String(ch, start, length);
		}
		else if(inCode)
		{
			codeText += new String(ch, start, length);
		}
		else if(inUnitOfMeasures)
		{
			unitOfMeasuresText += new String(ch, start, length);
		}
		else if(inPrice)
		{
			priceText += new String(ch, start, length);
		}
		else if(inDiscount)
		{
			discountText += new String(ch, start, length);
		}
		else if(inDiscountType)
		{
			discountTypeText += new String(ch, start, length);
		}
		else if(inTaxable)
		{
			taxableText += new String(ch, start, length);
		}
		else if(inQuantity)
		{
			quantityText += new String(ch, start, length);
		}
		else if(inTagCommodityCode)
		{
			tagCommodityCodeText += new String(ch, start, length);
		}
		else if(inCategory)
		{
			categoryText += new String(ch, start, length);
		}
		else if(inCategoryId)
		{
			categoryIdText += new String(ch, start, length);
		}
		else if(inIsStockable)
		{
			isStockableText += new String(ch, start, length);
		}
		else if(inIsVariableAmount)
		{
			isVariableAmountText += new String(ch, start, length);
		}
		else if(inInternalCode)
		{
			internalCodeText += new String(ch, start, length);
		}
		else if(inTaxTitle)
		{
			taxTitleText += new String(ch, start, length);
		}
		else if(inTaxType)
		{
			taxTypeText += new String(ch, start, length);
		}
		else if(inSubtitle)
		{
			subtitleText += new String(ch, start, length);
		}
		else if(inTaxRate)
		{
			taxRateText += new String(ch, start, length);
		}
		else if(inTaxType2)
		{
			taxType2Text += new String(ch, start, length);
		}
		else if(inPriceDependant)
		{
			priceDependantText += new String(ch, start, length);
		}
		else if(inThresholdAmount)
		{
			thresholdAmountText += new String(ch, start, length);
		}
		else if(inApplyAboveThreshold)
		{
			applyAboveThresholdText += new String(ch, start, length);
		}
		else if(inParentChild)
		{
			parentChildText += new String(ch, start, length);
		}
		else if(inParentInternalCode)
		{
			parentInternalCodeText += new String(ch, start, length);
		}
		else if(inName)
		{
			nameText += new String(ch, start, length);
		}
		else if(inValue)
		{
			valueText += new String(ch, start, length);
		}
		else if(inUnitCost)
		{
			unitCostText += new String(ch, start, length);
		}		
		else if(inId)
		{
			idText += new String(ch, start, length);
		}
		else if(inProductQuantity)
		{
			productQuantityText += new String(ch, start, length);
		}
		else if(inAutoCreate)
		{
			autoCreateText += new String(ch, start, length);
		}
		else if(inDefaultSelection)
		{
			defaultSelectionText += new String(ch, start, length);
		}	
	}
	
	/**
	 * Called before any element of a parse. It lowers the item field flags listed here and clears
	 * items, so a reused handler does not append to the previous result.
	 */
	@Override
	public void startDocument()
	{
		this.inTitle = false;
		this.inDescription = false;
		this.inImageUrl = false;
		this.inCode = false;
		this.inUnitOfMeasures = false;
		this.inPrice = false;
		this.inDiscount = false;
		this.inDiscountType = false;
		this.inTaxable = false;
		this.inQuantity = false;
		this.inTagCommodityCode = false;
		this.inCategory = false;
		this.inCategoryId = false;
		this.inIsStockable = false;
		this.inIsVariableAmount = false;
		this.inInternalCode = false;
		this.inParentChild = false;
		this.inParentInternalCode = false;
		
		items.clear();
	}

	/**
	 * Each branch lowers its flag and stores the buffered text. Item fields go to
	 * items.get(items.size() - 1), so a field element closing before any item element has opened
	 * makes get(-1) throw IndexOutOfBoundsException.
	 */
	@Override
	public void endElement(String uriString, String localName, String qName)
	{
		if(localName.equals(titleTag))
		{
			inTitle = false;
			items.get(items.size() -1).setTitle(titleText);
		}
		else if(localName.equals(descriptionTag))
		{
			inDescription = false;
			items.get(items.size() -1).setLabel(descriptionText);
		}
		else if(localName.equals(imageUrlTag))
		{
			inImageUrl = false;
			// imageURL text is stored through setDescription, while description text went to
			// setLabel above. Callers reading these getters get them in that arrangement.
			items.get(items.size() -1).setDescription(imageUrlText);
		}		
		else if(localName.equals(codeTag))
		{
			inCode = false;
			items.get(items.size() -1).setProductCode(codeText);
		}
		else if(localName.equals(unitOfMeasuresTag))
		{
			inUnitOfMeasures = false;
			// Unit-of-measures text is kept verbatim through setRemark, with no parsing.
			items.get(items.size() -1).setRemark(unitOfMeasuresText);
		}
		else if(localName.equals(priceTag))
		{
			inPrice = false;
			// The price text goes through PosUtils.parseAmountToCents before setUnitCost. The
			// separate UnitCost element goes to setRealUnitCost further down.
			items.get(items.size() -1).setUnitCost(PosUtils.parseAmountToCents(priceText));
		}
		else if(localName.equals(discountTag))
		{
			inDiscount = false;
			items.get(items.size() -1).setDiscountValue(PosUtils.parseAmountToCents(discountText));
		}
		else if(localName.equals(discountTypeTag))
		{
			inDiscountType = false;
			items.get(items.size() -1).setDiscountType(PosUtils.parseIntOrZero(discountTypeText));
		}
		else if(localName.equals(taxableTag))
		{
			inTaxable = false;
			// Only the exact text "1" gives true. "true", "0", an empty element or "1" padded with
			// whitespace all give false. The same test is used for the other 0/1 fields below.
			items.get(items.size() -1).setTaxable((taxableText.equals("1")) ? true : false);
		}
		else if(localName.equals(quantityTag))
		{
			inQuantity = false;
			// The item-level quantity is stored as raw text in extra info, not as a number.
			items.get(items.size() -1).setExtraInfo(quantityText);
		}
		else if(localName.equals(tagCommodityCodeTag))
		{
			inTagCommodityCode = false;
			items.get(items.size() -1).setNote(tagCommodityCodeText);
		}
		else if(localName.equals(categoryTag))
		{
			inCategory = false;
			items.get(items.size() -1).setCategory(categoryText);
		}
		else if(localName.equals(categoryIdTag))
		{
			inCategoryId = false;
			items.get(items.size() -1).setCategoryId(categoryIdText);
		}
		else if(localName.equals(isStockableTag))
		{
			inIsStockable = false;
			// The isStockable value is stored through setManualPrice.
			items.get(items.size() -1).setManualPrice((isStockableText.equals("1")) ? true : false);
		}
		else if(localName.equals(isVariableAmountTag))
		{
			inIsVariableAmount = false;
			// The isVariableAmount value is stored through setTaxExempt.
			items.get(items.size() -1).setTaxExempt((isVariableAmountText.equals("1")) ? true : false);
		}
		else if(localName.equals(internalCodeTag))
		{
			inInternalCode = false;
			items.get(items.size() -1).setInternalCode(internalCodeText);
		}
		else if(localName.equals(taxesTag))
		{
			// Attaches the Taxes object that has collected TaxTitle, TaxType and every Tax line
			// since the Taxes opening tag.
			items.get(items.size() -1).setTaxes(currentTaxes);
		}
		else if(localName.equals(taxTitleTag))
		{
			inTaxTitle = false;
			currentTaxes.setTitle(taxTitleText);
		}
		else if(localName.equals(taxTypeTag))
		{
			inTaxType = false;
			currentTaxes.setType(taxTypeText);
		}
		else if(localName.equals(taxTag))
		{
			// Appends the TaxLine filled by Subtitle, TaxRate, TaxType2, PriceDependant,
			// ThresholdAmount and ApplyAboveThreshold since the Tax opening tag.
			currentTaxes.addDetail(currentTax);
		}
		else if(localName.equals(subtitleTag))
		{
			inSubtitle = false;
			currentTax.setTitle(subtitleText);
		}
		else if(localName.equals(taxRateTag))
		{
			inTaxRate = false;
			currentTax.setRate(PosUtils.parseAmountToCents(taxRateText));
		}
		else if(localName.equals(taxType2Tag))
		{
			inTaxType2 = false;
			currentTax.setTaxType(PosUtils.parseIntOrZero(taxType2Text));
		}
		else if(localName.equals(priceDependantTag))
		{
			inPriceDependant = false;
			currentTax.setPriceDependant((priceDependantText.equals("1")) ? true : false);
		}
		else if(localName.equals(thresholdAmountTag))
		{
			inThresholdAmount = false;
			currentTax.setThreshold(PosUtils.parseAmountToCents(thresholdAmountText));
		}
		else if(localName.equals(applyAboveThresholdTag))
		{
			inApplyAboveThreshold = false;
			currentTax.setApplyAboveThreshold((applyAboveThresholdText.equals("1")) ? true : false);
		}
		else if(localName.equals(parentChildTag))
		{
			inParentChild = false;
			items.get(items.size() -1).setParentChild(parentChildText);
		}
		else if(localName.equals(parentInternalCodeTag))
		{
			inParentInternalCode = false;
			items.get(items.size() -1).setParentId(parentInternalCodeText);
		}
		else if(localName.equals(nameTag))
		{
			inName = false;
			// The pair array was already added to the item's attribute list when Attribute opened.
			// Filling slot 0 here updates that same entry without another add.
			attributePair[0] = nameText;
		}
		else if(localName.equals(valueTag))
		{
			inValue = false;
			attributePair[1] = valueText;
		}
		else if(localName.equals(unitCostTag))
		{
			inUnitCost = false;
			items.get(items.size() -1).setRealUnitCost(PosUtils.parseAmountToCents(unitCostText));
		}
		else if(localName.equals(idTag))
		{
			// Resolves the referenced product by comparing Id with the internalCode of items
			// parsed so far and taking the first match. A product defined later in the document
			// cannot be found. With no match, currentProduct stays null from the Product opening
			// tag. A new CartItem is built from the match, so the entry in items is not changed
			// here.
			inId = false;
			for(CartItem item : items)
			{
				if(item.getInternalCode().equals(idText))
				{
					currentProduct = new CartItem(item);
					break;
				}
			}
		}
		else if(localName.equals(productQuantityTag))
		{
			inProductQuantity = false;
			// Skipped when Id matched nothing. Otherwise the product goes to the newest item's
			// combo list if hasCombo reports one, else to its choices. Those lists are created
			// when Combo or Choice opens.
			if(currentProduct != null)
			{
				currentProduct.setQuantity(PosUtils.parseIntOrZero(productQuantityText));
				if(items.get(items.size() -1).hasCombo())
				{
					items.get(items.size() -1).getComboItems().add(currentProduct);
				}
				else if(items.get(items.size() -1).hasChoices())
				{
					items.get(items.size() -1).getChoices().add(currentProduct);				
				}
			}
		}
		else if(localName.equals(autoCreateTag))
		{
			inAutoCreate = false;
			items.get(items.size() -1).setAutoCreate((autoCreateText.equals("1")) ? true : false);
		}
		else if(localName.equals(defaultSelectionTag))
		{
			inDefaultSelection = false;
			// Only the text "1" marks the current product as the selected choice. Id must close
			// before DefaultSelection inside a Product; otherwise currentProduct is still null.
			if(defaultSelectionText.equals("1"))
			{
				items.get(items.size() -1).setSelectedChoice(currentProduct);		
			}
		}
	}
	
	/**
	 * Each field element raises its flag and empties its buffer, so text from an earlier element
	 * of the same name cannot leak in. Container elements instead create the objects that later
	 * closing tags fill.
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qName, Attributes attributes)
	{
		
		// Matching uses localName, which SAX can leave empty when namespace processing is off;
		// then none of these branches match.
		if(localName.equals("item"))
		{
			// Every field element from here on writes to this item until the next "item" element
			// opens.
			items.add(new CartItem());
		}
		else if(localName.equals(titleTag))
		{
			inTitle = true;
			titleText = "";
		}
		else if(localName.equals(descriptionTag))
		{
			inDescription = true;
			descriptionText = "";
		}
		else if(localName.equals(imageUrlTag))
		{
			inImageUrl = true;
			imageUrlText = "";
		}
		else if(localName.equals(codeTag))
		{
			inCode = true;
			codeText = "";
		}
		else if(localName.equals(unitOfMeasuresTag))
		{
			inUnitOfMeasures = true;
			unitOfMeasuresText = "";
		}
		else if(localName.equals(priceTag))
		{
			inPrice = true;
			priceText = "";
		}
		else if(localName.equals(discountTag))
		{
			inDiscount = true;
			discountText = "";
		}
		else if(localName.equals(discountTypeTag))
		{
			inDiscountType = true;
			discountTypeText = "";
		}
		else if(localName.equals(taxableTag))
		{
			inTaxable = true;
			taxableText = "";
		}
		else if(localName.equals(quantityTag))
		{
			inQuantity = true;
			quantityText = "";
		}
		else if(localName.equals(tagCommodityCodeTag))
		{
			inTagCommodityCode = true;
			tagCommodityCodeText = "";
		}
		else if(localName.equals(categoryTag))
		{
			inCategory = true;
			categoryText = "";
		}
		else if(localName.equals(categoryIdTag))
		{
			inCategoryId = true;
			categoryIdText = "";
		}
		else if(localName.equals(isStockableTag))
		{
			inIsStockable = true;
			isStockableText = "";
		}
		else if(localName.equals(isVariableAmountTag))
		{
			inIsVariableAmount = true;
			isVariableAmountText = "";
		}
		else if(localName.equals(internalCodeTag))
		{
			inInternalCode = true;
			internalCodeText = "";
		}
		else if(localName.equals(taxesTag))
		{
			// A new Taxes per block keeps this item's tax details out of the object given to the
			// previous item.
			currentTaxes = new Taxes();
		}
		else if(localName.equals(taxTitleTag))
		{
			inTaxTitle = true;
			taxTitleText = "";
		}
		else if(localName.equals(taxTypeTag))
		{
			inTaxType = true;
			taxTypeText = "";
		}
		else if(localName.equals(taxTag))
		{
			currentTax = new TaxLine();
		}
		else if(localName.equals(subtitleTag))
		{
			inSubtitle = true;
			subtitleText = "";
		}
		else if(localName.equals(taxRateTag))
		{
			inTaxRate = true;
			taxRateText = "";
		}
		else if(localName.equals(taxType2Tag))
		{
			inTaxType2 = true;
			taxType2Text = "";
		}
		else if(localName.equals(priceDependantTag))
		{
			inPriceDependant = true;
			priceDependantText = "";
		}
		else if(localName.equals(thresholdAmountTag))
		{
			inThresholdAmount = true;
			thresholdAmountText = "";
		}
		else if(localName.equals(applyAboveThresholdTag))
		{
			inApplyAboveThreshold = true;
			applyAboveThresholdText = "";
		}
		else if(localName.equals(parentChildTag))
		{
			inParentChild = true;
			parentChildText = "";
		}
		else if(localName.equals(parentInternalCodeTag))
		{
			inParentInternalCode = true;
			parentInternalCodeText = "";
		}
		else if(localName.equals(attributesTag))
		{
			items.get(items.size() -1).setAttributes(new ArrayList<String[]>());
		}
		else if(localName.equals(attributeTag))
		{
			// The pair is added before its Name and Value are read, and both slots stay null until
			// those elements close. An Attribute lacking Name or Value therefore leaves a null
			// slot in the list.
			attributePair = new String[2];
			items.get(items.size() -1).getAttributes().add(attributePair);
		}
		else if(localName.equals(nameTag))
		{
			inName = true;
			nameText = "";
		}
		else if(localName.equals(valueTag))
		{
			inValue = true;
			valueText = "";
		}
		else if(localName.equals(unitCostTag))
		{
			inUnitCost = true;
			unitCostText = "";
		}
		else if(localName.equals(comboTag))
		{
			// Creates the list that Product entries fill at their Quantity closing tag while this
			// item has combo items.
			items.get(items.size() -1).setComboItems(new ArrayList<CartItem>());
		}
		else if(localName.equals(productTag))
		{
			// Clears the previous product so a Product whose Id matches nothing is not stored with
			// the last one's data.
			currentProduct = null;
		}
		else if(localName.equals(idTag))
		{
			idText = "";
			inId = true;
		}
		else if(localName.equals(productQuantityTag))
		{
			productQuantityText = "";
			inProductQuantity = true;
		}
		else if(localName.equals(autoCreateTag))
		{
			autoCreateText = "";
			inAutoCreate = true;
		}
		else if(localName.equals(choiceTag))
		{
			// Creates the list that Product entries join when the item has no combo list, and that
			// DefaultSelection picks from.
			items.get(items.size() -1).setChoices(new ArrayList<CartItem>());
		}
		else if(localName.equals(defaultSelectionTag))
		{
			defaultSelectionText = "";
			inDefaultSelection = true;
		}
	}
}
