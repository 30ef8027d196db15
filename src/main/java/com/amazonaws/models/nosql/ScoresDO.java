package com.amazonaws.models.nosql;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBAttribute;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBHashKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBRangeKey;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBTable;

import java.util.List;

/**
 * DynamoDB table "amomdrive-mobilehub-5096759-scores"
 */
@DynamoDBTable(tableName = "amomdrive-mobilehub-5096759-scores")

public class ScoresDO {
    /**
     * Every numeric field is a boxed Double, so an attribute missing from the stored item reads
     * back as null. Unboxing any getter result without a null check can throw.
     */
    private Double _co2Compense;
    private Double _co2Semaine;
    private Double _co2SemaineDerniere;
    private Double _co2SemaineMoyenne;
    private Double _co2Solde;
    /**
     * List fields map to DynamoDB list attributes of numbers. A null list means the attribute was
     * absent, which is different from an empty list. The mapper stores whatever list instance is
     * set, so changes made to it before a save are persisted.
     */
    private List<Double> _distanceFID;
    private Double _distanceSemaine;
    private Double _distanceSemaineDerniere;
    private Double _distanceSemaineMoyenne;
    private Double _distanceSemestrePrecedent;
    private List<Double> _distanceWE;
    private Double _ecoMoyenne;
    private Double _ecoSemaine;
    private Double _ecoSemaineDerniere;
    private Double _economique;
    private String _email;
    private Double _heureNuit;
    private Double _heureSemaine;
    private Double _heureSemaineDerniere;
    private Double _heureSemaineMoyenne;
    private Double _lastMonth;
    private Double _lastWeek;
    private Double _noteFreinage;
    private Double _noteVirage;
    /**
     * The attribute name is spelled "progession". Correcting the spelling here alone would stop
     * this field from matching the existing stored attribute.
     */
    private List<Double> _progession;
    private List<Double> _scoreFID;
    private Double _scoreMoyenne;
    private Double _scoreSemaine;
    private Double _scoreSemaineDerniere;
    private Double _scoreSemestrePrecedent;
    private List<Double> _scoreWE;
    private Double _semaineMois;
    private List<Double> _tempsFID;
    private Double _tempsTrajetMois;
    private List<Double> _tempsWE;
    private Double _trajetJour;
    private Double _trajetNuit;
    private Double _trajetSemaine;
    /**
     * This holds a number like the other metric fields. Any ordering or comparison of records by
     * it depends entirely on the values writers store.
     */
    private Double _updated;
    /**
     * The userId is the hash key and, together with the email range key, it identifies exactly one
     * scores record.
     */
    private String _userId;
    private List<Double> _weWasActive;
    private Double _yearFid;

    /**
     * @return DynamoDB column headed "co2Compense"
     */
    @DynamoDBAttribute(attributeName = "co2Compense")
    public Double getCo2Compense() {
        return _co2Compense;
    }

    /**
     * @return DynamoDB column headed "co2Semaine"
     */
    @DynamoDBAttribute(attributeName = "co2Semaine")
    public Double getCo2Semaine() {
        return _co2Semaine;
    }

    /**
     * @return DynamoDB column headed "co2SemaineDerniere"
     */
    @DynamoDBAttribute(attributeName = "co2SemaineDerniere")
    public Double getCo2SemaineDerniere() {
        return _co2SemaineDerniere;
    }

    /**
     * @return DynamoDB column headed "co2SemaineMoyenne"
     */
    @DynamoDBAttribute(attributeName = "co2SemaineMoyenne")
    public Double getCo2SemaineMoyenne() {
        return _co2SemaineMoyenne;
    }

    /**
     * @return DynamoDB column headed "co2Solde"
     */
    @DynamoDBAttribute(attributeName = "co2Solde")
    public Double getCo2Solde() {
        return _co2Solde;
    }

    /**
     * @return DynamoDB column headed "distanceFID"
     */
    @DynamoDBAttribute(attributeName = "distanceFID")
    public List<Double> getDistanceFID() {
        return _distanceFID;
    }

    /**
     * @return DynamoDB column headed "distanceSemaine"
     */
    @DynamoDBAttribute(attributeName = "distanceSemaine")
    public Double getDistanceSemaine() {
        return _distanceSemaine;
    }

