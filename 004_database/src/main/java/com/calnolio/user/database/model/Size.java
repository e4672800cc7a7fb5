/*
 * Immutable pair of optional width and height values; either may be null, and no range or sign
 * check is applied to them.
 */
package com.calnolio.user.database.model;

import org.jetbrains.annotations.Nullable;

public class Size {

    private final Integer width;
    private final Integer height;

    public Size(@Nullable Integer width, @Nullable Integer height) {
        this.width = width;
        this.height = height;
    }

    @Nullable
    public Integer getWidth() {
        return width;
    }

    @Nullable
    public Integer getHeight() {
        return height;
    }
}
