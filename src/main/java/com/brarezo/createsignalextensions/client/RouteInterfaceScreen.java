/*
 * Shows and edits one signal's route settings on the client: signal info with the automatic route
 * range, the learned routes, and the destination rules, all from an OpenRouteConfigPayload. The
 * screen keeps its own copies of the route and rule lists. Edits go into those copies first and
 * are then sent to the server as payloads. A refresh request goes out every five ticks, and
 * applyUpdate merges each newer payload without losing the selection or overwriting a box being
 * typed in. Everything is laid out in a 320-pixel-wide virtual space that is scaled by uiScale and
 * shifted by scrollOffset, and mouse coordinates are converted into that space before hit-testing.
 */
package com.brarezo.createsignalextensions.client;

import com.brarezo.createsignalextensions.config.ClientConfig;
import com.brarezo.createsignalextensions.network.ClearLoadedRoutesPayload;
import com.brarezo.createsignalextensions.network.DeleteLoadedRoutePayload;
import com.brarezo.createsignalextensions.network.OpenRouteConfigPayload;
import com.brarezo.createsignalextensions.network.RequestRouteConfigPayload;
import com.brarezo.createsignalextensions.network.SaveDestinationRulePayload;
import com.brarezo.createsignalextensions.network.SaveRouteLabelPayload;
import com.brarezo.createsignalextensions.network.SetAutomaticRouteRangePayload;
import com.brarezo.createsignalextensions.network.SetRouteLearningPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The payload field holds the server's last snapshot, while routes and destinationRules are the
 * editable local copies that the index fields point into.
 */
public class RouteInterfaceScreen extends Screen {
    private OpenRouteConfigPayload payload;
    /**
     * Changed locally by save, delete and clear before the server confirms; applyUpdate replaces
     * it with the server's list each time.
     */
    private final List<OpenRouteConfigPayload.RouteEntry> routes = new ArrayList<>();
    private final List<OpenRouteConfigPayload.DestinationRule> destinationRules = new ArrayList<>();
    /**
     * Must be a valid index into routes whenever routes is non-empty, and is reset to 0 when it is
     * empty; every path that shrinks the list clamps it.
     */
    private int routeIndex;
    /**
     * Counts client ticks between refresh requests and wraps back to 0 at 5.
     */
    private int refreshTicks;
    private EditBox labelBox;
    private EditBox theatreBox;
    private EditBox destinationPatternBox;
    private EditBox destinationTheatreBox;
    /**
     * Follows the same rule as routeIndex, but for destinationRules.
     */
    private int destinationRuleIndex;
    /**
     * True exactly when routes is non-empty; it gates the route buttons in mouseClicked and their
     * enabled look in render.
     */
    private boolean routeControlsActive;

    /** Left edge of the panel in virtual GUI coordinates, centred horizontally. */
    private int panelLeft;
    /**
     * Fixed at 4 virtual pixels by updateUiScale, with the same margin assumed below the panel
     * when computing the visible height.
     */
    private int panelTop;

    /** Scale currently applied to the virtual GUI. */
    private double uiScale = 1.0;
    /**
     * Window size divided by uiScale and floored, never below 1, so layout and scrollbar maths
     * work in unscaled panel units.
     */
    private int virtualWidth;
    private int virtualHeight;

    /** Vertical scroll offset in virtual-GUI pixels (0 = top of panel). */
    private double scrollOffset = 0.0;
    /**
     * How far the panel can scroll, in virtual pixels; values at or below 0.5 are treated as "no
     * scrolling" throughout.
     */
    private double maxScroll = 0.0;
    /**
     * Set by a press on the scrollbar track and cleared by the next left-button release, so drags
     * in between move the scroll position.
     */
    private boolean scrollbarDragging = false;
    /**
     * The three expand flags feed the layout bases below, so toggling one moves every section
     * after it and needs a re-layout.
     */
    private boolean signalInfoExpanded = false;
    private boolean routesExpanded = false;
    private boolean destinationRulesExpanded = false;
    /**
     * While open, the route edit boxes are hidden and the next click anywhere in the routes logic
     * either picks a type or just closes the list.
     */
    private boolean routeTypeDropdownOpen = false;

    public RouteInterfaceScreen(final OpenRouteConfigPayload payload) {
        this(payload, null);
    }

    /**
     * Starts on the payload's current route if it is in the list, and otherwise on index 0. A
     * non-blank preferredRouteKey that is found then overrides that choice, which lets another
     * screen return to the route it was showing.
     */
    public RouteInterfaceScreen(final OpenRouteConfigPayload payload, final String preferredRouteKey) {
        super(Component.translatable("screen.create_signal_extensions.route_interface.title"));
        this.payload = payload;
        this.routes.addAll(payload.routes());
        this.destinationRules.addAll(payload.destinationRules());
        this.selectCurrentRoute();
        if (preferredRouteKey != null && !preferredRouteKey.isBlank()) {
            final int preferred = this.findRouteIndex(preferredRouteKey);
            if (preferred >= 0) this.routeIndex = preferred;
        }
    }

    /**
     * Matches on block position only, so an update for a different signal is ignored by
     * applyUpdate.
     */
    public boolean isFor(final BlockPos pos) {
        return this.payload.pos().equals(pos);
    }

    /**
     * The selected route key, the selected rule pattern and the focus state are captured before
     * the lists are replaced, because afterwards the indexes would read the new lists. Routes are
     * always replaced. Rules are replaced only when neither rule box has focus, so typing is not
     * lost. Example: selected key "b" at index 1 and new routes [a, c, b] gives index 2; if "b" is
     * gone, the server's current route is tried, and otherwise the old index is clamped.
     */
    public void applyUpdate(final OpenRouteConfigPayload update) {
        if (!this.isFor(update.pos())) return;
        final String selectedKey = this.routes.isEmpty() ? "" : this.routes.get(this.routeIndex).key();
        // A focused label or theatre box means the user is typing, and refreshRouteControls would
        // overwrite that text.
        final boolean editing = this.labelBox != null && (this.labelBox.isFocused() || this.theatreBox != null && this.theatreBox.isFocused());
        final boolean editingRule = this.destinationPatternBox != null && (this.destinationPatternBox.isFocused() || this.destinationTheatreBox != null && this.destinationTheatreBox.isFocused());
        final String selectedPattern = this.destinationRules.isEmpty() ? "" : this.destinationRules.get(this.destinationRuleIndex).pattern();
        this.payload = update;
        this.routes.clear();
        this.routes.addAll(update.routes());
        if (!editingRule) {
            this.destinationRules.clear();
            this.destinationRules.addAll(update.destinationRules());
            if (!this.destinationRules.isEmpty()) {
                int found = -1;
                // Re-finds the selected rule by its pattern text; the first rule with an equal
                // pattern wins.
                for (int i = 0; i < this.destinationRules.size(); i++) if (this.destinationRules.get(i).pattern().equals(selectedPattern)) {found = i; break;}
                // If the pattern is not found, the old position is kept but clamped. Example:
                // index 3 with a new list of two rules becomes index 1.
                this.destinationRuleIndex = found >= 0 ? found : Math.min(this.destinationRuleIndex, this.destinationRules.size() - 1);
            } else this.destinationRuleIndex = 0;
        }
        if (!this.routes.isEmpty()) {
            int desired = this.findRouteIndex(selectedKey);
            // Falls back to the route the signal is currently using when the previously viewed
            // route no longer exists.
            if (desired < 0 && !update.currentRouteKey().isBlank()) desired = this.findRouteIndex(update.currentRouteKey());
            this.routeIndex = desired >= 0 ? desired : Math.min(this.routeIndex, this.routes.size() - 1);
        } else this.routeIndex = 0;
        // While typing, only editability is updated and the box text is left untouched, so a route
        // removed mid-edit disables the boxes without clearing them.
        if (this.labelBox != null && !editing) this.refreshRouteControls();
        else if (this.labelBox != null) {
            this.routeControlsActive = !this.routes.isEmpty();
            this.labelBox.setEditable(this.routeControlsActive);
            if (this.theatreBox != null) this.theatreBox.setEditable(this.routeControlsActive);
        }
        if (this.destinationPatternBox != null && !editingRule) this.refreshDestinationRuleControls();
    }