    /**
     * @return DynamoDB column headed "distanceSemaineDerniere"
     */
    @DynamoDBAttribute(attributeName = "distanceSemaineDerniere")
    public Double getDistanceSemaineDerniere() {
        return _distanceSemaineDerniere;
    }

    /**
     * @return DynamoDB column headed "distanceSemaineMoyenne"
     */
    @DynamoDBAttribute(attributeName = "distanceSemaineMoyenne")
    public Double getDistanceSemaineMoyenne() {
        return _distanceSemaineMoyenne;
    }

    /**
     * @return DynamoDB column headed "distanceSemestrePrecedent"
     */
    @DynamoDBAttribute(attributeName = "distanceSemestrePrecedent")
    public Double getDistanceSemestrePrecedent() {
        return _distanceSemestrePrecedent;
    }

    /**
     * @return DynamoDB column headed "distanceWE"
     */
    @DynamoDBAttribute(attributeName = "distanceWE")
    public List<Double> getDistanceWE() {
        return _distanceWE;
    }

    /**
     * @return DynamoDB column headed "ecoMoyenne"
     */
    @DynamoDBAttribute(attributeName = "ecoMoyenne")
    public Double getEcoMoyenne() {
        return _ecoMoyenne;
    }

    /**
     * @return DynamoDB column headed "ecoSemaine"
     */
    @DynamoDBAttribute(attributeName = "ecoSemaine")
    public Double getEcoSemaine() {
        return _ecoSemaine;
    }

    /**
     * @return DynamoDB column headed "ecoSemaineDerniere"
     */
    @DynamoDBAttribute(attributeName = "ecoSemaineDerniere")
    public Double getEcoSemaineDerniere() {
        return _ecoSemaineDerniere;
    }

    /**
     * @return DynamoDB column headed "economique"
     */
    @DynamoDBAttribute(attributeName = "economique")
    public Double getEconomique() {
        return _economique;
    }

    /**
     * @return DynamoDB range key with column header "email"
     */
    @DynamoDBAttribute(attributeName = "email")
    @DynamoDBRangeKey(attributeName = "email")
    public String getEmail() {
        // The email is the range key. A load needs both userId and email, and a save with a null
        // email is rejected.
        return _email;
    }

    /**
     * @return DynamoDB column headed "heureNuit"
     */
    @DynamoDBAttribute(attributeName = "heureNuit")
    public Double getHeureNuit() {
        return _heureNuit;
    }

    /**
     * @return DynamoDB column headed "heureSemaine"
     */
    @DynamoDBAttribute(attributeName = "heureSemaine")
    public Double getHeureSemaine() {
        return _heureSemaine;
    }

    /**
     * @return DynamoDB column headed "heureSemaineDerniere"
     */
    @DynamoDBAttribute(attributeName = "heureSemaineDerniere")
    public Double getHeureSemaineDerniere() {
        return _heureSemaineDerniere;
    }

    /**
     * @return DynamoDB column headed "heureSemaineMoyenne"
     */
    @DynamoDBAttribute(attributeName = "heureSemaineMoyenne")
    public Double getHeureSemaineMoyenne() {
        return _heureSemaineMoyenne;
    }

    /**
     * @return DynamoDB column headed "lastMonth"
     */
    @DynamoDBAttribute(attributeName = "lastMonth")
    public Double getLastMonth() {
        return _lastMonth;
    }

    /**
     * @return DynamoDB column headed "lastWeek"
     */
    @DynamoDBAttribute(attributeName = "lastWeek")
    public Double getLastWeek() {
        return _lastWeek;
    }

    /**
     * @return DynamoDB column headed "noteFreinage"
     */
    @DynamoDBAttribute(attributeName = "noteFreinage")
    public Double getNoteFreinage() {
        return _noteFreinage;
    }

    /**
     * @return DynamoDB column headed "noteVirage"
     */
    @DynamoDBAttribute(attributeName = "noteVirage")
    public Double getNoteVirage() {
        return _noteVirage;
    }

    /**
     * @return DynamoDB column headed "progession"
     */
    @DynamoDBAttribute(attributeName = "progession")
    public List<Double> getProgession() {
        return _progession;
    }

    /**
     * @return DynamoDB column headed "scoreFID"
     */
    @DynamoDBAttribute(attributeName = "scoreFID")
    public List<Double> getScoreFID() {
        return _scoreFID;
    }

