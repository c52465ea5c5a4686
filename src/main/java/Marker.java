/**
 * Marker interface.
 */
interface Marker
{
}