    /**
     * Returns the first index whose key equals the argument, or -1 for a null, blank or unknown
     * key.
     */
    private int findRouteIndex(final String key) {
        if (key == null || key.isBlank()) return -1;
        for (int i = 0; i < this.routes.size(); i++) if (this.routes.get(i).key().equals(key)) return i;
        return -1;
    }

    /**
     * Leaves routeIndex unchanged when the payload's current route is blank or not in the list.
     */
    private void selectCurrentRoute() {
        final int index = this.findRouteIndex(this.payload.currentRouteKey());
        if (index >= 0) this.routeIndex = index;
    }

    /**
     * Computes the scale that fits the panel into the window, capped at 1.0.
     * It never goes below the configured minimum unless even the minimum
     * would not fit the window width.
     */
    private void updateUiScale() {
        // Uses the full panel height for the current expand state, so opening a section can shrink
        // the scale or add scrolling.
        final int designHeight = this.panelHeight();
        final double minimum = ClientConfig.minimumGuiScale();

        // 320 is the fixed panel width, and 0.96 leaves a 2% margin on each side. Example: a
        // 427x240 window with all sections collapsed has a panelHeight of 126, so byWidth is about
        // 1.28, byHeight is about 1.83 and fit is capped at 1.0.
        final double byWidth = this.width * 0.96 / 320.0;
        final double byHeight = this.height * 0.96 / Math.max(1.0, designHeight);
        final double fit = Math.min(1.0, Math.min(byWidth, byHeight));

        // Use the fitting scale when allowed; otherwise fall back to the minimum, shrinking further only to fit the width.
        // Any remaining height overflow is handled by scrolling.
        if (fit >= minimum) this.uiScale = fit;
        else this.uiScale = Math.max(0.1, Math.min(byWidth, minimum));

        this.virtualWidth = Math.max(1, (int) Math.floor(this.width / this.uiScale));
        this.virtualHeight = Math.max(1, (int) Math.floor(this.height / this.uiScale));
        this.panelLeft = (this.virtualWidth - 320) / 2;
        this.panelTop = 4;
        // Eight pixels are taken off for the 4-pixel top margin and a matching bottom margin.
        // Example: everything expanded gives a panelHeight of 604; with virtualHeight 240 the
        // visible height is 232 and maxScroll is 372.
        final double visiblePanelHeight = Math.max(1.0, this.virtualHeight - 8.0);
        this.maxScroll = Math.max(0.0, designHeight - visiblePanelHeight);
        // Re-clamps the offset because collapsing a section can make the old offset larger than
        // the new maxScroll.
        this.scrollOffset = Math.max(0.0, Math.min(this.scrollOffset, this.maxScroll));
    }

    /** Converts real screen pixels into the scaled virtual GUI coordinates. */
    private double virtualMouseX(final double mouseX) { return mouseX / this.uiScale; }
    /**
     * Adds scrollOffset because the content is drawn shifted up by that amount; there is no
     * horizontal scrolling, so X is only unscaled.
     */
    private double virtualMouseY(final double mouseY) { return mouseY / this.uiScale + this.scrollOffset; }

    /**
     * Needed after every section toggle, since panel height and field positions both depend on the
     * expand flags.
     */
    private void refreshScaleAndPositions() {
        this.updateUiScale();
        this.repositionRouteFields();
    }

    @Override
    protected void init() {
        // The scale must be known before the boxes are placed, since panelLeft and panelTop come
        // from it. The coordinates here must match repositionRouteFields and the frames drawn in
        // render.
        this.updateUiScale();
        final int routeBase = this.routeContentBase();
        this.labelBox = new EditBox(this.font, this.panelLeft + 36, this.panelTop + routeBase + 101, 168, 18, Component.translatable("screen.create_signal_extensions.route_interface.label"));
        this.labelBox.setMaxLength(32);
        // Borderless boxes rely on the dark frames that render draws behind them.
        this.labelBox.setBordered(false);
        this.labelBox.setTextColor(0xF0F0F0);
        this.labelBox.setTextColorUneditable(0x888888);
        this.addRenderableWidget(this.labelBox);

        this.theatreBox = new EditBox(this.font, this.panelLeft + 232, this.panelTop + routeBase + 101, 60, 18, Component.literal("Theatre indication"));
        // One character only; the filter accepts ASCII letters, digits, "/" and "\", and
        // saveCurrent upper-cases the value before sending.
        this.theatreBox.setMaxLength(1);
        this.theatreBox.setBordered(false);
        this.theatreBox.setTextColor(0xF0F0F0);
        this.theatreBox.setTextColorUneditable(0x888888);
        this.theatreBox.setFilter(value -> value.isEmpty() || value.length() == 1 && "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/\\".contains(value));
        this.addRenderableWidget(this.theatreBox);

        final int db = this.destinationContentBase();
        this.destinationPatternBox = new EditBox(this.font, this.panelLeft + 32, this.panelTop + db + 52, 176, 18, Component.literal("Station pattern"));
        // Patterns can be up to 128 characters; the section header states the wildcard syntax (*
        // for any run, ? for one character).
        this.destinationPatternBox.setMaxLength(128); this.destinationPatternBox.setBordered(false); this.addRenderableWidget(this.destinationPatternBox);
        this.destinationTheatreBox = new EditBox(this.font, this.panelLeft + 232, this.panelTop + db + 52, 60, 18, Component.literal("Indication"));
        this.destinationTheatreBox.setMaxLength(1); this.destinationTheatreBox.setBordered(false); this.destinationTheatreBox.setFilter(value -> value.isEmpty() || value.length()==1 && "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789/\\".contains(value)); this.addRenderableWidget(this.destinationTheatreBox);
        // Fills the boxes from the selected route and rule, then hides the boxes of collapsed
        // sections so they take no input.
        this.refreshRouteControls();
        this.refreshDestinationRuleControls();
        this.updateFieldVisibility();
    }

