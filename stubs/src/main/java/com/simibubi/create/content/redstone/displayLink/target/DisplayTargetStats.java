// Stand-in for Create's DisplayTargetStats: how much text the display a link writes to can show.
package com.simibubi.create.content.redstone.displayLink.target;

public record DisplayTargetStats(int maxRows, int maxColumns, Object type) {
}
