/**
 * Adds no members, so GameState's statics are Game's own fields.
 */
public class GameState extends Game {
}
