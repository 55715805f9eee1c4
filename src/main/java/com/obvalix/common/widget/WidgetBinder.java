package com.obvalix.common.widget;

/** An effect bridge that binds a widget's view and renderer. */
public interface WidgetBinder extends EffectBridge {
}
