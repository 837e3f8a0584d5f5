package com.belberen.cashregister.peripheral;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.belberen.utils.Category;

/**
 * SAX handler that turns Category elements into Category objects. Elements are matched on
 * localName, not qName.
 */
public class CategoryParser extends DefaultHandler {
	// =========================================================== 
	// Define variables
	// =========================================================== 
	private ArrayList<Category> categories;
	private Category currentCategory;
	
	private final String categoryTag = "Category";
	private final String idTag = "Id"; 
	private final String nameTag = "Name";
	private final String descriptionTag = "Description";
	private final String defaultIconTag = "DefaultIcon";
	
	private boolean inId = false;
	private boolean inName = false;
	private boolean inDescription = false;
	private boolean inDefaultIcon = false;
	
	private String idText = "";
	private String nameText = "";
	private String descriptionText = "";
	private String defaultIconText = "";

	// =================================================== 
	// Getters
	// =================================================== 
	public ArrayList<Category> getCategories(){ 
		// Returns the handler's own list. startDocument replaces it with a new one on each parse.
		return this.categories; 
	}
	
	// =========================================================== 
	// Constructors 
	// =========================================================== 
	public CategoryParser(){
		// Initialised here as well, so getCategories is not null before any parse.
		currentCategory = new Category();
		categories = new ArrayList<Category>();
	}
	
	// =========================================================== 
	// Methods 
	// =========================================================== 
	/** Gets be called on opening tags like: 
	 * <tag> 
	 * Can provide attribute(s), when xml was like: 
	 * <tag attribute="attributeValue">*/ 
	@Override 
	public void startElement(String namespaceURI, String localName, String qName,  Attributes atts) { 
		// Only a Category start creates a new Category. Child elements fill whichever group was
		// created last.
		if (localName.equals(categoryTag)){ 
			// Create a new Category object when the current element is a Category 
			currentCategory = new Category();
		} else if (localName.equals(idTag)){ 
			// Each field's text is cleared at its start tag, so text from an earlier element does
			// not carry over.
			inId = true; 
			idText = ""; 
		} else if (localName.equals(nameTag)){ 
			inName = true; 
			nameText = ""; 
		} else if (localName.equals(descriptionTag)){ 
			inDescription = true; 
			descriptionText = ""; 
		} else if (localName.equals(defaultIconTag)){ 
			inDefaultIcon = true; 
			defaultIconText = ""; 
		}
	} 
	
	/** Gets be called on closing tags like: 
	 * </tag> */ 
	@Override 
	public void endElement(String namespaceURI, String localName, String qName)  { 
		if (localName.equals(categoryTag)){ 
			// Add the current Category object to the list 
			categories.add(currentCategory); 
		} else if (localName.equals(idTag)){ 
			inId = false; 
			// The mapping is Id to setName, Name to setTitle, Description to setCode and
			// DefaultIcon to setDescription.
			currentCategory.setName(idText);
		} else if (localName.equals(nameTag)){ 
			inName = false; 
			currentCategory.setTitle(nameText); 
		} else if (localName.equals(descriptionTag)){ 
			inDescription = false; 
			currentCategory.setCode(descriptionText);
		} else if (localName.equals(defaultIconTag)){ 
			inDefaultIcon = false; 
			currentCategory.setDescription(defaultIconText); 
		}
	} 
	
	/** Gets be called on the following structure: 
	 * <tag>characters</tag> */ 
	@Override 
	public void characters(char ch[], int start, int length) { 
		// The parser may split one element's text across several calls, so the pieces are
		// appended. Text outside the four fields is dropped.
		if (inId) { 
			idText += new String(ch, start, length); 
		} else if (inName) { 
			nameText += new String(ch, start, length); 
		} else if (inDescription) { 
			descriptionText += new String(ch, start, length); 
		} else if (inDefaultIcon) { 
			defaultIconText += new String(ch, start, length); 
		}
	} 
	
	@Override 
	public void startDocument() {
		// Resets all state so one handler can parse several documents.
		inId = false; 
		inName = false; 
		inDescription = false; 
		inDefaultIcon = false; 

		currentCategory = new Category();
		categories = new ArrayList<Category>(); 

		idText = ""; 
		nameText = ""; 
		descriptionText = "";
		defaultIconText = ""; 
	} 
	
	@Override 
	public void endDocument() {
		
	}
}
