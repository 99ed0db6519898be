/*
 * Edits the small-theatre indications of one destination rule of a route signal. The screen opens
 * from a route config payload and a starting rule index. It keeps its own copy of the rules and an
 * index into that copy, and shows the selected rule's values in six two-character edit boxes laid
 * out in a 2x3 grid. The arrow buttons cycle through the rules and reload the boxes. SAVE sends
 * the current rule's six values and folds them into a rebuilt payload, which BACK hands to a new
 * RouteInterfaceScreen. applyUpdate lets a server refresh replace the rules while the screen stays
 * open.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.network.OpenRouteConfigPayload;
import com.brarezo.createsignalextensions.network.OpenRouteConfigPayload.DestinationRule;
import com.brarezo.createsignalextensions.network.SaveDestinationRulePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class DestinationRuleSmallTheatreMappingScreen extends Screen {

    /**
     * This field is reassigned by applyUpdate and save, and is passed to RouteInterfaceScreen on
     * BACK, so it holds the latest known rules.
     */
    private OpenRouteConfigPayload payload;
    /**
     * Working copy of the rules. save edits it in place, so later saves and the rebuilt payload
     * see the new indications before any server update arrives.
     */
    private final List<DestinationRule> rules = new ArrayList<>();
    /**
     * Filled by init. loadCells and render index all six entries directly, so they rely on init
     * having run first.
     */
    private final EditBox[] cells = new EditBox[6];

    /**
     * Stays within 0 to size-1 while rules is non-empty, and is 0 when there are no rules.
     */
    private int ruleIndex;
    private int left;
    private int top;
    /**
     * Number of visible two-cell rows, from 1 to 3. It starts at 1, so only cells 1 and 2 show at
     * first. It is not taken from the rule, and cells in hidden rows are still included when
     * saving.
     */
    private int rows = 1;

    public DestinationRuleSmallTheatreMappingScreen(
            OpenRouteConfigPayload payload,
            int selectedRuleIndex
    ) {
        super(Component.literal("Destination Rule Small Theatre"));
        this.payload = payload;

        rules.addAll(payload.destinationRules());

        // Clamps the requested index. With 4 rules, 7 becomes 3 and -2 becomes 0. With no rules
        // the index is 0.
        ruleIndex = rules.isEmpty()
                ? 0
                : Math.max(0, Math.min(selectedRuleIndex, rules.size() - 1));
    }

    public boolean isFor(BlockPos signalPos) {
        return payload.pos().equals(signalPos);
    }

    /**
     * Keeps the same rule selected across a server update by matching its pattern. If that pattern
     * is gone, the old index is clamped instead, so index 3 with 3 rules left becomes 2. The cells
     * are reloaded from the selected rule.
     */
    public void applyUpdate(OpenRouteConfigPayload newPayload) {
        if (!isFor(newPayload.pos())) {
            return;
        }

        // The pattern has to be read here, before rules is cleared below.
        String selectedPattern = rules.isEmpty()
                ? ""
                : rules.get(ruleIndex).pattern();

        payload = newPayload;

        rules.clear();
        rules.addAll(newPayload.destinationRules());

        // With no rules left, valueFor gives empty text for every cell, so all six boxes are
        // blanked.
        if (rules.isEmpty()) {
            ruleIndex = 0;
            loadCells();
            return;
        }

        // If several rules share the old pattern, the first one in the new list is selected.
        int matchedIndex = -1;

        for (int candidateIndex = 0; candidateIndex < rules.size(); candidateIndex++) {
            if (rules.get(candidateIndex).pattern().equals(selectedPattern)) {
                matchedIndex = candidateIndex;
                break;
            }
        }

        ruleIndex = matchedIndex >= 0
                ? matchedIndex
                : Math.min(ruleIndex, rules.size() - 1);
        loadCells();
    }

    @Override
    protected void init() {
        left = (width - 300) / 2;
        top = Math.max(8, (height - 260) / 2);

        // Cell index maps to column index%2 and row index/2. Cells 1-2 form the top row and cells
        // 5-6 the bottom row. render uses the same formula to place labels and frames.
        for (int cellIndex = 0; cellIndex < 6; cellIndex++) {
            int column = cellIndex % 2;
            int row = cellIndex / 2;

            EditBox cell = new EditBox(
                    font,
                    left + 76 + column * 90,
                    top + 118 + row * 34,
                    58,
                    20,
                    Component.literal("Cell " + (cellIndex + 1))
            );

            // Both the max length and the filter cap input at two characters. The filter also
            // allows only letters, digits, / and \.
            cell.setMaxLength(2);
            cell.setValue(valueFor(cellIndex));
            cell.setBordered(false);
            cell.setTextColor(0xfff0f0f0);

            cell.setFilter(value ->
                    value.length() <= 2
                            && value.chars().allMatch(character ->
                            Character.isLetterOrDigit(character)
                                    || character == '/'
                                    || character == '\\'
                    )
            );

            addRenderableWidget(cell);
            cells[cellIndex] = cell;
        }
    }

    private String valueFor(int cellIndex) {
        if (rules.isEmpty()) {
            return "";
        }

        List<String> indications = rules.get(ruleIndex).smallTheatreIndications();

        // A missing or short indication list leaves the remaining cells blank. For example, a rule
        // with 4 entries fills cells 1-4 and blanks cells 5 and 6.
        return indications == null || cellIndex >= indications.size()
                ? ""
                : indications.get(cellIndex);
    }

    private void loadCells() {
        for (int cellIndex = 0; cellIndex < 6; cellIndex++) {
            cells[cellIndex].setValue(valueFor(cellIndex));
        }
    }

    private void changeRule(int delta) {
        if (rules.isEmpty()) {
            return;
        }

        // floorMod wraps in both directions. With 3 rules, going back from index 0 gives 2, and
        // going forward from index 2 gives 0.
        ruleIndex = Math.floorMod(ruleIndex + delta, rules.size());
        loadCells();
    }

    private void save() {
        if (rules.isEmpty()) {
            return;
        }

        // Always holds six entries, one per box in cell order, hidden rows included. Each value is
        // trimmed and upper-cased, so "a " is saved as "A".
        List<String> indications = new ArrayList<>(6);

        for (EditBox cell : cells) {
            indications.add(
                    cell.getValue()
                            .trim()
                            .toUpperCase()
            );
        }

        DestinationRule oldRule = rules.get(ruleIndex);

        // Pattern and theatre indication are kept unchanged; only the small-theatre list is
        // replaced. List.copyOf stores an unmodifiable copy.
        DestinationRule updatedRule = new DestinationRule(
                oldRule.pattern(),
                oldRule.theatreIndication(),
                List.copyOf(indications)
        );

        rules.set(ruleIndex, updatedRule);

        // Only this rule is sent. The local copy has already been updated above, so the screen
        // does not wait for a reply.
        PacketDistributor.sendToServer(
                new SaveDestinationRulePayload(
                        payload.pos(),
                        oldRule.pattern(),
                        oldRule.pattern(),
                        oldRule.theatreIndication(),
                        indications,
                        false
                )
        );

        // Copies every field except destinationRules, which takes the edited list. BACK then opens
        // the route screen with the saved values even if no server update has arrived yet.
        payload = new OpenRouteConfigPayload(
                payload.pos(),
                payload.signal(),
                payload.aspect(),
                payload.destination(),
                payload.currentRouteKey(),
                payload.routes(),
                List.copyOf(rules),
                payload.automaticRouteRange(),
                payload.allowNewRoutes(),
                payload.refreshResponse(),
                payload.sessionId()
        );
    }

    @Override
    public boolean mouseClicked(
            double mouseX,
            double mouseY,
            int button
    ) {
        // Only left clicks are handled. The hit areas repeat the rectangles drawn in render, so
        // both must change together. Clicks elsewhere, including on the edit boxes, go to the
        // default Screen handling.
        if (button == 0) {
            for (int layoutRows = 1; layoutRows <= 3; layoutRows++) {
                // Layout buttons are 34 wide and spaced 38 apart: 2x1 at left+98, 2x2 at left+136,
                // 2x3 at left+174.
                int buttonLeft = left + 98 + (layoutRows - 1) * 38;

                if (inside(
                        mouseX,
                        mouseY,
                        buttonLeft,
                        top + 84,
                        34,
                        18
                )) {
                    rows = layoutRows;
                    return true;
                }
            }

            if (inside(
                    mouseX,
                    mouseY,
                    left + 22,
                    top + 40,
                    32,
                    22
            )) {
                changeRule(-1);
                return true;
            }

            if (inside(
                    mouseX,
                    mouseY,
                    left + 246,
                    top + 40,
                    32,
                    22
            )) {
                changeRule(1);
                return true;
            }

            if (inside(
                    mouseX,
                    mouseY,
                    left + 66,
                    top + 224,
                    72,
                    22
            )) {
                save();
                return true;
            }

            if (inside(
                    mouseX,
                    mouseY,
                    left + 162,
                    top + 224,
                    72,
                    22
            )) {
                // BACK does not save. Edits typed into the cells but not saved are lost, while
                // saved edits travel in payload.
                minecraft.setScreen(
                        new RouteInterfaceScreen(payload)
                );
                return true;
            }
        }

        return super.mouseClicked(
                mouseX,
                mouseY,
                button
        );
    }

    private static boolean inside(
            double mouseX,
            double mouseY,
            int x,
            int y,
            int w,
            int h
    ) {
        return mouseX >= x
                && mouseX < x + w
                && mouseY >= y
                && mouseY < y + h;
    }

    @Override
    public void render(
            GuiGraphics graphics,
            int mouseX,
            int mouseY,
            float partialTick
    ) {
        graphics.fill(
                0,
                0,
                width,
                height,
                0x78000000
        );

        int right = left + 300;
        int bottom = top + 260;

        graphics.fill(
                left,
                top,
                right,
                bottom,
                0xf0181818
        );

        graphics.fill(
                left + 1,
                top + 1,
                right - 1,
                top + 28,
                0xff292925
        );

        graphics.drawCenteredString(
                font,
                title,
                width / 2,
                top + 10,
                0xfff3f0e8
        );

        String rule = rules.isEmpty()
                ? "No destination rules"
                : "Rule "
                + (ruleIndex + 1)
                + " of "
                + rules.size()
                + "  "
                + rules.get(ruleIndex).pattern();

        graphics.drawCenteredString(
                font,
                rule,
                width / 2,
                top + 46,
                0xffe8e8e8
        );

        control(
                graphics,
                left + 22,
                top + 40,
                32,
                22,
                "<",
                !rules.isEmpty(),
                inside(
                        mouseX,
                        mouseY,
                        left + 22,
                        top + 40,
                        32,
                        22
                )
        );

        control(
                graphics,
                left + 246,
                top + 40,
                32,
                22,
                ">",
                !rules.isEmpty(),
                inside(
                        mouseX,
                        mouseY,
                        left + 246,
                        top + 40,
                        32,
                        22
                )
        );

        graphics.drawCenteredString(
                font,
                "DISPLAY LAYOUT",
                width / 2,
                top + 70,
                0xffaaa58f
        );

        for (int layoutRows = 1; layoutRows <= 3; layoutRows++) {
            int buttonLeft = left + 98 + (layoutRows - 1) * 38;

            // Layout buttons are always enabled. The selected layout is passed as hovered so that
            // it is drawn in the highlight colour.
            control(
                    graphics,
                    buttonLeft,
                    top + 84,
                    34,
                    18,
                    "2x" + layoutRows,
                    true,
                    rows == layoutRows
            );
        }

        for (int cellIndex = 0; cellIndex < 6; cellIndex++) {
            int column = cellIndex % 2;
            int row = cellIndex / 2;
            // Visibility and editability are reset from rows on every frame, so a layout click
            // takes effect on the next render. Hidden cells keep their text.
            boolean active = row < rows;

            cells[cellIndex].setVisible(active);
            cells[cellIndex].setEditable(active);

            if (!active) {
                continue;
            }

            int x = left + 76 + column * 90;
            int y = top + 118 + row * 34;

            graphics.drawString(
                    font,
                    "Cell " + (cellIndex + 1),
                    x,
                    y - 10,
                    0xffaaa58f
            );

            // A black well with a lighter top and left edge and a darker bottom and right edge
            // draws an inset frame around the 58x20 box.
            graphics.fill(
                    x - 2,
                    y - 2,
                    x + 60,
                    y + 20,
                    0xff050505
            );

            graphics.fill(
                    x - 2,
                    y - 2,
                    x + 60,
                    y - 1,
                    0xff8a877f
            );

            graphics.fill(
                    x - 2,
                    y + 19,
                    x + 60,
                    y + 20,
                    0xff55524d
            );

            graphics.fill(
                    x - 2,
                    y - 2,
                    x - 1,
                    y + 20,
                    0xff77736b
            );

            graphics.fill(
                    x + 59,
                    y - 2,
                    x + 60,
                    y + 20,
                    0xff55524d
            );
        }

        control(
                graphics,
                left + 66,
                top + 224,
                72,
                22,
                "SAVE",
                !rules.isEmpty(),
                inside(
                        mouseX,
                        mouseY,
                        left + 66,
                        top + 224,
                        72,
                        22
                )
        );

        control(
                graphics,
                left + 162,
                top + 224,
                72,
                22,
                "BACK",
                true,
                inside(
                        mouseX,
                        mouseY,
                        left + 162,
                        top + 224,
                        72,
                        22
                )
        );

        // render never calls super.render, so the widgets registered in init are drawn only here.
        // They are drawn after the frames so they sit on top.
        for (EditBox cell : cells) {
            if (cell.visible) {
                cell.render(
                        graphics,
                        mouseX,
                        mouseY,
                        partialTick
                );
            }
        }
    }

    private void control(
            GuiGraphics graphics,
            int x,
            int y,
            int w,
            int h,
            String text,
            boolean enabled,
            boolean hovered
    ) {
        // Disabled takes priority over hovered: a disabled control keeps its dark fill and grey
        // text even under the mouse.
        int fill = !enabled
                ? 0xff252525
                : hovered
                ? 0xff58544c
                : 0xff3b3934;

        graphics.fill(
                x,
                y,
                x + w,
                y + h,
                fill
        );

        // The text is centred as if it were 8 pixels high. For h = 22 it starts 7 pixels below y.
        graphics.drawCenteredString(
                font,
                text,
                x + w / 2,
                y + (h - 8) / 2,
                enabled
                        ? 0xfff0eee8
                        : 0xff777777
        );
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
