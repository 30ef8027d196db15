package com.amazonaws.mobile.user;

import android.content.Context;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobile.AWSConfiguration;

/**
 * Holds the Cognito identity credentials provider used by the AWS clients.
 */
public class IdentityManager {

    /** Cognito caching credentials provider; keeps the identity id and credentials in the app's preferences. */
    private final CognitoCachingCredentialsProvider credentialsProvider;

    /**
     * @param appContext the application context.
     * @param clientConfiguration the configuration for the Cognito identity client.
     */
    public IdentityManager(final Context appContext, final ClientConfiguration clientConfiguration) {
        credentialsProvider = new CognitoCachingCredentialsProvider(appContext,
                AWSConfiguration.AMAZON_COGNITO_IDENTITY_POOL_ID,
                AWSConfiguration.AMAZON_COGNITO_REGION,
                clientConfiguration);
    }

    /**
     * @return the credentials provider, for the AWS clients.
     */
    public AWSCredentialsProvider getCredentialsProvider() {
        return credentialsProvider;
    }

    /**
     * @return the Cognito caching credentials provider itself, to set logins, refresh or clear it.
     */
    public CognitoCachingCredentialsProvider getUnderlyingProvider() {
        return credentialsProvider;
    }
}