    @Override
    public void tick() {
        // Screen.tick runs once per client tick, so at 20 ticks a second this polls the server
        // about four times a second, tagged with the session id from the payload.
        super.tick();
        if (++this.refreshTicks >= 5) {
            this.refreshTicks = 0;
            PacketDistributor.sendToServer(new RequestRouteConfigPayload(this.payload.pos(), this.payload.sessionId()));
        }
    }

    /**
     * Wraps around in both directions. Example: index 0, amount -1 and three routes gives 2.
     * Unsaved text in the boxes is replaced by the newly shown route's values.
     */
    private void changeRoute(final int amount) {
        if (this.routes.isEmpty()) return;
        this.routeIndex = Math.floorMod(this.routeIndex + amount, this.routes.size());
        this.routeTypeDropdownOpen = false;
        this.refreshRouteControls();
    }

    /**
     * Requires both route boxes to exist, so it is only called once init has run or behind a
     * labelBox null check.
     */
    private void refreshRouteControls() {
        this.routeControlsActive = !this.routes.isEmpty();
        this.labelBox.setEditable(this.routeControlsActive);
        this.theatreBox.setEditable(this.routeControlsActive);
        this.labelBox.setValue(this.routeControlsActive ? this.routes.get(this.routeIndex).label() : "");
        this.theatreBox.setValue(this.routeControlsActive ? this.routes.get(this.routeIndex).theatreIndication() : "");
    }

    /**
     * Empty label and theatre values are allowed and sent as they are, which clearCurrent depends
     * on. Every other field of the route is copied from the stored entry, so only label and
     * theatre change.
     */
    private void saveCurrent() {
        if (this.routes.isEmpty()) return;
        // The local entry is rebuilt first, so the screen shows the new values before any server
        // update arrives.
        final String label = this.labelBox.getValue().trim();
        final String theatre = this.theatreBox.getValue().trim().toUpperCase();
        final OpenRouteConfigPayload.RouteEntry old = this.routes.get(this.routeIndex);
        this.routes.set(this.routeIndex, new OpenRouteConfigPayload.RouteEntry(old.key(), label, theatre, old.smallTheatreIndications(), old.routeType(), old.routeIndication(), old.visualPath()));
        PacketDistributor.sendToServer(new SaveRouteLabelPayload(this.payload.pos(), old.key(), label, theatre, old.routeType(), old.routeIndication()));
    }


    /**
     * Sends the label and theatre stored in the list, not the text in the boxes, so unsaved typing
     * is not included. Closing the dropdown and refreshing visibility brings the edit boxes back.
     */
    private void setCurrentRouteType(final String routeType) {
        if (this.routes.isEmpty()) return;
        final OpenRouteConfigPayload.RouteEntry old = this.routes.get(this.routeIndex);
        this.routes.set(this.routeIndex, new OpenRouteConfigPayload.RouteEntry(old.key(), old.label(), old.theatreIndication(), old.smallTheatreIndications(), routeType, old.routeIndication(), old.visualPath()));
        PacketDistributor.sendToServer(new SaveRouteLabelPayload(this.payload.pos(), old.key(), old.label(), old.theatreIndication(), routeType, old.routeIndication()));
        this.routeTypeDropdownOpen = false;
        this.updateFieldVisibility();
    }

    private void cycleCurrentRouteIndication() {
        if (this.routes.isEmpty()) return;
        final OpenRouteConfigPayload.RouteEntry old = this.routes.get(this.routeIndex);
        // Cycles SHUNT to DEAD_END to NORMAL and back to SHUNT; any other stored value, NORMAL
        // included, moves to SHUNT.
        final String next = switch (old.routeIndication()) {
            case "SHUNT" -> "DEAD_END";
            case "DEAD_END" -> "NORMAL";
            default -> "SHUNT";
        };
        this.routes.set(this.routeIndex, new OpenRouteConfigPayload.RouteEntry(old.key(), old.label(), old.theatreIndication(), old.smallTheatreIndications(), old.routeType(), next, old.visualPath()));
        PacketDistributor.sendToServer(new SaveRouteLabelPayload(this.payload.pos(), old.key(), old.label(), old.theatreIndication(), old.routeType(), next));
    }

    private void refreshDestinationRuleControls() {
        // Guarded because applyUpdate can run before init has created the boxes.
        if (this.destinationPatternBox==null || this.destinationTheatreBox==null) return;
        if (this.destinationRules.isEmpty()) {this.destinationPatternBox.setValue(""); this.destinationTheatreBox.setValue("");}
        else {final OpenRouteConfigPayload.DestinationRule rule=this.destinationRules.get(this.destinationRuleIndex); this.destinationPatternBox.setValue(rule.pattern()); this.destinationTheatreBox.setValue(rule.theatreIndication());}
    }

    /**
     * Wraps like changeRoute and has no effect when there are no rules.
     */
    private void changeDestinationRule(final int amount) {if (this.destinationRules.isEmpty()) return; this.destinationRuleIndex=Math.floorMod(this.destinationRuleIndex+amount,this.destinationRules.size()); this.refreshDestinationRuleControls();}
    /**
     * The new rule exists only locally, with a blank pattern and six empty small indications,
     * until SAVE sends it. Focus moves to the pattern box so the user can type straight away.
     */
    private void newDestinationRule() {this.destinationRules.add(new OpenRouteConfigPayload.DestinationRule("", "", List.of("","","","","",""))); this.destinationRuleIndex=this.destinationRules.size()-1; this.refreshDestinationRuleControls(); this.setFocused(this.destinationPatternBox);}
    /**
     * A blank pattern is ignored. The old pattern is sent beside the new one so the server can
     * rename the stored rule, and the small indications are carried over. The final false marks a
     * save, where deleteDestinationRule passes true. If the list is empty, the saved rule is
     * appended as the first entry.
     */
    private void saveDestinationRule() {final String pattern=this.destinationPatternBox.getValue().trim(); final String indication=this.destinationTheatreBox.getValue().trim().toUpperCase(); if (pattern.isBlank()) return; final String oldPattern=this.destinationRules.isEmpty()?"":this.destinationRules.get(this.destinationRuleIndex).pattern(); final List<String> small=this.destinationRules.isEmpty()?List.of("","","","","",""):this.destinationRules.get(this.destinationRuleIndex).smallTheatreIndications(); final OpenRouteConfigPayload.DestinationRule updated=new OpenRouteConfigPayload.DestinationRule(pattern, indication, small); if(this.destinationRules.isEmpty()){this.destinationRules.add(updated); this.destinationRuleIndex=0;} else this.destinationRules.set(this.destinationRuleIndex,updated); PacketDistributor.sendToServer(new SaveDestinationRulePayload(this.payload.pos(), oldPattern, pattern, indication, small, false));}
    /**
     * Saves the current box text first, so the mapping screen opens on the rule as typed.
     */
    private void openDestinationSmallTheatreMapping() {
        if (this.destinationRules.isEmpty()) return;
        this.saveDestinationRule();
        // Builds a payload from the local lists so the index passed next points into the same rule
        // list the mapping screen receives.
        final OpenRouteConfigPayload updatedPayload = new OpenRouteConfigPayload(this.payload.pos(), this.payload.signal(), this.payload.aspect(), this.payload.destination(), this.payload.currentRouteKey(), List.copyOf(this.routes), List.copyOf(this.destinationRules), this.payload.automaticRouteRange(), this.payload.allowNewRoutes(), this.payload.refreshResponse(), this.payload.sessionId());
        this.minecraft.setScreen(new DestinationRuleSmallTheatreMappingScreen(updatedPayload, this.destinationRuleIndex));
    }
    /**
     * Only a rule with a non-blank pattern is sent for deletion; an unsaved new rule is removed
     * locally only. Example: with 2 rules and index 1 deleted, the index becomes 0.
     */
    private void deleteDestinationRule() {if(this.destinationRules.isEmpty()) return; final String oldPattern=this.destinationRules.get(this.destinationRuleIndex).pattern(); if(!oldPattern.isBlank()) PacketDistributor.sendToServer(new SaveDestinationRulePayload(this.payload.pos(), oldPattern, "", "", List.of("","","","","",""), true)); this.destinationRules.remove(this.destinationRuleIndex); if(this.destinationRuleIndex>=this.destinationRules.size()) this.destinationRuleIndex=Math.max(0,this.destinationRules.size()-1); this.refreshDestinationRuleControls();}

