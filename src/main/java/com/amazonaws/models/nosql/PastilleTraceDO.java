package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * DynamoDB table "amomdrive-mobilehub-5096759-pastilleTrace"
 */
@DynamoDBTable(tableName = "amomdrive-mobilehub-5096759-pastilleTrace")
public class PastilleTraceDO {
    /**
     * The email is mapped only as the hash key of the "byEmail" global secondary index. It is not
     * part of the table's primary key, so several records can share one email.
     */
    private String _email;
    /**
     * This is the table's hash key, so it must be set before the record is saved or loaded by key.
     */
    private String _pastille;
    /**
     * The timestamp is the range key of both the table and the "byEmail" index. A record is
     * therefore identified by pastille plus timestamp, and index queries by email come back
     * ordered by this value.
     */
    private Double _timeStamp;

    /**
     * @return DynamoDB column headed "email"
     */
    @DynamoDBIndexHashKey(attributeName = "email", globalSecondaryIndexName = "byEmail")
    public String getEmail() {
        return _email;
    }

    /**
     * @return DynamoDB hash key with column header "pastille"
     */
    @DynamoDBAttribute(attributeName = "pastille")
    @DynamoDBHashKey(attributeName = "pastille")
    public String getPastille() {
        return _pastille;
    }

    /**
     * @return DynamoDB column headed "timeStamp"
     */
    @DynamoDBIndexRangeKey(attributeName = "timeStamp", globalSecondaryIndexName = "byEmail")
    @DynamoDBRangeKey(attributeName = "timeStamp")
    public Double getTimeStamp() {
        // Callers must check for null before unboxing, because an item read without this attribute
        // leaves it null.
        return _timeStamp;
    }

    /**
     * @param _email the value for the "email" for this record.
     */
    public void setEmail(final String _email) {
        this._email = _email;
    }

    /**
     * @param _pastille the value for the "pastille" for this record.
     */
    public void setPastille(final String _pastille) {
        this._pastille = _pastille;
    }

    /**
     * @param _timeStamp the value for the "timeStamp" for this record.
     */
    public void setTimeStamp(final Double _timeStamp) {
        this._timeStamp = _timeStamp;
    }

}
