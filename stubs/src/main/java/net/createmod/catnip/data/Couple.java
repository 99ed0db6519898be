// Stand-in for Catnip's Couple: a pair of the same type, picked by a boolean (true is the first).
package net.createmod.catnip.data;

import java.util.function.Function;

public class Couple<T> extends Pair<T, T> {
    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    public T get(boolean first) {
        return first ? this.first : second;
    }

    public void set(boolean first, T value) {
        if (first)
            this.first = value;
        else
            second = value;
    }

    public <S> Couple<S> map(Function<T, S> function) {
        return create(function.apply(first), function.apply(second));
    }
}
