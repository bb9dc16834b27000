package com.mobile.bizo.billing;

/** A product as the inventory query reports it: its price for display and in micros. */
public class ProductInfo {

	protected final String formattedPrice;
	protected final long priceMicros;

	public ProductInfo(String formattedPrice, long priceMicros) {
		this.formattedPrice = formattedPrice;
		this.priceMicros = priceMicros;
	}

	public String getFormattedPrice() {
		return formattedPrice;
	}

	public long getPriceMicros() {
		return priceMicros;
	}
}
