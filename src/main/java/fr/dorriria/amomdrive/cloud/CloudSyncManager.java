/*
 * Signs a user into a Cognito user pool, exchanges the session for identity credentials, and keeps
 * the app's stored profile, scores and contract data in step with DynamoDB tables and an S3
 * bucket. Public entry points start asynchronous chains of Cognito background calls and new
 * threads: each step's onSuccess launches the next, and the caller's callback fires at the end,
 * often on a worker thread. The maps userAttributes, scores, fidScores and localData are shared
 * mutable state, loaded from SessionPrefs, changed along these chains and written back through
 * storage. The Activity type given to the constructor decides which score chain follows a new
 * session.
 */
package fr.dorriria.amomdrive.cloud;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.format.DateUtils;
import android.util.Log;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.AWSConfiguration;
import com.amazonaws.mobile.AWSMobileClient;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.DevicesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GetDetailsHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.UpdateAttributesHandler;
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBQueryExpression;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedList;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.PaginatedQueryList;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.models.nosql.PastilleTraceDO;
import com.amazonaws.models.nosql.RgpdDO;
import com.amazonaws.models.nosql.ScoresDO;
import com.amazonaws.models.nosql.TableFIDDO;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.ComparisonOperator;
import com.amazonaws.services.dynamodbv2.model.Condition;
import com.amazonaws.services.s3.AmazonS3Client;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import fr.dorriria.amomdrive.Application;
import fr.dorriria.amomdrive.MainActivity;
import fr.dorriria.amomdrive.Register;
import fr.dorriria.amomdrive.Services.LocalizationService;
import fr.dorriria.amomdrive.Services.PingService;
import fr.dorriria.amomdrive.SignIn;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One instance serves a single user: email, password and the Cognito username are fixed at
 * construction, so a different account needs a new instance.
 */
public class CloudSyncManager
{

    /**
     * Package-private so ScoresQueryTask logs under the same tag.
     */
    String tag = CloudSyncManager.class.getSimpleName();

    /**
     * Always the application context (see the constructor), so the manager does not hold on to the
     * Activity that created it.
     */
    private Context context;
    /**
     * Package-private so ScoresQueryTask can persist the maps it fills.
     */
    SessionPrefs storage;
    /**
     * Maps attribute name to value, with any 'custom:' prefix stripped once storeUserDetails has
     * run; buildAttributes adds the prefix back when sending to Cognito.
     */
    private HashMap<String, String> userAttributes;
    /**
     * Maps score name to value. createDefaultScores and ScoresQueryTask write the same keys that
     * buildScores reads, and worker threads change it.
     */
    HashMap<String, Double> scores;
    /**
     * Mixed-value map: the list keys hold ArrayList<Double>, while distanceSemestrePrecedent,
     * scoreSemestrePrecedent and yearFid hold Double. buildScores casts by key, so a value of the
     * other type throws ClassCastException there. The weekend distance list lives under
     * '_distanceWE'.
     */
    HashMap<String, Object> fidScores;
    /**
     * Contract and notice state as strings, persisted with storage.setContrat. Flags such as
     * notifDeb, notifExp, notifMED, linkedContrat and dateNaissanceNotif hold '0' or '1', so each
     * notice is raised once until its flag is reset.
     */
    private HashMap<String, String> localData;
    /**
     * Built once in the constructor and read only by signUp; reloadAttributes does not rebuild it.
     */
    private CognitoUserAttributes cognitoAttributes;
    private CognitoUserPool userPool;
    private CognitoUser cognitoUser;
    private String email;
    private String password;
    private String encodedEmail;
    private ClientConfiguration clientConfig;


    /**
     * The method that fires tells the caller which step failed. onSignInError covers
     * authentication, session and score-saving failures, onVerifyError covers a failed fetch of
     * user details, and onRetryError covers failed confirmation or code resends.
     */
    public interface AuthCallback
    {
        void onSignInError(Exception e);
        void onVerifyError(Exception e);
        void onRetryError(Exception e);
        void onCodeSent(String dest);
        void onSuccess();
    }

    /**
     * Used only by refreshSession, which calls it from its worker thread and accepts null.
     */
    public interface LoginCallback
    {
        void onSuccess();

        void onFailure(Exception e);
    }

    /**
     * Result hook for single background steps. The chains in this class nest one callback inside
     * another's onSuccess to order the steps, and handleFidQuery may call onFailure several times
     * for one request.
     */
    public interface TaskCallback
    {
        void onSuccess();

        void onFailure(Exception e);
    }

    /**
     * Set once in the constructor from the type of the context passed in; sessionListener reads
     * them to choose what follows sign-in. When none is set, onSession stores the details but
     * never calls back.
     */
    private boolean fromRegister = false;
    private boolean fromSignIn = false;
    private boolean fromMain = false;

    /**
     * Receives the outcome of authenticateIdentity. On success it first replaces the attribute and
     * contract data with what Cognito returned. A Register context then seeds default scores
     * remotely, while SignIn and MainActivity contexts fetch existing ones, and both chains end in
     * saveLocalState and authCallback.onSuccess.
     */
    private SessionListener sessionListener = new SessionListener()
    {
        @Override
        public void onSession(final AuthCallback authCallback)
        {
            cognitoUser.getDetailsInBackground(new GetDetailsHandler()
            {
                @Override
                public void onSuccess(CognitoUserDetails cognitoUserDetails)
                {
                    // Must run before the score chains, because saveLocalState persists the
                    // userAttributes map that this call replaces.
                    storeUserDetails(cognitoUserDetails);
                    if(fromRegister)
                    {
                        syncDefaultScores(authCallback);
                    }
                    if(fromSignIn)
                    {
                        ensureScores(authCallback);
                    }
                    if(fromMain)
                    {
                        ensureScores(authCallback);
                    }
                }


                @Override
                public void onFailure(Exception e)
                {
                    authCallback.onVerifyError(e);
                }
            });
        }


        @Override
        public void onSessionError(AuthCallback authCallback, Exception e)
        {
            authCallback.onSignInError(e);
        }
    };


    /**
     * The instanceof checks must see the original Activity, so they run before context is swapped
     * for the application context. The stored attributes must contain 'email', or the replace call
     * throws NullPointerException. Only the user object is created here; no network call is made.
     */
    public CloudSyncManager(Context context)
    {
        if(context instanceof SignIn)
        {
            fromSignIn = true;
        }
        if(context instanceof Register)
        {
            fromRegister = true;
        }
        if(context instanceof MainActivity)
        {
            fromMain = true;
        }
        this.context = context.getApplicationContext();
        storage = new SessionPrefs(this.context);
        userAttributes = storage.getUserStatic();
        localData = storage.getContrat();
        this.email = userAttributes.get("email");
        this.password = userAttributes.get("password");

        encodedEmail = this.email.replace("@", "%40");
        cognitoAttributes = buildAttributes(userAttributes);
        scores = storage.getScoreStatic();
        clientConfig = new ClientConfiguration();
        userPool = new CognitoUserPool(this.context, "USER_POOL_ID", "CLIENT_ID", "CLIENT_SECRET", clientConfig, AWSConfiguration.AMAZON_COGNITO_REGION);
        // Picks the pool user by the encoded email; no session is loaded until signIn or
        // refreshSession runs.
        cognitoUser = userPool.getUser(encodedEmail);
        fidScores = storage.getScoresFID();

        // Later methods get the DynamoDB mapper and credentials through
        // AWSMobileClient.defaultMobileClient(), which needs this initialization first.
        AWSMobileClient.initializeMobileClientIfNecessary(this.context);
    }

