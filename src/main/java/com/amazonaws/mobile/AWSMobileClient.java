package com.amazonaws.mobile;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.mobile.user.IdentityManager;
import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMapper;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.amazonaws.regions.Region;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;

/**
 * The AWS Mobile Client bootstraps the application to make calls to AWS
 * services. It creates clients which can be used to call services backing the
 * features you selected in your project.
 */
public class AWSMobileClient {

    private static volatile AWSMobileClient instance;

    private final IdentityManager identityManager;
    private final DynamoDBMapper dynamoDBMapper;
    private final PinpointManager pinpointManager;

    /**
     * Builds every client once, in the application context, so it may be called from
     * activities, services and receivers alike.
     *
     * @param appContext the application context.
     */
    private AWSMobileClient(final Context appContext) {
        final ClientConfiguration clientConfiguration = new ClientConfiguration();
        clientConfiguration.setUserAgent(AWSConfiguration.AWS_MOBILEHUB_USER_AGENT);

        identityManager = new IdentityManager(appContext, clientConfiguration);

        final AmazonDynamoDBClient dynamoDBClient =
            new AmazonDynamoDBClient(identityManager.getCredentialsProvider(), clientConfiguration);
        dynamoDBClient.setRegion(Region.getRegion(AWSConfiguration.AMAZON_DYNAMODB_REGION));
        dynamoDBMapper = new DynamoDBMapper(dynamoDBClient);

        final PinpointConfiguration pinpointConfig = new PinpointConfiguration(appContext,
            AWSConfiguration.AMAZON_MOBILE_ANALYTICS_APP_ID,
            AWSConfiguration.AMAZON_MOBILE_ANALYTICS_REGION,
            identityManager.getCredentialsProvider());
        pinpointManager = new PinpointManager(pinpointConfig);
    }

    /**
     * Creates the default mobile client the first time it is called.
     *
     * @param context any context; only its application context is kept.
     */
    public static synchronized void initializeMobileClientIfNecessary(final Context context) {
        if (instance == null) {
            instance = new AWSMobileClient(context.getApplicationContext());
        }
    }

    /**
     * @return the default mobile client, or null before initializeMobileClientIfNecessary.
     */
    public static AWSMobileClient defaultMobileClient() {
        return instance;
    }

    public IdentityManager getIdentityManager() {
        return identityManager;
    }

    public DynamoDBMapper getDynamoDBMapper() {
        return dynamoDBMapper;
    }

    public PinpointManager getPinpointManager() {
        return pinpointManager;
    }
}
