package io.dcloud.feature.uniapp.ui.component;

/** Stand-in for the uni-app parent container of a component; the host may pass null. */
public abstract class AbsVContainer {
}