    /**
     * @return DynamoDB column headed "scoreMoyenne"
     */
    @DynamoDBAttribute(attributeName = "scoreMoyenne")
    public Double getScoreMoyenne() {
        return _scoreMoyenne;
    }

    /**
     * @return DynamoDB column headed "scoreSemaine"
     */
    @DynamoDBAttribute(attributeName = "scoreSemaine")
    public Double getScoreSemaine() {
        return _scoreSemaine;
    }

    /**
     * @return DynamoDB column headed "scoreSemaineDerniere"
     */
    @DynamoDBAttribute(attributeName = "scoreSemaineDerniere")
    public Double getScoreSemaineDerniere() {
        return _scoreSemaineDerniere;
    }

    /**
     * @return DynamoDB column headed "scoreSemestrePrecedent"
     */
    @DynamoDBAttribute(attributeName = "scoreSemestrePrecedent")
    public Double getScoreSemestrePrecedent() {
        return _scoreSemestrePrecedent;
    }

    /**
     * @return DynamoDB column headed "scoreWE"
     */
    @DynamoDBAttribute(attributeName = "scoreWE")
    public List<Double> getScoreWE() {
        return _scoreWE;
    }

    /**
     * @return DynamoDB column headed "semaineMois"
     */
    @DynamoDBAttribute(attributeName = "semaineMois")
    public Double getSemaineMois() {
        return _semaineMois;
    }

    /**
     * @return DynamoDB column headed "tempsFID"
     */
    @DynamoDBAttribute(attributeName = "tempsFID")
    public List<Double> getTempsFID() {
        return _tempsFID;
    }

    /**
     * @return DynamoDB column headed "tempsTrajetMois"
     */
    @DynamoDBAttribute(attributeName = "tempsTrajetMois")
    public Double getTempsTrajetMois() {
        return _tempsTrajetMois;
    }

    /**
     * @return DynamoDB column headed "tempsWE"
     */
    @DynamoDBAttribute(attributeName = "tempsWE")
    public List<Double> getTempsWE() {
        return _tempsWE;
    }

    /**
     * @return DynamoDB column headed "trajetJour"
     */
    @DynamoDBAttribute(attributeName = "trajetJour")
    public Double getTrajetJour() {
        return _trajetJour;
    }

    /**
     * @return DynamoDB column headed "trajetNuit"
     */
    @DynamoDBAttribute(attributeName = "trajetNuit")
    public Double getTrajetNuit() {
        return _trajetNuit;
    }

    /**
     * @return DynamoDB column headed "trajetSemaine"
     */
    @DynamoDBAttribute(attributeName = "trajetSemaine")
    public Double getTrajetSemaine() {
        return _trajetSemaine;
    }

    /**
     * @return DynamoDB column headed "updated"
     */
    @DynamoDBAttribute(attributeName = "updated")
    public Double getUpdated() {
        return _updated;
    }

    /**
     * @return DynamoDB column headed "userId"
     */
    @DynamoDBAttribute(attributeName = "userId")
    @DynamoDBHashKey(attributeName = "userId")
    public String getUserId() {
        // This is the hash key of the table. Changing its attribute name or type breaks every
        // existing item lookup.
        return _userId;
    }

    /**
     * @return DynamoDB column headed "weWasActive"
     */
    @DynamoDBAttribute(attributeName = "weWasActive")
    public List<Double> getWeWasActive() {
        // This list is stored as given. Its length and element order carry meaning only by the
        // convention of whoever writes it.
        return _weWasActive;
    }

    /**
     * @return DynamoDB column headed "yearFid"
     */
    @DynamoDBAttribute(attributeName = "yearFid")
    public Double getYearFid() {
        return _yearFid;
    }

    /**
     * @param _co2Compense the value for the "co2Compense" for this record.
     */
    public void setCo2Compense(final Double _co2Compense) {
        this._co2Compense = _co2Compense;
    }

    /**
     * @param _co2Semaine the value for the "co2Semaine" for this record.
     */
    public void setCo2Semaine(final Double _co2Semaine) {
        this._co2Semaine = _co2Semaine;
    }

