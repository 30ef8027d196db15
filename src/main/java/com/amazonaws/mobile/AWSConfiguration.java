package com.amazonaws.mobile;

import com.amazonaws.regions.Regions;

/**
 * This class defines constants for the developer's resource
 * identifiers. The values are placeholders, like the user pool
 * and bucket names the code passes itself.
 */
public class AWSConfiguration {
    // AWS MobileHub user agent string
    public static final String AWS_MOBILEHUB_USER_AGENT =
        "MobileHub amomdrive-mobilehub-5096759 aws-my-sample-app-android";
    // AMAZON COGNITO: the region the login key in CloudSyncManager names
    public static final Regions AMAZON_COGNITO_REGION =
        Regions.EU_CENTRAL_1;
    public static final String AMAZON_COGNITO_IDENTITY_POOL_ID =
        "eu-central-1:IDENTITY_POOL_ID";
    // AMAZON PINPOINT
    public static final String AMAZON_MOBILE_ANALYTICS_APP_ID =
        "PINPOINT_APP_ID";
    public static final Regions AMAZON_MOBILE_ANALYTICS_REGION =
        Regions.EU_CENTRAL_1;
    // AMAZON DYNAMODB: the amomdrive-mobilehub-5096759-* tables
    public static final Regions AMAZON_DYNAMODB_REGION =
        Regions.EU_CENTRAL_1;
}