    /**
     * Called before signUp, confirmSignUp, signIn and forgotPassword, and when another device is
     * detected. It empties the stored uid, so saveScores or checkRgpd running before the next
     * authenticateIdentity would see an empty uid.
     */
    private void clearSession()
    {
        DrivingNotifier.cancelAllNotifications(context);
        // Cancel any notifications still displaying
        storage.setUid("");
        // Removes every entry of the CognitoIdentityProviderCache preferences file. commit writes
        // synchronously, so the file is empty before the Cognito call that follows.
        context.getSharedPreferences("CognitoIdentityProviderCache", Context.MODE_PRIVATE).edit().clear().commit();
    }


    /**
     * Register path: saves default scores, then a pastille trace, then the local state, and each
     * step starts only from the previous one's onSuccess. Any failure stops the chain and is
     * reported as onSignInError. The remote save takes its userId from storage, which
     * authenticateIdentity set just before.
     */
    private void syncDefaultScores(final AuthCallback callback)
    {
        final TaskCallback saveLocalCallback = new TaskCallback()
        {
            @Override
            public void onSuccess()
            {
                saveLocalState(callback);
            }


            @Override
            public void onFailure(Exception e)
            {
                Log.e(tag, e.getMessage());
                callback.onSignInError(e);
            }
        };
        TaskCallback saveCallback = new TaskCallback()
        {

            @Override
            public void onSuccess()
            {
                savePastilleTrace(saveLocalCallback);
            }


            @Override
            public void onFailure(Exception e)
            {
                Log.e(tag, e.getMessage());
                callback.onSignInError(e);
            }
        };
        // Also resets the shared scores and fidScores maps to the defaults, so saveLocalState
        // later persists the same values that are saved remotely.
        ScoresDO defaultScores = createDefaultScores();

        saveScores(saveCallback, defaultScores);

    }

    /**
     * Copies the shared maps into a ScoresDO for upload. Returns null when scores is empty and
     * leaves every FID field unset when fidScores is empty. A missing score key passes null to its
     * setter, and 'updated' is the current time in milliseconds as a double.
     */
    private ScoresDO buildScores()
    {
        ScoresDO scoresDO = null;
        if( !scores.isEmpty()) {
            scoresDO = new ScoresDO();

            scoresDO.setUserId(storage.getUid());
            scoresDO.setEmail(email);
            scoresDO.setLastWeek(scores.get("lastWeek"));
            scoresDO.setLastMonth(scores.get("lastMonth"));
            scoresDO.setSemaineMois(scores.get("semaineMois"));
            scoresDO.setTrajetSemaine(scores.get("trajetSemaine"));
            scoresDO.setTrajetJour(scores.get("trajetJour"));
            scoresDO.setTrajetNuit(scores.get("trajetNuit"));
            scoresDO.setTempsTrajetMois(scores.get("tempsTrajetMois"));
            scoresDO.setHeureSemaine(scores.get("heureSemaine"));
            scoresDO.setHeureSemaineMoyenne(scores.get("heureSemaineMoyenne"));
            scoresDO.setHeureSemaineDerniere(scores.get("heureSemaineDerniere"));
            scoresDO.setHeureNuit(scores.get("heureNuit"));
            scoresDO.setDistanceSemaine(scores.get("distanceSemaine"));
            scoresDO.setDistanceSemaineDerniere(scores.get("distanceSemaineDerniere"));
            scoresDO.setDistanceSemaineMoyenne(scores.get("distanceSemaineMoyenne"));
            scoresDO.setNoteVirage(scores.get("noteVirage"));
            scoresDO.setNoteFreinage(scores.get("noteFreinage"));
            scoresDO.setCo2Semaine(scores.get("co2Semaine"));
            scoresDO.setCo2SemaineMoyenne(scores.get("co2SemaineMoyenne"));
            scoresDO.setScoreSemaine(scores.get("scoreSemaine"));
            scoresDO.setScoreSemaineDerniere(scores.get("scoreSemaineDerniere"));
            scoresDO.setScoreMoyenne(scores.get("scoreMoyenne"));
            scoresDO.setEconomique(scores.get("economique"));
            scoresDO.setEcoSemaine(scores.get("ecoSemaine"));
            scoresDO.setEcoSemaineDerniere(scores.get("ecoSemaineDerniere"));
            scoresDO.setEcoMoyenne(scores.get("ecoMoyenne"));
            scoresDO.setCo2SemaineDerniere(scores.get("co2SemaineDerniere"));
            scoresDO.setCo2Compense(scores.get("co2Compense"));
            scoresDO.setCo2Solde(scores.get("co2Solde"));
            scoresDO.setUpdated(System.currentTimeMillis()* 1.0);
            if( !fidScores.isEmpty()) {
                // Casts by key, so these keys must hold ArrayList<Double> values, as
                // createDefaultScores stores them.
                scoresDO.setScoreFID((ArrayList<Double>) fidScores.get("scoreFID"));
                scoresDO.setDistanceFID((ArrayList<Double>) fidScores.get("distanceFID"));
                scoresDO.setTempsFID((ArrayList<Double>) fidScores.get("tempsFID"));
                scoresDO.setProgession((ArrayList<Double>) fidScores.get("progression"));
                scoresDO.setScoreWE((ArrayList<Double>) fidScores.get("scoreWE"));
                scoresDO.setTempsWE((ArrayList<Double>) fidScores.get("tempsWE"));
                scoresDO.setDistanceWE((ArrayList<Double>) fidScores.get("_distanceWE"));
                scoresDO.setWeWasActive((ArrayList<Double>) fidScores.get("weWasActive"));
                scoresDO.setDistanceSemestrePrecedent((Double) fidScores.get("distanceSemestrePrecedent"));
                scoresDO.setScoreSemestrePrecedent((Double) fidScores.get("scoreSemestrePrecedent"));
                scoresDO.setYearFid((Double) fidScores.get("yearFid"));

            }

        }

        return scoresDO;
    }

