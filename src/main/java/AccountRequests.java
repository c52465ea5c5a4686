/** 远程服务 */
public final class AccountRequests extends RemoteService {

    /**
     * Builds {"OP":["LOGIN","DKM"],"DATA":{...}} from the six arguments and passes its text to
     * Game.net.send. Any exception while building or sending is caught and dropped, so the method
     * returns true whether or not the request went out.
     */
    final boolean open(String user, String pwd, String imei, int version, int buildercode, int spcode) {

        try {
          
            JsonValue op = new JsonValue(JsonValue.TYPE_ARRAY);
            op.addElement(new JsonValue(JsonValue.TYPE_STRING, "LOGIN"));
            op.addElement(new JsonValue(JsonValue.TYPE_STRING, "DKM"));

            JsonValue data = new JsonValue(JsonValue.TYPE_OBJECT);
            data.put("username", new JsonValue(JsonValue.TYPE_STRING, user));
            data.put("userpwd", new JsonValue(JsonValue.TYPE_STRING, pwd));
            // The ints go in as their decimal text tagged TYPE_NUMBER; for example, version 12
            // becomes "12".
            data.put("version", new JsonValue(JsonValue.TYPE_NUMBER, "" + version));
            data.put("spcode", new JsonValue(JsonValue.TYPE_NUMBER, "" + spcode));
            data.put("imei", new JsonValue(JsonValue.TYPE_STRING, imei));
            data.put("buildercode", new JsonValue(JsonValue.TYPE_NUMBER, "" + buildercode));

            // The request object holds OP, the action array, then DATA, the field object; the
            // action name comes first in the array and "DKM" second.
            JsonValue request = new JsonValue(JsonValue.TYPE_OBJECT);
            request.put("OP", op);
            request.put("DATA", data);

            // Only the serialized text is sent, and if toString or send throws, the empty catch
            // below makes the failure silent.
            Game.net.send(request.toString());
        } catch (Exception ex) {

        }
        return true;

    }
    
    /**
     * Uses the same request shape and fields as open, but the op array starts with "REG" and DATA
     * also carries an email field. Exceptions are dropped here too, and the result is true either
     * way.
     */
    final boolean openSecure(String user, String pwd, String imei, int version, int buildercode, int spcode) {

        try {
          
            JsonValue op = new JsonValue(JsonValue.TYPE_ARRAY);
            op.addElement(new JsonValue(JsonValue.TYPE_STRING, "REG"));
            op.addElement(new JsonValue(JsonValue.TYPE_STRING, "DKM"));

            JsonValue data = new JsonValue(JsonValue.TYPE_OBJECT);
            data.put("username", new JsonValue(JsonValue.TYPE_STRING, user));
            data.put("userpwd", new JsonValue(JsonValue.TYPE_STRING, pwd));
            data.put("version", new JsonValue(JsonValue.TYPE_NUMBER, "" + version));
            data.put("spcode", new JsonValue(JsonValue.TYPE_NUMBER, "" + spcode));
            data.put("imei", new JsonValue(JsonValue.TYPE_STRING, imei));
            data.put("buildercode", new JsonValue(JsonValue.TYPE_NUMBER, "" + buildercode));
            // The email is always sent as an empty string.
            data.put("email", new JsonValue(JsonValue.TYPE_STRING,""));

            JsonValue request = new JsonValue(JsonValue.TYPE_OBJECT);
            request.put("OP", op);
            request.put("DATA", data);

            Game.net.send(request.toString());
        } catch (Exception ex) {

        }
        return true;

    }
    
    /**
     * Sends op ["ACTIVE","DKM"] with only username, userpwd and activecode in DATA. Like the other
     * two methods, it swallows any exception and returns true.
     */
    final boolean send(String user, String pwd, String activecode) {

        try {
           
            JsonValue op = new JsonValue(JsonValue.TYPE_ARRAY);
            op.addElement(new JsonValue(JsonValue.TYPE_STRING, "ACTIVE"));
            op.addElement(new JsonValue(JsonValue.TYPE_STRING, "DKM"));

            JsonValue data = new JsonValue(JsonValue.TYPE_OBJECT);
            data.put("username", new JsonValue(JsonValue.TYPE_STRING, user));
            data.put("userpwd", new JsonValue(JsonValue.TYPE_STRING, pwd));
            data.put("activecode", new JsonValue(JsonValue.TYPE_STRING, activecode));

            JsonValue request = new JsonValue(JsonValue.TYPE_OBJECT);
            request.put("OP", op);
            request.put("DATA", data);

            Game.net.send(request.toString());
        } catch (Exception ex) {

        }
        return true;

    }

}