    /**
     * Empties both boxes and saves, which sends a blank label and blank theatre for the selected
     * route.
     */
    private void clearCurrent() {
        if (this.routes.isEmpty()) return;
        this.labelBox.setValue("");
        this.theatreBox.setValue("");
        this.saveCurrent();
    }

    /** Handles a press on the vertical scrollbar and starts dragging. Returns true when consumed. */
    private boolean handleScrollbarPress(final double rawX, final double rawY) {
        // Works in virtual coordinates without the scroll offset, because the scrollbar is drawn
        // outside the scroll translation.
        if (this.maxScroll <= 0.5) return false;
        final int right = this.panelLeft + 320;
        final int trackX = right - 7;
        final int trackTop = this.panelTop + 32;
        final int trackBottom = this.virtualHeight - 5;
        // The hit area reaches 4 pixels left of the 3-pixel track and a few pixels right of it, so
        // the thin bar is easier to grab; a track of 12 pixels or less is neither drawn nor
        // clickable.
        if (trackBottom <= trackTop + 12 || rawX < trackX - 4 || rawX > trackX + 7 || rawY < trackTop || rawY > trackBottom) return false;
        final double visible = Math.max(1.0, this.virtualHeight - 8.0);
        // The thumb height is the visible share of the panel height, at least 14 and at most the
        // track length. Example: virtualHeight 240 and panelHeight 604 give track 36 to 235,
        // thumbH round(232/604*199), which is 76, and travel 123.
        int thumbH = Math.max(14, (int) Math.round(visible / this.panelHeight() * (trackBottom - trackTop)));
        thumbH = Math.min(thumbH, trackBottom - trackTop);
        final int travel = Math.max(1, (trackBottom - trackTop) - thumbH);
        // Centres the thumb on the cursor. Continuing the example, a press at y 150 gives a ratio
        // of 76/123 (about 0.618) and a scrollOffset of about 230.
        final double ratio = (rawY - trackTop - thumbH / 2.0) / travel;
        this.scrollOffset = Math.max(0.0, Math.min(this.maxScroll, ratio * this.maxScroll));
        this.scrollbarDragging = true;
        return true;
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // The raw values are used for the fixed title bar and scrollbar, and mx/my (shifted by
        // scroll) are used for everything drawn inside the scrolled layer.
        final double rawMx = mouseX / this.uiScale;
        final double rawMy = mouseY / this.uiScale;
        final double mx = rawMx;
        final double my = rawMy + this.scrollOffset;
        // Only the left button reaches the custom controls; other buttons go straight to the edit
        // boxes.
        if (button == 0) {
            if (this.handleScrollbarPress(rawMx, rawMy)) return true;
            // When scrolling is possible, the title bar is redrawn over the content, so a click
            // there is consumed instead of hitting hidden controls beneath it.
            if (this.maxScroll > 0.5 && rawMy >= this.panelTop && rawMy < this.panelTop + 29 && rawMx >= this.panelLeft && rawMx < this.panelLeft + 320) return true;
            if (this.inside(mx, my, this.panelLeft + 20, this.panelTop + 34, 280, 18)) { this.signalInfoExpanded = !this.signalInfoExpanded; this.refreshScaleAndPositions(); return true; }
            if (this.signalInfoExpanded) {
                // Steps the range by 16 within 16 to 256. Only the request is sent; the shown
                // value changes when a newer payload arrives.
                if (this.inside(mx, my, this.panelLeft + 188, this.panelTop + 122, 34, 18)) {final int range=Math.max(16, this.payload.automaticRouteRange()-16); PacketDistributor.sendToServer(new SetAutomaticRouteRangePayload(this.payload.pos(), this.payload.sessionId(), range)); return true;}
                if (this.inside(mx, my, this.panelLeft + 258, this.panelTop + 122, 34, 18)) {final int range=Math.min(256, this.payload.automaticRouteRange()+16); PacketDistributor.sendToServer(new SetAutomaticRouteRangePayload(this.payload.pos(), this.payload.sessionId(), range)); return true;}
            }
            final int rh = this.routeHeaderBase();
            // Collapsing the routes section also closes the type dropdown, so it is not left open
            // and hidden.
            if (this.inside(mx, my, this.panelLeft + 20, this.panelTop + rh, 280, 18)) { this.routesExpanded = !this.routesExpanded; if (!this.routesExpanded) this.routeTypeDropdownOpen=false; this.refreshScaleAndPositions(); return true; }
            final int dh = this.destinationHeaderBase();
            if (this.inside(mx, my, this.panelLeft + 20, this.panelTop + dh, 280, 18)) { this.destinationRulesExpanded = !this.destinationRulesExpanded; this.refreshScaleAndPositions(); return true; }
            if (this.routesExpanded) {
                final int rb = this.routeContentBase();
                // Sends the opposite of the payload's current setting; the button label updates
                // only after the server's next snapshot.
                if (this.inside(mx, my, this.panelLeft + 84, this.panelTop + rb + 197, 152, 18)) { PacketDistributor.sendToServer(new SetRouteLearningPayload(this.payload.pos(), this.payload.sessionId(), !this.payload.allowNewRoutes())); return true; }
                // The order here matters: while the dropdown is open, this branch consumes every
                // click in the routes logic, either choosing one of three 18-pixel rows starting
                // at offset 82 or just closing the list.
                if (this.routeControlsActive && this.routeTypeDropdownOpen) { final String[] types={"STRAIGHT","DIVERGING LEFT","DIVERGING RIGHT"}; for(int i=0;i<types.length;i++){ if(this.inside(mx,my,this.panelLeft+174,this.panelTop+rb+82+i*18,122,18)){this.setCurrentRouteType(types[i]); return true;}} this.routeTypeDropdownOpen=false; this.updateFieldVisibility(); return true; }
                if (this.routeControlsActive && this.inside(mx, my, this.panelLeft + 32, this.panelTop + rb + 62, 130, 18)) { this.cycleCurrentRouteIndication(); return true; }
                if (this.routeControlsActive && this.inside(mx, my, this.panelLeft + 174, this.panelTop + rb + 62, 122, 18)) { this.routeTypeDropdownOpen = !this.routeTypeDropdownOpen; this.updateFieldVisibility(); return true; }
                // The arrow buttons are 34x24 and step by one with wrap-around.
                if (this.routeControlsActive && this.inside(mx, my, this.panelLeft + 24, this.panelTop + rb + 17, 34, 24)) { this.changeRoute(-1); return true; }
                if (this.routeControlsActive && this.inside(mx, my, this.panelLeft + 262, this.panelTop + rb + 17, 34, 24)) { this.changeRoute(1); return true; }
                // The mapping screen gets the local route list, the one routeIndex points into.
                if (this.routeControlsActive && this.inside(mx, my, this.panelLeft + 20, this.panelTop + rb + 149, 112, 18)) { this.minecraft.setScreen(new SmallTheatreMappingScreen(new OpenRouteConfigPayload(this.payload.pos(), this.payload.signal(), this.payload.aspect(), this.payload.destination(), this.payload.currentRouteKey(), List.copyOf(this.routes), this.payload.destinationRules(), this.payload.automaticRouteRange(), this.payload.allowNewRoutes(), this.payload.refreshResponse(), this.payload.sessionId()), this.routeIndex)); return true; }
                if (this.routeControlsActive && this.inside(mx, my, this.panelLeft + 20, this.panelTop + rb + 125, 62, 20)) { this.saveCurrent(); return true; }
                if (this.routeControlsActive && this.inside(mx, my, this.panelLeft + 86, this.panelTop + rb + 125, 62, 20)) { this.clearCurrent(); return true; }
                // Removes the route locally right after sending the delete and clamps the index.
                // Example: with three routes and index 2 deleted, two routes remain and the index
                // becomes 1.
                if (this.routeControlsActive && this.inside(mx, my, this.panelLeft + 152, this.panelTop + rb + 125, 148, 20)) {
                    final String routeKey = this.routes.get(this.routeIndex).key();
                    PacketDistributor.sendToServer(new DeleteLoadedRoutePayload(this.payload.pos(), this.payload.sessionId(), routeKey));
                    this.routes.remove(this.routeIndex);
                    if (this.routeIndex >= this.routes.size()) this.routeIndex = Math.max(0, this.routes.size() - 1);
                    this.refreshRouteControls();
                    return true;
                }
                // Not gated by routeControlsActive, matching its always-enabled drawing; the local
                // list is emptied straight away.
                if (this.inside(mx, my, this.panelLeft + 148, this.panelTop + rb + 149, 132, 18)) { PacketDistributor.sendToServer(new ClearLoadedRoutesPayload(this.payload.pos(), this.payload.sessionId())); this.routes.clear(); this.routeIndex=0; this.refreshRouteControls(); return true; }
                // Passes the server snapshot with the selected key, or an empty key when the list
                // is empty.
                if (this.inside(mx, my, this.panelLeft + 94, this.panelTop + rb + 173, 132, 18)) { final String selectedKey = this.routes.isEmpty() ? "" : this.routes.get(this.routeIndex).key(); this.minecraft.setScreen(new RoutePathMapScreen(this.payload, selectedKey)); return true; }
            }
            if (this.destinationRulesExpanded) {
                final int db = this.destinationContentBase();
                // None of the destination controls check routeControlsActive; NEW and SAVE work
                // even with no rules.
                if (this.inside(mx, my, this.panelLeft + 24, this.panelTop + db + 18, 34, 22)) { this.changeDestinationRule(-1); return true; }
                if (this.inside(mx, my, this.panelLeft + 262, this.panelTop + db + 18, 34, 22)) { this.changeDestinationRule(1); return true; }
                if (this.inside(mx, my, this.panelLeft + 20, this.panelTop + db + 80, 58, 20)) { this.newDestinationRule(); return true; }
                if (this.inside(mx, my, this.panelLeft + 82, this.panelTop + db + 80, 76, 20)) { this.saveDestinationRule(); return true; }
                if (this.inside(mx, my, this.panelLeft + 162, this.panelTop + db + 80, 76, 20)) { this.deleteDestinationRule(); return true; }
                if (!this.destinationRules.isEmpty() && this.inside(mx, my, this.panelLeft + 20, this.panelTop + db + 104, 132, 20)) { this.openDestinationSmallTheatreMapping(); return true; }
            }
            final int done = this.doneBase();
            // DONE goes through onClose, so the close notification in onClose is sent.
            if (this.inside(mx, my, this.panelLeft + 122, this.panelTop + done, 76, 20)) { this.onClose(); return true; }
        }
        // Pass remaining clicks to the edit boxes in virtual-space coordinates.
        return super.mouseClicked(mx, my, button);
    }

