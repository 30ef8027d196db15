package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * DynamoDB table "amomdrive-mobilehub-5096759-rgpd"
 */
@DynamoDBTable(tableName = "amomdrive-mobilehub-5096759-rgpd")

public class RgpdDO {
    /**
     * Every field is a reference type, so an attribute absent from the stored item stays null
     * rather than taking a default.
     */
    private String _donneesAck;
    private String _email;
    /**
     * This attribute is spelled "timestamp", in lower case, unlike the "timeStamp" key in the
     * pastille trace table; renaming either one breaks the mapping to its existing items.
     */
    private Double _timestamp;
    private String _userId;

    /**
     * @return DynamoDB column headed "donneesAck"
     */
    @DynamoDBAttribute(attributeName = "donneesAck")
    public String getDonneesAck() {
        return _donneesAck;
    }

    /**
     * @return DynamoDB range key with column header "email"
     */
    @DynamoDBAttribute(attributeName = "email")
    @DynamoDBRangeKey(attributeName = "email")
    public String getEmail() {
        // The email is the range key under the userId hash key. One user can hold several records,
        // one per email, and both values are needed to address a single record.
        return _email;
    }

    /**
     * @return DynamoDB column headed "timestamp"
     */
    @DynamoDBAttribute(attributeName = "timestamp")
    public Double getTimestamp() {
        return _timestamp;
    }

    /**
     * @return DynamoDB column headed "userId"
     */
    @DynamoDBAttribute(attributeName = "userId")
    @DynamoDBHashKey(attributeName = "userId")
    public String getUserId() {
        // This is the hash key; save and load by key fail while it is null.
        return _userId;
    }

    /**
     * @param _donneesAck the value for the "DonneesAck" for this record.
     */
    public void setDonneesAck(final String _donneesAck) {
        this._donneesAck = _donneesAck;
    }

    /**
     * @param _email the value for the "email" for this record.
     */
    public void setEmail(final String _email) {
        this._email = _email;
    }

    /**
     * @param _timestamp the value for the "timestamp" for this record.
     */
    public void setTimestamp(final Double _timestamp) {
        this._timestamp = _timestamp;
    }

    /**
     * @param _userId the value for the "userId" for this record.
     */
    public void setUserId(final String _userId) {
        this._userId = _userId;
    }

}
