// Stand-in for AWS used by the tests and the start: DynamoDB (DynamoDB_20120810.*) in memory, over
// the tables, keys and global secondary indexes listed in stubs/aws/tables. Items keep the JSON
// attribute-value form the SDK sends (S, N, B, SS, NS, BS, BOOL, NULL, M, L).
package awsstandin;

import static awsstandin.AwsStandIn.array;
import static awsstandin.AwsStandIn.fault;
import static awsstandin.AwsStandIn.json;
import static awsstandin.AwsStandIn.obj;
import static awsstandin.AwsStandIn.str;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Dynamo
{
    static final class Table
    {
        String[] key; // hash name, hash type, range name or null, range type
        final Map<String, String[]> indexes = new LinkedHashMap<>();
        final Map<String, JsonObject> items = new LinkedHashMap<>();
    }

    private final Map<String, Table> tables = new LinkedHashMap<>();

    Dynamo(String file)
    {
        try
        {
            for (String line : Files.readAllLines(Paths.get(file)))
            {
                String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
                if (f.length < 3)
                    continue;
                Table t = new Table();
                t.key = keySchema(f[1] + ("-".equals(f[2]) ? "" : "," + f[2]));
                for (int i = 3; i < f.length; i++)
                    t.indexes.put(f[i].substring(0, f[i].indexOf('=')), keySchema(f[i].substring(f[i].indexOf('=') + 1)));
                tables.put(f[0], t);
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("cannot read " + file, e);
        }
    }

    private static String[] keySchema(String s)
    {
        String[] k = s.split("[,:]");
        return k.length == 2 ? new String[] {k[0], k[1], null, null} : k;
    }

    void reset()
    {
        for (Table t : tables.values())
            t.items.clear();
    }

    JsonObject call(String op, JsonObject in)
    {
        Table t = tables.get(str(in, "TableName"));
        if (t == null)
            throw fault("ResourceNotFoundException", "Requested resource not found");
        if (in.has("ConditionExpression") || in.has("UpdateExpression") || in.has("KeyConditionExpression")
            || in.has("FilterExpression") || in.has("QueryFilter"))
            throw AwsStandIn.unknown("DynamoDB " + op + " with expressions or filters");
        switch (op)
        {
            case "GetItem":
                JsonObject found = t.items.get(key(t, obj(in, "Key"), true));
                return found == null ? new JsonObject() : json("Item", found);
            case "Query":
                return query(t, in);
            case "PutItem": case "UpdateItem": case "DeleteItem":
                break;
            default:
                throw AwsStandIn.unknown("DynamoDB_20120810." + op);
        }
        boolean put = "PutItem".equals(op);
        JsonObject given = put ? normalize(obj(in, "Item")).getAsJsonObject() : obj(in, "Key");
        String k = key(t, given, !put);
        JsonObject old = t.items.get(k);
        expect(in, old);
        JsonObject item = put ? given : "UpdateItem".equals(op) ? update(t, old != null ? old : normalize(given).getAsJsonObject(), in) : null;
        if (item == null)
            t.items.remove(k);
        else
            t.items.put(k, item);
        String returns = str(in, "ReturnValues");
        return "ALL_NEW".equals(returns) && item != null ? json("Attributes", item)
               : "ALL_OLD".equals(returns) && old != null ? json("Attributes", old) : new JsonObject();
    }

    /** The item after UpdateItem as the mapper sends it: AttributeUpdates with PUT, or DELETE without a value. */
    private static JsonObject update(Table t, JsonObject base, JsonObject in)
    {
        JsonObject item = new JsonObject();
        for (Map.Entry<String, JsonElement> e : base.entrySet())
            item.add(e.getKey(), e.getValue());
        for (Map.Entry<String, JsonElement> e : obj(in, "AttributeUpdates").entrySet())
        {
            String name = e.getKey(), action = str(e.getValue().getAsJsonObject(), "Action");
            JsonElement value = e.getValue().getAsJsonObject().get("Value");
            if (name.equals(t.key[0]) || name.equals(t.key[2]))
                throw fault("ValidationException", "One or more parameter values were invalid: Cannot update attribute " + name + ". This attribute is part of the key");
            if (value != null && (action == null || "PUT".equals(action)))
                item.add(name, normalize(value));
            else if (value == null && "DELETE".equals(action))
                item.remove(name);
            else
                throw AwsStandIn.unknown("DynamoDB UpdateItem action " + action + " with value " + value);
        }
        return item;
    }

    private JsonObject query(Table t, JsonObject in)
    {
        String index = str(in, "IndexName");
        String[] schema = index == null ? t.key : t.indexes.get(index);
        if (schema == null)
            throw fault("ValidationException", "The table does not have the specified index: " + index);
        if (index != null && in.has("ConsistentRead") && in.get("ConsistentRead").getAsBoolean())
            throw fault("ValidationException", "Consistent reads are not supported on global secondary indexes");
        JsonObject conditions = obj(in, "KeyConditions");
        JsonObject hashCond = obj(conditions, schema[0]);
        if (!"EQ".equals(str(hashCond, "ComparisonOperator")) || conditions.entrySet().size() > (schema[2] == null ? 1 : 2)
            || conditions.entrySet().size() == 2 && !conditions.has(schema[2]))
            throw fault("ValidationException", "Query condition missed key schema element: " + schema[0]);
        JsonElement hash = normalize(array(hashCond, "AttributeValueList").get(0));
        JsonObject rangeCond = schema[2] == null ? null : conditions.has(schema[2]) ? obj(conditions, schema[2]) : null;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject item : t.items.values())
            if (hash.equals(item.get(schema[0])) && (schema[2] == null || item.has(schema[2]))
                && (rangeCond == null || matches(item.get(schema[2]), rangeCond)))
                found.add(item);
        if (schema[2] != null)
            found.sort((x, y) -> compare(x.get(schema[2]), y.get(schema[2])));
        if (in.has("ScanIndexForward") && !in.get("ScanIndexForward").getAsBoolean())
            java.util.Collections.reverse(found);
        int from = 0;
        if (in.has("ExclusiveStartKey"))
        {
            String start = key(t, obj(in, "ExclusiveStartKey"), false);
            while (from < found.size() && !key(t, found.get(from), false).equals(start))
                from++;
            from++;
        }
        int limit = in.has("Limit") ? in.get("Limit").getAsInt() : Integer.MAX_VALUE;
        JsonArray items = new JsonArray();
        for (int i = from; i < found.size() && items.size() < limit; i++)
            items.add(found.get(i));
        JsonObject res = json("Count", items.size(), "ScannedCount", items.size());
        if (!"COUNT".equals(str(in, "Select")))
            res.add("Items", items);
        if (items.size() == limit && items.size() > 0)
        {
            JsonObject last = items.get(items.size() - 1).getAsJsonObject(), lek = new JsonObject();
            for (String a : new String[] {t.key[0], t.key[2], schema[0], schema[2]})
                if (a != null)
                    lek.add(a, last.get(a));
            res.add("LastEvaluatedKey", lek);
        }
        return res;
    }

    /** The item's primary key as a string; exact = the key holds the key attributes and nothing else. */
    private static String key(Table t, JsonObject attrs, boolean exact)
    {
        StringBuilder k = new StringBuilder();
        for (int i = 0; i < 4 && t.key[i] != null; i += 2)
        {
            JsonElement v = attrs.get(t.key[i]);
            if (v == null || !v.isJsonObject() || !v.getAsJsonObject().has(t.key[i + 1]))
                throw fault("ValidationException", "One or more parameter values were invalid: Missing the key " + t.key[i]
                                                   + " in the item or type mismatch for key " + t.key[i]);
            if ("S".equals(t.key[i + 1]) && v.getAsJsonObject().get("S").getAsString().isEmpty())
                throw fault("ValidationException", "One or more parameter values are not valid. The AttributeValue for a key attribute cannot contain an empty string value. Key: " + t.key[i]);
            k.append(normalize(v)).append('\u0000');
        }
        if (exact && attrs.entrySet().size() != (t.key[2] == null ? 1 : 2))
            throw fault("ValidationException", "The provided key element does not match the schema");
        return k.toString();
    }

    /** Expected (the mapper's conditions): Exists/Value and the NULL, NOT_NULL, EQ, NE operators. */
    private static void expect(JsonObject in, JsonObject item)
    {
        boolean any = "OR".equals(str(in, "ConditionalOperator")), result = !any;
        for (Map.Entry<String, JsonElement> e : obj(in, "Expected").entrySet())
        {
            JsonObject c = e.getValue().getAsJsonObject();
            JsonElement have = item == null ? null : item.get(e.getKey());
            JsonArray list = array(c, "AttributeValueList");
            JsonElement want = c.has("Value") ? normalize(c.get("Value")) : list.size() > 0 ? normalize(list.get(0)) : null;
            String op = c.has("ComparisonOperator") ? str(c, "ComparisonOperator")
                        : c.has("Exists") && !c.get("Exists").getAsBoolean() ? "NULL" : "EQ";
            boolean ok;
            switch (op)
            {
                case "NULL": ok = have == null; break;
                case "NOT_NULL": ok = have != null; break;
                case "EQ": ok = have != null && have.equals(want); break;
                case "NE": ok = have == null || !have.equals(want); break;
                default: throw AwsStandIn.unknown("DynamoDB Expected " + op);
            }
            result = any ? result || ok : result && ok;
        }
        if (!result)
            throw fault("ConditionalCheckFailedException", "The conditional request failed");
    }

    private static boolean matches(JsonElement v, JsonObject cond)
    {
        JsonArray list = array(cond, "AttributeValueList");
        int c0 = compare(v, normalize(list.get(0)));
        switch (String.valueOf(str(cond, "ComparisonOperator")))
        {
            case "EQ": return c0 == 0;
            case "LT": return c0 < 0;
            case "LE": return c0 <= 0;
            case "GT": return c0 > 0;
            case "GE": return c0 >= 0;
            case "BETWEEN": return c0 >= 0 && compare(v, normalize(list.get(1))) <= 0;
            case "BEGINS_WITH": return scalar(v).startsWith(scalar(list.get(0)));
            default: throw fault("ValidationException", "Unsupported operator on key schema: " + str(cond, "ComparisonOperator"));
        }
    }

    private static int compare(JsonElement a, JsonElement b)
    {
        JsonObject x = a.getAsJsonObject(), y = b.getAsJsonObject();
        if (x.has("N") && y.has("N"))
            return new BigDecimal(str(x, "N")).compareTo(new BigDecimal(str(y, "N")));
        return scalar(a).compareTo(scalar(b));
    }

    private static String scalar(JsonElement v)
    {
        return v.getAsJsonObject().entrySet().iterator().next().getValue().getAsString();
    }

    /** Numbers as DynamoDB stores them ("1.7E12" -> "1700000000000", "0.0" -> "0"), recursively. */
    static JsonElement normalize(JsonElement v)
    {
        if (v.isJsonArray())
        {
            JsonArray a = new JsonArray();
            for (JsonElement x : v.getAsJsonArray())
                a.add(normalize(x));
            return a;
        }
        if (!v.isJsonObject())
            return v;
        JsonObject o = new JsonObject();
        for (Map.Entry<String, JsonElement> e : v.getAsJsonObject().entrySet())
        {
            JsonElement x = e.getValue();
            if ("N".equals(e.getKey()))
                x = new JsonPrimitive(number(x.getAsString()));
            else if ("M".equals(e.getKey()) || "L".equals(e.getKey()))
                x = normalize(x);
            o.add(e.getKey(), x);
        }
        return o;
    }

    private static String number(String s)
    {
        BigDecimal d = new BigDecimal(s.trim());
        return d.signum() == 0 ? "0" : d.stripTrailingZeros().toPlainString();
    }

    // ---- the test side: plain Java values ----

    Map<String, Object> item(String table, String hash, String range)
    {
        Table t = table(table);
        JsonObject k = new JsonObject();
        k.add(t.key[0], typed(t.key[1], hash));
        if (t.key[2] != null)
            k.add(t.key[2], typed(t.key[3], range));
        JsonObject item = t.items.get(key(t, k, true));
        return item == null ? null : plain(item);
    }

    List<Map<String, Object>> items(String table)
    {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonObject item : table(table).items.values())
            list.add(plain(item));
        return list;
    }

    void putPlain(String table, Map<String, Object> values)
    {
        Table t = table(table);
        JsonObject item = new JsonObject();
        for (Map.Entry<String, Object> e : values.entrySet())
            item.add(e.getKey(), attributeValue(e.getValue()));
        item = normalize(item).getAsJsonObject();
        t.items.put(key(t, item, false), item);
    }

    private Table table(String name)
    {
        Table t = tables.get(name);
        if (t == null)
            throw new IllegalArgumentException("no table " + name + " in stubs/aws/tables");
        return t;
    }

    private static JsonElement typed(String type, String value)
    {
        return normalize(json(type, value));
    }

    private static Map<String, Object> plain(JsonObject item)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : item.entrySet())
            m.put(e.getKey(), plain(e.getValue()));
        return m;
    }

    private static Object plain(JsonElement v)
    {
        Map.Entry<String, JsonElement> e = v.getAsJsonObject().entrySet().iterator().next();
        JsonElement x = e.getValue();
        switch (e.getKey())
        {
            case "S": return x.getAsString();
            case "N": return Double.valueOf(x.getAsString());
            case "B": return Base64.getDecoder().decode(x.getAsString());
            case "BOOL": return x.getAsBoolean();
            case "NULL": return null;
            case "M": return plain(x.getAsJsonObject());
            case "L":
                List<Object> l = new ArrayList<>();
                for (JsonElement y : x.getAsJsonArray())
                    l.add(plain(y));
                return l;
            default: // SS, NS, BS: the members as sent
                Set<String> set = new LinkedHashSet<>();
                for (JsonElement y : x.getAsJsonArray())
                    set.add(y.getAsString());
                return set;
        }
    }

    /** String -> S, Number -> N, Boolean -> BOOL, null -> NULL, a collection -> L. */
    private static JsonElement attributeValue(Object v)
    {
        if (v instanceof Collection)
        {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v)
                a.add(attributeValue(x));
            return json("L", a);
        }
        return v == null ? json("NULL", true) : v instanceof Number ? json("N", v.toString()) : json(v instanceof Boolean ? "BOOL" : "S", v);
    }
}
