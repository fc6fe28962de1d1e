// Stand-in for StatelessSection of io.github.luizgrp.sectionedrecyclerviewadapter (not served by any
// registry): a Section without loading or failed states.
package io.github.luizgrp.sectionedrecyclerviewadapter;

public abstract class StatelessSection extends Section {

    public StatelessSection(SectionParameters parameters) {
        super(parameters);
    }
}
