// Stand-in for DataFixerUpper's MapCodec: only the type a block's codec() names. Blocks are never
// decoded here, so it carries nothing.
package com.mojang.serialization;

public class MapCodec<A> {
}
