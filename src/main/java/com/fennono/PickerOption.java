/*
 * Immutable picker entry whose four fields are set once in the constructor.
 */
package com.fennono;

/** 应用选择弹窗的一项：目标组件与 action，label 是该项的显示名。 */
class PickerOption {
    public final String pkg, cls, action, label;

    public PickerOption(String pkg, String cls, String action, String label) {
        this.pkg = pkg;
        this.cls = cls;
        this.action = action;
        this.label = label;
    }
}
