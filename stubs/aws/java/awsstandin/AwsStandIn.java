// Stand-in for AWS used by the tests and the start: one HTTPS server on 127.0.0.1:443 that answers
// the Cognito user pool, Cognito identity, DynamoDB, S3 and Pinpoint calls the app makes, in memory.
// The JVM reaches it through -Djdk.net.hosts.file=stubs/aws/hosts and trusts it through
// -Djavax.net.ssl.trustStore=target/standin.p12 (the same store is its key).
package awsstandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AwsStandIn
{
    static final SecureRandom RANDOM = new SecureRandom();
    private static AwsStandIn instance;

    final Cognito cognito = new Cognito(this);
    final Dynamo dynamo = new Dynamo("stubs/aws/tables");
    private final Map<String, String> outbox = new HashMap<>();
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private final List<String> events = new ArrayList<>();
    private final List<String> endpoints = new ArrayList<>();
    // Cognito identity: identity id per login subject ("provider:sub"), and every identity handed out.
    private final Map<String, String> identityBySubject = new HashMap<>();
    private final Map<String, String> subjectByIdentity = new HashMap<>();

    /**
     * Starts the server once per JVM; later calls return the running one. A test class in another Robolectric sandbox
     * (class loader) gets a fresh stand-in on the same server, which is kept where every loader sees it.
     */
    public static synchronized AwsStandIn start()
    {
        if (instance == null)
        {
            try
            {
                AwsStandIn s = new AwsStandIn();
                HttpServer server = (HttpServer) System.getProperties().get("awsstandin.server");
                if (server != null)
                    server.removeContext("/");
                else
                    server = listen();
                server.createContext("/", s::handle);
                if (Security.getProvider("AndroidKeyStore") == null)
                    Security.addProvider(new KeyStoreProvider());
                instance = s;
            }
            catch (Exception e)
            {
                throw new IllegalStateException("AWS stand-in could not start", e);
            }
        }
        return instance;
    }

    private static HttpServer listen() throws Exception
    {
        char[] pw = "standin".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("target/standin.p12")) { ks.load(in, pw); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pw);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "aws-standin");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread inherits the daemon flag of the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        starter.join();
        System.getProperties().put("awsstandin.server", server);
        return server;
    }

    /** The last code sent to this e-mail address or user name, or null. */
    public synchronized String lastCode(String emailOrUsername)
    {
        return outbox.get(emailOrUsername.toLowerCase());
    }

    /** The item of a table without a range key, attribute values as plain Java values, or null. */
    public synchronized Map<String, Object> item(String table, String hashKey)
    {
        return dynamo.item(table, hashKey, null);
    }

    public synchronized Map<String, Object> item(String table, String hashKey, String rangeKey)
    {
        return dynamo.item(table, hashKey, rangeKey);
    }

    public synchronized List<Map<String, Object>> items(String table)
    {
        return dynamo.items(table);
    }

    /** Stores an item as if another party (the insurer) had written it. */
    public synchronized void putItem(String table, Map<String, Object> item)
    {
        dynamo.putPlain(table, item);
    }

    /** The S3 objects stored, keyed "bucket/key". */
    public synchronized Map<String, byte[]> objects()
    {
        return new LinkedHashMap<>(objects);
    }

    /** The Pinpoint event types received by PutEvents, in order. */
    public synchronized List<String> events()
    {
        return new ArrayList<>(events);
    }

    /** The raw JSON bodies of the Pinpoint UpdateEndpoint calls, in order. */
    public synchronized List<String> endpoints()
    {
        return new ArrayList<>(endpoints);
    }

    public synchronized void reset()
    {
        cognito.reset();
        dynamo.reset();
        outbox.clear();
        objects.clear();
        events.clear();
        endpoints.clear();
        identityBySubject.clear();
        subjectByIdentity.clear();
    }

    void send(String address, String code)
    {
        outbox.put(address.toLowerCase(), code);
    }

    /** An AWS error: the SDK turns the type into the matching exception class. */
    static final class Fault extends RuntimeException
    {
        final int status;
        final String type;

        Fault(int status, String type, String message)
        {
            super(message);
            this.status = status;
            this.type = type;
        }
    }

    static Fault fault(String type, String message)
    {
        return new Fault(400, type, message);
    }

    static String str(JsonObject o, String key)
    {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static JsonObject obj(JsonObject o, String key)
    {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonObject() ? new JsonObject() : e.getAsJsonObject();
    }

    /** A JSON object from name/value pairs (String, Number, Boolean or JsonElement values). */
    static JsonObject json(Object... nameValues)
    {
        JsonObject o = new JsonObject();
        for (int i = 0; i < nameValues.length; i += 2)
        {
            Object v = nameValues[i + 1];
            o.add((String) nameValues[i], v instanceof JsonElement ? (JsonElement) v : v instanceof Number
                  ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(String.valueOf(v)));
        }
        return o;
    }

    static String randomId()
    {
        return UUID.randomUUID().toString();
    }

    private void handle(HttpExchange ex)
    {
        String target = ex.getRequestHeaders().getFirst("X-Amz-Target");
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        String what = target != null ? target : ex.getRequestMethod() + " " + host + ex.getRequestURI();
        String type = "application/x-amz-json-1.1";
        boolean s3 = target == null && host.matches("s3[.-].*");
        byte[] out;
        int status = 200;
        Map<String, String> headers = new HashMap<>();
        try
        {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (ex.getRequestHeaders().getFirst("Authorization") == null
                && (target == null || !target.startsWith("AWSCognitoIdentity")))
                throw new Fault(403, "MissingAuthenticationTokenException", "Missing Authentication Token");
            synchronized (this)
            {
                if (target != null)
                {
                    JsonObject in = new JsonParser().parse(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
                    JsonObject res;
                    if (target.startsWith("AWSCognitoIdentityProviderService."))
                        res = cognito.call(target.substring(target.indexOf('.') + 1), in);
                    else if (target.startsWith("AWSCognitoIdentityService."))
                        res = identity(target.substring(target.indexOf('.') + 1), in);
                    else if (target.startsWith("DynamoDB_20120810."))
                    {
                        type = "application/x-amz-json-1.0";
                        res = dynamo.call(target.substring(target.indexOf('.') + 1), in);
                    }
                    else
                        throw unknown(what);
                    out = res.toString().getBytes(StandardCharsets.UTF_8);
                }
                else if (s3)
                {
                    type = "application/xml";
                    out = new byte[0];
                    s3(ex, body, headers);
                }
                else if (host.startsWith("pinpoint."))
                {
                    type = "application/json";
                    status = 202;
                    out = pinpoint(ex.getRequestMethod(), ex.getRequestURI().getPath(), body).toString()
                        .getBytes(StandardCharsets.UTF_8);
                }
                else
                    throw unknown(what);
            }
        }
        catch (Fault f)
        {
            status = f.status;
            headers.put("x-amzn-ErrorType", f.type);
            if (s3)
                out = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Error><Code>" + f.type + "</Code><Message>"
                       + f.getMessage() + "</Message></Error>").getBytes(StandardCharsets.UTF_8);
            else
                out = json("__type", f.type, "message", f.getMessage()).toString().getBytes(StandardCharsets.UTF_8);
        }
        catch (Throwable t)
        {
            System.err.println("AwsStandIn: " + what + " failed");
            t.printStackTrace();
            status = 500;
            out = json("__type", "InternalFailure", "message", t.toString()).toString().getBytes(StandardCharsets.UTF_8);
        }
        try
        {
            headers.put("Content-Type", type);
            headers.put("x-amzn-RequestId", randomId());
            for (Map.Entry<String, String> h : headers.entrySet())
                ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0)
                ex.getResponseBody().write(out);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            ex.close();
        }
    }

    static Fault unknown(String what)
    {
        System.err.println("AwsStandIn: unknown operation " + what);
        return fault("UnknownOperationException", "The AWS stand-in does not serve " + what);
    }

    // ---- Cognito identity (enhanced flow) ----

    private JsonObject identity(String op, JsonObject in)
    {
        JsonObject logins = obj(in, "Logins");
        String subject = null;
        for (Map.Entry<String, JsonElement> e : logins.entrySet())
            subject = e.getKey() + ":" + cognito.loginSubject(e.getKey(), e.getValue().getAsString());
        String id = str(in, "IdentityId");
        JsonObject res = new JsonObject();
        switch (op)
        {
            case "GetId":
                id = subject != null ? identityFor(subject, null) : newIdentity(null);
                break;
            case "GetCredentialsForIdentity":
                if (id == null || !subjectByIdentity.containsKey(id))
                    throw fault("ResourceNotFoundException", "Identity '" + id + "' not found.");
                if (subject != null)
                    id = identityFor(subject, id);
                else if (subjectByIdentity.get(id) != null)
                    throw fault("NotAuthorizedException", "Logins don't match. Please include at least one valid login for this identity or identity pool.");
                res.add("Credentials", json("AccessKeyId", "ASIA" + randomId().replace("-", "").substring(0, 16).toUpperCase(),
                    "SecretKey", randomId() + randomId(), "SessionToken", randomId() + randomId() + randomId(),
                    "Expiration", System.currentTimeMillis() / 1000 + 3600));
                break;
            default:
                throw unknown("AWSCognitoIdentityService." + op);
        }
        res.addProperty("IdentityId", id);
        return res;
    }

    /** The subject's identity; a first login turns the unauthenticated identity it came with into it. */
    private String identityFor(String subject, String unauthenticated)
    {
        String id = identityBySubject.get(subject);
        if (id == null)
        {
            id = unauthenticated != null && subjectByIdentity.get(unauthenticated) == null ? unauthenticated : newIdentity(subject);
            identityBySubject.put(subject, id);
            subjectByIdentity.put(id, subject);
        }
        return id;
    }

    private String newIdentity(String subject)
    {
        String id = "eu-central-1:" + randomId();
        subjectByIdentity.put(id, subject);
        return id;
    }

    // ---- S3, path style as the SDK sends it for the app's bucket: HEAD bucket (the SDK's region probe) and PutObject ----

    private void s3(HttpExchange ex, byte[] body, Map<String, String> headers) throws Exception
    {
        String bucketKey = ex.getRequestURI().getPath().substring(1), method = ex.getRequestMethod();
        boolean plain = ex.getRequestURI().getRawQuery() == null;
        if ("HEAD".equals(method) && plain && bucketKey.matches("[^/]+/?"))
            headers.put("x-amz-bucket-region", "us-east-1"); // the stand-in's buckets live in the SDK's default region
        else if ("PUT".equals(method) && plain && bucketKey.indexOf('/') > 0)
        {
            objects.put(bucketKey, body);
            headers.put("ETag", String.format("\"%032x\"", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body))));
        }
        else
            throw unknown("S3 " + method + " " + ex.getRequestURI());
    }

    // ---- Pinpoint (UpdateEndpoint, PutEvents) ----

    private JsonObject pinpoint(String method, String path, byte[] body)
    {
        String json = new String(body, StandardCharsets.UTF_8);
        JsonObject res = new JsonObject();
        if ("PUT".equals(method) && path.matches("/v1/apps/[^/]+/endpoints/[^/]+"))
        {
            new JsonParser().parse(json).getAsJsonObject();
            endpoints.add(json);
            return json("Message", "Accepted", "RequestID", randomId());
        }
        if (!"POST".equals(method) || !path.matches("/v1/apps/[^/]+/events"))
            throw unknown("Pinpoint " + method + " " + path);
        JsonObject results = new JsonObject(), accepted = json("Message", "Accepted", "StatusCode", 202);
        for (Map.Entry<String, JsonElement> batch : obj(new JsonParser().parse(json).getAsJsonObject(), "BatchItem").entrySet())
        {
            JsonObject item = batch.getValue().getAsJsonObject();
            JsonObject eventResults = new JsonObject();
            for (Map.Entry<String, JsonElement> ev : obj(item, "Events").entrySet())
            {
                events.add(str(ev.getValue().getAsJsonObject(), "EventType"));
                eventResults.add(ev.getKey(), accepted);
            }
            results.add(batch.getKey(), json("EndpointItemResponse", accepted, "EventsItemResponse", eventResults));
        }
        return json("Results", results);
    }

    static JsonArray array(JsonObject o, String key)
    {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }
}
