// Stand-in for Create's ModularGuiLineBuilder: lays out the editor widgets of a schedule entry,
// each bound to a key of the entry's data. The stand-in draws no editor, so it only runs each
// widget's setup.
package com.simibubi.create.foundation.gui;

import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.function.BiConsumer;

public class ModularGuiLineBuilder {
    public ModularGuiLineBuilder addSelectionScrollInput(int x, int width, BiConsumer<SelectionScrollInput, Label> inputTransform, String dataKey) {
        inputTransform.accept(new SelectionScrollInput(), new Label());
        return this;
    }
}
