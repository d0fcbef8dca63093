package io.dcloud.feature.uniapp.ui.action;

/** Stand-in for the uni-app component data: here only the component's name (its ref). */
public class AbsComponentData {
    public final String mRef;

    public AbsComponentData(String ref) {
        this.mRef = ref;
    }
}
