package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBIndexRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

/**
 * DynamoDB table "amomdrive-mobilehub-5096759-tableFID"
 */
@DynamoDBTable(tableName = "amomdrive-mobilehub-5096759-tableFID")
public class TableFIDDO {
    /**
     * Dates are kept as strings, so any ordering on them, such as the dateNaissance range key, is
     * lexicographic and not chronological unless every writer uses one fixed-width format.
     */
    private String _contrat;
    private String _dateDebut;
    private String _dateFin;
    private String _dateNaissance;
    private String _email;
    /**
     * The Java field is "_mED", but the stored attribute is "MED" in upper case; the annotation on
     * the getter decides the name.
     */
    private String _mED;
    /**
     * This is the only numeric field; it reads back as null when absent, so check before unboxing.
     */
    private Double _overrideContratDate;
    private String _valide;

    /**
     * @return DynamoDB column headed "contrat"
     */
    @DynamoDBHashKey(attributeName = "contrat")
    @DynamoDBIndexHashKey(attributeName = "contrat", globalSecondaryIndexName = "byContrat")
    public String getContrat() {
        // The contrat is the table's hash key and also the hash key of the "byContrat" index. The
        // table pairs it with dateNaissance, while the index pairs it with valide.
        return _contrat;
    }

    /**
     * @return DynamoDB column headed "dateDebut"
     */
    @DynamoDBAttribute(attributeName = "dateDebut")
    public String getDateDebut() {
        return _dateDebut;
    }

    /**
     * @return DynamoDB column headed "dateFin"
     */
    @DynamoDBAttribute(attributeName = "dateFin")
    public String getDateFin() {
        return _dateFin;
    }

    /**
     * @return DynamoDB range key with column header "dateNaissance"
     */
    @DynamoDBAttribute(attributeName = "dateNaissance")
    @DynamoDBRangeKey(attributeName = "dateNaissance")
    public String getDateNaissance() {
        // The table's primary key is contrat plus dateNaissance, so one contract can hold several
        // records that differ by this value.
        return _dateNaissance;
    }

    /**
     * @return DynamoDB column headed "email"
     */
    @DynamoDBIndexHashKey(attributeName = "email", globalSecondaryIndexName = "byEmail")
    public String getEmail() {
        // The email is mapped only as the hash key of the "byEmail" index, which has no range key.
        // Several records may share one email, and a query on it can return more than one item.
        return _email;
    }

    /**
     * @return DynamoDB column headed "MED"
     */
    @DynamoDBAttribute(attributeName = "MED")
    public String getMED() {
        return _mED;
    }

    /**
     * @return DynamoDB column headed "overrideContratDate"
     */
    @DynamoDBAttribute(attributeName = "overrideContratDate")
    public Double getOverrideContratDate() {
        return _overrideContratDate;
    }

    /**
     * @return DynamoDB column headed "valide"
     */
    @DynamoDBIndexRangeKey(attributeName = "valide", globalSecondaryIndexName = "byContrat")
    public String getValide() {
        // The valide value is mapped only as the range key of the "byContrat" index, so index
        // queries on one contract come back ordered by this string.
        return _valide;
    }

    /**
     * @param _contrat the value for the "contrat" for this record.
     */
    public void setContrat(final String _contrat) {
        this._contrat = _contrat;
    }

    /**
     * @param _dateDebut the value for the "dateDebut" for this record.
     */
    public void setDateDebut(final String _dateDebut) {
        this._dateDebut = _dateDebut;
    }

    /**
     * @param _dateFin the value for the "dateFin" for this record.
     */
    public void setDateFin(final String _dateFin) {
        this._dateFin = _dateFin;
    }

    /**
     * @param _dateNaissance the value for the "dateNaissance" for this record.
     */
    public void setDateNaissance(final String _dateNaissance) {
        this._dateNaissance = _dateNaissance;
    }

    /**
     * @param _email the value for the "email" for this record.
     */
    public void setEmail(final String _email) {
        this._email = _email;
    }

    /**
     * @param _mED the value for the "MED" for this record.
     */
    public void setMED(final String _mED) {
        this._mED = _mED;
    }

    /**
     * @param _overrideContratDate the value for the "overrideContratDate" for this record.
     */
    public void setOverrideContratDate(final Double _overrideContratDate) {
        this._overrideContratDate = _overrideContratDate;
    }

    /**
     * @param _valide the value for the "valide" for this record.
     */
    public void setValide(final String _valide) {
        this._valide = _valide;
    }

}
