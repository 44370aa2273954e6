// Stand-in for the fast-scroll library, which no registry serves: the adapter contract of the
// fast-scroll bubble.
package com.l4digital.fastscroll;

public final class FastScroller {
    private FastScroller() {
    }

    public interface SectionIndexer {
        CharSequence getSectionText(int position);
    }
}
