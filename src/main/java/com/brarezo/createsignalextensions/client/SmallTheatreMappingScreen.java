/*
 * Client screen that edits six short cell values, the "small theatre" indications, for one route
 * of a signal at a time, working on a local copy of the routes in an OpenRouteConfigPayload. The
 * constructor and applyUpdate set the route list and the selected index, and loadCells copies that
 * route's values into the six edit boxes that init creates. Save writes the box values into the
 * local route list and a rebuilt payload, then sends only the selected route's key and values to
 * the server. The 2x1/2x2/2x3 layout buttons only hide rows of boxes, and BACK hands the current
 * payload to the previous screen.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.network.OpenRouteConfigPayload;
import com.brarezo.createsignalextensions.network.SaveSmallTheatreCellsPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class SmallTheatreMappingScreen extends Screen {

    /**
     * Not final: applyUpdate and save replace it, and BACK passes whatever is current to the next
     * screen.
     */
    private OpenRouteConfigPayload payload;
    /**
     * Mutable local copy of the routes; save replaces the selected entry in place, so switching
     * away and back shows the saved values.
     */
    private final List<OpenRouteConfigPayload.RouteEntry> routes = new ArrayList<>();
    /**
     * Three rows of two boxes: box i sits in column i % 2 and row i / 2.
     */
    private final EditBox[] cells = new EditBox[6];
    /**
     * Null makes BACK open RouteInterfaceScreen; otherwise BACK opens RoutePathMapScreen with this
     * key.
     */
    private final String returnToMapKey;
    private int routeIndex;
    private int panelLeft;
    private int panelTop;
    /**
     * Number of two-cell rows shown, 1 to 3; starting at 1 shows only cells 1 and 2.
     */
    private int visibleRows = 1;

    public SmallTheatreMappingScreen(OpenRouteConfigPayload payload, int selectedRoute) {
        this(payload, selectedRoute, null);
    }

    public SmallTheatreMappingScreen(OpenRouteConfigPayload payload, int selectedRoute, String returnToMapKey) {
        super(Component.literal("Small Theatre Mapping"));
        this.payload = payload;
        this.returnToMapKey = returnToMapKey;
        this.routes.addAll(payload.routes());
        // Clamps the requested route into range, e.g. selectedRoute 5 with 3 routes gives 2, and
        // -1 gives 0; an empty list gives 0.
        this.routeIndex = routes.isEmpty() ? 0 : Math.max(0, Math.min(selectedRoute, routes.size() - 1));
    }

    public boolean isFor(BlockPos pos) {
        return payload.pos().equals(pos);
    }

    public void applyUpdate(OpenRouteConfigPayload update) {
        if (!isFor(update.pos())) return;
        // Remembers the selected route by key, so the same route stays selected after the update
        // even if its position in the list changed.
        String selected = routes.isEmpty() ? "" : routes.get(routeIndex).key();
        payload = update;
        routes.clear();
        routes.addAll(update.routes());
        if (!routes.isEmpty()) {
            int found = -1;
            for (int i = 0; i < routes.size(); i++) if (routes.get(i).key().equals(selected)) { found = i; break; }
            // If the key is gone, the old index is clamped to the new size, e.g. index 4 with 3
            // routes becomes 2.
            routeIndex = found >= 0 ? found : Math.min(routeIndex, routes.size() - 1);
        } else routeIndex = 0;
        loadCells();
    }

    @Override
    protected void init() {
        // Centers a 300x260 panel; the top never goes above y=8 on short windows.
        panelLeft = (width - 300) / 2;
        panelTop = Math.max(8, (height - 260) / 2);
        for (int i = 0; i < 6; i++) {
            int col = i % 2;
            int row = i / 2;
            // E.g. i=3 is column 1, row 1, so the box is at left+166, top+152; render draws frames
            // with the same formula, so both must change together.
            EditBox box = new EditBox(font, panelLeft + 76 + col * 90, panelTop + 118 + row * 34, 58, 20,
                    Component.literal("Cell " + (i + 1)));
            box.setMaxLength(2);
            box.setValue(valueFor(i));
            box.setBordered(false);
            box.setTextColor(0xFFF0F0F0);
            // Accepts at most two characters, each a letter, digit, '/' or '\'; lowercase is
            // accepted here and uppercased on save.
            box.setFilter(v -> v.length() <= 2 && v.chars().allMatch(ch -> Character.isLetterOrDigit(ch) || ch == '/' || ch == '\\'));
            addRenderableWidget(box);
            cells[i] = box;
        }
    }

    private String valueFor(int cell) {
        if (routes.isEmpty()) return "";
        List<String> values = routes.get(routeIndex).smallTheatreIndications();
        // A null or short list yields "" for the missing cells.
        return values != null && cell < values.size() ? values.get(cell) : "";
    }

    private void loadCells() {
        for (int i = 0; i < 6; i++) cells[i].setValue(valueFor(i));
    }

    private void changeRoute(int delta) {
        if (routes.isEmpty()) return;
        // floorMod wraps in both directions, e.g. index 0 with delta -1 and 3 routes gives 2.
        routeIndex = Math.floorMod(routeIndex + delta, routes.size());
        loadCells();
    }

    private void save() {
        if (routes.isEmpty()) return;
        List<String> values = new ArrayList<>(6);
        // All six boxes are saved, hidden rows included, each trimmed and uppercased.
        for (EditBox box : cells) values.add(box.getValue().trim().toUpperCase());
        OpenRouteConfigPayload.RouteEntry old = routes.get(routeIndex);
        // Only the small theatre indications change; every other field of the route is carried
        // over.
        routes.set(routeIndex, new OpenRouteConfigPayload.RouteEntry(
                old.key(), old.label(), old.theatreIndication(), List.copyOf(values), old.routeType(),
                old.routeIndication(), old.visualPath()));
        // The payload is rebuilt locally so BACK hands the edited routes to the next screen.
        payload = new OpenRouteConfigPayload(
                payload.pos(), payload.signal(), payload.aspect(), payload.destination(), payload.currentRouteKey(),
                List.copyOf(routes), payload.destinationRules(), payload.automaticRouteRange(),
                payload.allowNewRoutes(), payload.refreshResponse(), payload.sessionId());
        PacketDistributor.sendToServer(new SaveSmallTheatreCellsPayload(payload.pos(), old.key(), values));
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Layout button hit boxes; the x formula must match the one in render.
            for (int r = 1; r <= 3; r++) {
                int bx = panelLeft + 98 + (r - 1) * 38;
                if (inside(mouseX, mouseY, bx, panelTop + 84, 34, 18)) { visibleRows = r; return true; }
            }
            // The arrows and SAVE take clicks even with no routes; changeRoute and save then
            // return without doing anything.
            if (inside(mouseX, mouseY, panelLeft + 22, panelTop + 40, 32, 22)) { changeRoute(-1); return true; }
            if (inside(mouseX, mouseY, panelLeft + 246, panelTop + 40, 32, 22)) { changeRoute(1); return true; }
            if (inside(mouseX, mouseY, panelLeft + 66, panelTop + 224, 72, 22)) { save(); return true; }
            if (inside(mouseX, mouseY, panelLeft + 162, panelTop + 224, 72, 22)) { minecraft.setScreen(returnToMapKey == null ? new RouteInterfaceScreen(payload) : new RoutePathMapScreen(payload, returnToMapKey)); return true; }
        }
        // Other clicks fall through so the edit boxes can take focus.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        // Half-open bounds: the right and bottom edges are outside.
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0x78000000);
        int right = panelLeft + 300, bottom = panelTop + 260;
        graphics.fill(panelLeft, panelTop, right, bottom, 0xF0181818);
        graphics.fill(panelLeft + 1, panelTop + 1, right - 1, panelTop + 28, 0xFF292925);
        graphics.drawCenteredString(font, title, width / 2, panelTop + 10, 0xFFF3F0E8);
        // A route with a blank label is shown as UNMAPPED.
        String routeText = routes.isEmpty() ? "No routes" : "Route " + (routeIndex + 1) + " of " + routes.size() +
                "  " + (routes.get(routeIndex).label().isBlank() ? "UNMAPPED" : routes.get(routeIndex).label());
        graphics.drawCenteredString(font, routeText, width / 2, panelTop + 46, 0xFFE8E8E8);
        control(graphics, panelLeft + 22, panelTop + 40, 32, 22, "<", !routes.isEmpty(), inside(mouseX, mouseY, panelLeft+22, panelTop+40, 32, 22));
        control(graphics, panelLeft + 246, panelTop + 40, 32, 22, ">", !routes.isEmpty(), inside(mouseX, mouseY, panelLeft+246, panelTop+40, 32, 22));
        graphics.drawCenteredString(font, "DISPLAY LAYOUT", width / 2, panelTop + 70, 0xFFAAA58F);
        for (int r = 1; r <= 3; r++) {
            int bx = panelLeft + 98 + (r - 1) * 38;
            control(graphics, bx, panelTop + 84, 34, 18, "2x" + r, true, visibleRows == r);
        }
        for (int i = 0; i < 6; i++) {
            int col = i % 2, row = i / 2;
            // Visibility is reapplied every frame from visibleRows, and hidden boxes are also made
            // read-only.
            boolean visible = row < visibleRows;
            cells[i].setVisible(visible);
            cells[i].setEditable(visible);
            if (visible) {
                int x = panelLeft + 76 + col * 90, y = panelTop + 118 + row * 34;
                graphics.drawString(font, "Cell " + (i + 1), x, y - 10, 0xFFAAA58F);
                graphics.fill(x - 2, y - 2, x + 60, y + 20, 0xFF050505);
                graphics.fill(x - 2, y - 2, x + 60, y - 1, 0xFF8A877F);
                graphics.fill(x - 2, y + 19, x + 60, y + 20, 0xFF55524D);
                graphics.fill(x - 2, y - 2, x - 1, y + 20, 0xFF77736B);
                graphics.fill(x + 59, y - 2, x + 60, y + 20, 0xFF55524D);
            }
        }
        control(graphics, panelLeft + 66, panelTop + 224, 72, 22, "SAVE", !routes.isEmpty(), inside(mouseX, mouseY, panelLeft+66, panelTop+224, 72, 22));
        control(graphics, panelLeft + 162, panelTop + 224, 72, 22, "BACK", true, inside(mouseX, mouseY, panelLeft+162, panelTop+224, 72, 22));
        // super.render is not called, so the edit boxes are drawn here, after their frames so they
        // appear on top.
        for (EditBox box : cells) if (box.visible) box.render(graphics, mouseX, mouseY, partialTick);
    }

    private void control(GuiGraphics graphics, int x, int y, int w, int h, String label, boolean enabled, boolean hovered) {
        // Disabled controls use the darkest fill, and hovered ones a lighter fill.
        int fill = !enabled ? 0xFF252525 : hovered ? 0xFF58544C : 0xFF3B3934;
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.drawCenteredString(font, label, x + w / 2, y + (h - 8) / 2, enabled ? 0xFFF0EEE8 : 0xFF777777);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
