/*
 * Holds one wallet row from the wallet service, with one field for each property Gson fills by
 * name when it parses the server reply. WalletActivity reads Balance, UserId, CourseId, Type, Name
 * and AvatarUrl to build and rank the score board.
 */
package com.nornelin.english;

public class Wallet {
	
	int WalletId;
	/**
	 * Points shown on the board as "<Balance> điểm"; WalletActivity.sortByBalance orders wallets
	 * by this value, highest first.
	 */
	int Balance;
	int CourseId;
	/**
	 * Compared with the signed-in token's user id to pick out and highlight the user's own row.
	 */
	int UserId;
	int Status;
	String Description;
	/**
	 * WalletActivity only keeps a wallet of type "Point" when it looks for the user's own wallet.
	 */
	String Type;
	String CreatedOn;
	String ModifiedOn;
	String MetaData;
	String Name;
	String AvatarUrl;

	public int getWalletId() {
		return WalletId;
	}
	public void setWalletId(int walletId) {
		WalletId = walletId;
	}
	public int getBalance() {
		return Balance;
	}
	public void setBalance(int balance) {
		Balance = balance;
	}
	public int getCourseId() {
		return CourseId;
	}
	public void setCourseId(int courseId) {
		CourseId = courseId;
	}
	public int getUserId() {
		return UserId;
	}
	public void setUserId(int userId) {
		UserId = userId;
	}
	public int getStatus() {
		return Status;
	}
	public void setStatus(int status) {
		Status = status;
	}
	public String getDescription() {
		return Description;
	}
	public void setDescription(String description) {
		Description = description;
	}
	public String getType() {
		return Type;
	}
	public void setType(String type) {
		Type = type;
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
		MetaData = metaData;
	}
	public String getName() {
		return Name;
	}
	public void setName(String name) {
		Name = name;
	}
	public String getAvatarUrl() {
		return AvatarUrl;
	}
	public void setAvatarUrl(String avatarUrl) {
		AvatarUrl = avatarUrl;
	}
	@Override
	public String toString() {
		// Gives a short one-line summary for logs, with a leading newline so that printing a list
		// puts each wallet on its own line.
		return "\nWalletId:" + WalletId + ",UserId:" + UserId + ",Type:" + Type + ",Balance:" + Balance + ",Name:" + Name;
	}
}
