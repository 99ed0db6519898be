/*
 * Draws a top-down map of the learned route paths for one signal and lets the player select,
 * relabel, retype and delete routes and change the automatic route range. The screen keeps a
 * working copy of the routes from an OpenRouteConfigPayload. Each local edit first replaces an
 * entry in that list, then rebuilds the payload with rebuildLocalPayload, then sends a packet to
 * the server. Fresh server data arrives through applyUpdate, and tick asks for it every 10 ticks.
 * Everything is laid out in a fixed 790 by 410 virtual panel that is scaled by uiScale and shifted
 * up by scrollOffset, so mouse positions are converted into panel units before any hit test.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.config.ClientConfig;
import com.brarezo.createsignalextensions.network.DeleteLoadedRoutePayload;
import com.brarezo.createsignalextensions.network.OpenRouteConfigPayload;
import com.brarezo.createsignalextensions.network.RequestRouteConfigPayload;
import com.brarezo.createsignalextensions.network.SaveRouteLabelPayload;
import com.brarezo.createsignalextensions.network.SetAutomaticRouteRangePayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

public class RoutePathMapScreen extends Screen {
    /**
     * Latest snapshot for this signal. Server updates replace it, and so does rebuildLocalPayload
     * after local edits; its pos and sessionId go into every outgoing packet.
     */
    private OpenRouteConfigPayload payload;
    /**
     * Mutable working copy of the payload's routes. Edits replace entries here first, and
     * rebuildLocalPayload copies this list back into the payload.
     */
    private final List<OpenRouteConfigPayload.RouteEntry> routes = new ArrayList<>();
    /**
     * Key of the selected route. It is never null after construction, and "" means no route is
     * selected; ensureSelection repairs it whenever the key disappears from routes.
     */
    private String selectedKey;
    /**
     * When true, only the selected route is drawn and end labels are hidden; map clicks are
     * consumed but do not change the selection.
     */
    private boolean selectedOnly;
    /**
     * Counts ticks up to 10 between refresh requests to the server.
     */
    private int refreshTicks;

    private int panelLeft, panelTop, panelWidth, panelHeight;
    /**
     * Factor at most 1 that shrinks the 790x410 panel to fit the window; virtualWidth and
     * virtualHeight are the window size measured in panel units.
     */
    private double uiScale = 1.0;
    private int virtualWidth;
    private int virtualHeight;
    /**
     * Vertical scroll in panel units, always kept between 0 and maxScroll. maxScroll stays 0
     * unless the panel is taller than the visible area.
     */
    private double scrollOffset = 0.0;
    private double maxScroll = 0.0;
    /**
     * Set by a press on the scrollbar track, so that later drags move the scroll position until
     * the button is released.
     */
    private boolean scrollbarDragging = false;
    private int mapLeft, mapTop, mapRight, mapBottom;
    private int editorLeft, editorRight;
    private EditBox labelBox;
    private EditBox theatreBox;

    /**
     * A null selectedKey is stored as "", and ensureSelection then falls back to the current or
     * first route. The text boxes are not built yet, so they are filled later by init.
     */
    public RoutePathMapScreen(OpenRouteConfigPayload payload, String selectedKey) {
        super(Component.literal("Route Map"));
        this.payload = payload;
        this.routes.addAll(payload.routes());
        this.selectedKey = selectedKey == null ? "" : selectedKey;
        ensureSelection();
    }

    /**
     * Compares the signal's block position so updates and reopen requests can be matched to this
     * screen.
     */
    public boolean isFor(BlockPos pos) {
        return payload.pos().equals(pos);
    }

    /**
     * Updates for another block position are ignored. If either text box has focus, only the route
     * list and selection are replaced and the boxes keep their text, so the periodic 10-tick
     * refresh does not overwrite what the player is typing.
     */
    public void applyUpdate(OpenRouteConfigPayload update) {
        if (!isFor(update.pos())) return;
        boolean editing = labelBox != null && (labelBox.isFocused() || theatreBox != null && theatreBox.isFocused());
        payload = update;
        routes.clear();
        routes.addAll(update.routes());
        ensureSelection();
        if (!editing) refreshEditor();
    }

    /**
     * Worked example for a 1000x300 window with a minimum scale of 0.9: byWidth = 960/790 ≈ 1.215
     * and byHeight = 288/410 ≈ 0.702, so fit = 0.702. That is below the minimum, so uiScale =
     * min(1.215, 0.9) = 0.9. Then virtualHeight = floor(300/0.9) = 333, the visible height is 325,
     * and maxScroll = 410 - 325 = 85. Width still caps the scale so the panel fits horizontally,
     * while height overflow is handled by scrolling.
     */
    private void updateUiScale() {
        double minimum = ClientConfig.minimumGuiScale();
        double byWidth = width * 0.96 / 790.0;
        double byHeight = height * 0.96 / 410.0;
        double fit = Math.min(1.0, Math.min(byWidth, byHeight));
        uiScale = fit >= minimum ? fit : Math.max(0.1, Math.min(byWidth, minimum));
        virtualWidth = Math.max(1, (int) Math.floor(width / uiScale));
        virtualHeight = Math.max(1, (int) Math.floor(height / uiScale));
        double visiblePanelHeight = Math.max(1.0, virtualHeight - 8.0);
        maxScroll = Math.max(0.0, 410.0 - visiblePanelHeight);
        // Clamps the old offset after a resize, which may have shrunk maxScroll.
        scrollOffset = Math.max(0.0, Math.min(scrollOffset, maxScroll));
    }

    private double virtualMouseX(double mouseX) {
        return mouseX / uiScale;
    }

    /**
     * Adds scrollOffset because render translates the content up by that amount, so a cursor at
     * the top of the window points lower in the panel.
     */
    private double virtualMouseY(double mouseY) {
        return mouseY / uiScale + scrollOffset;
    }

    /**
     * Computes fixed panel-unit geometry, with the panel centred horizontally. With the 790 width,
     * editorLeft = max(panelLeft+330, panelLeft+558) = panelLeft+558, mapRight = panelLeft+548,
     * mapTop = 68 and mapBottom = 366, so the map is 536 wide and 298 tall.
     */
    private void layout() {
        panelWidth = 790;
        panelHeight = 410;
        panelLeft = (virtualWidth - panelWidth) / 2;
        panelTop = 4;
        editorRight = panelLeft + panelWidth - 12;
        editorLeft = Math.max(panelLeft + 330, editorRight - 220);
        mapLeft = panelLeft + 12;
        mapTop = panelTop + 64;
        mapRight = editorLeft - 10;
        mapBottom = panelTop + panelHeight - 48;
    }

    @Override
    protected void init() {
        updateUiScale();
        layout();
        // The label box stays at least 70 units wide even if the editor column is narrow.
        labelBox = new EditBox(font, editorLeft + 8, mapTop + 54, Math.max(70, editorRight - editorLeft - 16), 18,
            Component.literal("Route label"));
        labelBox.setMaxLength(32);
        labelBox.setBordered(false);
        addRenderableWidget(labelBox);
        theatreBox = new EditBox(font, editorLeft + 8, mapTop + 97, 52, 18,
            Component.literal("Large theatre"));
        theatreBox.setMaxLength(1);
        theatreBox.setBordered(false);
        // Allows only an empty value or a single ASCII letter, digit, slash or backslash;
        // saveCurrent upper-cases the letter before sending it.
        theatreBox.setFilter(value -> value.isEmpty() || value.length() == 1
            && "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/\\".contains(value));
        addRenderableWidget(theatreBox);
        refreshEditor();
    }

    /**
     * Fallback order: keep the current key if it still exists, otherwise use the server's current
     * route if it is listed, otherwise the first route, otherwise "".
     */
    private void ensureSelection() {
        if (findRouteIndex(selectedKey) >= 0) return;
        if (!payload.currentRouteKey().isBlank() && findRouteIndex(payload.currentRouteKey()) >= 0)
            selectedKey = payload.currentRouteKey();
        else
            selectedKey = routes.isEmpty() ? "" : routes.get(0).key();
    }

    /**
     * Null or blank keys always return -1, so the "" placeholder never selects anything. Otherwise
     * this is a linear search that returns the first match.
     */
    private int findRouteIndex(String key) {
        if (key == null || key.isBlank()) return -1;
        for (int i = 0; i < routes.size(); i++)
            if (routes.get(i).key().equals(key)) return i;
        return -1;
    }

    private OpenRouteConfigPayload.RouteEntry selectedRoute() {
        int index = findRouteIndex(selectedKey);
        return index >= 0 ? routes.get(index) : null;
    }

    /**
     * Guards against calls made before init has created the boxes. With no selected route, both
     * boxes are cleared and made read-only.
     */
    private void refreshEditor() {
        if (labelBox == null || theatreBox == null) return;
        OpenRouteConfigPayload.RouteEntry route = selectedRoute();
        boolean active = route != null;
        labelBox.setEditable(active);
        theatreBox.setEditable(active);
        labelBox.setValue(route == null ? "" : route.label());
        theatreBox.setValue(route == null ? "" : route.theatreIndication());
    }

    /**
     * Stores the typed label and theatre before moving, without resetting the boxes. Then it wraps
     * around the list, so with 3 routes at index 0, an amount of -1 gives floorMod(-1, 3) = 2. A
     * missing selection starts from index 0.
     */
    private void changeRoute(int amount) {
        if (routes.isEmpty()) return;
        saveCurrent(false);
        int index = findRouteIndex(selectedKey);
        if (index < 0) index = 0;
        index = Math.floorMod(index + amount, routes.size());
        selectedKey = routes.get(index).key();
        refreshEditor();
    }

    /**
     * Cycles STRAIGHT, then DIVERGING LEFT, then DIVERGING RIGHT, then back to STRAIGHT; any other
     * stored type resets to STRAIGHT. The packet carries the stored label and theatre, not the
     * current text box contents, and the boxes are left as they are.
     */
    private void cycleRouteType() {
        OpenRouteConfigPayload.RouteEntry route = selectedRoute();
        if (route == null) return;
        String next = switch (route.routeType()) {
            case "STRAIGHT" -> "DIVERGING LEFT";
            case "DIVERGING LEFT" -> "DIVERGING RIGHT";
            default -> "STRAIGHT";
        };
        int index = findRouteIndex(route.key());
        routes.set(index, new OpenRouteConfigPayload.RouteEntry(route.key(), route.label(), route.theatreIndication(),
            route.smallTheatreIndications(), next, route.routeIndication(), route.visualPath()));
        rebuildLocalPayload();
        PacketDistributor.sendToServer(new SaveRouteLabelPayload(payload.pos(), route.key(),
            route.label(), route.theatreIndication(), next, route.routeIndication()));
    }

    /**
     * Rebuilds the payload around an immutable copy of routes, so screens opened with this payload
     * get a snapshot that later local edits do not change.
     */
    private void rebuildLocalPayload() {
        payload = new OpenRouteConfigPayload(payload.pos(), payload.signal(), payload.aspect(),
            payload.destination(), payload.currentRouteKey(), List.copyOf(routes), payload.destinationRules(),
            payload.automaticRouteRange(), payload.allowNewRoutes(), payload.refreshResponse(), payload.sessionId());
    }

    /**
     * Trims the label and upper-cases the theatre letter, updates the local entry and sends the
     * values to the server. With refreshLocal set, the boxes are refilled from the stored entry
     * and so show the trimmed, upper-cased values.
     */
    private void saveCurrent(boolean refreshLocal) {
        OpenRouteConfigPayload.RouteEntry route = selectedRoute();
        if (route == null || labelBox == null || theatreBox == null) return;
        String label = labelBox.getValue().trim();
        String theatre = theatreBox.getValue().trim().toUpperCase();
        int index = findRouteIndex(route.key());
        OpenRouteConfigPayload.RouteEntry updated = new OpenRouteConfigPayload.RouteEntry(route.key(), label,
            theatre, route.smallTheatreIndications(), route.routeType(), route.routeIndication(), route.visualPath());
        routes.set(index, updated);
        rebuildLocalPayload();
        PacketDistributor.sendToServer(new SaveRouteLabelPayload(payload.pos(), route.key(), label,
            theatre, route.routeType(), route.routeIndication()));
        if (refreshLocal) refreshEditor();
    }

    @Override
    public void tick() {
        super.tick();
        // Polls the server roughly twice a second at the normal 20 ticks per second, identifying
        // the signal by position and session.
        if (++refreshTicks >= 10) {
            refreshTicks = 0;
            PacketDistributor.sendToServer(new RequestRouteConfigPayload(payload.pos(), payload.sessionId()));
        }
    }

    /**
     * Uses a half-open rectangle, so a point on the right or bottom edge is outside.
     */
    private static boolean inside(double mouseX, double mouseY, int x, int y, int w, int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Draws a filled box with a 1-pixel border. Inactive controls are drawn grey but still receive
     * clicks, because mouseClicked does not check the active flag. Text is centred vertically for
     * an 8-pixel font, so h = 20 puts it 6 down.
     */
    private void drawControl(GuiGraphics g, int x, int y, int w, int h, Component text,
                             boolean active, boolean hovered) {
        int fill = !active ? 0xFF242424 : hovered ? 0xFF4A4A42 : 0xFF363632;
        int border = !active ? 0xFF454545 : hovered ? 0xFFB8A96A : 0xFF777064;
        int textColor = active ? 0xFFF2F2F2 : 0xFF777777;
        g.fill(x, y, x + w, y + h, fill);
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + h - 1, x + w, y + h, border);
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, border);
        g.drawCenteredString(font, text, x + w / 2, y + (h - 8) / 2, textColor);
    }

    /**
     * When showing all routes it returns the live list, not a copy.
     */
    private List<OpenRouteConfigPayload.RouteEntry> visibleRoutes() {
        if (!selectedOnly) return routes;
        OpenRouteConfigPayload.RouteEntry selected = selectedRoute();
        return selected == null ? List.of() : List.of(selected);
    }

    /**
     * Maps world x and z to screen pixels in a frame anchored at the reference path's first point.
     * u is the distance along the starting direction and v the distance to its left. Screen x
     * grows with u from screenOriginX, and screen y falls as v grows, so the left side appears
     * above the line. World height is ignored.
     */
    private record OrientedTransform(double ox, double oz, double dirX, double dirZ,
                                     double leftX, double leftZ, double scale,
                                     double screenOriginX, double screenCenterY) {
        double u(double x, double z) {
            return (x - ox) * dirX + (z - oz) * dirZ;
        }
        double v(double x, double z) {
            return (x - ox) * leftX + (z - oz) * leftZ;
        }
        int x(double x, double z) {
            return (int) Math.round(screenOriginX + u(x, z) * scale);
        }
        int y(double x, double z) {
            return (int) Math.round(screenCenterY - v(x, z) * scale);
        }
    }

    /**
     * Prefers the selected route when it has at least two points; otherwise it takes the first
     * visible route that has a segment. Returns null when no route can give a direction.
     */
    private OpenRouteConfigPayload.RouteEntry referenceRoute(List<OpenRouteConfigPayload.RouteEntry> visible) {
        OpenRouteConfigPayload.RouteEntry selected = selectedRoute();
        if (selected != null && selected.visualPath().size() >= 2) return selected;
        for (OpenRouteConfigPayload.RouteEntry route : visible)
            if (route.visualPath().size() >= 2) return route;
        return null;
    }

    /**
     * The direction comes from the origin to the first later point more than 0.01 blocks away, and
     * null is returned if every point coincides. The bounds always include u = 1 and v = 0, and
     * the horizontal extent is at least the automatic range, so the range boundary fits. It
     * depends on layout having set the map edges.
     */
    private OrientedTransform calculateTransform(List<OpenRouteConfigPayload.RouteEntry> visible) {
        OpenRouteConfigPayload.RouteEntry ref = referenceRoute(visible);
        if (ref == null) return null;

        List<OpenRouteConfigPayload.PathPoint> rp = ref.visualPath();
        OpenRouteConfigPayload.PathPoint origin = rp.get(0);
        OpenRouteConfigPayload.PathPoint forward = null;
        for (int i = 1; i < rp.size(); i++) {
            OpenRouteConfigPayload.PathPoint p = rp.get(i);
            if (Math.hypot(p.x() - origin.x(), p.z() - origin.z()) > 0.01) {
                forward = p;
                break;
            }
        }
        if (forward == null) return null;

        double dx = forward.x() - origin.x();
        double dz = forward.z() - origin.z();
        double len = Math.hypot(dx, dz);
        double dirX = dx / len;
        double dirZ = dz / len;
        // Rotates the direction a quarter turn: a heading of east, (1, 0), gives a left vector of
        // (0, -1), which is world north.
        double leftX = dirZ;
        double leftZ = -dirX;

        double maxU = 1.0;
        double minV = 0.0;
        double maxV = 0.0;
        for (OpenRouteConfigPayload.RouteEntry route : visible) {
            for (OpenRouteConfigPayload.PathPoint p : route.visualPath()) {
                double rx = p.x() - origin.x();
                double rz = p.z() - origin.z();
                double u = rx * dirX + rz * dirZ;
                double v = rx * leftX + rz * leftZ;
                maxU = Math.max(maxU, u);
                minV = Math.min(minV, v);
                maxV = Math.max(maxV, v);
            }
        }

        // Worked example with the default layout: availableW = 536 - 72 = 464 and availableH = 298
        // - 42 = 256. With a range of 64, maxU = 50 and v spanning -10 to 20, scale = min(464/64,
        // 256/30) = min(7.25, 8.53) = 7.25.
        double availableW = Math.max(20, mapRight - mapLeft - 72);
        double availableH = Math.max(20, mapBottom - mapTop - 42);
        double vSpan = Math.max(1.0, maxV - minV);
        double horizontalExtent = Math.max(payload.automaticRouteRange(), maxU);
        double scale = Math.min(availableW / Math.max(1.0, horizontalExtent),
                                availableH / vSpan);
        double originScreenX = mapLeft + 44;
        // Shifts the centre so the v range is centred in the available height. Continuing the
        // example, centreY = mapTop + 149 + 36.25. Then v = 20 lands at mapTop + 40.25 and v = -10
        // at mapTop + 257.75, whose midpoint is mapTop + 149.
        double centerY = mapTop + 21 + availableH / 2.0 + (minV + maxV) * scale / 2.0;
        return new OrientedTransform(origin.x(), origin.z(), dirX, dirZ, leftX, leftZ,
                                     scale, originScreenX, centerY);
    }

    /**
     * Steps once per pixel along the longer axis and stamps a thickness-sized square at each step.
     * Integer halves make thickness 3 cover x-1 to x+1 and thickness 2 cover x-1 to x. A
     * zero-length line still draws one square.
     */
    private void drawLine(GuiGraphics g, int x1, int y1, int x2, int y2, int color, int thickness) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps = Math.max(Math.abs(dx), Math.abs(dy));
        if (steps == 0) {
            g.fill(x1 - thickness / 2, y1 - thickness / 2,
                   x1 + (thickness + 1) / 2, y1 + (thickness + 1) / 2, color);
            return;
        }
        for (int i = 0; i <= steps; i++) {
            int x = x1 + dx * i / steps;
            int y = y1 + dy * i / steps;
            g.fill(x - thickness / 2, y - thickness / 2,
                   x + (thickness + 1) / 2, y + (thickness + 1) / 2, color);
        }
    }

    private double distanceToSegment(double px, double py, double x1, double y1, double x2, double y2) {
        double dx = x2 - x1;
        double dy = y2 - y1;
        double lengthSquared = dx * dx + dy * dy;
        // A segment shorter than about 0.001 is treated as a point to avoid dividing by zero.
        if (lengthSquared <= 1.0e-6) return Math.hypot(px - x1, py - y1);
        double t = ((px - x1) * dx + (py - y1) * dy) / lengthSquared;
        // Clamps the projection to the segment, so points beyond either end measure to the nearest
        // endpoint.
        t = Math.max(0.0, Math.min(1.0, t));
        return Math.hypot(px - (x1 + t * dx), py - (y1 + t * dy));
    }

    /**
     * Builds the transform from all routes. This matches what is drawn, because the map only calls
     * this method when selectedOnly is off. Only segments within 7 panel units count. A strict
     * comparison keeps the earlier route on ties. The selection changes only when a different
     * route wins, and any typed edits are saved first.
     */
    private void selectNearestPath(double mouseX, double mouseY) {
        OrientedTransform t = calculateTransform(routes);
        if (t == null) return;
        double best = 7.0;
        String bestKey = null;
        for (OpenRouteConfigPayload.RouteEntry route : routes) {
            List<OpenRouteConfigPayload.PathPoint> path = route.visualPath();
            for (int i = 1; i < path.size(); i++) {
                OpenRouteConfigPayload.PathPoint a = path.get(i - 1);
                OpenRouteConfigPayload.PathPoint b = path.get(i);
                double d = distanceToSegment(mouseX, mouseY,
                    t.x(a.x(), a.z()), t.y(a.x(), a.z()),
                    t.x(b.x(), b.z()), t.y(b.x(), b.z()));
                if (d < best) {
                    best = d;
                    bestKey = route.key();
                }
            }
        }
        if (bestKey != null && !bestKey.equals(selectedKey)) {
            saveCurrent(false);
            selectedKey = bestKey;
            refreshEditor();
        }
    }

    /**
     * Walks cumulative path length and marks every 16 blocks, stopping at the automatic range. For
     * segments of 10 and then 20 blocks, the tick at 16 falls on the second segment at f = (16 -
     * 10)/20 = 0.3, and 32 exceeds the 30 walked, so no further tick is drawn. Zero-length
     * segments are skipped to avoid dividing by zero.
     */
    private void drawDistanceTicks(GuiGraphics g, OrientedTransform t,
                                   OpenRouteConfigPayload.RouteEntry route) {
        if (route == null || route.visualPath().size() < 2) return;
        List<OpenRouteConfigPayload.PathPoint> path = route.visualPath();
        double travelled = 0.0;
        double nextTick = 16.0;
        for (int i = 1; i < path.size(); i++) {
            OpenRouteConfigPayload.PathPoint a = path.get(i - 1);
            OpenRouteConfigPayload.PathPoint b = path.get(i);
            double seg = Math.hypot(b.x() - a.x(), b.z() - a.z());
            if (seg < 1.0e-6) continue;
            // Uses a loop rather than an if, because one long segment can hold several ticks; the
            // small epsilon lets a tick that falls exactly on a segment end or on the range still
            // draw.
            while (nextTick <= travelled + seg + 1.0e-6 && nextTick <= payload.automaticRouteRange() + 1.0e-6) {
                double f = (nextTick - travelled) / seg;
                double wx = a.x() + (b.x() - a.x()) * f;
                double wz = a.z() + (b.z() - a.z()) * f;
                int sx = t.x(wx, wz);
                int sy = t.y(wx, wz);
                int ax = t.x(a.x(), a.z());
                int ay = t.y(a.x(), a.z());
                int bx = t.x(b.x(), b.z());
                int by = t.y(b.x(), b.z());
                double sdx = bx - ax;
                double sdy = by - ay;
                double sl = Math.hypot(sdx, sdy);
                if (sl > 0.1) {
                    // Turns the segment's screen direction a quarter turn to draw a 6-pixel cross
                    // mark; screen rounding can make a segment near zero length, and it then gets
                    // only the number.
                    int px = (int) Math.round(-sdy / sl * 3.0);
                    int py = (int) Math.round(sdx / sl * 3.0);
                    drawLine(g, sx - px, sy - py, sx + px, sy + py, 0xFF9A968C, 1);
                }
                String label = Integer.toString((int) nextTick);
                g.drawString(font, Component.literal(label), sx - font.width(label) / 2, sy + 5, 0xFF8A877F);
                // LIMIT appears only when a tick lands on the range, which means a range that is a
                // multiple of 16.
                if (Math.abs(nextTick - payload.automaticRouteRange()) < 0.1) {
                    g.drawString(font, Component.literal("LIMIT"), sx - font.width("LIMIT") / 2, sy - 13, 0xFFE0C96E);
                }
                nextTick += 16.0;
            }
            travelled += seg;
        }
    }

    private void drawRangeBoundary(GuiGraphics g, OrientedTransform t) {
        // Because u equals the distance along the starting direction, the range line sits at u =
        // range. It is skipped when rounding puts it against either map edge.
        int x = (int) Math.round(t.screenOriginX() + payload.automaticRouteRange() * t.scale());
        if (x <= mapLeft + 4 || x >= mapRight - 3) return;
        // Draws 4-unit dashes every 8 units, trimmed so the last dash stops 8 above the map
        // bottom.
        for (int y = mapTop + 8; y < mapBottom - 8; y += 8)
            g.fill(x, y, x + 1, Math.min(y + 4, mapBottom - 8), 0xFF77736A);
        String label = Integer.toString(payload.automaticRouteRange());
        g.drawCenteredString(font, Component.literal(label), x, mapTop + 7, 0xFFC9C4B8);
        g.drawString(font, Component.literal("LIMIT"), Math.min(x + 4, mapRight - font.width("LIMIT") - 4), mapTop + 18, 0xFF9A968C);
    }

    private void drawCompass(GuiGraphics g, OrientedTransform t) {
        int cx = mapLeft + 18;
        int cy = mapTop + 17;
        // North (world -Z) expressed along the path axis (u) and its left side (v); screen Y grows downward.
        double nu = -t.dirZ();
        double nv = -t.leftZ();
        double sx = nu;
        // Screen y is the negated v component because screen y grows downward. For an eastward
        // direction, nu = 0 and nv = 1, giving (0, -1), an arrow pointing straight up.
        double sy = -nv;
        double len = Math.hypot(sx, sy);
        if (len < 1.0e-6) return;
        sx /= len;
        sy /= len;
        int ex = cx + (int) Math.round(sx * 11.0);
        int ey = cy + (int) Math.round(sy * 11.0);
        drawLine(g, cx, cy, ex, ey, 0xFFE8E8E8, 2);
        g.fill(ex - 2, ey - 2, ex + 3, ey + 3, 0xFFE8E8E8);
        g.drawString(font, Component.literal("N"), ex - 3, ey - 12, 0xFFF2F2F2);
    }


    /**
     * Takes unscrolled coordinates because the scrollbar is drawn in the fixed overlay. The press
     * puts the thumb's centre under the cursor. Example: virtualHeight 333 gives a track from 36
     * to 328 and a thumb of round(325/410 × 292) = 231, leaving 61 units of travel. A press at y =
     * 200 gives ratio (200 - 36 - 115.5)/61 ≈ 0.795, so with maxScroll 85 the offset becomes about
     * 67.6.
     */
    private boolean handleScrollbarPress(double rawX, double rawY) {
        if (maxScroll <= 0.5) return false;
        int right = panelLeft + panelWidth;
        int trackX = right - 7;
        int trackTop = panelTop + 32;
        int trackBottom = virtualHeight - 5;
        if (trackBottom <= trackTop + 12 || rawX < trackX - 4 || rawX > trackX + 7
                || rawY < trackTop || rawY > trackBottom) {
            return false;
        }
        double visible = Math.max(1.0, virtualHeight - 8.0);
        int thumbH = Math.max(14, (int) Math.round(visible / 410.0 * (trackBottom - trackTop)));
        thumbH = Math.min(thumbH, trackBottom - trackTop);
        int travel = Math.max(1, trackBottom - trackTop - thumbH);
        double ratio = (rawY - trackTop - thumbH / 2.0) / travel;
        scrollOffset = Math.max(0.0, Math.min(maxScroll, ratio * maxScroll));
        scrollbarDragging = true;
        return true;
    }
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The raw values serve the fixed header and scrollbar, while mx and my add the scroll for
        // the content drawn underneath.
        double rawMx = mouseX / uiScale;
        double rawMy = mouseY / uiScale;
        double mx = rawMx;
        double my = rawMy + scrollOffset;
        if (button == 0) {
            if (handleScrollbarPress(rawMx, rawMy)) return true;
            // While the panel can scroll, clicks on the fixed header band are swallowed, so they
            // do not reach content hidden behind the overlay.
            if (maxScroll > 0.5 && rawMy >= panelTop && rawMy < panelTop + 29
                    && rawMx >= panelLeft && rawMx < panelLeft + panelWidth) return true;
            int controlsY = panelTop + panelHeight - 32;
            if (inside(mx, my, panelLeft + 12, controlsY, 34, 20)) {
                changeRoute(-1);
                return true;
            }
            if (inside(mx, my, panelLeft + 50, controlsY, 34, 20)) {
                changeRoute(1);
                return true;
            }
            if (inside(mx, my, panelLeft + 92, controlsY, 104, 20)) {
                selectedOnly = !selectedOnly;
                return true;
            }
            if (inside(mx, my, panelLeft + 202, controlsY, 34, 20)) {
                // Steps the range down by 16 but never below 16; the button below steps up to at
                // most 256. The local payload is not changed, so the shown range only updates when
                // the server sends a new snapshot.
                PacketDistributor.sendToServer(new SetAutomaticRouteRangePayload(
                    payload.pos(), payload.sessionId(), Math.max(16, payload.automaticRouteRange() - 16)));
                return true;
            }
            if (inside(mx, my, panelLeft + 326, controlsY, 34, 20)) {
                PacketDistributor.sendToServer(new SetAutomaticRouteRangePayload(
                    payload.pos(), payload.sessionId(), Math.min(256, payload.automaticRouteRange() + 16)));
                return true;
            }
            if (inside(mx, my, editorLeft + 8, mapTop + 130, editorRight - editorLeft - 16, 20)) {
                cycleRouteType();
                return true;
            }
            if (inside(mx, my, editorLeft + 8, mapTop + 186, editorRight - editorLeft - 16, 20)) {
                saveCurrent(true);
                return true;
            }
            if (inside(mx, my, editorLeft + 8, mapTop + 158, editorRight - editorLeft - 16, 20)) {
                int idx = findRouteIndex(selectedKey);
                if (idx >= 0) minecraft.setScreen(new SmallTheatreMappingScreen(payload, idx, selectedKey));
                return true;
            }
            if (inside(mx, my, editorLeft + 8, mapTop + 214, editorRight - editorLeft - 16, 20)) {
                OpenRouteConfigPayload.RouteEntry r = selectedRoute();
                if (r != null) {
                    PacketDistributor.sendToServer(new DeleteLoadedRoutePayload(
                        payload.pos(), payload.sessionId(), r.key()));
                    // Removes the route locally right away so the map does not wait for a server
                    // refresh, then lets ensureSelection choose a replacement before the payload
                    // and boxes are rebuilt.
                    routes.remove(findRouteIndex(r.key()));
                    ensureSelection();
                    rebuildLocalPayload();
                    refreshEditor();
                }
                return true;
            }
            // Stores typed edits before returning to the route interface with the updated payload.
            if (inside(mx, my, panelLeft + panelWidth - 92, controlsY, 80, 20)) {
                saveCurrent(false);
                minecraft.setScreen(new RouteInterfaceScreen(payload, selectedKey));
                return true;
            }
            // Clicks anywhere on the map are consumed, so in selected-only mode they do nothing.
            if (inside(mx, my, mapLeft, mapTop, mapRight - mapLeft, mapBottom - mapTop)) {
                if (!selectedOnly) selectNearestPath(mx, my);
                return true;
            }
        }
        // Passes virtual coordinates so the EditBoxes, which are placed in panel units, get focus
        // on a matching click.
        return super.mouseClicked(mx, my, button);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Layout is recomputed each frame and then drawn in two layers. The first layer holds the
        // scaled, scrolled panel content. The second is a scaled but unscrolled overlay with the
        // header and scrollbar. The screen-wide dimming fill uses raw window coordinates before
        // any transform.
        layout();
        g.fill(0, 0, width, height, 0x78000000);
        double vmx = virtualMouseX(mouseX);
        double vmy = virtualMouseY(mouseY);
        g.pose().pushPose();
        g.pose().scale((float) uiScale, (float) uiScale, 1.0f);
        g.pose().translate(0.0f, (float) -scrollOffset, 0.0f);
        int right = panelLeft + panelWidth;
        int bottom = panelTop + panelHeight;
        g.fill(panelLeft, panelTop, right, bottom, 0xF0181818);
        g.fill(panelLeft + 1, panelTop + 1, right - 1, panelTop + 28, 0xFF292925);
        g.fill(panelLeft, panelTop, right, panelTop + 1, 0xFF777064);
        g.fill(panelLeft, bottom - 1, right, bottom, 0xFF4D4A44);
        g.fill(panelLeft, panelTop, panelLeft + 1, bottom, 0xFF68645C);
        g.fill(right - 1, panelTop, right, bottom, 0xFF3E3C38);
        g.drawCenteredString(font, title, virtualWidth / 2, panelTop + 10, 0xFFF3F0E8);

        OpenRouteConfigPayload.RouteEntry selected = selectedRoute();
        int selectedIndex = findRouteIndex(selectedKey);
        // A blank label falls back to a 1-based number such as "Route 2", matching the end labels
        // on the map.
        String selectedName = selected == null ? "No route" : selected.label().isBlank() ? "Route " + (selectedIndex + 1) : selected.label();
        g.drawString(font, Component.literal(selected == null ? "-" : selectedName + "  \u2022  " + selected.routeType()),
            panelLeft + 12, panelTop + 34, 0xFFE8E8E8);
        g.drawString(font, Component.literal("Automatic route range: " + payload.automaticRouteRange() + " blocks"),
            panelLeft + 12, panelTop + 47, 0xFFAAA58F);

        g.fill(mapLeft, mapTop, mapRight, mapBottom, 0xFF0B0B0B);
        g.fill(mapLeft, mapTop, mapRight, mapTop + 1, 0xFF55514A);
        g.fill(mapLeft, mapBottom - 1, mapRight, mapBottom, 0xFF373530);
        // Draw every path first, then let the selected route overprint crossings.
        List<OpenRouteConfigPayload.RouteEntry> visible = visibleRoutes();
        OrientedTransform t = calculateTransform(visible);
        if (t == null) {
            g.drawCenteredString(font, Component.literal("No stored path geometry yet."), (mapLeft + mapRight) / 2, (mapTop + mapBottom) / 2 - 5, 0xFF888888);
            g.drawCenteredString(font, Component.literal("Run a train through the route to learn it."), (mapLeft + mapRight) / 2, (mapTop + mapBottom) / 2 + 8, 0xFF777777);
        } else {
            // Pass 0 draws every unselected route and pass 1 draws only the selected one.
            for (int pass = 0; pass < 2; pass++) {
                for (OpenRouteConfigPayload.RouteEntry route : visible) {
                    boolean isSelected = route.key().equals(selectedKey);
                    if ((pass == 0 && isSelected) || (pass == 1 && !isSelected)) continue;
                    boolean isCurrent = route.key().equals(payload.currentRouteKey());
                    // Yellow marks the selected route, green the route the server reports as
                    // current, and grey everything else.
                    int color = isSelected ? 0xFFFFD966 : isCurrent ? 0xFF78C878 : 0xFF666666;
                    int thick = isSelected ? 3 : 2;
                    List<OpenRouteConfigPayload.PathPoint> path = route.visualPath();
                    for (int i = 1; i < path.size(); i++) {
                        OpenRouteConfigPayload.PathPoint a = path.get(i - 1);
                        OpenRouteConfigPayload.PathPoint b = path.get(i);
                        drawLine(g, t.x(a.x(), a.z()), t.y(a.x(), a.z()), t.x(b.x(), b.z()), t.y(b.x(), b.z()), color, thick);
                    }
                }
            }
            // The reference route's first point is the transform origin, so this square always
            // sits at u = 0, v = 0.
            OpenRouteConfigPayload.RouteEntry marker = referenceRoute(visible);
            if (marker != null) {
                OpenRouteConfigPayload.PathPoint start = marker.visualPath().get(0);
                int sx = t.x(start.x(), start.z());
                int sy = t.y(start.x(), start.z());
                g.fill(sx - 3, sy - 3, sx + 4, sy + 4, 0xFFE8E8E8);
                g.drawString(font, Component.literal("SIGNAL"), sx - font.width("SIGNAL") / 2, sy + 8, 0xFFE8E8E8);
            }
            drawCompass(g, t);
            drawRangeBoundary(g, t);
            // Ticks follow the selected route, or the reference route when nothing is selected. A
            // selected route with fewer than two points gets no ticks.
            drawDistanceTicks(g, t, selected != null ? selected : marker);

            if (!selectedOnly) {
                for (int i = 0; i < routes.size(); i++) {
                    OpenRouteConfigPayload.RouteEntry route = routes.get(i);
                    if (route.visualPath().isEmpty()) continue;
                    OpenRouteConfigPayload.PathPoint end = route.visualPath().get(route.visualPath().size() - 1);
                    // Numbers use the route's 1-based position in the full list, so they stay
                    // stable whatever is shown.
                    String label = route.label().isBlank() ? Integer.toString(i + 1) : route.label();
                    g.drawString(font, Component.literal(label), t.x(end.x(), end.z()) + 4, t.y(end.x(), end.z()) - 4,
                        route.key().equals(selectedKey) ? 0xFFFFE6A3 : 0xFFBBBBBB);
                }
            }
        }

        g.fill(editorLeft, mapTop, editorRight, mapBottom, 0xFF111111);
        g.drawCenteredString(font, Component.literal("ROUTE EDITOR"), (editorLeft + editorRight) / 2, mapTop + 10, 0xFFAAA58F);
        g.drawString(font, Component.literal(selectedName), editorLeft + 8, mapTop + 27, 0xFFE8E8E8);
        g.drawString(font, Component.literal("Label"), editorLeft + 8, mapTop + 43, 0xFFAAA58F);
        // Dark wells stand in for borders, since both EditBoxes are created without one.
        g.fill(editorLeft + 6, mapTop + 52, editorRight - 6, mapTop + 76, 0xFF050505);
        g.drawString(font, Component.literal("Large theatre indication"), editorLeft + 8, mapTop + 86, 0xFFAAA58F);
        g.fill(editorLeft + 6, mapTop + 95, editorLeft + 66, mapTop + 119, 0xFF050505);
        drawControl(g, editorLeft + 8, mapTop + 130, editorRight - editorLeft - 16, 20,
            Component.literal(selected == null ? "ROUTE TYPE" : selected.routeType()), selected != null,
            inside(vmx, vmy, editorLeft + 8, mapTop + 130, editorRight - editorLeft - 16, 20));
        drawControl(g, editorLeft + 8, mapTop + 158, editorRight - editorLeft - 16, 20,
            Component.literal("EDIT SMALL THEATRE..."), selected != null,
            inside(vmx, vmy, editorLeft + 8, mapTop + 158, editorRight - editorLeft - 16, 20));
        drawControl(g, editorLeft + 8, mapTop + 186, editorRight - editorLeft - 16, 20,
            Component.literal("SAVE"), selected != null,
            inside(vmx, vmy, editorLeft + 8, mapTop + 186, editorRight - editorLeft - 16, 20));
        drawControl(g, editorLeft + 8, mapTop + 214, editorRight - editorLeft - 16, 20,
            Component.literal("DELETE ROUTE"), selected != null,
            inside(vmx, vmy, editorLeft + 8, mapTop + 214, editorRight - editorLeft - 16, 20));

        int controlsY = panelTop + panelHeight - 32;
        drawControl(g, panelLeft + 12, controlsY, 34, 20, Component.literal("<"), !routes.isEmpty(),
            inside(vmx, vmy, panelLeft + 12, controlsY, 34, 20));
        drawControl(g, panelLeft + 50, controlsY, 34, 20, Component.literal(">"), !routes.isEmpty(),
            inside(vmx, vmy, panelLeft + 50, controlsY, 34, 20));
        drawControl(g, panelLeft + 92, controlsY, 104, 20,
            Component.literal(selectedOnly ? "SHOW ALL" : "SELECTED ONLY"), selected != null,
            inside(vmx, vmy, panelLeft + 92, controlsY, 104, 20));
        drawControl(g, panelLeft + 202, controlsY, 34, 20, Component.literal("-"), payload.automaticRouteRange() > 16,
            inside(vmx, vmy, panelLeft + 202, controlsY, 34, 20));
        g.drawCenteredString(font, Component.literal(payload.automaticRouteRange() + " blocks"), panelLeft + 281, controlsY + 6, 0xFFE8E8E8);
        drawControl(g, panelLeft + 326, controlsY, 34, 20, Component.literal("+"), payload.automaticRouteRange() < 256,
            inside(vmx, vmy, panelLeft + 326, controlsY, 34, 20));
        drawControl(g, panelLeft + panelWidth - 92, controlsY, 80, 20, Component.literal("BACK"), true,
            inside(vmx, vmy, panelLeft + panelWidth - 92, controlsY, 80, 20));
        // The boxes are rendered inside the scaled and translated pose with virtual mouse
        // coordinates, because render does not call super.render.
        if (labelBox != null) labelBox.render(g, (int) vmx, (int) vmy, partialTick);
        if (theatreBox != null) theatreBox.render(g, (int) vmx, (int) vmy, partialTick);
        g.pose().popPose();

        g.pose().pushPose();
        g.pose().scale((float) uiScale, (float) uiScale, 1.0f);
        int fixedRight = panelLeft + panelWidth;
        // Repaints the header over any content that has scrolled beneath it, then draws the title
        // again on top.
        g.fill(panelLeft, panelTop, fixedRight, panelTop + 29, 0xFF292925);
        g.fill(panelLeft, panelTop, fixedRight, panelTop + 1, 0xFF777064);
        g.drawCenteredString(font, title, virtualWidth / 2, panelTop + 10, 0xFFF3F0E8);
        if (maxScroll > 0.5) {
            int trackX = fixedRight - 7;
            int trackTop = panelTop + 32;
            int trackBottom = virtualHeight - 5;
            if (trackBottom > trackTop + 12) {
                g.fill(trackX, trackTop, trackX + 3, trackBottom, 0xFF2B2B2B);
                double visibleHeight = Math.max(1.0, virtualHeight - 8.0);
                int thumbH = Math.max(14, (int) Math.round(visibleHeight / 410.0 * (trackBottom - trackTop)));
                int travel = Math.max(1, trackBottom - trackTop - thumbH);
                // Thumb position is proportional: at scrollOffset = maxScroll it sits at trackTop
                // + travel, the bottom of the track.
                int thumbY = trackTop + (int) Math.round(scrollOffset / maxScroll * travel);
                g.fill(trackX - 1, thumbY, trackX + 4, thumbY + thumbH, 0xFFB8B8B8);
            }
        }
        g.pose().popPose();
    }


    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (maxScroll > 0.5 && scrollY != 0.0) {
            // Each wheel notch moves 24 panel units, clamped to the scroll range. Otherwise the
            // event is forwarded in virtual units.
            scrollOffset = Math.max(0.0, Math.min(maxScroll, scrollOffset - scrollY * 24.0));
            return true;
        }
        return super.mouseScrolled(virtualMouseX(mouseX), virtualMouseY(mouseY), scrollX / uiScale, scrollY / uiScale);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Ends a scrollbar drag and consumes the release so widgets do not receive it.
        if (button == 0 && scrollbarDragging) {
            scrollbarDragging = false;
            return true;
        }
        return super.mouseReleased(virtualMouseX(mouseX), virtualMouseY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Uses the same thumb math as handleScrollbarPress, so the thumb centre follows the cursor
        // while dragging.
        if (button == 0 && scrollbarDragging && maxScroll > 0.5) {
            double rawY = mouseY / uiScale;
            int trackTop = panelTop + 32;
            int trackBottom = virtualHeight - 5;
            double visible = Math.max(1.0, virtualHeight - 8.0);
            int thumbH = Math.max(14, (int) Math.round(visible / 410.0 * (trackBottom - trackTop)));
            thumbH = Math.min(thumbH, trackBottom - trackTop);
            int travel = Math.max(1, trackBottom - trackTop - thumbH);
            double ratio = (rawY - trackTop - thumbH / 2.0) / travel;
            scrollOffset = Math.max(0.0, Math.min(maxScroll, ratio * maxScroll));
            return true;
        }
        return super.mouseDragged(virtualMouseX(mouseX), virtualMouseY(mouseY), button, dragX / uiScale, dragY / uiScale);
    }

    @Override
    public void onClose() {
        // Escape saves typed edits and returns to the route interface instead of closing all
        // screens.
        saveCurrent(false);
        minecraft.setScreen(new RouteInterfaceScreen(payload, selectedKey));
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
