package com.obvalix.common.render2.scene;

/** What lays out a render object's mesh: the object itself, for a custom mesh. */
public interface RenderGroup {
}
