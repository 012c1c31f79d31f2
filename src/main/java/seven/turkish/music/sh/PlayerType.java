/*
 * An enum with a single constant: STREAM is the only player type there is.
 */
package seven.turkish.music.sh;

/** How tracks are played: STREAM plays them straight from their source. */
enum PlayerType {
    STREAM
}