    /**
     * Vertical layout in virtual pixels: the routes header sits at 54, or at 156 below the
     * expanded signal info (content drawn from 58 to 146). Each header is 22 pixels above its
     * content, the routes block takes 246 and the rules block 130. Example: all collapsed gives
     * 54, 76, 98 and a panel height of 126.
     */
    private int routeHeaderBase() { return this.signalInfoExpanded ? 156 : 54; }
    private int routeContentBase() { return this.routeHeaderBase() + 22; }
    private int destinationHeaderBase() { return this.routeHeaderBase() + 22 + (this.routesExpanded ? 246 : 0); }
    private int destinationContentBase() { return this.destinationHeaderBase() + 22; }
    private int doneBase() { return this.destinationHeaderBase() + 22 + (this.destinationRulesExpanded ? 130 : 0); }
    private int panelHeight() { return this.doneBase() + 28; }
    /**
     * Runs every frame from render, so the boxes follow scale, resizing and section toggles; the
     * offsets must match init and the frames in render.
     */
    private void repositionRouteFields() {
        if (this.labelBox == null || this.theatreBox == null) return;
        this.labelBox.setX(this.panelLeft + 36);
        this.theatreBox.setX(this.panelLeft + 232);
        final int y = this.panelTop + this.routeContentBase() + 101;
        this.labelBox.setY(y);
        this.theatreBox.setY(y);
        if (this.destinationPatternBox != null) { this.destinationPatternBox.setX(this.panelLeft + 32); this.destinationTheatreBox.setX(this.panelLeft + 232); final int db=this.panelTop+this.destinationContentBase()+52; this.destinationPatternBox.setY(db); this.destinationTheatreBox.setY(db); }
        this.updateFieldVisibility();
    }
    private void updateFieldVisibility() {
        // Setting active as well as visible stops hidden boxes from taking clicks or keys. The
        // route boxes are hidden while the dropdown is open because the dropdown rows overlap
        // them.
        if (this.labelBox != null) { final boolean showRouteFields = this.routesExpanded && !this.routeTypeDropdownOpen; this.labelBox.visible = showRouteFields; this.theatreBox.visible = showRouteFields; this.labelBox.active = showRouteFields; this.theatreBox.active = showRouteFields; }
        if (this.destinationPatternBox != null) { this.destinationPatternBox.visible = this.destinationRulesExpanded; this.destinationTheatreBox.visible = this.destinationRulesExpanded; this.destinationPatternBox.active = this.destinationRulesExpanded; this.destinationTheatreBox.active = this.destinationRulesExpanded; }
    }
    /**
     * The rectangle is half-open: the left and top edges count as inside, and x + w and y + h do
     * not.
     */
    private static boolean inside(final double mouseX, final double mouseY, final int x, final int y, final int w, final int h) {
        return mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
    }

