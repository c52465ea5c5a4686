import java.util.Hashtable;

public abstract class RemoteService {
   private static RemoteService instance;
   private Hashtable handlers = new Hashtable();

   /**
    * Lazily creates the single shared AccountRequests instance.
    */
   static RemoteService getInstance() {
      if(instance == null) {
         instance = new AccountRequests();
      }

      return instance;
   }

   final boolean connect(String url, String path, String data, int port, int timeout, int flags, JsonValue request, JsonValue response, Marker handler, JsonValue key) {
      this.storeHandler(key, handler);
      // Always opens on port 10400; the port argument is not passed on.
      return this.open(url, path, data, 10400, timeout, flags);
   }

   final boolean connectSecure(String url, String path, String data, int port, int timeout, int flags, JsonValue request, JsonValue response, Marker handler, JsonValue key) {
      this.storeHandler(key, handler);
      return this.openSecure(url, path, data, 10400, timeout, flags);
   }

   final boolean sendRequest(String url, String path, String data, JsonValue request, JsonValue response, Marker handler, JsonValue key) {
      this.storeHandler(key, handler);
      return this.send(url, path, data);
   }

   final void probeHandler(JsonValue message) {
      try {
         // Lookup by the message's OP text; a missing OP field ends in the swallowed exception.
         this.handlers.get(message.findValue("OP").toString());
      } catch (Exception e) {
      }

   }

   protected RemoteService() {
   }

   abstract boolean open(String url, String path, String data, int port, int timeout, int flags);

   abstract boolean openSecure(String url, String path, String data, int port, int timeout, int flags);

   abstract boolean send(String url, String path, String data);

   // Replaces the handler only when one is already registered under the key's text.
   private void storeHandler(JsonValue key, Marker handler) {
      Marker existing;
      if((existing = (Marker)this.handlers.get(key.toString())) != null) {
         this.handlers.put(key, handler);
      }

   }
}
