// Stand-in for Mixin's Mixins: reads a mixin config and applies its @Inject methods. No bytecode is
// woven: each stand-in target method calls inject at its HEAD and its end, which runs the
// injectors registered for that class and method, with the mixin's @Shadow fields holding the
// target's fields of the same name.
package org.spongepowered.asm.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

public final class Mixins {
    private record Injector(Class<?> target, String method, String at, Object mixin, Method handler, boolean cancellable) {}

    private static final List<Injector> INJECTORS = new ArrayList<>();

    private Mixins() {}

    /** Applies the mixins of a config on the classpath; the client list only on a client. */
    public static void addConfiguration(String config, boolean client) {
        try (InputStream in = Mixins.class.getClassLoader().getResourceAsStream(config)) {
            if (in == null)
                throw new IllegalStateException("Mixin config " + config + " not found");
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            String pkg = json.get("package").getAsString();
            List<String> names = new ArrayList<>();
            for (String list : client ? new String[] {"mixins", "client"} : new String[] {"mixins", "server"})
                if (json.has(list))
                    for (JsonElement e : json.getAsJsonArray(list))
                        names.add(pkg + "." + e.getAsString());
            for (String name : names)
                apply(Class.forName(name));
        } catch (Exception e) {
            throw new IllegalStateException("Mixin config " + config + " could not be applied", e);
        }
    }

    private static void apply(Class<?> mixinClass) throws ReflectiveOperationException {
        Mixin mixin = mixinClass.getAnnotation(Mixin.class);
        Constructor<?> constructor = mixinClass.getDeclaredConstructor();
        constructor.setAccessible(true);
        Object instance = constructor.newInstance();
        for (Method m : mixinClass.getDeclaredMethods()) {
            Inject inject = m.getAnnotation(Inject.class);
            if (inject == null)
                continue;
            m.setAccessible(true);
            for (Class<?> target : mixin.value())
                for (String method : inject.method())
                    for (At at : inject.at())
                        INJECTORS.add(new Injector(target, method, at.value(), instance, m, inject.cancellable()));
        }
    }

    /**
     * Runs the injectors for the target's method at a point (HEAD, RETURN or TAIL), with the
     * method's arguments and a callback info last. True when one of them cancelled the method.
     */
    public static boolean inject(Object target, String method, String at, Object... args) {
        boolean cancelled = false;
        for (Injector injector : List.copyOf(INJECTORS)) {
            if (!injector.target.isInstance(target) || !injector.method.equals(method) || !injector.at.equals(at))
                continue;
            CallbackInfo ci = new CallbackInfo(injector.cancellable);
            Object[] full = new Object[args.length + 1];
            System.arraycopy(args, 0, full, 0, args.length);
            full[args.length] = ci;
            try {
                copyShadows(target, injector.mixin, true);
                injector.handler.invoke(injector.mixin, full);
                copyShadows(target, injector.mixin, false);
            } catch (InvocationTargetException e) {
                throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            cancelled |= ci.isCancelled();
        }
        return cancelled;
    }

    private static void copyShadows(Object target, Object mixin, boolean intoMixin) throws ReflectiveOperationException {
        for (Field shadow : mixin.getClass().getDeclaredFields()) {
            if (shadow.getAnnotation(Shadow.class) == null)
                continue;
            Field field = findField(target.getClass(), shadow.getName());
            field.setAccessible(true);
            shadow.setAccessible(true);
            if (intoMixin)
                shadow.set(mixin, field.get(target));
            else if (!Modifier.isFinal(field.getModifiers()))
                field.set(target, shadow.get(mixin));
        }
    }

    private static Field findField(Class<?> type, String name) throws NoSuchFieldException {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }
}
