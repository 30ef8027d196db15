// Stand-in for AWS used by the tests and the start: one HTTPS server on 127.0.0.1:443 that answers
// the Cognito user pool, Cognito identity, DynamoDB, S3 and Pinpoint calls the app makes, in memory.
// The JVM reaches it through -Djdk.net.hosts.file=stubs/aws/hosts and trusts it through
// -Djavax.net.ssl.trustStore=target/standin.p12 (the same store is its key).
package awsstandin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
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

    /** Starts the server once per JVM (class loader); later calls return the running one. */
    public static synchronized AwsStandIn start()
    {
        if (instance == null)
        {
            try
            {
                AwsStandIn s = new AwsStandIn();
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
                server.createContext("/", s::handle);
                // The dispatcher thread inherits the daemon flag of the thread that starts it.
                Thread starter = new Thread(server::start);
                starter.setDaemon(true);
                starter.start();
                starter.join();
                instance = s;
            }
            catch (Exception e)
            {
                throw new IllegalStateException("AWS stand-in could not start", e);
            }
        }
        return instance;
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
        boolean s3 = target == null && host.matches("(.+\\.)?s3[.-].*");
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
                    s3(ex, host, body, headers);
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
            {
                JsonObject e = new JsonObject();
                e.addProperty("__type", f.type);
                e.addProperty("message", f.getMessage());
                out = e.toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        catch (Throwable t)
        {
            System.err.println("AwsStandIn: " + what + " failed");
            t.printStackTrace();
            status = 500;
            out = ("{\"__type\":\"InternalFailure\",\"message\":\"" + t + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        try
        {
            headers.put("Content-Type", type);
            headers.put("x-amzn-RequestId", randomId());
            headers.put("x-amz-request-id", randomId());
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
                JsonObject c = new JsonObject();
                c.addProperty("AccessKeyId", "ASIA" + randomId().replace("-", "").substring(0, 16).toUpperCase());
                c.addProperty("SecretKey", randomId() + randomId());
                c.addProperty("SessionToken", randomId() + randomId() + randomId());
                c.addProperty("Expiration", System.currentTimeMillis() / 1000 + 3600);
                res.add("Credentials", c);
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

    // ---- S3: HEAD bucket (the SDK's region probe) and PutObject, path style or virtual host ----

    private void s3(HttpExchange ex, String host, byte[] body, Map<String, String> headers) throws Exception
    {
        String path = ex.getRequestURI().getPath();
        String bucketKey = host.startsWith("s3.") || host.startsWith("s3-")
                           ? path.substring(1) : host.substring(0, host.indexOf(".s3")) + path;
        String method = ex.getRequestMethod();
        if ("HEAD".equals(method) && ex.getRequestURI().getRawQuery() == null && bucketKey.matches("[^/]+/?"))
        {
            headers.put("x-amz-bucket-region", "us-east-1"); // the stand-in's buckets live in the SDK's default region
            return;
        }
        if (!"PUT".equals(method) || ex.getRequestURI().getRawQuery() != null || bucketKey.indexOf('/') < 1)
            throw unknown("S3 " + method + " " + host + ex.getRequestURI());
        String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
        String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
        if (sha != null && sha.startsWith("STREAMING-") || encoding != null && encoding.contains("aws-chunked"))
            body = unchunk(body);
        objects.put(bucketKey, body);
        StringBuilder etag = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(body))
            etag.append(String.format("%02x", b));
        headers.put("ETag", etag.append('"').toString());
    }

    /** aws-chunked: "hex-size;chunk-signature=...\r\n" data "\r\n", ending with a zero-size chunk. */
    private static byte[] unchunk(byte[] in)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int i = 0;
        while (i < in.length)
        {
            int eol = i;
            while (in[eol] != '\r')
                eol++;
            String head = new String(in, i, eol - i, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(head.split(";")[0].trim(), 16);
            if (size == 0)
                break;
            out.write(in, eol + 2, size);
            i = eol + 2 + size + 2;
        }
        return out.toByteArray();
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
            res.addProperty("Message", "Accepted");
            res.addProperty("RequestID", randomId());
            return res;
        }
        if (!"POST".equals(method) || !path.matches("/v1/apps/[^/]+/events"))
            throw unknown("Pinpoint " + method + " " + path);
        JsonObject results = new JsonObject();
        JsonObject accepted = new JsonObject();
        accepted.addProperty("Message", "Accepted");
        accepted.addProperty("StatusCode", 202);
        for (Map.Entry<String, JsonElement> batch : obj(new JsonParser().parse(json).getAsJsonObject(), "BatchItem").entrySet())
        {
            JsonObject item = batch.getValue().getAsJsonObject();
            JsonObject eventResults = new JsonObject();
            for (Map.Entry<String, JsonElement> ev : obj(item, "Events").entrySet())
            {
                events.add(str(ev.getValue().getAsJsonObject(), "EventType"));
                eventResults.add(ev.getKey(), accepted);
            }
            JsonObject r = new JsonObject();
            r.add("EndpointItemResponse", accepted);
            r.add("EventsItemResponse", eventResults);
            results.add(batch.getKey(), r);
        }
        res.add("Results", results);
        return res;
    }

    static JsonArray array(JsonObject o, String key)
    {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || !e.isJsonArray() ? new JsonArray() : e.getAsJsonArray();
    }
}
