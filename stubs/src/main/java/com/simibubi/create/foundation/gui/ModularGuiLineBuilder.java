// Stand-in for Create's ModularGuiLineBuilder: lays out the editor widgets of a schedule entry,
// each bound to a key of the entry's data.
package com.simibubi.create.foundation.gui;

import com.simibubi.create.foundation.gui.widget.Label;
import com.simibubi.create.foundation.gui.widget.SelectionScrollInput;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;

public class ModularGuiLineBuilder {
    private final Map<String, SelectionScrollInput> inputs = new LinkedHashMap<>();

    public ModularGuiLineBuilder addSelectionScrollInput(int x, int width, BiConsumer<SelectionScrollInput, Label> inputTransform, String dataKey) {
        SelectionScrollInput input = new SelectionScrollInput();
        inputTransform.accept(input, new Label());
        inputs.put(dataKey, input);
        return this;
    }

    public Map<String, SelectionScrollInput> inputs() {
        return inputs;
    }
}
