// Stand-in for Create's SelectionScrollInput: a scroll input choosing one of a list of options.
package com.simibubi.create.foundation.gui.widget;

import java.util.List;

import net.minecraft.network.chat.Component;

public class SelectionScrollInput {
    private List<? extends Component> options = List.of();
    private Component title;

    public SelectionScrollInput forOptions(List<? extends Component> options) {
        this.options = options;
        return this;
    }

    public SelectionScrollInput titled(Component title) {
        this.title = title;
        return this;
    }

    public List<? extends Component> options() {
        return options;
    }

    public Component title() {
        return title;
    }
}