    /**
     * Writes each default into the shared scores map and then copies it into the returned object,
     * so the map and the object agree. Counts, times, distances and CO2 values start at 0.0,
     * semaineMois at 1.0, and the note, score and eco fields at -1.0. No userId is set here;
     * saveScores adds it.
     */
    final ScoresDO createDefaultScores()
    {
        ScoresDO scoresDO = new ScoresDO();

        scoresDO.setEmail(email);
        scores.put("lastWeek",0.0);
        scoresDO.setLastWeek( scores.get("lastWeek"));
        scores.put("lastMonth", 0.0);
        scoresDO.setLastMonth( scores.get("lastMonth"));
        scores.put("semaineMois",1.0);
        scoresDO.setSemaineMois( scores.get("semaineMois"));
        scores.put("trajetSemaine",0.0);
        scoresDO.setTrajetSemaine( scores.get("trajetSemaine"));
        scores.put("trajetJour",0.0);
        scoresDO.setTrajetJour( scores.get("trajetJour"));
        scores.put("trajetNuit",0.0);
        scoresDO.setTrajetNuit( scores.get("trajetNuit"));
        scores.put("tempsTrajetMois",0.0);
        scoresDO.setTempsTrajetMois( scores.get("tempsTrajetMois"));
        scores.put("heureSemaine",0.0);
        scoresDO.setHeureSemaine( scores.get("heureSemaine"));
        scores.put("heureSemaineMoyenne",0.0);
        scoresDO.setHeureSemaineMoyenne( scores.get("heureSemaineMoyenne"));
        scores.put("heureSemaineDerniere",0.0);
        scoresDO.setHeureSemaineDerniere( scores.get("heureSemaineDerniere"));
        scores.put("heureNuit",0.0);
        scoresDO.setHeureNuit( scores.get("heureNuit"));
        scores.put("distanceSemaine",0.0);
        scoresDO.setDistanceSemaine( scores.get("distanceSemaine"));
        scores.put("distanceSemaineDerniere",0.0);
        scoresDO.setDistanceSemaineDerniere( scores.get("distanceSemaineDerniere"));
        scores.put("distanceSemaineMoyenne",0.0);
        scoresDO.setDistanceSemaineMoyenne( scores.get("distanceSemaineMoyenne"));
        scores.put("noteVirage",-1.0);
        scoresDO.setNoteVirage( scores.get("noteVirage"));
        scores.put("noteFreinage",-1.0);
        scoresDO.setNoteFreinage( scores.get("noteFreinage"));
        scores.put("co2Semaine",0.0);
        scoresDO.setCo2Semaine( scores.get("co2Semaine"));
        scores.put("co2SemaineMoyenne",0.0);
        scoresDO.setCo2SemaineMoyenne( scores.get("co2SemaineMoyenne"));
        scores.put("scoreSemaine",-1.0);
        scoresDO.setScoreSemaine( scores.get("scoreSemaine"));
        scores.put("scoreSemaineDerniere",-1.0);
        scoresDO.setScoreSemaineDerniere( scores.get("scoreSemaineDerniere"));
        scores.put("scoreMoyenne",-1.0);
        scoresDO.setScoreMoyenne( scores.get("scoreMoyenne"));
        scores.put("economique",-1.0);
        scoresDO.setEconomique( scores.get("economique"));
        scores.put("ecoSemaine",-1.0);
        scoresDO.setEcoSemaine( scores.get("ecoSemaine"));
        scores.put("ecoSemaineDerniere",-1.0);
        scoresDO.setEcoSemaineDerniere( scores.get("ecoSemaineDerniere"));
        scores.put("ecoMoyenne",-1.0);
        scoresDO.setEcoMoyenne( scores.get("ecoMoyenne"));
        scores.put("co2SemaineDerniere",0.0);
        scoresDO.setCo2SemaineDerniere( scores.get("co2SemaineDerniere"));
        scores.put("co2Compense",0.0);
        scoresDO.setCo2Compense( scores.get("co2Compense"));
        scores.put("co2Solde",0.0);
        scoresDO.setCo2Solde( scores.get("co2Solde"));
        scoresDO.setUpdated(System.currentTimeMillis()* 1.0);

        // Twelve zero entries for each of these four lists, five for the weekend lists below and
        // two for progression. buildScores and ScoresQueryTask pass these lists on without
        // checking their sizes.
        ArrayList<Double> scoreFID = new ArrayList<>();
        ArrayList<Double> distanceFID = new ArrayList<>();
        ArrayList<Double> tempsFID = new ArrayList<>();
        ArrayList<Double> weWasActive = new ArrayList<>();
        for(int i =0; i< 12; i++)
        {
            scoreFID.add(0.0);
            distanceFID.add(0.0);
            tempsFID.add(0.0);
            weWasActive.add(0.0);
        }
        ArrayList<Double> scoreWE = new ArrayList<>();
        ArrayList<Double> distanceWE = new ArrayList<>();
        ArrayList<Double> tempsWE = new ArrayList<>();

        for(int i =0; i< 5; i++)
        {
            scoreWE.add(0.0);
            distanceWE.add(0.0);
            tempsWE.add(0.0);
        }

        ArrayList<Double> progression = new ArrayList<>();
        progression.add(0.0);
        progression.add(0.0);

        // The same list instances go into fidScores and the returned object, so a later change to
        // one is seen through the other.
        fidScores.put("scoreFID", scoreFID);
        scoresDO.setScoreFID(scoreFID);
        fidScores.put("distanceFID", distanceFID);
        scoresDO.setDistanceFID(distanceFID);
        fidScores.put("tempsFID", tempsFID);
        scoresDO.setTempsFID(tempsFID);
        fidScores.put("scoreWE", scoreWE);
        scoresDO.setScoreWE(scoreWE);
        // Stored under '_distanceWE', the key that buildScores and ScoresQueryTask also use.
        fidScores.put("_distanceWE", distanceWE);
        scoresDO.setDistanceWE(distanceWE);
        fidScores.put("tempsWE", tempsWE);
        scoresDO.setTempsWE(tempsWE);
        fidScores.put("distanceSemestrePrecedent", 0.0);
        scoresDO.setDistanceSemestrePrecedent(0.0);
        fidScores.put("scoreSemestrePrecedent", 0.0);
        scoresDO.setScoreSemestrePrecedent(0.0);
        fidScores.put("progression", progression);
        scoresDO.setProgession(progression);
        fidScores.put("weWasActive", weWasActive);
        scoresDO.setWeWasActive(weWasActive);
        fidScores.put("yearFid", 0.0);
        scoresDO.setYearFid(0.0);

        return scoresDO;
    }

    /**
     * Runs synchronously on handleFidQuery's worker when no valid contract matched. It looks up
     * the contract item by the local contract and birth date, and returns notice codes as
     * Exception messages instead of throwing them. When no item exists, or the item is ours with
     * no override date, updateFidEmail writes or rewrites it, and the errors it returns are
     * dropped here.
     */
    private Collection<Exception> checkContract()
    {
        Collection<Exception> errors = new HashSet<>();


        DynamoDBMapper dynamoDBMapper;
        dynamoDBMapper = AWSMobileClient.defaultMobileClient()
                .getDynamoDBMapper();
        // Matches items whose dateNaissance equals the stored one exactly, compared as a string.
        Condition rangeKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS(localData.get("dateNaissance")));
        Map<String, Condition> conditions = new HashMap<>();
        conditions.put("dateNaissance", rangeKeyCondition);

