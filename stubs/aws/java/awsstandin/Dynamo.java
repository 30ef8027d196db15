// Stand-in for AWS used by the tests and the start: DynamoDB (DynamoDB_20120810.*) in memory, over
// the tables, keys and global secondary indexes listed in stubs/aws/tables. Items keep the JSON
// attribute-value form the SDK sends (S, N, B, SS, NS, BS, BOOL, NULL, M, L).
package awsstandin;

import static awsstandin.AwsStandIn.array;
import static awsstandin.AwsStandIn.fault;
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
        String name;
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
                t.name = f[0];
                t.key = keySchema(f[1] + ("-".equals(f[2]) ? "" : "," + f[2]));
                for (int i = 3; i < f.length; i++)
                    t.indexes.put(f[i].substring(0, f[i].indexOf('=')), keySchema(f[i].substring(f[i].indexOf('=') + 1)));
                tables.put(t.name, t);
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
        JsonObject res = new JsonObject();
        String returns = String.valueOf(str(in, "ReturnValues"));
        if (in.has("ConditionExpression") || in.has("UpdateExpression") || in.has("KeyConditionExpression")
            || in.has("FilterExpression") || in.has("QueryFilter"))
            throw AwsStandIn.unknown("DynamoDB " + op + " with expressions or filters");
        switch (op)
        {
            case "GetItem":
            {
                JsonObject item = t.items.get(key(t, obj(in, "Key"), true));
                if (item != null)
                    res.add("Item", item);
                return res;
            }
            case "PutItem":
            {
                JsonObject item = normalize(obj(in, "Item")).getAsJsonObject();
                String k = key(t, item, false);
                JsonObject old = t.items.get(k);
                expect(in, old);
                t.items.put(k, item);
                if ("ALL_OLD".equals(returns) && old != null)
                    res.add("Attributes", old);
                return res;
            }
            case "DeleteItem":
            {
                String k = key(t, obj(in, "Key"), true);
                JsonObject old = t.items.get(k);
                expect(in, old);
                t.items.remove(k);
                if ("ALL_OLD".equals(returns) && old != null)
                    res.add("Attributes", old);
                return res;
            }
            case "UpdateItem":
                return update(t, in, returns);
            case "Query":
                return query(t, in);
            default:
                throw AwsStandIn.unknown("DynamoDB_20120810." + op);
        }
    }

    private JsonObject update(Table t, JsonObject in, String returns)
    {
        JsonObject keyAttrs = obj(in, "Key");
        String k = key(t, keyAttrs, true);
        JsonObject old = t.items.get(k);
        expect(in, old);
        JsonObject item = new JsonObject(), updated = new JsonObject();
        for (Map.Entry<String, JsonElement> e : (old != null ? old : normalize(keyAttrs).getAsJsonObject()).entrySet())
            item.add(e.getKey(), e.getValue());
        for (Map.Entry<String, JsonElement> e : obj(in, "AttributeUpdates").entrySet())
        {
            String name = e.getKey();
            if (name.equals(t.key[0]) || name.equals(t.key[2]))
                throw fault("ValidationException", "One or more parameter values were invalid: Cannot update attribute " + name + ". This attribute is part of the key");
            JsonObject u = e.getValue().getAsJsonObject();
            JsonElement value = u.has("Value") ? normalize(u.get("Value")) : null;
            String action = u.has("Action") ? str(u, "Action") : "PUT";
            JsonObject current = item.has(name) ? item.getAsJsonObject(name) : null;
            if ("PUT".equals(action))
                item.add(name, value);
            else if ("DELETE".equals(action) && value == null)
                item.remove(name);
            else if (value == null)
                throw fault("ValidationException", "One or more parameter values were invalid: Only DELETE action is allowed when no attribute value is specified");
            else
            {
                String type = value.getAsJsonObject().entrySet().iterator().next().getKey();
                if ("ADD".equals(action) && "N".equals(type))
                {
                    BigDecimal sum = new BigDecimal(str(value.getAsJsonObject(), "N"));
                    if (current != null)
                        sum = sum.add(new BigDecimal(str(current, "N")));
                    JsonObject n = new JsonObject();
                    n.addProperty("N", sum.toString());
                    item.add(name, normalize(n));
                }
                else if (type.length() == 2 && type.endsWith("S"))
                {
                    Set<String> set = new LinkedHashSet<>();
                    if (current != null && current.has(type))
                        for (JsonElement x : current.getAsJsonArray(type))
                            set.add(x.getAsString());
                    for (JsonElement x : value.getAsJsonObject().getAsJsonArray(type))
                        if ("ADD".equals(action))
                            set.add(x.getAsString());
                        else
                            set.remove(x.getAsString());
                    JsonArray a = new JsonArray();
                    for (String x : set)
                        a.add(new JsonPrimitive(x));
                    JsonObject s = new JsonObject();
                    s.add(type, a);
                    if (set.isEmpty())
                        item.remove(name);
                    else
                        item.add(name, s);
                }
                else
                    throw fault("ValidationException", "One or more parameter values were invalid: " + action + " action is not supported for the type " + type);
            }
            if (item.has(name))
                updated.add(name, item.get(name));
        }
        t.items.put(k, item);
        JsonObject res = new JsonObject();
        if ("ALL_NEW".equals(returns))
            res.add("Attributes", item);
        else if ("UPDATED_NEW".equals(returns))
            res.add("Attributes", updated);
        else if ("ALL_OLD".equals(returns) && old != null)
            res.add("Attributes", old);
        else if ("UPDATED_OLD".equals(returns) && old != null)
        {
            JsonObject o = new JsonObject();
            for (Map.Entry<String, JsonElement> e : obj(in, "AttributeUpdates").entrySet())
                if (old.has(e.getKey()))
                    o.add(e.getKey(), old.get(e.getKey()));
            res.add("Attributes", o);
        }
        return res;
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
        JsonObject res = new JsonObject();
        if (!"COUNT".equals(str(in, "Select")))
            res.add("Items", items);
        res.addProperty("Count", items.size());
        res.addProperty("ScannedCount", items.size());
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
            else if ("NS".equals(e.getKey()))
            {
                JsonArray a = new JsonArray();
                for (JsonElement n : x.getAsJsonArray())
                    a.add(new JsonPrimitive(number(n.getAsString())));
                x = a;
            }
            else if (!"S".equals(e.getKey()) && !"SS".equals(e.getKey()) && !"B".equals(e.getKey()) && !"BS".equals(e.getKey()))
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
            item.add(e.getKey(), json(e.getValue()));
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
        JsonObject o = new JsonObject();
        o.addProperty(type, value);
        return "B".equals(type) ? o : normalize(o);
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
            {
                List<Object> l = new ArrayList<>();
                for (JsonElement y : x.getAsJsonArray())
                    l.add(plain(y));
                return l;
            }
            default: // SS, NS, BS
            {
                Set<Object> s = new LinkedHashSet<>();
                for (JsonElement y : x.getAsJsonArray())
                    s.add("SS".equals(e.getKey()) ? y.getAsString() : "NS".equals(e.getKey())
                          ? (Object) Double.valueOf(y.getAsString()) : Base64.getDecoder().decode(y.getAsString()));
                return s;
            }
        }
    }

    private static JsonElement json(Object v)
    {
        JsonObject o = new JsonObject();
        if (v == null)
            o.addProperty("NULL", true);
        else if (v instanceof String)
            o.addProperty("S", (String) v);
        else if (v instanceof Number)
            o.addProperty("N", new BigDecimal(v.toString()).toString());
        else if (v instanceof Boolean)
            o.addProperty("BOOL", (Boolean) v);
        else if (v instanceof byte[])
            o.addProperty("B", Base64.getEncoder().encodeToString((byte[]) v));
        else if (v instanceof Map)
        {
            JsonObject m = new JsonObject();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
                m.add(String.valueOf(e.getKey()), json(e.getValue()));
            o.add("M", m);
        }
        else if (v instanceof Set)
        {
            JsonArray a = new JsonArray();
            boolean numbers = false;
            for (Object x : (Set<?>) v)
            {
                numbers = x instanceof Number;
                a.add(new JsonPrimitive(x.toString()));
            }
            o.add(numbers ? "NS" : "SS", a);
        }
        else
        {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v)
                a.add(json(x));
            o.add("L", a);
        }
        return o;
    }
}
