/**
 * Marker interface: a handler of the JSON replies RemoteService routes by their OP.
 */
interface Marker
{
    void handle(JsonValue message) throws JsonException;
}
