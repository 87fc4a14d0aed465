/*
 * Holds one subscription record as a plain bean: identifiers, product details, price and billing
 * settings, status and timestamps, each with a getter and setter that store and return the value
 * without checks or conversion. Implementing Serializable lets an instance be placed in a Bundle
 * or Intent extra.
 */
package com.nornelin.english;

import java.io.Serializable;

/**
 * Unset fields keep Java defaults: 0 for every int, false for AutoRenewing and null for every
 * String.
 */
public class Subscription implements Serializable{
    private int SubscriptionId;
    private int UserId;
    private int ProductId;
    /**
     * Dates and timestamps stay raw Strings; nothing here parses or validates them, so comparing
     * two subscriptions by date needs parsing elsewhere.
     */
    private String StartDate, ExpiryDate, Sku, Name, Description, CurrencyCode, CreatedOn, ModifiedOn, MType, MetaData;
    /**
     * PriceAmount is a whole int with its currency kept separately in CurrencyCode; the periods
     * and Quantity accept any int, negatives included, since the setters check no range.
     */
    private int PriceAmount, BillPeriod, TrialPeriod, Status, GracePeriod, Quantity;
    /**
     * Every field is a primitive or a String, so the whole record serializes without extra
     * handling.
     */
    private boolean AutoRenewing;

    public int getSubscriptionId() {
        return SubscriptionId;
    }

    public void setSubscriptionId(int subscriptionId) {
        SubscriptionId = subscriptionId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public int getProductId() {
        return ProductId;
    }

    public void setProductId(int productId) {
        ProductId = productId;
    }

    public String getStartDate() {
        return StartDate;
    }

    public void setStartDate(String startDate) {
        StartDate = startDate;
    }

    public String getExpiryDate() {
        return ExpiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        ExpiryDate = expiryDate;
    }

    public String getSku() {
        return Sku;
    }

    public void setSku(String sku) {
        Sku = sku;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public int getPriceAmount() {
        return PriceAmount;
    }

    public void setPriceAmount(int priceAmount) {
        PriceAmount = priceAmount;
    }

    public String getCurrencyCode() {
        return CurrencyCode;
    }

    public void setCurrencyCode(String currencyCode) {
        CurrencyCode = currencyCode;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public int getBillPeriod() {
        return BillPeriod;
    }

    public void setBillPeriod(int billPeriod) {
        BillPeriod = billPeriod;
    }

    public int getTrialPeriod() {
        return TrialPeriod;
    }

    public void setTrialPeriod(int trialPeriod) {
        TrialPeriod = trialPeriod;
    }

    public int getGracePeriod() {
        return GracePeriod;
    }

    public void setGracePeriod(int gracePeriod) {
        GracePeriod = gracePeriod;
    }

    /**
     * The boolean getter uses the is prefix, so by JavaBeans convention the property is named
     * autoRenewing.
     */
    public boolean isAutoRenewing() {
        return AutoRenewing;
    }

    public void setAutoRenewing(boolean autoRenewing) {
        AutoRenewing = autoRenewing;
    }

    public int getQuantity() {
        return Quantity;
    }

    public void setQuantity(int quantity) {
        Quantity = quantity;
    }

    public String getMType() {
        return MType;
    }

    /**
     * The parameter shares the field's name, so the this qualifier is needed for the assignment to
     * reach the field.
     */
    public void setMType(String MType) {
        this.MType = MType;
    }

    public String getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn) {
        CreatedOn = createdOn;
    }

    public String getModifiedOn() {
        return ModifiedOn;
    }

    public void setModifiedOn(String modifiedOn) {
        ModifiedOn = modifiedOn;
    }

    public String getMetaData() {
        return MetaData;
    }

    public void setMetaData(String metaData) {
        this.MetaData = metaData;
    }
}
