/*
 * A mutable holder for a user's names, contacts, credentials, security question, address and
 * ID-card data, with a getter and setter for each field and Parcelable support so it can travel in
 * intents and bundles. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them: thirty strings, then agree and active as one byte each. Adding, removing or
 * reordering a field needs the same change in both places; otherwise every later value lands in
 * the wrong field without any error being raised.
 */
package com.norbenor.live.pojos;

import android.os.Parcel;
import android.os.Parcelable;

// A citizen's account: personal, address and ID-card details, carried between the sign-up and account screens.
// Java bean, as its callers use both its getters/setters and property syntax (ID and pOBox also as fields).
public class User implements Parcelable {
    public String ID;
    private String firstName;
    private String middleName;
    private String lastName;
    private String gender;
    private String dateOfBirth;
    private String nationality;
    private String email;
    private String mobileNo;
    private String mobileNo2;
    private String phoneNo;
    private String imagePath;
    private String userID;
    private String password;
    private String secQues;
    private String secAnswer;
    private String emirate;
    private String cardType;
    private String area;
    private String street;
    private String bulding;
    private String unitNo;
    public String pOBox;
    private String idNumber;
    private String issueDate;
    private String expiryDate;
    private String cardImage;
    private String clientCode;
    private String maritalStatusID;
    private String registrationSource;
    /**
     * Both flags are false on a new User and travel through a parcel as one byte each.
     */
    private boolean agree;
    private boolean active;

    /**
     * Every string field stays null, and both flags false, until a setter or the Parcel
     * constructor fills it.
     */
    public User() {
    }

    /**
     * Must mirror writeToParcel field for field. readString gives back null where null was
     * written, so unset fields stay null after a round trip.
     */
    protected User(Parcel in) {
        ID = in.readString();
        firstName = in.readString();
        middleName = in.readString();
        lastName = in.readString();
        gender = in.readString();
        dateOfBirth = in.readString();
        nationality = in.readString();
        email = in.readString();
        mobileNo = in.readString();
        mobileNo2 = in.readString();
        phoneNo = in.readString();
        imagePath = in.readString();
        userID = in.readString();
        password = in.readString();
        secQues = in.readString();
        secAnswer = in.readString();
        emirate = in.readString();
        cardType = in.readString();
        area = in.readString();
        street = in.readString();
        bulding = in.readString();
        unitNo = in.readString();
        pOBox = in.readString();
        idNumber = in.readString();
        issueDate = in.readString();
        expiryDate = in.readString();
        cardImage = in.readString();
        clientCode = in.readString();
        maritalStatusID = in.readString();
        registrationSource = in.readString();
        // Any non-zero byte reads as true, matching the 1 written for true.
        agree = in.readByte() != 0;
        active = in.readByte() != 0;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDateOfBirth() {
        return dateOfBirth;
    }

    public void setDateOfBirth(String dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public String getNationality() {
        return nationality;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getMobileNo2() {
        return mobileNo2;
    }

    public void setMobileNo2(String mobileNo2) {
        this.mobileNo2 = mobileNo2;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSecQues() {
        return secQues;
    }

    public void setSecQues(String secQues) {
        this.secQues = secQues;
    }

    public String getSecAnswer() {
        return secAnswer;
    }

    public void setSecAnswer(String secAnswer) {
        this.secAnswer = secAnswer;
    }

    public String getEmirate() {
        return emirate;
    }

    public void setEmirate(String emirate) {
        this.emirate = emirate;
    }

    // the ID card type
    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getBulding() {
        return bulding;
    }

    public void setBulding(String bulding) {
        this.bulding = bulding;
    }

    public String getUnitNo() {
        return unitNo;
    }

    public void setUnitNo(String unitNo) {
        this.unitNo = unitNo;
    }

    public String getPOBox() {
        return pOBox;
    }

    public void setPOBox(String pOBox) {
        this.pOBox = pOBox;
    }

    public String getIdNumber() {
        return idNumber;
    }

    public void setIdNumber(String idNumber) {
        this.idNumber = idNumber;
    }

    public String getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public String getCardImage() {
        return cardImage;
    }

    public void setCardImage(String cardImage) {
        this.cardImage = cardImage;
    }

    public String getClientCode() {
        return clientCode;
    }

    public void setClientCode(String clientCode) {
        this.clientCode = clientCode;
    }

    public String getMaritalStatusID() {
        return maritalStatusID;
    }

    public void setMaritalStatusID(String maritalStatusID) {
        this.maritalStatusID = maritalStatusID;
    }

    public String getRegistrationSource() {
        return registrationSource;
    }

    public void setRegistrationSource(String registrationSource) {
        this.registrationSource = registrationSource;
    }

    public boolean isAgree() {
        return agree;
    }

    public void setAgree(boolean agree) {
        this.agree = agree;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(ID);
        dest.writeString(firstName);
        dest.writeString(middleName);
        dest.writeString(lastName);
        dest.writeString(gender);
        dest.writeString(dateOfBirth);
        dest.writeString(nationality);
        dest.writeString(email);
        dest.writeString(mobileNo);
        dest.writeString(mobileNo2);
        dest.writeString(phoneNo);
        dest.writeString(imagePath);
        dest.writeString(userID);
        dest.writeString(password);
        dest.writeString(secQues);
        dest.writeString(secAnswer);
        dest.writeString(emirate);
        dest.writeString(cardType);
        dest.writeString(area);
        dest.writeString(street);
        dest.writeString(bulding);
        dest.writeString(unitNo);
        dest.writeString(pOBox);
        dest.writeString(idNumber);
        dest.writeString(issueDate);
        dest.writeString(expiryDate);
        dest.writeString(cardImage);
        dest.writeString(clientCode);
        dest.writeString(maritalStatusID);
        dest.writeString(registrationSource);
        // Written as 1 for true and 0 for false, which the constructor reads back with != 0.
        dest.writeByte((byte) (agree ? 1 : 0));
        dest.writeByte((byte) (active ? 1 : 0));
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    /**
     * Android finds this static field by the name CREATOR when rebuilding a User from a parcel,
     * for example in getParcelableExtra. newArray supplies typed arrays of users.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };
}
