/*
 * Serializable holder for one user profile: numeric id, contact details with verification flags,
 * identity document fields, status, string timestamps and a course id. Four constructors fill it
 * in different depths: the no-arg and first full constructors leave CourseId at its default of 1,
 * the second full constructor sets it explicitly, and the name-and-course constructor sets only
 * three fields and marks the user with id -99. Accessors are plain reads and writes with no
 * validation, so any value, including null, is accepted and stored unchanged.
 */
package com.nornelin.english.my_objects;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding, removing or
 * retyping a field changes it, and objects serialized before the change will no longer
 * deserialize.
 */
public class NorneLinProfile implements Serializable {
    /**
     * Holds -99 when built by the name-and-course constructor, and 0 after the no-arg constructor.
     */
    private int UserId;
    private String Name;
    private String Email;
    private boolean EmailVerified;
    private String AvatarUrl;
    private String Birthday;
    /**
     * Stored as a plain int; nothing in this class limits its range.
     */
    private int Gender;
    private String Mobile;
    private boolean MobileVerified;
    private String Location;
    private String Title;
    private String Note;
    /**
     * ModifiedOn, CreatedOn and the other date fields are kept as strings and never parsed here,
     * so their format is whatever the setter or constructor received.
     */
    private String ModifiedOn;
    private String CreatedOn;
    private String MetaData;
    private String IdCard;
    private String IdPlace;
    private String IdDate;
    private boolean IdCardVerified;
    private String UserName;
    private int Status;
    private String LoginDate;
    /**
     * The initializer of 1 applies to every constructor that does not assign CourseId, namely the
     * no-arg one and the first full constructor.
     */
    private int CourseId = 1;

    /**
     * Leaves every field at its Java default (null, false or 0) except CourseId, which is 1.
     */
    public NorneLinProfile() {
    }

    /**
     * Assigns every field except CourseId, which keeps its default of 1; when a field is added,
     * this constructor and the next must both be updated.
     */
    public NorneLinProfile(int userId, String name, String email, boolean emailVerified, String avatarUrl, String birthday, int gender, String mobile, boolean mobileVerified, String location, String title, String note, String modifiedOn, String createdOn, String metaData, String idCard, String idPlace, String idDate, boolean idCardVerified, String userName, int status, String loginDate) {
        this.UserId = userId;
        this.Name = name;
        this.Email = email;
        this.EmailVerified = emailVerified;
        this.AvatarUrl = avatarUrl;
        this.Birthday = birthday;
        this.Gender = gender;
        this.Mobile = mobile;
        this.MobileVerified = mobileVerified;
        this.Location = location;
        this.Title = title;
        this.Note = note;
        this.ModifiedOn = modifiedOn;
        this.CreatedOn = createdOn;
        this.MetaData = metaData;
        this.IdCard = idCard;
        this.IdPlace = idPlace;
        this.IdDate = idDate;
        this.IdCardVerified = idCardVerified;
        this.UserName = userName;
        this.Status = status;
        this.LoginDate = loginDate;
    }

    /**
     * Same assignments as the previous constructor plus courseId; for example, passing 3 gives
     * getCourseId() 3 instead of 1.
     */
    public NorneLinProfile(int userId, String name, String email, boolean emailVerified, String avatarUrl, String birthday, int gender, String mobile, boolean mobileVerified, String location, String title, String note, String modifiedOn, String createdOn, String metaData, String idCard, String idPlace, String idDate, boolean idCardVerified, String userName, int status, String loginDate, int courseId) {
        this.UserId = userId;
        this.Name = name;
        this.Email = email;
        this.EmailVerified = emailVerified;
        this.AvatarUrl = avatarUrl;
        this.Birthday = birthday;
        this.Gender = gender;
        this.Mobile = mobile;
        this.MobileVerified = mobileVerified;
        this.Location = location;
        this.Title = title;
        this.Note = note;
        this.ModifiedOn = modifiedOn;
        this.CreatedOn = createdOn;
        this.MetaData = metaData;
        this.IdCard = idCard;
        this.IdPlace = idPlace;
        this.IdDate = idDate;
        this.IdCardVerified = idCardVerified;
        this.UserName = userName;
        this.Status = status;
        this.LoginDate = loginDate;
        this.CourseId = courseId;
    }

    /**
     * UserId becomes -99, the same placeholder that Token(String) uses; every other string stays
     * null, the booleans false and Gender and Status 0.
     */
    public NorneLinProfile(String name, int courseId) {
        this.UserId = -99;
        this.Name = name;
        this.CourseId = courseId;
    }

    public int getCourseId() {
        return CourseId;
    }

    /**
     * No range check, so 0 or negative course ids are stored as given.
     */
    public void setCourseId(int courseId) {
        CourseId = courseId;
    }

    public int getUserId() {
        return UserId;
    }

    public void setUserId(int userId) {
        UserId = userId;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        Email = email;
    }

    /**
     * Every verification flag uses an is-prefixed getter and is false unless a full constructor or
     * setter sets it.
     */
    public boolean isEmailVerified() {
        return EmailVerified;
    }

    public void setEmailVerified(boolean emailVerified) {
        EmailVerified = emailVerified;
    }

    public String getAvatarUrl() {
        return AvatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        AvatarUrl = avatarUrl;
    }

    public String getBirthday() {
        return Birthday;
    }

    public void setBirthday(String birthday) {
        Birthday = birthday;
    }

    public int getGender() {
        return Gender;
    }

    public void setGender(int gender) {
        Gender = gender;
    }

    public String getMobile() {
        return Mobile;
    }

    public void setMobile(String mobile) {
        Mobile = mobile;
    }

    public boolean isMobileVerified() {
        return MobileVerified;
    }

    public void setMobileVerified(boolean mobileVerified) {
        MobileVerified = mobileVerified;
    }

    public String getLocation() {
        return Location;
    }

    public void setLocation(String location) {
        Location = location;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
    }

    public String getNote() {
        return Note;
    }

    public void setNote(String note) {
        Note = note;
    }

    public String getModifiedOn() {
        return ModifiedOn;
    }

    public void setModifiedOn(String modifiedOn) {
        ModifiedOn = modifiedOn;
    }

    public String getCreatedOn() {
        return CreatedOn;
    }

    public void setCreatedOn(String createdOn) {
        CreatedOn = createdOn;
    }

    public String getMetaData() {
        return MetaData;
    }

    public void setMetaData(String metaData) {
        MetaData = metaData;
    }

    public String getIdCard() {
        return IdCard;
    }

    public void setIdCard(String idCard) {
        IdCard = idCard;
    }

    public String getIdPlace() {
        return IdPlace;
    }

    public void setIdPlace(String idPlace) {
        IdPlace = idPlace;
    }

    public String getIdDate() {
        return IdDate;
    }

    public void setIdDate(String idDate) {
        IdDate = idDate;
    }

    /**
     * Independent of EmailVerified and MobileVerified; no method keeps the three flags consistent
     * with one another.
     */
    public boolean isIdCardVerified() {
        return IdCardVerified;
    }

    public void setIdCardVerified(boolean idCardVerified) {
        IdCardVerified = idCardVerified;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public String getLoginDate() {
        return LoginDate;
    }

    public void setLoginDate(String loginDate) {
        LoginDate = loginDate;
    }
}
