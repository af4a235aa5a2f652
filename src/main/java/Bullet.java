/**
 * A formation enemy's slot: only the fields that Sprite reads and writes.
 */
class Bullet {
    /**
     * A slot with state 0 is free.
     */
    int state;                  // 0 = free
    /**
     * When the bonus ends, a kind 6 slot gets savedKind and savedTimer back.
     */
    int kind;                   // 6 = held while the bonus effect runs
    int timer;                  // counter
    int savedTimer, savedKind;  // timer and kind to restore after kind 6
    int posX, posY;             // position
    int frame;                  // sprite frame
    int hits;                   // hit count
}