    /**
     * @param _co2SemaineDerniere the value for the "co2SemaineDerniere" for this record.
     */
    public void setCo2SemaineDerniere(final Double _co2SemaineDerniere) {
        this._co2SemaineDerniere = _co2SemaineDerniere;
    }

    /**
     * @param _co2SemaineMoyenne the value for the "co2SemaineMoyenne" for this record.
     */
    public void setCo2SemaineMoyenne(final Double _co2SemaineMoyenne) {
        this._co2SemaineMoyenne = _co2SemaineMoyenne;
    }

    /**
     * @param _co2Solde the value for the "co2Solde" for this record.
     */
    public void setCo2Solde(final Double _co2Solde) {
        this._co2Solde = _co2Solde;
    }

    /**
     * @param _distanceFID the value for the "distanceFID" for this record.
     */
    public void setDistanceFID(final List<Double> _distanceFID) {
        this._distanceFID = _distanceFID;
    }

    /**
     * @param _distanceSemaine the value for the "distanceSemaine" for this record.
     */
    public void setDistanceSemaine(final Double _distanceSemaine) {
        this._distanceSemaine = _distanceSemaine;
    }

    /**
     * @param _distanceSemaineDerniere the value for the "distanceSemaineDerniere" for this record.
     */
    public void setDistanceSemaineDerniere(final Double _distanceSemaineDerniere) {
        this._distanceSemaineDerniere = _distanceSemaineDerniere;
    }

    /**
     * @param _distanceSemaineMoyenne the value for the "distanceSemaineMoyenne" for this record.
     */
    public void setDistanceSemaineMoyenne(final Double _distanceSemaineMoyenne) {
        this._distanceSemaineMoyenne = _distanceSemaineMoyenne;
    }

    /**
     * @param _distanceSemestrePrecedent the value for the "distanceSemestrePrecedent" for this record.
     */
    public void setDistanceSemestrePrecedent(final Double _distanceSemestrePrecedent) {
        this._distanceSemestrePrecedent = _distanceSemestrePrecedent;
    }

    /**
     * @param _distanceWE the value for the "distanceWE" for this record.
     */
    public void setDistanceWE(final List<Double> _distanceWE) {
        this._distanceWE = _distanceWE;
    }

    /**
     * @param _ecoMoyenne the value for the "ecoMoyenne" for this record.
     */
    public void setEcoMoyenne(final Double _ecoMoyenne) {
        this._ecoMoyenne = _ecoMoyenne;
    }

    /**
     * @param _ecoSemaine the value for the "ecoSemaine" for this record.
     */
    public void setEcoSemaine(final Double _ecoSemaine) {
        this._ecoSemaine = _ecoSemaine;
    }

    /**
     * @param _ecoSemaineDerniere the value for the "ecoSemaineDerniere" for this record.
     */
    public void setEcoSemaineDerniere(final Double _ecoSemaineDerniere) {
        this._ecoSemaineDerniere = _ecoSemaineDerniere;
    }

    /**
     * @param _economique the value for the "economique" for this record.
     */
    public void setEconomique(final Double _economique) {
        this._economique = _economique;
    }

    /**
     * @param _email the value for the "email" for this record.
     */
    public void setEmail(final String _email) {
        this._email = _email;
    }

    /**
     * @param _heureNuit the value for the "heureNuit" for this record.
     */
    public void setHeureNuit(final Double _heureNuit) {
        this._heureNuit = _heureNuit;
    }

    /**
     * @param _heureSemaine the value for the "heureSemaine" for this record.
     */
    public void setHeureSemaine(final Double _heureSemaine) {
        this._heureSemaine = _heureSemaine;
    }

    /**
     * @param _heureSemaineDerniere the value for the "heureSemaineDerniere" for this record.
     */
    public void setHeureSemaineDerniere(final Double _heureSemaineDerniere) {
        this._heureSemaineDerniere = _heureSemaineDerniere;
    }

    /**
     * @param _heureSemaineMoyenne the value for the "heureSemaineMoyenne" for this record.
     */
    public void setHeureSemaineMoyenne(final Double _heureSemaineMoyenne) {
        this._heureSemaineMoyenne = _heureSemaineMoyenne;
    }

    /**
     * @param _lastMonth the value for the "lastMonth" for this record.
     */
    public void setLastMonth(final Double _lastMonth) {
        this._lastMonth = _lastMonth;
    }