    /**
     * Draws a filled box with a 1-pixel border in three states: greyed when inactive, light when
     * hovered, plain otherwise. The text offset of (h - 8) / 2 centres 8-pixel-high text.
     */
    private void drawControl(final GuiGraphics graphics, final int x, final int y, final int w, final int h, final Component text, final boolean active, final boolean hovered) {
        final int fill = !active ? 0xFF242424 : hovered ? 0xFF4A4A42 : 0xFF363632;
        final int border = !active ? 0xFF454545 : hovered ? 0xFFB8A96A : 0xFF777064;
        final int textColor = active ? 0xFFF2F2F2 : 0xFF777777;
        graphics.fill(x, y, x + w, y + h, fill);
        graphics.fill(x, y, x + w, y + 1, border);
        graphics.fill(x, y + h - 1, x + w, y + h, border);
        graphics.fill(x, y, x + 1, y + h, border);
        graphics.fill(x + w - 1, y, x + w, y + h, border);
        graphics.drawCenteredString(this.font, text, x + w / 2, y + (h - 8) / 2, textColor);
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Layout is recomputed each frame, so window resizing and section toggles take effect
        // without any separate event.
        this.updateUiScale();
        this.repositionRouteFields();
        // The dim overlay is drawn before any scaling, in real window pixels, so it covers the
        // whole window.
        graphics.fill(0, 0, this.width, this.height, 0x78000000);
        final int panelWidth = 320, panelHeight = this.panelHeight(), left = this.panelLeft, top = this.panelTop;
        final int right = left + panelWidth, bottom = top + panelHeight, center = this.virtualWidth / 2;
        final double vmx = this.virtualMouseX(mouseX), vmy = this.virtualMouseY(mouseY);
        // Draw the dynamic editor content in virtual coordinates and translate upward while scrolling.
        graphics.pose().pushPose();
        // Scaling first means the translation is in virtual pixels, matching virtualMouseY, which
        // adds scrollOffset to the unscaled mouse Y.
        graphics.pose().scale((float) this.uiScale, (float) this.uiScale, 1.0F);
        graphics.pose().translate(0.0F, (float) -this.scrollOffset, 0.0F);
        graphics.fill(left, top, right, bottom, 0xF0181818);
        graphics.fill(left + 1, top + 1, right - 1, top + 28, 0xFF292925);
        graphics.fill(left, top, right, top + 1, 0xFF777064); graphics.fill(left, bottom - 1, right, bottom, 0xFF4D4A44); graphics.fill(left, top, left + 1, bottom, 0xFF68645C); graphics.fill(right - 1, top, right, bottom, 0xFF3E3C38);
        graphics.drawCenteredString(this.font, this.title, center, top + 10, 0xFFF3F0E8);

        // SIGNAL INFO sits immediately below the title.
        final int infoX = left + 26;
        // Hover tests use the scroll-adjusted virtual mouse position, the same as click handling.
        this.drawControl(graphics, left + 20, top + 34, 280, 18, Component.literal(this.signalInfoExpanded ? "SIGNAL INFO  ▾" : "SIGNAL INFO  ▸"), true, this.inside(vmx, vmy, left + 20, top + 34, 280, 18));
        if (this.signalInfoExpanded) {
            graphics.fill(left + 14, top + 58, right - 14, top + 146, 0xFF111111);
            graphics.drawString(this.font, Component.translatable("screen.create_signal_extensions.route_interface.signal", this.payload.signal()), infoX, top + 62, 0xFFE8E8E8);
            graphics.drawString(this.font, Component.translatable("screen.create_signal_extensions.route_interface.aspect", this.payload.aspect()), infoX, top + 77, 0xFFE8E8E8);
            graphics.drawString(this.font, Component.translatable("screen.create_signal_extensions.route_interface.destination", this.payload.destination().isBlank() ? "-" : this.payload.destination()), infoX, top + 92, 0xFFE8E8E8);
            String current = Component.translatable("screen.create_signal_extensions.route_interface.no_active_route").getString();
            // Looks up the current route's label in the local list, using the unmapped text for a
            // blank label and the no-active-route text when the key is blank or not found.
            if (!this.payload.currentRouteKey().isBlank()) for (final OpenRouteConfigPayload.RouteEntry route : this.routes) if (route.key().equals(this.payload.currentRouteKey())) {current = route.label().isBlank() ? Component.translatable("screen.create_signal_extensions.route_interface.unmapped").getString() : route.label();break;}
            graphics.drawString(this.font, Component.translatable("screen.create_signal_extensions.route_interface.current", current), infoX, top + 107, 0xFFFFFFFF);
            graphics.drawString(this.font, Component.literal("Automatic route range"), infoX, top + 126, 0xFFAAA58F);
            // The minus and plus buttons grey out at the same 16 and 256 limits that mouseClicked
            // clamps to.
            this.drawControl(graphics, left + 188, top + 122, 34, 18, Component.literal("-"), this.payload.automaticRouteRange()>16, this.inside(vmx, vmy, left + 188, top + 122, 34, 18));
            graphics.drawCenteredString(this.font, Component.literal(this.payload.automaticRouteRange() + " blocks"), left + 240, top + 127, 0xFFE8E8E8);
            this.drawControl(graphics, left + 258, top + 122, 34, 18, Component.literal("+"), this.payload.automaticRouteRange()<256, this.inside(vmx, vmy, left + 258, top + 122, 34, 18));
        }

        final int rh = this.routeHeaderBase();
        this.drawControl(graphics, left + 20, top + rh, 280, 18, Component.literal(this.routesExpanded ? "ROUTES  ▾" : "ROUTES  ▸"), true, this.inside(vmx, vmy, left + 20, top + rh, 280, 18));
        if (this.routesExpanded) {
            final int routeBase = this.routeContentBase();
            graphics.fill(left + 14, top + routeBase, right - 14, top + routeBase + 239, 0xFF111111);
            if (this.routes.isEmpty()) graphics.drawCenteredString(this.font, Component.translatable("screen.create_signal_extensions.route_interface.no_routes"), center, top + routeBase + 41, 0xFF888888);
            else {
                final OpenRouteConfigPayload.RouteEntry route = this.routes.get(this.routeIndex);
                final boolean activeRoute = route.key().equals(this.payload.currentRouteKey());
                // Shows a one-based position, such as 2 of 5, and uses the active-route wording
                // when this entry is the signal's current route.
                final Component routeHeader = Component.translatable(activeRoute ? "screen.create_signal_extensions.route_interface.route_number_active" : "screen.create_signal_extensions.route_interface.route_number", this.routeIndex + 1, this.routes.size());
                graphics.drawCenteredString(this.font, routeHeader, center, top + routeBase + 21, activeRoute ? 0xFFF3F0E8 : 0xFFC8C8C8);
                this.drawControl(graphics, left + 24, top + routeBase + 17, 34, 24, Component.literal("<"), true, this.inside(vmx, vmy, left + 24, top + routeBase + 17, 34, 24));
                this.drawControl(graphics, left + 262, top + routeBase + 17, 34, 24, Component.literal(">"), true, this.inside(vmx, vmy, left + 262, top + routeBase + 17, 34, 24));
                graphics.drawString(this.font, Component.literal("Indication"), left + 32, top + routeBase + 41, 0xFFAAA58F); graphics.drawString(this.font, Component.literal("Route Type"), left + 174, top + routeBase + 41, 0xFFAAA58F);
                // Underscores are shown as spaces, so DEAD_END reads "DEAD END".
                this.drawControl(graphics, left + 32, top + routeBase + 62, 130, 18, Component.literal(route.routeIndication().replace("_", " ")), true, this.inside(vmx, vmy, left + 32, top + routeBase + 62, 130, 18));
                this.drawControl(graphics, left + 174, top + routeBase + 62, 122, 18, Component.literal(route.routeType() + "  ▾"), true, this.inside(vmx, vmy, left + 174, top + routeBase + 62, 122, 18));
                // Frames for the borderless label and theatre boxes, skipped while the dropdown is
                // open because the boxes are hidden then.
                if (!this.routeTypeDropdownOpen) { graphics.drawString(this.font, Component.literal("Label"), left + 32, top + routeBase + 88, 0xFFE0E0E0); graphics.drawCenteredString(this.font, Component.literal("Large Theatre"), left + 260, top + routeBase + 88, 0xFFE0E0E0); graphics.fill(left+32,top+routeBase+99,left+208,top+routeBase+121,0xFF080808); graphics.fill(left+32,top+routeBase+99,left+208,top+routeBase+100,0xFF777064); graphics.fill(left+32,top+routeBase+120,left+208,top+routeBase+121,0xFF4A4842); graphics.fill(left+32,top+routeBase+99,left+33,top+routeBase+121,0xFF777064); graphics.fill(left+207,top+routeBase+99,left+208,top+routeBase+121,0xFF4A4842); graphics.fill(left+228,top+routeBase+99,left+296,top+routeBase+121,0xFF080808); graphics.fill(left+228,top+routeBase+99,left+296,top+routeBase+100,0xFF777064); graphics.fill(left+228,top+routeBase+120,left+296,top+routeBase+121,0xFF4A4842); graphics.fill(left+228,top+routeBase+99,left+229,top+routeBase+121,0xFF777064); graphics.fill(left+295,top+routeBase+99,left+296,top+routeBase+121,0xFF4A4842); }
            }
            // Route buttons are greyed when there are no routes; CLEAR LOADED ROUTES and the
            // learning toggle are always drawn enabled.
            this.drawControl(graphics, left + 20, top + routeBase + 125, 62, 20, Component.literal("SAVE"), this.routeControlsActive, this.inside(vmx, vmy, left + 20, top + routeBase + 125, 62, 20));
            this.drawControl(graphics, left + 86, top + routeBase + 125, 62, 20, Component.literal("CLEAR"), this.routeControlsActive, this.inside(vmx, vmy, left + 86, top + routeBase + 125, 62, 20));
            this.drawControl(graphics, left + 152, top + routeBase + 125, 148, 20, Component.literal("DELETE ROUTE"), this.routeControlsActive, this.inside(vmx, vmy, left + 152, top + routeBase + 125, 148, 20));
            this.drawControl(graphics, left + 20, top + routeBase + 149, 112, 18, Component.literal("SMALL THEATRE"), this.routeControlsActive, this.inside(vmx, vmy, left + 20, top + routeBase + 149, 112, 18));
            this.drawControl(graphics, left + 148, top + routeBase + 149, 132, 18, Component.literal("CLEAR LOADED ROUTES"), true, this.inside(vmx, vmy, left + 148, top + routeBase + 149, 132, 18));
            this.drawControl(graphics, left + 94, top + routeBase + 173, 132, 18, Component.literal("PATH MAP"), this.routeControlsActive, this.inside(vmx, vmy, left + 94, top + routeBase + 173, 132, 18));
            graphics.drawString(this.font, Component.literal("Route learning"), left + 20, top + routeBase + 201, 0xFFAAA58F);
            this.drawControl(graphics, left + 84, top + routeBase + 197, 152, 18, Component.literal(this.payload.allowNewRoutes() ? "ALLOW NEW ROUTES: ON" : "ALLOW NEW ROUTES: OFF"), true, this.inside(vmx, vmy, left+84, top+routeBase+197, 152,18));
        }

        final int dh = this.destinationHeaderBase();
        this.drawControl(graphics, left + 20, top + dh, 280, 18, Component.literal(this.destinationRulesExpanded ? "DESTINATION RULES  (* any, ? one)  ▾" : "DESTINATION RULES  (* any, ? one)  ▸"), true, this.inside(vmx, vmy, left + 20, top + dh, 280, 18));
        // Draws the rule counter, or "New rule" when the list is empty, together with the arrows,
        // the two box frames and the four buttons. Only NEW and SAVE stay enabled with an empty
        // list.
        if (this.destinationRulesExpanded) { final int db=this.destinationContentBase(); graphics.fill(left+14, top+db, right-14, top+db+130, 0xFF111111); graphics.drawCenteredString(this.font, Component.literal(this.destinationRules.isEmpty()?"New rule":"Rule "+(this.destinationRuleIndex+1)+" / "+this.destinationRules.size()), center, top+db+23, 0xFFC8C8C8); this.drawControl(graphics,left+24,top+db+18,34,22,Component.literal("<"),!this.destinationRules.isEmpty(),this.inside(vmx,vmy,left+24,top+db+18,34,22)); this.drawControl(graphics,left+262,top+db+18,34,22,Component.literal(">"),!this.destinationRules.isEmpty(),this.inside(vmx,vmy,left+262,top+db+18,34,22)); graphics.drawString(this.font, Component.literal("Station / destination pattern"), left+32,top+db+39,0xFFE0E0E0); graphics.drawCenteredString(this.font,Component.literal("Theatre"),left+260,top+db+39,0xFFE0E0E0); graphics.fill(left+28,top+db+50,left+212,top+db+72,0xFF080808); graphics.fill(left+228,top+db+50,left+296,top+db+72,0xFF080808); this.drawControl(graphics,left+20,top+db+80,58,20,Component.literal("NEW"),true,this.inside(vmx,vmy,left+20,top+db+80,58,20)); this.drawControl(graphics,left+82,top+db+80,76,20,Component.literal("SAVE"),true,this.inside(vmx,vmy,left+82,top+db+80,76,20)); this.drawControl(graphics,left+162,top+db+80,76,20,Component.literal("DELETE"),!this.destinationRules.isEmpty(),this.inside(vmx,vmy,left+162,top+db+80,76,20)); this.drawControl(graphics,left+20,top+db+104,132,20,Component.literal("SMALL THEATRE"),!this.destinationRules.isEmpty(),this.inside(vmx,vmy,left+20,top+db+104,132,20)); }

        final int done = this.doneBase();
        this.drawControl(graphics, left + 122, top + done, 76, 20, Component.literal("DONE"), true, this.inside(vmx, vmy, left + 122, top + done, 76, 20));
        // Keep live EditBox rendering in virtual coordinates so they stay inside the scroll transform.
        if (this.routesExpanded && !this.routeTypeDropdownOpen) { this.labelBox.render(graphics, (int) vmx, (int) vmy, partialTick); this.theatreBox.render(graphics, (int) vmx, (int) vmy, partialTick); }
        if (this.destinationRulesExpanded) { this.destinationPatternBox.render(graphics,(int)vmx,(int)vmy,partialTick); this.destinationTheatreBox.render(graphics,(int)vmx,(int)vmy,partialTick); }
        // The dropdown rows are drawn last in the scrolled layer, so they overlay everything else
        // in the routes section.
        if (this.routesExpanded && this.routeControlsActive && this.routeTypeDropdownOpen && !this.routes.isEmpty()) { final int routeBase=this.routeContentBase(); final String[] types={"STRAIGHT","DIVERGING LEFT","DIVERGING RIGHT"}; for(int i=0;i<types.length;i++) this.drawControl(graphics,left+174,top+routeBase+82+i*18,122,18,Component.literal(types[i]),true,this.inside(vmx,vmy,left+174,top+routeBase+82+i*18,122,18)); }
        graphics.pose().popPose();

        // Redraw the fixed title bar over the scrolled content, then the scrollbar.
        graphics.pose().pushPose();
        graphics.pose().scale((float) this.uiScale, (float) this.uiScale, 1.0F);
        graphics.fill(left, top, right, top + 29, 0xFF292925);
        graphics.fill(left, top, right, top + 1, 0xFF777064);
        graphics.drawCenteredString(this.font, this.title, center, top + 10, 0xFFF3F0E8);
        if (this.maxScroll > 0.5) {
            final int trackX = right - 7;
            final int trackTop = top + 32;
            final int trackBottom = this.virtualHeight - 5;
            if (trackBottom > trackTop + 12) {
                graphics.fill(trackX, trackTop, trackX + 3, trackBottom, 0xFF2B2B2B);
                final double visible = Math.max(1.0, this.virtualHeight - 8.0);
                int thumbH = Math.max(14, (int) Math.round(visible / this.panelHeight() * (trackBottom - trackTop)));
                thumbH = Math.min(thumbH, trackBottom - trackTop);
                final int travel = Math.max(1, (trackBottom - trackTop) - thumbH);
                // The thumb position is the scroll fraction times travel. Example: an offset of
                // about 230 out of 372 with travel 123 puts the thumb 76 pixels below the top of
                // the track.
                final int thumbY = trackTop + (int) Math.round(this.scrollOffset / this.maxScroll * travel);
                graphics.fill(trackX - 1, thumbY, trackX + 4, thumbY + thumbH, 0xFFB8B8B8);
            }
        }
        graphics.pose().popPose();
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        // Each wheel notch moves the panel 24 virtual pixels, and scrolling up (positive scrollY)
        // lowers the offset; the event is consumed only when the panel can scroll.
        if (this.maxScroll > 0.5 && scrollY != 0.0) {
            this.scrollOffset = Math.max(0.0, Math.min(this.maxScroll, this.scrollOffset - scrollY * 24.0));
            return true;
        }
        // When there is nothing to scroll, the event is passed on in virtual coordinates for the
        // widgets.
        return super.mouseScrolled(this.virtualMouseX(mouseX), this.virtualMouseY(mouseY), scrollX / this.uiScale, scrollY / this.uiScale);
    }

