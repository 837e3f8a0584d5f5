/*
 * Holds one customer's contact details and amounts, with identity decided by customerId alone:
 * equals and hashCode both use it, so two objects with the same id are equal even if other fields
 * differ. The Context is kept so display helpers can read string resources and settings.
 */
package com.belberen.utils;

import android.content.Context;

import com.belberen.cashregister.R;

public class Customer {
	private String customerNumber = "";
	private long recordId;
	private String firstName = "";
	private String lastName = "";
	private String phone = "";
	private String email = "";
	private String customerId = "";
	private boolean okToEmail = false;
	private long discount = 0;
	private long balance = 0;
	private long discountTotal = 0;
	private Context context;
	
	public Customer(Context context) {
		this.context = context;
	}
	
	public static Customer obtain(Context context) {
		// Returns the record Session finds under the key "Walk-In", or a new blank Customer when
		// there is none.
		Customer walkIn = Session.findRecordByKey(context, "Walk-In");
		return walkIn == null ? new Customer(context) : walkIn;
	}

	public String getCustomerNumber()
	{
		return customerNumber;
	}

	public void setRecordId(long recordId)
	{
		this.recordId = recordId;
	}

	public void setCustomerNumber(String customerNumber)
	{
		this.customerNumber = customerNumber;
	}

	public void setOkToEmail(boolean okToEmail)
	{
		this.okToEmail = okToEmail;
	}

	public long getRecordId() {
		return recordId;
	}

	public void setBalance(long balance)
	{
		this.balance = balance;
	}

	public void setFirstName(String name)
	{
		firstName = name;
	}

	public String getFirstName()
	{
		// A stored "N/A" first name is shown as "Walk-In"; any other value is returned as is.
		return firstName.equals("N/A") ? "Walk-In" : firstName;
	}

	public void setLastName(String name)
	{
		lastName = name;
	}

	public void setDiscount(long discount)
	{
		this.discount = discount;
	}

	/**
	 * Returns customerNumber only when it equals the Walk_In string resource and lastName is null,
	 * empty or the NA resource in any case; otherwise lastName.
	 */
	public String getDisplayLastName()
	{
		// always display WalkIn
		if (customerNumber.equals(context.getString(R.string.Walk_In)) && 
				(lastName == null || lastName.equals("") || 
				lastName.equalsIgnoreCase(context.getString(R.string.NA))))
			return customerNumber;	
		else
			return lastName;
	}
	
	public void setPhone(String phone)
	{
		this.phone = phone;
	}

	public String getPhone()
	{
		return phone;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getEmail()
	{
		return email;
	}

	public void setCustomerId(String customerId)
	{
		this.customerId = customerId;
	}

	public String getCustomerId()
	{
		return customerId;
	}
	
	/**
	 * Case-insensitive substring match over number, names, phone and email; an empty query matches
	 * every customer, and a null query or null field throws.
	 */
	public boolean matchesQuery(String query) {
		query = query.toUpperCase();
		return customerNumber.toUpperCase().contains(query)
		|| lastName.toUpperCase().contains(query)
		|| firstName.toUpperCase().contains(query)
		|| phone.toUpperCase().contains(query)
		|| email.toUpperCase().contains(query);
	}

	public long getBalance()
	{
		return balance;
	}
	
	

    @Override
    public int hashCode() {
    	// customerId must not be null, since both this and equals dereference it.
    	return customerId.hashCode();
    }

	public long getDiscount()
	{
		return discount;
	}

	/** The discount this customer's rate gave the current order (Order). */
	public long getDiscountTotal()
	{
		return discountTotal;
	}

	public void setDiscountTotal(long discountTotal)
	{
		this.discountTotal = discountTotal;
	}

	public boolean isOkToEmail()
	{
		return okToEmail;
	}
	
	/**
	 * A last name of exactly "Walk-In" wins; otherwise the setting customerReferenceIndex picks
	 * first name (0), last name (1), both joined by a space (2) or customer number (3), and any
	 * other value keeps "Walk-In".
	 */
	public String getReferenceName() {
		String returnValue = "Walk-In";
		
		if (this.lastName.equals("Walk-In"))
			returnValue = this.lastName;
		else {
			int type = Session.getIntSetting(context, "customerReferenceIndex");
			switch(type) {
				case 0:
					returnValue = this.firstName; break;
				case 1:
					returnValue = this.lastName; break;
				case 2: 
					returnValue = this.firstName + " " + this.lastName; break;
				case 3:
					returnValue = this.customerNumber; break;
			}
		}

		return returnValue;
	}
	
    @Override
	public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Customer other = (Customer) o;

        return customerId.equals(other.customerId);
    }
    
    @Override
    public String toString(){
    	// Fields joined by '|' and upper-cased: number c7, last name x, first name y and empty
    	// phone and email give "C7|X|Y||".
    	String fullName = (this.customerNumber + "|" + this.lastName + "|" +this.firstName + "|" + this.phone + "|" + this.email).toUpperCase();
    	return fullName;
    }
}
