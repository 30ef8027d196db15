// Stand-in for AWS used by the tests and the start: the Cognito user pool the app signs up and
// signs in with (AWSCognitoIdentityProviderService.*), with SRP-6a checked the way the SDK's
// CognitoUser.AuthenticationHelper computes it, codes sent to the stand-in's outbox and JWT-shaped tokens.
package awsstandin;

import static awsstandin.AwsStandIn.array;
import static awsstandin.AwsStandIn.fault;
import static awsstandin.AwsStandIn.json;
import static awsstandin.AwsStandIn.obj;
import static awsstandin.AwsStandIn.randomId;
import static awsstandin.AwsStandIn.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a user pool in memory: users, pending SRP sessions, refresh tokens and devices awaiting
 * ConfirmDevice live in maps that reset empties, and call routes each operation name to a handler.
 * Sign-up and password reset store an SRP salt and verifier, InitiateAuth issues B with a session
 * that RespondToAuthChallenge consumes once, and tokens are signed and later checked with one
 * per-instance key.
 */
final class Cognito
{
    // The pool and app client CloudSyncManager names: new CognitoUserPool(context, "USER_POOL_ID", "CLIENT_ID", "CLIENT_SECRET", ...).
    static final String POOL_ID = "USER_POOL_ID", CLIENT_ID = "CLIENT_ID", CLIENT_SECRET = "CLIENT_SECRET";
    static final String PROVIDER = "cognito-idp.eu-central-1.amazonaws.com/" + POOL_ID, ISSUER = "https://" + PROVIDER;
    static final BigInteger N = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DDEF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7EDEE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3BE39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA051015728E5A8AAAC42DAD33170D04507A33A85521ABDF1CBA64ECFB850458DBEF0A8AEA71575D060C7DB3970F85A6E1E4C7ABF5AE8CDB0933D71E8C94E04A25619DCEE3D2261AD2EE6BF12FFA06D98A0864D87602733EC86A64521F2B18177B200CBBE117577A615D6C770988C0BAD946E208E24FA074E5AB3143DB5BFCE0FD108E4B82D120A93AD2CAFFFFFFFFFFFFFFFF",
        16);
    static final BigInteger G = BigInteger.valueOf(2), K = hashInt(N.toByteArray(), G.toByteArray());
    /**
     * One lifetime serves both kinds of code in this stub, whereas the service keeps a sign-up
     * code valid for 24 hours but a password-reset code for only one hour.
     */
    static final long CODE_LIFE = 24 * 3600 * 1000L;
    static final java.nio.charset.Charset UTF8 = StandardCharsets.UTF_8;

    static final class User
    {
        String name, sub, signUpCode, resetCode;
        long codeTime;
        BigInteger salt, verifier;
        boolean confirmed;
        final Map<String, String> attrs = new LinkedHashMap<>();
        final Map<String, Device> devices = new LinkedHashMap<>();
    }

    static final class Device
    {
        String key, name;
        long created, lastAuth;
    }

    static final class Srp
    {
        User user;
        BigInteger bigA, b, bigB; // the client's public A, the server's secret b and public B
        String secretBlock;
    }

    private final AwsStandIn owner;
    private final byte[] jwtKey = random(32);
    private final Map<String, User> users = new HashMap<>();
    private final Map<String, Srp> sessions = new HashMap<>();
    private final Map<String, String[]> refreshTokens = new HashMap<>(); // token -> user name, device key
    private final Map<String, String> newDevices = new HashMap<>(); // device key -> user name, until ConfirmDevice

    Cognito(AwsStandIn owner)
    {
        this.owner = owner;
    }

    void reset()
    {
        users.clear();
        sessions.clear();
        refreshTokens.clear();
        newDevices.clear();
    }

    JsonObject call(String op, JsonObject in)
    {
        switch (op)
        {
            case "SignUp": return signUp(in);
            case "ConfirmSignUp": return confirmSignUp(in);
            case "ResendConfirmationCode": return resend(in);
            case "ForgotPassword": return forgotPassword(in);
            case "ConfirmForgotPassword": return confirmForgotPassword(in);
            case "InitiateAuth": return initiateAuth(in);
            case "RespondToAuthChallenge": return respondToAuthChallenge(in);
            case "GetUser": return getUser(access(in));
            case "UpdateUserAttributes": return updateAttributes(access(in), in);
            case "ConfirmDevice": return confirmDevice(access(in), in);
            case "ListDevices": return listDevices(access(in), in);
            default: throw AwsStandIn.unknown("AWSCognitoIdentityProviderService." + op);
        }
    }

    private JsonObject signUp(JsonObject in)
    {
        String name = str(in, "Username");
        client(in, name, str(in, "SecretHash"));
        if (users.containsKey(name))
            throw fault("UsernameExistsException", "User already exists");
        User u = new User();
        u.name = name;
        u.sub = randomId();
        u.attrs.put("sub", u.sub);
        for (JsonElement a : array(in, "UserAttributes"))
            u.attrs.put(str(a.getAsJsonObject(), "Name"), str(a.getAsJsonObject(), "Value"));
        setPassword(u, str(in, "Password"));
        users.put(name, u);
        JsonObject res = deliver(u, u.signUpCode = code(u));
        res.addProperty("UserConfirmed", false);
        res.addProperty("UserSub", u.sub);
        return res;
    }

    private JsonObject confirmSignUp(JsonObject in)
    {
        User u = known(in);
        if (u.confirmed)
            throw fault("NotAuthorizedException", "User cannot be confirmed. Current status is CONFIRMED");
        checkCode(u, u.signUpCode, str(in, "ConfirmationCode"));
        u.confirmed = true;
        u.signUpCode = null;
        u.attrs.put("email_verified", "true");
        return new JsonObject();
    }

    private JsonObject resend(JsonObject in)
    {
        User u = known(in);
        if (u.confirmed)
            throw fault("InvalidParameterException", "User is already confirmed.");
        return deliver(u, u.signUpCode = code(u));
    }

    private JsonObject forgotPassword(JsonObject in)
    {
        User u = known(in);
        if (!"true".equals(u.attrs.get("email_verified")))
            throw fault("InvalidParameterException", "Cannot reset password for the user as there is no registered/verified email or phone_number");
        return deliver(u, u.resetCode = code(u));
    }

    private JsonObject confirmForgotPassword(JsonObject in)
    {
        User u = known(in);
        checkCode(u, u.resetCode, str(in, "ConfirmationCode"));
        setPassword(u, str(in, "Password"));
        u.resetCode = null;
        return new JsonObject();
    }

    private JsonObject initiateAuth(JsonObject in)
    {
        String flow = str(in, "AuthFlow");
        JsonObject p = obj(in, "AuthParameters");
        client(in, null, null);
        if ("USER_SRP_AUTH".equals(flow))
        {
            User u = users.get(str(p, "USERNAME"));
            if (u == null)
                throw fault("UserNotFoundException", "User does not exist.");
            client(in, str(p, "USERNAME"), str(p, "SECRET_HASH"));
            Srp s = new Srp();
            s.user = u;
            s.bigA = new BigInteger(str(p, "SRP_A"), 16);
            if (s.bigA.mod(N).signum() == 0)
                throw fault("NotAuthorizedException", "Incorrect username or password.");
            do
            {
                s.b = new BigInteger(1024, AwsStandIn.RANDOM);
                s.bigB = K.multiply(u.verifier).add(G.modPow(s.b, N)).mod(N);
            }
            while (s.bigB.signum() == 0);
            s.secretBlock = Base64.getEncoder().encodeToString(random(64));
            String session = Base64.getEncoder().encodeToString(random(48));
            // Sessions stay in this map until they are answered and never lapse in this stub,
            // whereas the service rejects an SRP session after a few minutes.
            sessions.put(session, s);
            return json("ChallengeName", "PASSWORD_VERIFIER", "Session", session, "ChallengeParameters",
                json("SALT", u.salt.toString(16), "SECRET_BLOCK", s.secretBlock, "SRP_B", s.bigB.toString(16),
                     "USERNAME", u.name, "USER_ID_FOR_SRP", u.name));
        }
        else if ("REFRESH_TOKEN_AUTH".equals(flow) || "REFRESH_TOKEN".equals(flow))
        {
            String[] t = refreshTokens.get(str(p, "REFRESH_TOKEN"));
            User u = t == null ? null : users.get(t[0]);
            if (u == null)
                throw fault("NotAuthorizedException", "Invalid Refresh Token");
            // The SDK (CognitoUser.initiateRefreshTokenAuthRequest) sends the client secret itself here.
            String hash = str(p, "SECRET_HASH");
            if (!CLIENT_SECRET.equals(hash) && !secretHash(u.sub).equals(hash))
                client(in, u.name, hash);
            return json("ChallengeParameters", new JsonObject(), "AuthenticationResult", tokens(u, t[1], false));
        }
        throw fault("InvalidParameterException", flow + " flow not enabled for this client");
    }

    private JsonObject respondToAuthChallenge(JsonObject in)
    {
        client(in, null, null);
        if (!"PASSWORD_VERIFIER".equals(str(in, "ChallengeName")))
            throw AwsStandIn.unknown("RespondToAuthChallenge " + str(in, "ChallengeName"));
        JsonObject r = obj(in, "ChallengeResponses");
        Srp s = sessions.remove(str(in, "Session"));
        if (s == null)
            throw fault("NotAuthorizedException", "Invalid session for the user, session is expired.");
        User u = s.user;
        if (users.get(u.name) != u)
            throw fault("UserNotFoundException", "User does not exist.");
        client(in, str(r, "USERNAME"), str(r, "SECRET_HASH"));
        // Server side of SRP-6a: S = (A * v^u)^b, the client's S = (B - k*g^x)^(a + u*x).
        BigInteger scramble = hashInt(s.bigA.toByteArray(), s.bigB.toByteArray());
        BigInteger secret = s.bigA.multiply(u.verifier.modPow(scramble, N)).modPow(s.b, N);
        byte[] key = Arrays.copyOf(hmac(hmac(scramble.toByteArray(), secret.toByteArray()),
                                        "Caldera Derived Key".getBytes(UTF8), new byte[] {1}), 16);
        String block = str(r, "PASSWORD_CLAIM_SECRET_BLOCK"), stamp = str(r, "TIMESTAMP"), claim = str(r, "PASSWORD_CLAIM_SIGNATURE");
        byte[] expected = hmac(key, poolName().getBytes(UTF8), u.name.getBytes(UTF8),
                               Base64.getDecoder().decode(s.secretBlock), String.valueOf(stamp).getBytes(UTF8));
        if (!s.secretBlock.equals(block) || stamp == null || claim == null
            || !MessageDigest.isEqual(expected, Base64.getDecoder().decode(claim)))
            throw fault("NotAuthorizedException", "Incorrect username or password.");
        if (!u.confirmed)
            throw fault("UserNotConfirmedException", "User is not confirmed.");
        Device d = u.devices.get(String.valueOf(str(r, "DEVICE_KEY")));
        JsonObject result;
        if (d != null)
        {
            d.lastAuth = System.currentTimeMillis();
            result = tokens(u, d.key, true);
        }
        else
        {
            String dk = "eu-central-1_" + randomId(), group = "-" + randomId().replace("-", "").substring(0, 9);
            newDevices.put(dk, u.name);
            result = tokens(u, dk, true);
            result.add("NewDeviceMetadata", json("DeviceGroupKey", group, "DeviceKey", dk));
        }
        return json("ChallengeParameters", new JsonObject(), "AuthenticationResult", result);
    }

    private JsonObject getUser(User u)
    {
        return json("UserAttributes", attributes(u.attrs), "Username", u.name);
    }

    private JsonObject updateAttributes(User u, JsonObject in)
    {
        for (JsonElement a : array(in, "UserAttributes"))
        {
            String name = str(a.getAsJsonObject(), "Name"), value = str(a.getAsJsonObject(), "Value");
            if ("sub".equals(name))
                throw fault("InvalidParameterException", "Cannot modify the non-mutable attribute sub");
            if ("email".equals(name) && !value.equals(u.attrs.get(name)))
                u.attrs.put("email_verified", "false");
            u.attrs.put(name, value);
        }
        return json("CodeDeliveryDetailsList", new JsonArray());
    }

    private JsonObject confirmDevice(User u, JsonObject in)
    {
        String key = str(in, "DeviceKey");
        if (!u.name.equals(newDevices.get(key)))
            throw fault("ResourceNotFoundException", "Device does not exist.");
        newDevices.remove(key);
        Device d = new Device();
        d.key = key;
        d.name = str(in, "DeviceName");
        d.created = d.lastAuth = System.currentTimeMillis();
        u.devices.put(key, d);
        return json("UserConfirmationNecessary", false);
    }

    private JsonObject listDevices(User u, JsonObject in)
    {
        int limit = in.has("Limit") ? in.get("Limit").getAsInt() : 60;
        if (limit < 0 || limit > 60)
            throw fault("InvalidParameterException", "Value at 'limit' failed to satisfy constraint: Member must have value less than or equal to 60");
        List<Device> all = new ArrayList<>(u.devices.values());
        all.sort((x, y) -> Long.compare(y.lastAuth, x.lastAuth)); // newest first
        JsonArray list = new JsonArray();
        for (Device d : all.subList(0, Math.min(limit, all.size())))
            list.add(json("DeviceAttributes", attributes(java.util.Collections.singletonMap("device_name", d.name)),
                          "DeviceCreateDate", d.created / 1000.0, "DeviceKey", d.key,
                          "DeviceLastAuthenticatedDate", d.lastAuth / 1000.0, "DeviceLastModifiedDate", d.lastAuth / 1000.0));
        // When the user has more devices than Limit, the rest are dropped without a
        // PaginationToken, and an incoming PaginationToken is ignored, unlike the service, which
        // returns a token for the next page.
        return json("Devices", list); // the app lists at most 60 devices, so no PaginationToken
    }

    /** The "sub" of a Cognito identity login (provider name -> id token), checked like the real service. */
    String loginSubject(String provider, String idToken)
    {
        try
        {
            JsonObject claims = verify(idToken, "id");
            if (!PROVIDER.equals(provider) || !CLIENT_ID.equals(str(claims, "aud")))
                throw fault("NotAuthorizedException", "Invalid login token. Issuer doesn't match providerName");
            return str(claims, "sub");
        }
        catch (AwsStandIn.Fault f)
        {
            throw fault("NotAuthorizedException", "Invalid login token. " + f.getMessage());
        }
    }

    // ---- helpers ----

    private void client(JsonObject in, String username, String secretHash)
    {
        if (!CLIENT_ID.equals(str(in, "ClientId")))
            throw fault("ResourceNotFoundException", "User pool client " + str(in, "ClientId") + " does not exist.");
        if (username != null && !secretHash(username).equals(secretHash))
            throw fault("NotAuthorizedException", "Unable to verify secret hash for client " + CLIENT_ID);
    }

    private User known(JsonObject in)
    {
        User u = users.get(str(in, "Username"));
        if (u == null)
            throw fault("UserNotFoundException", "Username/client id combination not found.");
        client(in, u.name, str(in, "SecretHash"));
        return u;
    }

    private User access(JsonObject in)
    {
        JsonObject claims = verify(str(in, "AccessToken"), "access");
        User u = users.get(str(claims, "username"));
        if (u == null || !u.sub.equals(str(claims, "sub")))
            throw fault("NotAuthorizedException", "Access Token has been revoked");
        return u;
    }

    private static JsonArray attributes(Map<String, String> attrs)
    {
        JsonArray list = new JsonArray();
        for (Map.Entry<String, String> a : attrs.entrySet())
            list.add(json("Name", a.getKey(), "Value", a.getValue()));
        return list;
    }

    static String secretHash(String username)
    {
        return Base64.getEncoder().encodeToString(hmac(CLIENT_SECRET.getBytes(UTF8),
            username.getBytes(UTF8), CLIENT_ID.getBytes(UTF8)));
    }

    static String poolName()
    {
        return POOL_ID.split("_", 2)[1];
    }

    private void setPassword(User u, String password)
    {
        if (password == null || password.length() < 6)
            throw fault("InvalidPasswordException", "Password did not conform with policy: Password not long enough");
        u.salt = new BigInteger(1, random(16));
        byte[] inner = sha256((poolName() + u.name + ":" + password).getBytes(UTF8));
        u.verifier = G.modPow(hashInt(u.salt.toByteArray(), inner), N);
    }

    private String code(User u)
    {
        String code = String.format("%06d", AwsStandIn.RANDOM.nextInt(1000000));
        u.codeTime = System.currentTimeMillis();
        // The code is passed to owner.send under the user name as well as the email, while the
        // service delivers it only to the email or phone attribute.
        owner.send(u.name, code);
        if (u.attrs.get("email") != null)
            owner.send(u.attrs.get("email"), code);
        return code;
    }

    private static void checkCode(User u, String expected, String given)
    {
        if (expected == null || !expected.equals(given))
            throw fault("CodeMismatchException", "Invalid verification code provided, please try again.");
        if (System.currentTimeMillis() - u.codeTime > CODE_LIFE)
            throw fault("ExpiredCodeException", "Invalid code provided, please request a code again.");
    }

    /** {"CodeDeliveryDetails": ...} with the address masked as Cognito does ("a***@b***"). */
    private static JsonObject deliver(User u, String code)
    {
        String to = u.attrs.getOrDefault("email", u.name);
        int at = to.indexOf('@');
        return json("CodeDeliveryDetails", json("AttributeName", "email", "DeliveryMedium", "EMAIL",
                                                "Destination", to.charAt(0) + (at > 0 ? "***@" + to.charAt(at + 1) : "") + "***"));
    }

    private JsonObject tokens(User u, String deviceKey, boolean withRefresh)
    {
        long now = System.currentTimeMillis() / 1000;
        JsonObject id = json("aud", CLIENT_ID, "token_use", "id", "cognito:username", u.name);
        for (Map.Entry<String, String> a : u.attrs.entrySet()) // all attributes, email_verified as a boolean
            id.add(a.getKey(), "email_verified".equals(a.getKey()) ? new JsonPrimitive(Boolean.valueOf(a.getValue())) : new JsonPrimitive(a.getValue()));
        JsonObject access = json("sub", u.sub, "device_key", deviceKey, "token_use", "access", "scope", "aws.cognito.signin.user.admin",
                                 "client_id", CLIENT_ID, "username", u.name, "jti", randomId());
        for (JsonObject t : new JsonObject[] {id, access})
            for (Map.Entry<String, JsonElement> e : json("event_id", randomId(), "auth_time", now, "iss", ISSUER, "exp", now + 3600, "iat", now).entrySet())
                t.add(e.getKey(), e.getValue());
        JsonObject res = json("AccessToken", jwt(access), "ExpiresIn", 3600, "IdToken", jwt(id), "TokenType", "Bearer");
        if (withRefresh)
        {
            String refresh = Base64.getUrlEncoder().withoutPadding().encodeToString(random(96));
            refreshTokens.put(refresh, new String[] {u.name, deviceKey});
            res.addProperty("RefreshToken", refresh);
        }
        return res;
    }

    private String jwt(JsonObject claims)
    {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        // Tokens are HS256 under a random per-instance secret, so they cannot be checked against
        // the pool's published keys the way the service's RS256 tokens can.
        String head = b64.encodeToString("{\"kid\":\"standin\",\"alg\":\"HS256\"}".getBytes(UTF8))
                      + "." + b64.encodeToString(claims.toString().getBytes(UTF8));
        return head + "." + b64.encodeToString(hmac(jwtKey, head.getBytes(UTF8)));
    }

    private JsonObject verify(String token, String use)
    {
        String[] parts = String.valueOf(token).split("\\.");
        String what = "access".equals(use) ? "Access Token" : "Id Token";
        JsonObject claims;
        try
        {
            if (parts.length != 3 || !MessageDigest.isEqual(Base64.getUrlDecoder().decode(parts[2]),
                    hmac(jwtKey, (parts[0] + "." + parts[1]).getBytes(UTF8))))
                throw new IllegalArgumentException();
            claims = new JsonParser().parse(new String(Base64.getUrlDecoder().decode(parts[1]), UTF8)).getAsJsonObject();
        }
        catch (RuntimeException e)
        {
            throw fault("NotAuthorizedException", "Invalid " + what);
        }
        if (!use.equals(str(claims, "token_use")) || !ISSUER.equals(str(claims, "iss")))
            throw fault("NotAuthorizedException", "Invalid " + what);
        if (claims.get("exp").getAsLong() * 1000 <= System.currentTimeMillis())
            throw fault("NotAuthorizedException", what + " has expired");
        return claims;
    }

    static byte[] random(int n)
    {
        byte[] b = new byte[n];
        AwsStandIn.RANDOM.nextBytes(b);
        return b;
    }

    static byte[] sha256(byte[]... parts)
    {
        try
        {
            MessageDigest d = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts)
                d.update(p);
            return d.digest();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }

    static BigInteger hashInt(byte[]... parts)
    {
        return new BigInteger(1, sha256(parts));
    }

    static byte[] hmac(byte[] key, byte[]... parts)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            for (byte[] p : parts)
                mac.update(p);
            return mac.doFinal();
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
