// Stand-in for NeoForge's mod loader and an integrated (single player) game. It does the loader's
// part: finds the mods on the classpath by their META-INF/neoforge.mods.toml, applies their mixin
// configs, constructs their @Mod classes on the client side, registers their @EventBusSubscriber
// classes and posts the mod-bus registration events. Then it makes an integrated server with an
// overworld and a client with one player, ticks both, and runs the player's actions in
// Minecraft's order.
package standin;

import com.simibubi.create.AllBlocks;
import com.simibubi.create.Create;
import com.simibubi.create.CreateClient;
import com.simibubi.create.api.registry.CreateBuiltInRegistries;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private static final Pattern MOD_ID = Pattern.compile("^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final Pattern MIXIN_CONFIG = Pattern.compile("^\\s*config\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    private static final int GUI_WIDTH = 640;
    private static final int GUI_HEIGHT = 360;

    /** What the loader did, kept once per run: the game's mods load a single time. */
    private static Launcher loaded;

    public final Map<String, ModContainer> mods = new LinkedHashMap<>();
    public final List<Object> modInstances = new ArrayList<>();
    public final List<TicketController> ticketControllers = new ArrayList<>();
    public final Map<BlockEntityType<?>, BlockEntityRendererProvider<?>> renderers = new LinkedHashMap<>();

    public MinecraftServer server;
    public ServerLevel level;
    public ServerPlayer player;
    public Minecraft minecraft;
    public LocalPlayer localPlayer;
    public GuiGraphics lastHud;

    private Launcher() {}

    public static void main(String[] args) {
        int ticks = args.length > 0 ? Integer.parseInt(args[0]) : 100;
        Launcher game = boot();
        game.tick(ticks);
        game.printSummary(ticks);
    }

    /** Loads the mods once, then gives a new world with one player to play in. */
    public static synchronized Launcher boot() {
        if (loaded == null) {
            loaded = new Launcher();
            loaded.loadMods();
        }
        loaded.newWorld();
        return loaded;
    }

    private void loadMods() {
        AllBlocks.register();
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        try {
            Enumeration<URL> tomls = Launcher.class.getClassLoader().getResources("META-INF/neoforge.mods.toml");
            while (tomls.hasMoreElements()) {
                URL toml = tomls.nextElement();
                String text;
                try (InputStream in = toml.openStream()) {
                    text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                Matcher mixins = MIXIN_CONFIG.matcher(text);
                while (mixins.find())
                    Mixins.addConfiguration(mixins.group(1), true);
                // The mods the file holds are listed before its dependencies.
                int dependencies = text.indexOf("[[dependencies");
                Matcher id = MOD_ID.matcher(dependencies < 0 ? text : text.substring(0, dependencies));
                while (id.find())
                    mods.put(id.group(1), new ModContainer(id.group(1)));
                loadModFile(Paths.get(toml.toURI()).getParent().getParent(), modBus);
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("Could not read the mod files", e);
        }

        // The registries fill in the host's order, then the other registration events follow.
        postRegister(modBus, Registries.BLOCK, BuiltInRegistries.BLOCK);
        postRegister(modBus, Registries.ITEM, BuiltInRegistries.ITEM);
        postRegister(modBus, Registries.BLOCK_ENTITY_TYPE, BuiltInRegistries.BLOCK_ENTITY_TYPE);
        postRegister(modBus, CreateBuiltInRegistries.DISPLAY_SOURCE_KEY, CreateBuiltInRegistries.DISPLAY_SOURCE);
        postRegister(modBus, Registries.CREATIVE_MODE_TAB, BuiltInRegistries.CREATIVE_MODE_TAB);
        modBus.post(new RegisterPayloadHandlersEvent());
        modBus.post(new RegisterTicketControllersEvent(ticketControllers));
        minecraft = new Minecraft(GUI_WIDTH, GUI_HEIGHT);
        modBus.post(new RegisterKeyMappingsEvent(minecraft.options.keyMappings));
        modBus.post(new EntityRenderersEvent.RegisterRenderers(renderers));
    }

    private static void postRegister(IEventBus modBus, ResourceKey<? extends Registry<?>> key, Registry<?> registry) {
        modBus.post(new RegisterEvent(key, registry));
    }

    /** Scans a mod file's classes for @Mod and @EventBusSubscriber, as the loader's scan does. */
    private void loadModFile(Path root, IEventBus modBus) throws IOException {
        List<Class<?>> entryClasses = new ArrayList<>();
        List<Class<?>> subscribers = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).sorted().toList()) {
                String bytes = new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1);
                boolean entry = bytes.contains("Lnet/neoforged/fml/common/Mod;");
                boolean subscriber = bytes.contains("Lnet/neoforged/fml/common/EventBusSubscriber;");
                if (!entry && !subscriber)
                    continue;
                String name = root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), ".");
                Class<?> type = loadClass(name.substring(0, name.length() - ".class".length()));
                if (type.isAnnotationPresent(Mod.class))
                    entryClasses.add(type);
                if (type.isAnnotationPresent(EventBusSubscriber.class))
                    subscribers.add(type);
            }
        }
        // Common entry classes are constructed before client-only ones.
        entryClasses.sort((a, b) -> Integer.compare(a.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0,
            b.getAnnotation(Mod.class).dist().length == 1 ? 1 : 0));
        for (Class<?> type : entryClasses)
            if (List.of(type.getAnnotation(Mod.class).dist()).contains(Dist.CLIENT))
                modInstances.add(construct(type, mods.get(type.getAnnotation(Mod.class).value()), modBus));
        for (Class<?> type : subscribers) {
            EventBusSubscriber sub = type.getAnnotation(EventBusSubscriber.class);
            if (List.of(sub.value()).contains(Dist.CLIENT))
                (sub.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
        }
    }

    private static Class<?> loadClass(String name) {
        try {
            return Class.forName(name, false, Launcher.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Calls the entry class's constructor with the arguments it asks for. */
    private static Object construct(Class<?> type, ModContainer container, IEventBus modBus) {
        try {
            Constructor<?> constructor = type.getConstructors()[0];
            Object[] args = new Object[constructor.getParameterCount()];
            Class<?>[] params = constructor.getParameterTypes();
            for (int i = 0; i < params.length; i++)
                args[i] = params[i] == IEventBus.class ? modBus : params[i] == ModContainer.class ? container : Dist.CLIENT;
            return constructor.newInstance(args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not construct " + type.getName(), e);
        }
    }

    /** A new integrated server with an overworld, and the client joined to it with one player. */
    public void newWorld() {
        Create.RAILWAYS.clear();
        CreateClient.RAILWAYS.clear();
        NetworkRegistry.clearQueues();
        server = new MinecraftServer();
        level = server.overworld();
        UUID id = UUID.randomUUID();
        player = new ServerPlayer(server, level, id);
        server.getPlayerList().placeNewPlayer(player);
        minecraft.level = new ClientLevel(level.dimension());
        localPlayer = new LocalPlayer(minecraft.level, id);
        minecraft.player = localPlayer;
        minecraft.level.players().add(localPlayer);
        minecraft.screen = null;
        level.setClientMirror(minecraft.level);
        PacketDistributor.connect(player, localPlayer);
    }

    /** Runs game ticks: the server's tick, then the client's tick and frame. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            NetworkRegistry.deliver(NetworkRegistry.Direction.TO_SERVER);
            level.tick();
            Create.RAILWAYS.tick(level);
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));

            NetworkRegistry.deliver(NetworkRegistry.Direction.TO_CLIENT);
            // Create's train sync, as plain data: the client's railway holds the server's trains.
            CreateClient.RAILWAYS.trains.clear();
            CreateClient.RAILWAYS.trains.putAll(Create.RAILWAYS.trains);
            minecraft.tick();
            NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
            lastHud = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
            NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(lastHud));
        }
    }

    // The player's actions, in the order Minecraft runs them.

    /** Puts a stack in the player's main hand, on both sides. */
    public void hold(ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
        localPlayer.setItemInHand(InteractionHand.MAIN_HAND, stack.copy());
    }

    public void sneak(boolean sneaking) {
        player.setShiftKeyDown(sneaking);
        localPlayer.setShiftKeyDown(sneaking);
    }

    /** Places the player and turns it to look in a direction (yaw and pitch in degrees). */
    public void moveTo(Vec3 position, float yaw, float pitch) {
        for (Player p : List.of(player, localPlayer)) {
            p.setPos(position.x, position.y, position.z);
            p.setYRot(yaw);
            p.setXRot(pitch);
        }
    }

    /**
     * Uses the main hand on a block face: the click event on the client, then on the server, which
     * receives the use even when the client cancels it, as NeoForge's client sends it either way,
     * and may cancel it; the block's use with the item, unless the player sneaks with an item; the
     * block's use without one when that passes; the item's use on the block; and the item's use in
     * the air when all of those pass.
     */
    public InteractionResult useItemOn(BlockPos pos, Direction face) {
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5), face, pos, false);
        minecraft.hitResult = hit;
        InteractionHand hand = InteractionHand.MAIN_HAND;
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(localPlayer, hand, pos));
        if (NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, hand, pos)).isCanceled())
            return InteractionResult.FAIL;
        ItemStack stack = player.getItemInHand(hand);
        BlockState state = level.getBlockState(pos);
        if (!(player.isShiftKeyDown() && !stack.isEmpty())) {
            ItemInteractionResult itemResult = state.getBlock().callUseItemOn(stack, state, level, pos, player, hand, hit);
            if (itemResult.result().consumesAction())
                return itemResult.result();
            if (itemResult == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult blockResult = state.getBlock().callUseWithoutItem(state, level, pos, player, hit);
                if (blockResult.consumesAction())
                    return blockResult;
            }
        }
        if (!stack.isEmpty()) {
            InteractionResult result = stack.getItem().useOn(new UseOnContext(player, hand, hit));
            if (result != InteractionResult.PASS)
                return result;
        }
        return useItem();
    }

    /** Uses the main hand in the air. */
    public InteractionResult useItem() {
        ItemStack stack = player.getItemInHand(InteractionHand.MAIN_HAND);
        if (stack.isEmpty())
            return InteractionResult.PASS;
        return stack.getItem().use(level, player, InteractionHand.MAIN_HAND).getResult();
    }

    /** Presses a key and keeps it held. */
    public void holdKey(int key) {
        minecraft.keyboardHandler.keyPress(0L, key, 0, GLFW.GLFW_PRESS, 0);
    }

    public void releaseKey(int key) {
        minecraft.keyboardHandler.keyPress(0L, key, 0, GLFW.GLFW_RELEASE, 0);
    }

    /** Presses and releases a key. */
    public void pressKey(int key) {
        holdKey(key);
        releaseKey(key);
    }

    /** Types text, a character at a time. */
    public void type(String text) {
        text.codePoints().forEach(c -> minecraft.keyboardHandler.charTyped(0L, c, 0));
    }

    /** Draws the open screen and gives what it drew. */
    public GuiGraphics renderScreen() {
        GuiGraphics graphics = new GuiGraphics(GUI_WIDTH, GUI_HEIGHT);
        minecraft.screen.render(graphics, 0, 0, 0);
        return graphics;
    }

    /** Clicks the middle of the last place the open screen drew this text. */
    public boolean click(String text) {
        Screen screen = minecraft.screen;
        GuiGraphics.DrawnText target = null;
        for (GuiGraphics.DrawnText drawn : renderScreen().drawn())
            if (drawn.text().equals(text))
                target = drawn;
        if (target == null)
            throw new IllegalArgumentException("The screen shows no '" + text + "'");
        boolean handled = screen.mouseClicked(target.centreX(), target.centreY(), 0);
        screen.mouseReleased(target.centreX(), target.centreY(), 0);
        return handled;
    }

    /** Draws the client's block entity at pos with its registered renderer. */
    @SuppressWarnings("unchecked")
    public <T extends BlockEntity> MultiBufferSource.BufferSource renderBlockEntity(BlockPos pos) {
        T be = (T) minecraft.level.getBlockEntity(pos);
        BlockEntityRenderer<T> renderer = ((BlockEntityRendererProvider<T>) renderers.get(be.getType()))
            .create(new BlockEntityRendererProvider.Context(minecraft.getBlockRenderer(), minecraft.font));
        MultiBufferSource.BufferSource buffers = new MultiBufferSource.BufferSource();
        renderer.render(be, 0, new PoseStack(), buffers, 0xF000F0, 0);
        return buffers;
    }

    /** Draws the client's block at pos into its chunk, and gives the height its model was drawn at. */
    public float renderBlockModel(BlockPos pos) {
        var dispatcher = minecraft.getBlockRenderer();
        dispatcher.renderBatched(minecraft.level.getBlockState(pos), pos, minecraft.level, new PoseStack(),
            new MultiBufferSource.BufferSource(), true, RandomSource.create());
        return dispatcher.drawn().get(dispatcher.drawn().size() - 1).y();
    }

    private void printSummary(int ticks) {
        System.out.println("Loaded mods: " + mods.keySet() + ", entry classes: "
            + modInstances.stream().map(o -> o.getClass().getSimpleName()).toList());
        for (String id : mods.keySet()) {
            System.out.println("  blocks: " + count(BuiltInRegistries.BLOCK, id) + ", items: " + count(BuiltInRegistries.ITEM, id)
                + ", block entity types: " + count(BuiltInRegistries.BLOCK_ENTITY_TYPE, id)
                + ", display sources: " + count(CreateBuiltInRegistries.DISPLAY_SOURCE, id)
                + ", creative tabs: " + count(BuiltInRegistries.CREATIVE_MODE_TAB, id));
            System.out.println("  configs: " + mods.get(id).getConfigs().stream().map(c -> c.type().name()).toList());
        }
        System.out.println("  payloads: " + NetworkRegistry.registrations().size()
            + ", ticket controllers: " + ticketControllers.size()
            + ", key mappings: " + minecraft.options.keyMappings.stream().map(k -> Component.translatable(k.getName()).getString()).toList()
            + ", block entity renderers: " + renderers.size());
        System.out.println("Ran " + ticks + " ticks; game time " + level.getGameTime());
    }

    private static long count(Registry<?> registry, String namespace) {
        return registry.values().stream().filter(v -> namespaceOf(registry, v).equals(namespace)).count();
    }

    @SuppressWarnings("unchecked")
    private static <T> String namespaceOf(Registry<T> registry, Object value) {
        return registry.getKey((T) value).getNamespace();
    }
}
