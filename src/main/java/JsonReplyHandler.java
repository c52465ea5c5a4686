/**
 * A handler of the JSON replies RemoteService routes by their OP.
 */
interface JsonReplyHandler
{
    void handle(JsonValue message) throws JsonException;
}
