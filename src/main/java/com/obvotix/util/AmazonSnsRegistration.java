package com.obvotix.util;

import android.content.Context;
import android.os.AsyncTask;

import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.sns.AmazonSNSAsyncClient;
import com.amazonaws.services.sns.AmazonSNSClient;
import com.amazonaws.services.sns.model.CreatePlatformEndpointRequest;
import com.amazonaws.services.sns.model.CreatePlatformEndpointResult;
import com.amazonaws.services.sns.model.GetEndpointAttributesRequest;
import com.amazonaws.services.sns.model.GetEndpointAttributesResult;
import com.amazonaws.services.sns.model.InvalidParameterException;
import com.amazonaws.services.sns.model.NotFoundException;
import com.amazonaws.services.sns.model.SetEndpointAttributesRequest;
import com.obvotix.incontrol.ha.library.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers this device as an Amazon SNS platform endpoint, then keeps the stored endpoint ARN and
 * the endpoint's Token and Enabled attributes in step.
 */
public class AmazonSnsRegistration {

    AmazonSNSClient client;
    Context context;
    String token;

    public AmazonSnsRegistration(Context con) {
        context = con;
    }

    /**
     * The SNS calls block, so they run in an AsyncTask. Any exception there ends registration
     * silently, and the task always returns true.
     */
    public void registerDevice() {
        AWSCredentials creds = new AWSCredentials() {
            @Override
            public String getAWSAccessKeyId() {
                return "YOUR_AWS_ACCESS_KEY_ID"; // your accesskey entered here
            }
            @Override
            public String getAWSSecretKey() {
                return "YOUR_AWS_SECRET_KEY"; // your secretkey entered here
            }
        };
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object... params) {
                try {
                    client = new AmazonSNSAsyncClient(creds);
                    // This region must match the region of the platform application ARN that
                    // createEndpoint sends.
                    client.setEndpoint("https://sns.us-west-2.amazonaws.com/");
                    registerWithSNS();
                } catch(Exception ex) {}
                return true;
            }}.execute(null, null, null);
    }

    /**
     * Runs on the background thread. The token is read before createEndpoint is called because the
     * request sends it.
     */
    private void registerWithSNS() {
        String endpointArn = retrieveEndpointArn();
        boolean updateNeeded = false;
        boolean createNeeded = (null == endpointArn);
        // SNS compares this value against the endpoint's Token attribute.
        token = Settings.getUniqueId(context);

        if (createNeeded) {

            // No platform endpoint ARN is stored; need to call createEndpoint.
            endpointArn = createEndpoint();
            createNeeded = false;
        }

        System.out.println("Retrieving endpoint data...");
        try {


            // Look up the endpoint and make sure the data in it is current, even if
            // it was just created.
            GetEndpointAttributesRequest geaReq =
                    new GetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn);
            GetEndpointAttributesResult geaRes =
                    client.getEndpointAttributes(geaReq);

            // An update is needed when the stored Token differs from the current one, or when
            // Enabled is anything other than "true" in any letter case.
            updateNeeded = !(
                    geaRes.getAttributes().get("Token").equals(token)
                    && (geaRes.getAttributes().get("Enabled").equalsIgnoreCase("true")
                    )
            );

        } catch (NotFoundException nfe) {
            // We had a stored ARN, but the platform endpoint associated with it
            // disappeared. Recreate it.
            createNeeded = true;
        }

        if (createNeeded) {
            createEndpoint();
        }

        System.out.println("updateNeeded=" + updateNeeded);

        // Sending both attributes in one call replaces a stale token and re-enables an endpoint
        // that SNS has disabled.
        if (updateNeeded) {
            // The platform endpoint is out of sync with the current data;
            // update the token and enable it.
            System.out.println("Updating endpoint " + endpointArn);
            Map<String, String> attribs = new HashMap<>();
            attribs.put("Token", token);
            attribs.put("Enabled", "true");
            SetEndpointAttributesRequest saeReq =
                    new SetEndpointAttributesRequest()
                            .withEndpointArn(endpointArn)
                            .withAttributes(attribs);
            client.setEndpointAttributes(saeReq);
        }
    }

    /*
    This helper method uses the client to call the createPlatformEndpoint
    action; this action takes the application ARN and device token
    and returns an endpoint ARN. You should call this method
    only if you haven't already stored an endpoint ARN in a persistent
    format; otherwise, you will create a duplicate endpoint for the same
    device. On Amazon SNS, platform endpoints of a given platform must
    have a unique token.
*/
    private String createEndpoint() {
        String endpointArn = null;
        try {
            System.out.println("Creating endpoint with token " + token);
            CreatePlatformEndpointRequest
                    cpeReq =
                    new CreatePlatformEndpointRequest()
                            .withPlatformApplicationArn(
                                    context.getString(R.string.applicationArn)).withToken(token);
            CreatePlatformEndpointResult
                    cpeRes =
                    client.createPlatformEndpoint(cpeReq);
            endpointArn = cpeRes.getEndpointArn();
        } catch (InvalidParameterException ipe) {
            String message = ipe.getErrorMessage();
            System.out.println("Exception message: " + message);
            // SNS reports a duplicate token as an InvalidParameterException. The message names the
            // existing endpoint, and group 1 captures its ARN up to the first space.
            Pattern p =
                    Pattern.compile(".*Endpoint (arn:aws:sns[^ ]+) already exists " +
                            "with the same Token.*");
            Matcher m = p.matcher(message);
            if (m.matches()) {
                // The platform endpoint already exists for this token.
                // Just use the existing endpoint.
                endpointArn = m.group(1);
            } else {
                // Rethrow the exception, the input is actually bad.
                throw ipe;
            }
        }
        // The ARN is stored whether it is new or recovered from the message, so later runs skip
        // creation.
        storeEndpointArn(endpointArn);
        return endpointArn;
    }

    private String retrieveEndpointArn() {
        // Retrieve the endpoint ARN from persistent storage, or an empty
        // string.
        String arn = Settings.getAmazonArn(context);
        // Settings gives an empty string when nothing is stored. Turning that into null tells
        // registerWithSNS to create an endpoint.
        if (arn.equals("")) {
            arn = null;
        }
        return arn;
    }
    private void storeEndpointArn(String endpointArn) {
        Settings.setAmazonArn(context, endpointArn);
    }
}
