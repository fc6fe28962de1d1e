// Stand-in for SectionParameters of io.github.luizgrp.sectionedrecyclerviewadapter, which no registry
// serves: the item and header layouts of a section.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public class SectionParameters {
    final int itemResourceId;
    final int headerResourceId;

    private SectionParameters(Builder builder) {
        this.itemResourceId = builder.itemResourceId;
        this.headerResourceId = builder.headerResourceId;
    }

    /**
     * Unlike the library's Builder, this one has no footer, loading, failed or empty layouts.
     */
    public static class Builder {
        private final int itemResourceId;
        private int headerResourceId;

        public Builder(int itemResourceId) {
            this.itemResourceId = itemResourceId;
        }

        public Builder headerResourceId(int headerResourceId) {
            this.headerResourceId = headerResourceId;
            return this;
        }

        public SectionParameters build() {
            return new SectionParameters(this);
        }
    }
}
