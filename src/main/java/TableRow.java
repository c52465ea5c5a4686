/**
 * One table line: its id, its cell texts and optional help text.
 */
final class TableRow {
    int id;
    String[] cells;
    String help;
}