    /**
     * @param _lastWeek the value for the "lastWeek" for this record.
     */
    public void setLastWeek(final Double _lastWeek) {
        this._lastWeek = _lastWeek;
    }

    /**
     * @param _noteFreinage the value for the "noteFreinage" for this record.
     */
    public void setNoteFreinage(final Double _noteFreinage) {
        this._noteFreinage = _noteFreinage;
    }

    /**
     * @param _noteVirage the value for the "noteVirage" for this record.
     */
    public void setNoteVirage(final Double _noteVirage) {
        this._noteVirage = _noteVirage;
    }

    /**
     * @param _progession the value for the "progession" for this record.
     */
    public void setProgession(final List<Double> _progession) {
        this._progession = _progession;
    }

    /**
     * @param _scoreFID the value for the "scoreFID" for this record.
     */
    public void setScoreFID(final List<Double> _scoreFID) {
        this._scoreFID = _scoreFID;
    }

    /**
     * @param _scoreMoyenne the value for the "scoreMoyenne" for this record.
     */
    public void setScoreMoyenne(final Double _scoreMoyenne) {
        this._scoreMoyenne = _scoreMoyenne;
    }

    /**
     * @param _scoreSemaine the value for the "scoreSemaine" for this record.
     */
    public void setScoreSemaine(final Double _scoreSemaine) {
        this._scoreSemaine = _scoreSemaine;
    }

    /**
     * @param _scoreSemaineDerniere the value for the "scoreSemaineDerniere" for this record.
     */
    public void setScoreSemaineDerniere(final Double _scoreSemaineDerniere) {
        this._scoreSemaineDerniere = _scoreSemaineDerniere;
    }

    /**
     * @param _scoreSemestrePrecedent the value for the "scoreSemestrePrecedent" for this record.
     */
    public void setScoreSemestrePrecedent(final Double _scoreSemestrePrecedent) {
        this._scoreSemestrePrecedent = _scoreSemestrePrecedent;
    }

    /**
     * @param _scoreWE the value for the "scoreWE" for this record.
     */
    public void setScoreWE(final List<Double> _scoreWE) {
        this._scoreWE = _scoreWE;
    }

    /**
     * @param _semaineMois the value for the "semaineMois" for this record.
     */
    public void setSemaineMois(final Double _semaineMois) {
        this._semaineMois = _semaineMois;
    }

    /**
     * @param _tempsFID the value for the "tempsFID" for this record.
     */
    public void setTempsFID(final List<Double> _tempsFID) {
        this._tempsFID = _tempsFID;
    }

    /**
     * @param _tempsTrajetMois the value for the "tempsTrajetMois" for this record.
     */
    public void setTempsTrajetMois(final Double _tempsTrajetMois) {
        this._tempsTrajetMois = _tempsTrajetMois;
    }

    /**
     * @param _tempsWE the value for the "tempsWE" for this record.
     */
    public void setTempsWE(final List<Double> _tempsWE) {
        this._tempsWE = _tempsWE;
    }

    /**
     * @param _trajetJour the value for the "trajetJour" for this record.
     */
    public void setTrajetJour(final Double _trajetJour) {
        this._trajetJour = _trajetJour;
    }

    /**
     * @param _trajetNuit the value for the "trajetNuit" for this record.
     */
    public void setTrajetNuit(final Double _trajetNuit) {
        this._trajetNuit = _trajetNuit;
    }

    /**
     * @param _trajetSemaine the value for the "trajetSemaine" for this record.
     */
    public void setTrajetSemaine(final Double _trajetSemaine) {
        this._trajetSemaine = _trajetSemaine;
    }

    /**
     * @param _updated the value for the "updated" for this record.
     */
    public void setUpdated(final Double _updated) {
        this._updated = _updated;
    }

    /**
     * @param _userId the value for the "userId" for this record.
     */
    public void setUserId(final String _userId) {
        this._userId = _userId;
    }

    /**
     * @param _weWasActive the value for the "weWasActive" for this record.
     */
    public void setWeWasActive(final List<Double> _weWasActive) {
        this._weWasActive = _weWasActive;
    }

    /**
     * @param _yearFid the value for the "yearFid" for this record.
     */
    public void setYearFid(final Double _yearFid) {
        this._yearFid = _yearFid;
    }

}
