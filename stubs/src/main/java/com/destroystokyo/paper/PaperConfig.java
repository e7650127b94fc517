// Stand-in for Paper's PaperConfig: its presence tells plugins they run on Paper.
package com.destroystokyo.paper;

public final class PaperConfig {

    private PaperConfig() {
    }
}
