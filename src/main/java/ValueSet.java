/**
 * Interface holding one constant array, the ints 4 and 44.
 */
interface ValueSet
{
    static final int[] values = {
        4,
        44
    };
}
