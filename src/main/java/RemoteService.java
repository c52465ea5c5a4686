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

   final boolean connect(String url, String path, String data, int port, int timeout, int flags, JsonValue request, JsonValue response, JsonReplyHandler handler, JsonValue key) {
      this.storeHandler(key, handler);
      // Always opens on port 10400; the port argument is not passed on.
      return this.open(url, path, data, 10400, timeout, flags);
   }

   final boolean connectSecure(String url, String path, String data, int port, int timeout, int flags, JsonValue request, JsonValue response, JsonReplyHandler handler, JsonValue key) {
      this.storeHandler(key, handler);
      return this.openSecure(url, path, data, 10400, timeout, flags);
   }

   final boolean sendRequest(String url, String path, String data, JsonValue request, JsonValue response, JsonReplyHandler handler, JsonValue key) {
      this.storeHandler(key, handler);
      return this.send(url, path, data);
   }

   final void probeHandler(JsonValue message) {
      try {
         // The handler stored under the message's OP text takes the message, and an OP with no
         // handler is dropped; a missing OP field ends in the swallowed exception.
         JsonReplyHandler handler = (JsonReplyHandler)this.handlers.get(message.findValue("OP").toString());
         if(handler != null) {
            handler.handle(message);
         }
      } catch (Exception e) {
      }

   }

   protected RemoteService() {
   }

   abstract boolean open(String url, String path, String data, int port, int timeout, int flags);

   abstract boolean openSecure(String url, String path, String data, int port, int timeout, int flags);

   abstract boolean send(String url, String path, String data);

   // Keeps the handler under the key's text, the text a reply's OP is looked up by.
   private void storeHandler(JsonValue key, JsonReplyHandler handler) {
      this.handlers.put(key.toString(), handler);
   }
}
