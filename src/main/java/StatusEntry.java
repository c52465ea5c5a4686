/**
 * Sprite actor with name, path, event id and flag fields; its constructor makes it visible and
 * sets actorType to 4.
 */
public final class StatusEntry extends SpriteActor implements DrawingConstants
{
    public String name;
    public String path;
    public int eventId;
    public byte kind;
    public boolean enabled;
    public boolean visible;
    public byte priority;
    
    public StatusEntry() {
        this.visible = true;
        this.actorType = 4;
    }
}