        final DynamoDBQueryExpression<TableFIDDO> dynamoDBQueryExpression = new DynamoDBQueryExpression<TableFIDDO>()
                .withHashKeyValues(buildFiddo())
                .withRangeKeyConditions(conditions)
                .withConsistentRead(false);
        PaginatedList<TableFIDDO> result = dynamoDBMapper.query(TableFIDDO.class, dynamoDBQueryExpression);
        // An empty result means there is no item yet for this contract and birth date.
        if( result.size() == 0)
        {
            updateFidEmail();
        }else {
            Log.e(tag, "case size 1");
            // Only the first item is examined, even when the query returns several.
            TableFIDDO fid = result.iterator().next();
            // The item belongs to another email, so LinkedContrat is reported once, guarded by the
            // linkedContrat flag, which handleFidQuery resets to '0' when the contract matches
            // this email again. A missing linkedContrat key throws NullPointerException below.
            if( !fid.getEmail().equalsIgnoreCase(email))
            {

                if( localData.get("linkedContrat").equalsIgnoreCase("0")) {
                    errors.add(new Exception("LinkedContrat"));
                    localData.put("linkedContrat", "1");
                }
            }else
            {

                // Null and 0.0 both count as no override, and either one makes updateFidEmail
                // rewrite the item.
                if( fid.getOverrideContratDate() == null)
                {
                    updateFidEmail();
                }else {
                    if(fid.getOverrideContratDate() == 0.0)
                    {
                        updateFidEmail();
                    }
                }
                Double overrideDate = fid.getOverrideContratDate();
                // Only a real override date is copied locally; for example a stored 1.7E12 becomes
                // the string '1.7E12'.
                if( overrideDate != null && overrideDate != 0.0)
                {

                    localData.put("overrideContratDate", Double.toString(fid.getOverrideContratDate()));
                }
                long now = System.currentTimeMillis();
                // The "notif" value must be a numeric millisecond string, or Long.valueOf throws.
                // The "NoShow" notice fires at most once a week.
                long lastNotif = Long.valueOf(localData.get("notif"));
                // Example: notif is set at sign-in by storeUserDetails. Eight days later the gap
                // is 691,200,000 ms, above WEEK_IN_MILLIS of 604,800,000, so NoShow is added and
                // notif restarts from now.
                if(now - lastNotif > DateUtils.WEEK_IN_MILLIS)
                {
                    errors.add(new Exception("NoShow"));
                    localData.put("notif7JShowed","1");
                    localData.put("notif", Long.toString(System.currentTimeMillis()));
                }




            }
        }

