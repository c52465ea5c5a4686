/** 远程服务 */
public final class AccountRequests extends RemoteService {

    final boolean open(String user, String pwd, String imei, int version, int buildercode, int spcode) {

        try {
          
            JsonValue v = new JsonValue(JsonValue.TYPE_ARRAY);
            v.addElement(new JsonValue(JsonValue.TYPE_STRING, "LOGIN"));
            v.addElement(new JsonValue(JsonValue.TYPE_STRING, "DKM"));

            JsonValue v2 = new JsonValue(JsonValue.TYPE_OBJECT);
            v2.put("username", new JsonValue(JsonValue.TYPE_STRING, user));
            v2.put("userpwd", new JsonValue(JsonValue.TYPE_STRING, pwd));
            v2.put("version", new JsonValue(JsonValue.TYPE_NUMBER, "" + version));
            v2.put("spcode", new JsonValue(JsonValue.TYPE_NUMBER, "" + spcode));
            v2.put("imei", new JsonValue(JsonValue.TYPE_STRING, imei));
            v2.put("buildercode", new JsonValue(JsonValue.TYPE_NUMBER, "" + buildercode));

            JsonValue v3 = new JsonValue(JsonValue.TYPE_OBJECT);
            v3.put("OP", v);
            v3.put("DATA", v2);

            String param = v3.toString();
            Game.net.send(param);
        } catch (Exception ex) {

        }
        return true;

    }
    
    final boolean openSecure(String user, String pwd, String imei, int version, int buildercode, int spcode) {

        try {
          
            JsonValue v = new JsonValue(JsonValue.TYPE_ARRAY);
            v.addElement(new JsonValue(JsonValue.TYPE_STRING, "REG"));
            v.addElement(new JsonValue(JsonValue.TYPE_STRING, "DKM"));

            JsonValue v2 = new JsonValue(JsonValue.TYPE_OBJECT);
            v2.put("username", new JsonValue(JsonValue.TYPE_STRING, user));
            v2.put("userpwd", new JsonValue(JsonValue.TYPE_STRING, pwd));
            v2.put("version", new JsonValue(JsonValue.TYPE_NUMBER, "" + version));
            v2.put("spcode", new JsonValue(JsonValue.TYPE_NUMBER, "" + spcode));
            v2.put("imei", new JsonValue(JsonValue.TYPE_STRING, imei));
            v2.put("buildercode", new JsonValue(JsonValue.TYPE_NUMBER, "" + buildercode));
            v2.put("email", new JsonValue(JsonValue.TYPE_STRING,""));

            JsonValue v3 = new JsonValue(JsonValue.TYPE_OBJECT);
            v3.put("OP", v);
            v3.put("DATA", v2);

            String param = v3.toString();
            Game.net.send(param);
        } catch (Exception ex) {

        }
        return true;

    }
    
    final boolean send(String user, String pwd, String activecode) {

        try {
           
            JsonValue v = new JsonValue(JsonValue.TYPE_ARRAY);
            v.addElement(new JsonValue(JsonValue.TYPE_STRING, "ACTIVE"));
            v.addElement(new JsonValue(JsonValue.TYPE_STRING, "DKM"));

            JsonValue v2 = new JsonValue(JsonValue.TYPE_OBJECT);
            v2.put("username", new JsonValue(JsonValue.TYPE_STRING, user));
            v2.put("userpwd", new JsonValue(JsonValue.TYPE_STRING, pwd));
            v2.put("activecode", new JsonValue(JsonValue.TYPE_STRING, activecode));

            JsonValue v3 = new JsonValue(JsonValue.TYPE_OBJECT);
            v3.put("OP", v);
            v3.put("DATA", v2);

            String param = v3.toString();
            Game.net.send(param);
        } catch (Exception ex) {

        }
        return true;

    }

}