    @Override
    public boolean mouseReleased(final double mouseX, final double mouseY, final int button) {
        // Ending a scrollbar drag consumes the release, so the widgets do not see it.
        if (button == 0 && this.scrollbarDragging) { this.scrollbarDragging = false; return true; }
        return super.mouseReleased(this.virtualMouseX(mouseX), this.virtualMouseY(mouseY), button);
    }

    @Override
    public boolean mouseDragged(final double mouseX, final double mouseY, final int button, final double dragX, final double dragY) {
        // Uses the same thumb and travel maths as handleScrollbarPress, so the two must change
        // together or the thumb will jump between press and drag.
        if (button == 0 && this.scrollbarDragging && this.maxScroll > 0.5) {
            final double rawY = mouseY / this.uiScale;
            final int trackTop = this.panelTop + 32;
            final int trackBottom = this.virtualHeight - 5;
            final double visible = Math.max(1.0, this.virtualHeight - 8.0);
            int thumbH = Math.max(14, (int) Math.round(visible / this.panelHeight() * (trackBottom - trackTop)));
            thumbH = Math.min(thumbH, trackBottom - trackTop);
            final int travel = Math.max(1, (trackBottom - trackTop) - thumbH);
            final double ratio = (rawY - trackTop - thumbH / 2.0) / travel;
            this.scrollOffset = Math.max(0.0, Math.min(this.maxScroll, ratio * this.maxScroll));
            return true;
        }
        // Drag deltas are divided by uiScale so widgets receive movement in virtual pixels.
        return super.mouseDragged(this.virtualMouseX(mouseX), this.virtualMouseY(mouseY), button, dragX / this.uiScale, dragY / this.uiScale);
    }

    @Override
    public void onClose() {
        // Reports the position and session to ClientPayloadHandlers before the screen is closed.
        ClientPayloadHandlers.markRouteInterfaceClosed(this.payload.pos(), this.payload.sessionId());
        super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
