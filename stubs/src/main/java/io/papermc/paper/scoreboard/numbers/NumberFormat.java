// Stand-in of the Paper API: how scores are shown.
package io.papermc.paper.scoreboard.numbers;

public interface NumberFormat {
    /** Scores are hidden. */
    static NumberFormat blank() { return Blank.INSTANCE; }

    /** The blank format. */
    enum Blank implements NumberFormat { INSTANCE }
}
