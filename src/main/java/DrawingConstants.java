/**
 * Shared constants of the drawing code.
 */
public interface DrawingConstants {

    /** Effect animation sprite ids, indexed by MapUnit.effectLevel (1..4). */
    int[] EFFECT_ANIMS = {73, 73, 74, 75, 76};

    /**
     * Table-0 text ids of the tier (profession) names, indexed by tier. Tiers 0..3 are the ids
     * ItemGrid's profile uses; tier 4 ("any") has no id in the code, so the next id is taken.
     */
    int[] tierNameIds = {152, 153, 154, 155, 156};
}