        return errors;
    }

    /**
     * Writes this user's contract item with valide '0' and the local override date. If the email
     * query finds nothing, it creates an item from buildFiddo; otherwise it takes the first item
     * found, deletes it, and saves it again with the local contract and birth date. Runs
     * synchronously, and Double.valueOf needs overrideContratDate to be a numeric string, which
     * storeUserDetails sets to '0.0'.
     */
    private Collection<Exception> updateFidEmail()
    {

        DynamoDBMapper dynamoDBMapper;
        dynamoDBMapper = AWSMobileClient.defaultMobileClient()
                .getDynamoDBMapper();
        Log.e(tag, "updateEmail");

        Collection<Exception> errors = new HashSet<>();

       try{
           // The query key object carries only the email.
           TableFIDDO tableFIDDO = new TableFIDDO();
           tableFIDDO.setEmail(email);
           final DynamoDBQueryExpression<TableFIDDO> queryExpression = new DynamoDBQueryExpression<TableFIDDO>()
                   .withHashKeyValues(tableFIDDO)
                   .withConsistentRead(false);

           PaginatedList<TableFIDDO> list = dynamoDBMapper.query(TableFIDDO.class, queryExpression);
           if( list.isEmpty())
           {
               Log.e(tag, "first");
               try {
                   tableFIDDO = buildFiddo();
                   tableFIDDO.setEmail(email);
                   tableFIDDO.setValide("0");
                   tableFIDDO.setOverrideContratDate(Double.valueOf(localData.get("overrideContratDate")));

                   dynamoDBMapper.save(tableFIDDO);
               }catch (Exception e)
               {
                   errors.add(e);
               }


           }else
           {
               Log.e(tag, "second");
               Iterator<TableFIDDO> iterator = list.iterator();
               tableFIDDO = iterator.next();
               // delete is keyed on the object's current values, so it runs before contrat and
               // dateNaissance are overwritten below.
               dynamoDBMapper.delete(tableFIDDO);

               tableFIDDO.setContrat(localData.get("contrat"));
               tableFIDDO.setDateNaissance(localData.get("dateNaissance"));
               tableFIDDO.setValide("0");
               tableFIDDO.setOverrideContratDate(Double.valueOf(localData.get("overrideContratDate")));

               dynamoDBMapper.save(tableFIDDO);
           }

       }catch (Exception e)
       {
           // Failures outside the first branch's inner try are only printed here and never reach
           // the returned collection.
           e.printStackTrace();
       }

        return errors;
    }

    /**
     * Asks Cognito to send the confirmation code again. The destination it reports goes to
     * onCodeSent, and failures go to onRetryError.
     */
    public void resendConfirmationCode(final AuthCallback callback)
    {
        cognitoUser.resendConfirmationCodeInBackground(new VerificationHandler()
        {
            @Override
            public void onSuccess(CognitoUserCodeDeliveryDetails verificationCodeDeliveryMedium)
            {
                String dest = verificationCodeDeliveryMedium.getDestination();
                callback.onCodeSent(dest);
            }


            @Override
            public void onFailure(Exception exception)
            {
                Log.e(tag, exception.getMessage());
                callback.onRetryError(exception);
            }
        });
    }

    /**
     * Clears the stored profile, scores, advice, contract and FID data and the pending message
     * set, and stops localization. The Cognito token cache and uid are not cleared here;
     * clearSession does that at the next sign-in or sign-up.
     */
    public void logout()
    {
        // The ping service is started when it is not running. startForegroundService is used from
        // API 26 on (SDK_INT above N_MR1), where the platform restricts startService from the
        // background.
        if(PingService.instance == null) {
            Intent pingService = new Intent(context, PingService.class);
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
                context.startForegroundService(pingService);
            } else {
                context.startService(pingService);
            }
        }
        // startService returns before the service is created, so a service just started above may
        // not yet have set instance, and logDeviceInfo is then skipped.
        if( PingService.instance != null) {
            PingService.instance.logDeviceInfo();
        }
        LocalizationService.stopRunning();
        storage.setLoggedIn(false);
        storage.setUserStatic(null);
        storage.setScoreStatic(null);
        storage.setConseilsAuto(null);
        storage.setConseilsEco(null);
        storage.setContrat(null);
        storage.setScoresFID(null);
        HashSet<String> pending = new HashSet<>();
        storage.setMessageToShow(pending);
    }


    /**
     * Queues uploads for five folders under the app's files directory. Each call only schedules
     * transfers, which finish asynchronously and delete their source files on success.
     */
    public void sendFiles()
    {
        Log.e(tag, "inSendFile");
        uploadFolder("scoresDetails");
        uploadFolder("rawData");
        uploadFolder("reporting");
        uploadFolder("weekEnd");
        uploadFolder("pingPong");
    }

    /**
     * Saves one PastilleTraceDO holding the user's email, the 'pastille' attribute and the current
     * time in milliseconds. The save runs on a new thread, and the callback runs on that thread.
     */
    public void savePastilleTrace(TaskCallback taskCallback)
    {
        class SavePastilleTraceTask implements Runnable
        {

            final String pastille;
            final PastilleTraceDO pastilleTraceDO;
            final DynamoDBMapper mapper;
            final TaskCallback callback;


            SavePastilleTraceTask(String pastille, PastilleTraceDO pastilleTraceDO, DynamoDBMapper mapper, TaskCallback callback)
            {

                this.pastille = pastille;
                this.pastilleTraceDO = pastilleTraceDO;
                this.mapper = mapper;
                this.callback = callback;
            }


            @Override
            public void run()
            {
                try
                {
                    mapper.save(pastilleTraceDO);
                    // onSuccess is inside the try, so an exception thrown by the callback itself
                    // is passed to its own onFailure; the other thread tasks here follow the same
                    // pattern.
                    callback.onSuccess();
                }
                catch (Exception e)
                {
                    callback.onFailure(e);
                }
            }
        }

        String pastille =  userAttributes.get("pastille");
        PastilleTraceDO pastilleTraceDO = new PastilleTraceDO();
        pastilleTraceDO.setEmail(email);
        pastilleTraceDO.setPastille(pastille);
        pastilleTraceDO.setTimeStamp((double)System.currentTimeMillis());
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        Runnable task = new SavePastilleTraceTask(pastille, pastilleTraceDO, mapper, taskCallback);
        new Thread(task).start();
    }

    /**
     * SignIn and MainActivity path: fetches remote scores, with ScoresQueryTask seeding defaults
     * when none exist, and then persists local state. A fetch failure becomes onSignInError.
     */
    private void ensureScores(final AuthCallback callback)
    {
        TaskCallback fetchCallback = new TaskCallback()
        {
            @Override
            public void onSuccess()
            {
                saveLocalState(callback);
            }


            @Override
            public void onFailure(Exception e)
            {
                callback.onSignInError(e);
            }
        };
        fetchScores(fetchCallback);
    }


    /**
     * Registers the encoded email and password with the attributes built in the constructor, and
     * sends no validation data. The handler receives the SDK result directly.
     */
    public void signUp(SignUpHandler signUpHandler)
    {
        // Sign up the user
        clearSession();
        userPool.signUpInBackground(encodedEmail, password, cognitoAttributes, null, signUpHandler);

    }


    /**
     * Rebuilds the Cognito attributes from the current userAttributes, so values changed after
     * construction, for example by reloadAttributes, are sent.
     */
    public void updateAttributes(final TaskCallback callback)
    {
        CognitoUserAttributes cognitoUserAttributes = buildAttributes(userAttributes);
        cognitoUser.updateAttributesInBackground(cognitoUserAttributes, new UpdateAttributesHandler()
        {
            @Override
            public void onSuccess(List<CognitoUserCodeDeliveryDetails> attributesVerificationList)
            {
                callback.onSuccess();
            }


            @Override
            public void onFailure(Exception exception)
            {
                callback.onFailure(exception);
            }
        });
    }


    /**
     * Confirms the account with the code, passing true to force alias creation, and then signs in
     * with the same callback. signIn clears the session again before authenticating.
     */
    public void confirmSignUp(String code, final AuthCallback callback)
    {
        clearSession();
        cognitoUser.confirmSignUpInBackground(code, true, new GenericHandler()
        {
            @Override
            public void onSuccess()
            {
                signIn(callback);
            }


            @Override
            public void onFailure(Exception exception)
            {
                callback.onRetryError(exception);
            }
        });
    }

    /**
     * Pushes attributes to Cognito and then rechecks the contract through queryValidContracts. The
     * caller's callback receives either step's failure, and it may receive several failures from
     * handleFidQuery.
     */
    public void refreshAccount(final TaskCallback callback)
    {
        updateAttributes(new TaskCallback()
        {
            @Override
            public void onSuccess()
            {
               queryValidContracts(callback);
            }


            @Override
            public void onFailure(Exception e)
            {
                callback.onFailure(e);
            }
        });
    }



    /**
     * Starts a fresh authentication: clearSession drops cached tokens, so the SDK calls
     * getAuthenticationDetails, which supplies the encoded email and stored password. On success
     * the session goes to authenticateIdentity, whose sessionListener finishes the chain. A
     * failure reported to this handler becomes onSignInError.
     */
    public void signIn(final AuthCallback callback)
    {
        clearSession();
        // Create a handler to kick off further authentication handling
        AuthenticationHandler handler = new AuthenticationHandler()
        {
            @Override
            public void onSuccess(CognitoUserSession userSession,CognitoDevice newDevice)
            {
                authenticateIdentity(sessionListener, userSession, callback);
            }


            @Override
            public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation,
                                                 String userId)
            {
                //Provide the email and password user-input fields
                AuthenticationDetails authDetails = new AuthenticationDetails(encodedEmail,
                                                                              password,
                                                                              null);
                authenticationContinuation.setAuthenticationDetails(authDetails);
                authenticationContinuation.continueTask();
            }


            @Override
            public void getMFACode(MultiFactorAuthenticationContinuation continuation)
            {
                // continueTask is called without setting a code on the continuation.
                continuation.continueTask();
            }


            @Override
            public void authenticationChallenge(ChallengeContinuation continuation)
            {

            }


            @Override
            public void onFailure(Exception e)
            {
                Log.e(tag, e.getMessage());
                callback.onSignInError(e);
            }
        };
        cognitoUser.getSessionInBackground(handler);
    }


    /**
     * Key object for TableFIDDO queries, built from localData. A null contrat or dateNaissance is
     * passed through unchanged.
     */
    private TableFIDDO buildFiddo()
    {
        TableFIDDO fiddo = new TableFIDDO();
        fiddo.setContrat(localData.get("contrat"));
        fiddo.setDateNaissance(localData.get("dateNaissance"));

        return fiddo;
    }


    /**
     * Prefixes every key except email, password and sub (ignoring case) with 'custom:', then adds
     * email without the prefix. For example {email, password, pastille} yields custom:pastille and
     * email. Values are read from the userAttributes field, not from attrs, so attrs must be that
     * same map, as both callers pass it.
     */
    private CognitoUserAttributes buildAttributes(Map attrs)
    {
        // Build up user attributes including for pool-specific ones
        CognitoUserAttributes cognitoAttrs = new CognitoUserAttributes();
        for( Map.Entry entry : (Set<Map.Entry>)attrs.entrySet() )
        {
            if( ! "email".equalsIgnoreCase(entry.getKey().toString()) &&
                ! "password".equalsIgnoreCase(entry.getKey().toString()) &&
                ! "sub".equalsIgnoreCase(entry.getKey().toString()) )
                cognitoAttrs.addAttribute("custom:" + entry.getKey().toString(),
                                          userAttributes.get(entry.getKey()));
        }
        cognitoAttrs.addAttribute("email", userAttributes.get("email"));

        return cognitoAttrs;
    }


    /**
     * Last step of every sign-in chain. It persists the four shared values and marks the user
     * logged in before reporting success, on whichever thread finished the previous step.
     */
    private void saveLocalState(final AuthCallback callback)
    {
        storage.setUserStatic(userAttributes);
        storage.setScoreStatic(scores);
        storage.setScoresFID(fidScores);
        storage.setEmail(email);
        storage.setPassword(password);
        storage.setLoggedIn(true);
        callback.onSuccess();
    }


    /**
     * Replaces userAttributes with the attributes Cognito returned, with 'custom:' removed; for
     * example 'custom:contrat' becomes 'contrat'. When a contract is present, localData is reset:
     * valide and every notice flag go to '0', notif to the current time in milliseconds, and
     * overrideContratDate to '0.0'. Without a contract, the stored contract is cleared but the
     * localData field keeps its old contents.
     */
    private void storeUserDetails(CognitoUserDetails userDetails)
    {
        Map<String, String> attrs = userDetails.getAttributes().getAttributes();
        userAttributes = new HashMap<>();
        for( Map.Entry<String, String> entry : attrs.entrySet() )
            userAttributes.put(entry.getKey().replace("custom:", ""), entry.getValue());


        if( userAttributes.containsKey("contrat"))
        {
            localData.put("email", email);
            localData.put("contrat", userAttributes.get("contrat"));
            localData.put("dateNaissance", userAttributes.get("dateNaissance"));
            localData.put("valide", "0");
            localData.put("notif",Long.toString(System.currentTimeMillis()));
            localData.put("notif7JShowed","0");
            localData.put("notifExp","0");
            localData.put("notifDeb","0");
            localData.put("notifMED","0");
            localData.put("dateNaissanceNotif","0");
            localData.put("linkedContrat", "0");
            localData.put("overrideContratDate", Double.toString(0));

            storage.setContrat(localData);
            storage.setSetContrat(true);
        }else
        {
            storage.setContrat(null);

        }

    }


    /**
     * Refreshes credentials first and then saves the current scores. When scores is empty,
     * buildScores returns null and neither callback method is called.
     */
    public void uploadScores(final TaskCallback callback)
    {
        refreshSession(new LoginCallback()
        {
            @Override
            public void onSuccess()
            {
                ScoresDO sdo = buildScores();
                if( sdo != null )
                    saveScores(callback, sdo);
            }


            @Override
            public void onFailure(Exception e)
            {
                callback.onFailure(e);
            }
        });


    }


    /**
     * Starts a password reset. getResetCode hands the continuation to the listener, whose caller
     * later supplies the code and new password and continues it; onReset then signals success.
     */
    public void forgotPassword(final ForgotPasswordListener listener)
    {
        clearSession();
        cognitoUser.forgotPasswordInBackground(new ForgotPasswordHandler()
        {
            @Override
            public void onSuccess()
            {
                listener.onReset();
            }


            @Override
            public void getResetCode(ForgotPasswordContinuation continuation)
            {
                listener.setContinuation(continuation);
            }


            @Override
            public void onFailure(Exception e)
            {
                Log.e(tag, e.getMessage());
                listener.onError(e);
            }
        });
    }



    /**
     * Loads the consent record keyed by uid and email on a new thread. A missing record reports an
     * Exception with the message 'rgpdNull'. Otherwise the local ack is true only when donneesAck
     * equals '1' ignoring case, and a null donneesAck ends in onFailure through the catch.
     */
    public void checkRgpd(final TaskCallback callback)
    {
        final DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        final Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RgpdDO rdo = mapper.load(RgpdDO.class, storage.getUid(), storage.getEmail());
                    if( rdo == null )
                    {
                        callback.onFailure(new Exception("rgpdNull"));
                    }
                    else
                    {
                        storage.setDonneesAck(rdo.getDonneesAck().equalsIgnoreCase("1"));
                        callback.onSuccess();
                    }
                }
                catch (Exception e)
                {
                    callback.onFailure(e);
                }
            }
        };
        new Thread(task).start();
    }


    /**
     * Queries contract items that match the local contract and birth date and whose valide equals
     * '1', then lets handleFidQuery update localData and report notices. The expression is built
     * on the caller's thread from localData as it is now; the query and handleFidQuery run on a
     * new thread.
     */
    public void queryValidContracts(final TaskCallback callback)
    {
        final DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        Condition rangeKeyCondition = new Condition()
                .withComparisonOperator(ComparisonOperator.EQ.toString())
                .withAttributeValueList(new AttributeValue().withS("1"));
        Map<String, Condition> conditions = new HashMap<>();
        conditions.put("valide", rangeKeyCondition);

        final DynamoDBQueryExpression<TableFIDDO> dynamoDBQueryExpression = new DynamoDBQueryExpression<TableFIDDO>()
                .withHashKeyValues(buildFiddo())
                .withRangeKeyConditions(conditions)
                .withConsistentRead(false);

        final Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    PaginatedQueryList<TableFIDDO> result = mapper.query(TableFIDDO.class, dynamoDBQueryExpression);
                    handleFidQuery(callback, result);
                }
                catch (Exception e)
                {
                    callback.onFailure(e);
                }
            }
        };
        new Thread(task).start();

    }



    /**
     * Writes a consent record holding the email, uid, current time in milliseconds and the given
     * ack, on a new thread.
     */
    public void saveRgpd(final TaskCallback callback, final String donneesAck)
    {
        final DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        final Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    RgpdDO rdo = new RgpdDO();
                    rdo.setEmail(storage.getEmail());
                    rdo.setUserId(storage.getUid());
                    double updated = System.currentTimeMillis()*1.0;
                    rdo.setTimestamp(updated);
                    rdo.setDonneesAck(donneesAck);
                    mapper.save(rdo);
                    // Local ack is stored only after the remote save succeeds, before the callback
                    // runs.
                    storage.setDonneesAck(donneesAck.equalsIgnoreCase("1"));
                    callback.onSuccess();
                }
                catch (Exception e)
                {
                    callback.onFailure(e);
                }
            }
        };
        new Thread(task).start();
    }

    /**
     * Saves sdo on a new thread. userId is read from storage when the thread runs, not at the
     * call, so the uid must already be set; after clearSession it stays empty until
     * authenticateIdentity stores the new one.
     */
    void saveScores(final TaskCallback callback, final ScoresDO sdo)

    {
        final DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        final Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    sdo.setUserId(storage.getUid());
                    mapper.save(sdo);
                    callback.onSuccess();
                }
                catch (Exception e)
                {
                    callback.onFailure(e);
                }
            }
        };
        new Thread(task).start();
    }


    /**
     * Turns a user-pool session into identity credentials on a new thread. It stores the ID token,
     * clears the provider's cached credentials and identity, logs in with the token, refreshes,
     * and stores the identity id as uid. listener.onSession runs only after that, so every later
     * step that reads storage.getUid() sees the new id; any failure goes to onSessionError.
     */
    private void authenticateIdentity(final SessionListener listener,
                                      final CognitoUserSession session,
                                      final AuthCallback callback)
    {
        final Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    String token = session.getIdToken().getJWTToken();
                    storage.setIdToken(token);
                    AWSMobileClient.initializeMobileClientIfNecessary(context);
                    AWSMobileClient.defaultMobileClient().getIdentityManager();
                    // Clearing first makes the refresh below get credentials for this login
                    // instead of reusing a cached identity.
                    AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().clearCredentials();
                    AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().clear();
                    Map<String, String> logins = new HashMap<>();
                    // The provider key names the user pool. Its region is fixed to EU_CENTRAL_1
                    // and has to match the pool built in the constructor.
                    String key = String.format("cognito-idp.%s.amazonaws.com/%s", Regions.EU_CENTRAL_1.getName(), "USER_POOL_ID");
                    logins.put(key, storage.getIdToken());
                    AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().setLogins(logins);
                    // refresh makes its network calls synchronously, which is one reason this
                    // block runs off the caller's thread.
                    AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().refresh();

                    String id = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().getIdentityId();
                    String shPrefFile = "com.amazonaws.android.auth";
                    String prefKey = id + ".expirationDate";
                    long expires = System.currentTimeMillis();
                    // 8 * 60 * 1000 + 30 * 1000 = 510,000 ms, written as '<identity
                    // id>.expirationDate' in the SDK's auth preferences file.
                    expires += 8 * 60 * 1000 + 30 * 1000; // 8.5 minutes
                    SharedPreferences shPref = context.getSharedPreferences(shPrefFile, Context.MODE_PRIVATE);
                    shPref.edit().putLong(prefKey, expires).commit();
                    storage.setUid(id);
                    listener.onSession(callback);
                }
                catch (Exception e)
                {
                    listener.onSessionError(callback, e);
                }
            }
        };
        new Thread(task).start();
    }


    /**
     * Rereads the attributes from storage for updateAttributes; cognitoAttributes, used by signUp,
     * is not rebuilt.
     */
    public void reloadAttributes()
    {
        userAttributes = storage.getUserStatic();
    }


    /**
     * getSession is synchronous here. Its onSuccess stores the new ID token before the login map
     * below reads it; its failure is reported once, by the block below. When no cached session
     * exists, the empty getAuthenticationDetails leaves the flow unfinished. The callback may be
     * null.
     */
    public void refreshSession(final LoginCallback callback)
    {
        AWSMobileClient.initializeMobileClientIfNecessary(context);
        final Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                // A one-element array lets the anonymous handler pass its exception back out,
                // since a local variable it captures must be effectively final.
                final Exception[] sessionError = new Exception[1];
                cognitoUser.getSession(new AuthenticationHandler()
                {
                    @Override
                    public void onSuccess(CognitoUserSession userSession, CognitoDevice newDevice)
                    {
                        String newToken = userSession.getIdToken().getJWTToken();
                        storage.setIdToken(newToken);

                    }


                    @Override
                    public void getAuthenticationDetails(AuthenticationContinuation authenticationContinuation,
                                                         String userId)
                    {

                    }


                    @Override
                    public void getMFACode(MultiFactorAuthenticationContinuation continuation)
                    {

                    }


                    @Override
                    public void authenticationChallenge(ChallengeContinuation continuation)
                    {

                    }


                    @Override
                    public void onFailure(Exception exception)
                    {
                        exception.printStackTrace();
                        sessionError[0] = exception;
                    }
                });
                try
                {
                    if( sessionError[0] != null )
                        throw sessionError[0];
                    // Same login and expiration steps as authenticateIdentity, but cached
                    // credentials are not cleared first; the token read here is the one onSuccess
                    // just stored.
                    Map<String, String> logins = new HashMap<>();
                    String key = String.format("cognito-idp.%s.amazonaws.com/%s", Regions.EU_CENTRAL_1.getName(), "USER_POOL_ID");

                    logins.put(key, storage.getIdToken());
                    AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().setLogins(logins);
                    AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().refresh();
                    String id = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider().getIdentityId();
                    String shPrefFile = "com.amazonaws.android.auth";
                    String prefKey = id + ".expirationDate";
                    long expires = System.currentTimeMillis();
                    // Same 510,000 ms offset as in authenticateIdentity.
                    expires += 8 * 60 * 1000 + 30 * 1000; // 8.5 minutes
                    SharedPreferences shPref = context.getSharedPreferences(shPrefFile, Context.MODE_PRIVATE);
                    shPref.edit().putLong(prefKey, expires).commit();
                    storage.setUid(id);
                    if( callback != null )
                        callback.onSuccess();
                }
                catch (Exception e)
                {
                    if( callback != null )
                    callback.onFailure(e);

                }
            }
        };
        new Thread(task).start();
    }

    private void uploadFolder(String folderName)
    {
        Log.e(tag, "inFolder");
        AmazonS3Client s3 = new AmazonS3Client(AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider());
        final TransferUtility utility = new TransferUtility(s3, context.getApplicationContext());

        String filesFolder = context.getFilesDir().toString();
        File theFolder = new File(filesFolder + "/" + folderName);
        // mkdirs makes sure the folder exists, so listFiles returns an array, empty when there is
        // nothing to send, rather than null for a missing folder.
        theFolder.mkdirs();
        final File[] files = theFolder.listFiles();
        final Map<String, Integer> index = new HashMap<>();
        String fileKey = "uploads/" + folderName + "/" + email;
        for (int i = 0; i < files.length; i++)
        {
            final File file = files[i];
            Log.e("S3 file:", files[i].getName());
            String theKey = "";
            // index always maps the empty key to the current i, so files[index.get(theKey)] is
            // files[i].
            index.put(theKey, i);
            try
            {

                // && binds before ||, so any folder other than rawData always uploads, while a
                // rawData file uploads only when it is over 1024 bytes. For example a rawData file
                // of 800 bytes is deleted and one of 2048 bytes is sent.
                if( (files[index.get(theKey)].length()) >1024 && folderName.equalsIgnoreCase("rawData") ||
                    ! folderName.equalsIgnoreCase("rawData"))
                 {
                     // rawData files of 1024 bytes or less are deleted instead of uploaded
                    TransferObserver observer = utility.upload("BUCKET_NAME", fileKey + "/" + files[index.get(theKey)].getName(),
                            files[index.get(theKey)]);


                     observer.setTransferListener(new TransferListener()
                    {
                        @Override
                        public void onStateChanged(int id, TransferState state)
                        {
                            if (state == TransferState.COMPLETED)
                            {
                                Log.e("S3", "SUCCESS");
                                try {

                                    // The upload finished, so the local copy is removed and not
                                    // sent again.
                                    file.delete();
                                }catch (Exception e)
                                {
                                    e.printStackTrace();
                                }

                            }
                            else if (state == TransferState.WAITING_FOR_NETWORK)
                            {
                                Log.e("S3", "WAITING FOR NETWORK");
                            }
                            else if (state == TransferState.WAITING)
                            {
                                Log.e("S3", "WAITING");
                            }
                            else if (state == TransferState.CANCELED)
                            {
                                Log.e("S3", "CANCELED");
                            }
                        }


                        @Override
                        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal)
                        {
                            Log.e("S3","Progress  " + Long.toString(bytesCurrent) + " " + Long.toString(bytesTotal) );
                        }



                        @Override
                        public void onError(int id, Exception ex)
                        {
                            ex.printStackTrace();
                            // Errors are only logged, and the file is kept for the next sendFiles.
                            Log.e("S3", "Crashed " + ex.getMessage());
                        }
                    });
                }else
                {
                    files[index.get(theKey)].delete();
                }
            }catch (Exception e)
            {
                // Scheduling failures are recorded in Crashlytics, and the loop moves on to the
                // next file.
                Log.e("S3", "FAILED " + e.getMessage());

                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
            }
        }

    }


    /**
     * Treats the device with the latest last-access time as the active one. If that is not this
     * device, the local session and credentials are cleared, the app-wide flag is set and
     * onNewDevice runs; otherwise onSameDevice runs.
     */
    public void checkDevice(final DeviceCheckListener listener)
    {
        final String thisDeviceKey = cognitoUser.thisDevice().getDeviceKey();
        // Lists up to 60 devices from the first page only (null pagination token), so a device
        // beyond them is not compared.
        cognitoUser.listDevicesInBackground(60, null, new DevicesHandler()
        {
            @Override
            public void onSuccess(List<CognitoDevice> devices)
            {
                long newLastAccessTime = 0;
                String lastDeviceKey = "";
                for (int i = 0; i < devices.size(); i++) {

                    long lastAccessTime = devices.get(i).getLastAccessedDate().getTime();
                    // Strictly greater, so on equal times the earlier device in the list wins.
                    // Example: with A at 100 and B at 200, B is picked; with no devices the key
                    // stays empty and this device counts as new.
                    if (lastAccessTime > newLastAccessTime) {
                        lastDeviceKey = devices.get(i).getDeviceKey();
                        newLastAccessTime = lastAccessTime;
                    }
                }

                if (!thisDeviceKey.equalsIgnoreCase(lastDeviceKey)) {


                    clearSession();
                    CognitoCachingCredentialsProvider credentialsProvider = AWSMobileClient.defaultMobileClient().getIdentityManager().getUnderlyingProvider();
                    credentialsProvider.clearCredentials();
                    credentialsProvider.clear();
                    storage.setIdToken("");
                    Application.setOtherDeviceConnected(true);
                    listener.onNewDevice();
                    // Set after onNewDevice returns, so the listener still sees the user as logged
                    // in.
                    storage.setLoggedIn(false);
                } else {

                    Application.setOtherDeviceConnected(false);
                    listener.onSameDevice();

                }
            }

            @Override
            public void onFailure(Exception exception) {

                listener.onFailure(exception);
            }
        });
    }

    /**
     * Runs on queryValidContracts' worker thread. With no valid item it falls back to
     * checkContract. With exactly one item it claims the item when its email is '_' and the birth
     * date matches, applies notices when the email is ours, or reports LinkedContrat once when the
     * email belongs to someone else. With more than one item nothing changes; localData is then
     * saved and the notices are reported.
     */
    private void handleFidQuery(TaskCallback taskCallback, PaginatedQueryList<TableFIDDO> result)
    {
        DynamoDBMapper dynamoDBMapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        Iterator<TableFIDDO> queryResult = result.iterator();
        TableFIDDO tableFIDDO = buildFiddo();
        Collection<Exception> errors = new HashSet<>();
        try
        {

            if( result.size() == 0)
            {
                errors.addAll(checkContract());
            }
            else if( result.size() == 1)
            {
                // Reset, so the weekly notice state starts over whenever exactly one valid
                // contract is found.
                localData.put("notif7JShowed","0");
                TableFIDDO fid = queryResult.next();
                if( fid.getEmail().equalsIgnoreCase("_"))
                {
                    // Birth dates are compared as strings, ignoring case; the claim writes
                    // localData's email into the item.
                    if( fid.getDateNaissance().equalsIgnoreCase(tableFIDDO.getDateNaissance()))
                    {
                        fid.setEmail(localData.get("email"));
                        try{
                            dynamoDBMapper.save(fid);
                        }catch (Exception e)
                        {
                            errors.add(e);
                        }
                        errors.addAll(applyNotifications(fid, taskCallback));
                        localData.put("dateNaissanceNotif","0");

                    }else
                    {

                        // BadBirthDate is raised once, and the flag goes back to '0' when a later
                        // claim matches.
                        if( localData.get("dateNaissanceNotif").equalsIgnoreCase("0"))
                        {
                            errors.add(new Exception("BadBirthDate"));
                            localData.put("dateNaissanceNotif", "1");
                        }

                    }
                }else if(fid.getEmail().equalsIgnoreCase(email) )
                {

                    errors.addAll(applyNotifications(fid, taskCallback));
                    localData.put("linkedContrat", "0");
                }else
                {

                    if( localData.get("linkedContrat").equalsIgnoreCase("0")) {
                        errors.add(new Exception("LinkedContrat"));
                        localData.put("linkedContrat", "1");
                    }
                }

            }
            // Skipped when an exception jumps to the catch, so the localData changes made so far
            // are then not persisted.
            storage.setContrat(localData);

            // onSuccess runs only when nothing was raised; otherwise onFailure is called once per
            // notice and onSuccess never runs.
            if(errors.isEmpty())
            {

                taskCallback.onSuccess();
            }else {


                Iterator<Exception> it = errors.iterator();
                while (it.hasNext()) {

                    // Each notice waits 3 s first and blocks this worker; for example two notices
                    // arrive about 3 s and 6 s after the loop starts. Their order follows HashSet
                    // iteration, not the order they were added.
                    Thread.sleep(3000);
                    taskCallback.onFailure(it.next());
                }

            }
        }catch (Exception e)
        {
           taskCallback.onFailure(e);
        }
    }
    /**
     * Runs ScoresQueryTask on a new thread to query the scores item for the uid stored at the time
     * of this call. ScoresQueryTask calls this method again after saving defaults.
     */
    final void fetchScores(final TaskCallback callback)
    {
        ScoresDO sdo = new ScoresDO();
        sdo.setUserId(storage.getUid());
        DynamoDBMapper mapper = AWSMobileClient.defaultMobileClient().getDynamoDBMapper();
        Runnable task = new ScoresQueryTask(this, sdo, mapper, callback);
        new Thread(task).start();
    }

    /**
     * Copies dateDebut, dateFin and MED from the item into localData and returns a notice code for
     * each condition met for the first time: 'Deb' before the start date, 'Exp' after the end
     * date, and 'MED' when MED is '1'. Each flag goes back to '0' once its condition stops
     * holding, so the notice can fire again. It always finishes by setting valide to '1'.
     */
    private Collection<Exception> applyNotifications(TableFIDDO fiddo, TaskCallback taskCallback)
    {

        Collection<Exception> errors = new HashSet<>();
        // Dates use the pattern dd/MM/yyyy in the device's default time zone, and each one parses
        // to midnight at the start of that day.
        SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy");


        localData.put("dateDebut",fiddo.getDateDebut());
        try {
           // A missing or malformed start date is swallowed by the empty catch and leaves notifDeb
           // as it was; the end date below is handled the same way.
           long timeDebut = df.parse(fiddo.getDateDebut()).getTime();
           long now = System.currentTimeMillis();
            if (now < timeDebut) {
                if( localData.get("notifDeb").equalsIgnoreCase("0")) {
                    errors.add(new Exception("Deb"));
                    localData.put("notifDeb","1");
                }
            }else
            {
                localData.put("notifDeb","0");

            }
        }catch (Exception e)
        {}

        localData.put("dateFin",fiddo.getDateFin());
        try {
            long timeFin = df.parse(fiddo.getDateFin()).getTime();
            long now = System.currentTimeMillis();
            // The end date parses to the start of its day, so Exp fires from that midnight onward.
            if (now > timeFin) {
                if( localData.get("notifExp").equalsIgnoreCase("0")) {
                    errors.add(new Exception("Exp"));
                    localData.put("notifExp", "1");
                }
            }else
            {
                localData.put("notifExp", "0");
            }
        }catch (Exception e)
        {}

        localData.put("MED",fiddo.getMED());
        // getMED() must be non-null. A null throws out of this method, and handleFidQuery then
        // reports it through onFailure without saving localData.
        if( fiddo.getMED().equalsIgnoreCase("1"))
        {
            if( localData.get("notifMED").equalsIgnoreCase("0")) {
                errors.add(new Exception("MED"));
                localData.put("notifMED","1");
            }
        }else
        {
            localData.put("notifMED","0");
        }

        localData.put("valide","1");

        return errors;
    }

    /**
     * Lets authenticateIdentity hand back its result without knowing which follow-up chain the
     * entry point needs.
     */
    private interface SessionListener
    {
        void onSession(AuthCallback authCallback);


        void onSessionError(AuthCallback authCallback, Exception e);
    }


    /**
     * Holds the continuation from getResetCode so the caller can finish the reset later; it stays
     * null until Cognito asks for the code.
     */
    public static abstract class ForgotPasswordListener
    {
        private ForgotPasswordContinuation continuation;


        public void setContinuation(ForgotPasswordContinuation continuation)
        {
            this.continuation = continuation;
        }


        public ForgotPasswordContinuation getContinuation()
        {
            return continuation;
        }


        public abstract void onError(Exception exception);


        public abstract void onReset();
    }

    /**
     * Results of checkDevice; onFailure receives the listing error unchanged.
     */
    public interface DeviceCheckListener
    {
        void onNewDevice();
        void onSameDevice();
        void onFailure(Exception e);
    }


}
