// Stand-in for Create's SelectionScrollInput: a scroll input choosing one of a list of options.
// Nothing draws it here, so the options and title are taken and not kept.
package com.simibubi.create.foundation.gui.widget;

import java.util.List;

import net.minecraft.network.chat.Component;

public class SelectionScrollInput {
    public SelectionScrollInput forOptions(List<? extends Component> options) {
        return this;
    }

    public SelectionScrollInput titled(Component title) {
        return this;
    }
}
