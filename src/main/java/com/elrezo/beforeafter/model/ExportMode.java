/*
 * Export mode choices, stored as constant names under KEY; COMBINED is the default.
 */
package com.elrezo.beforeafter.model;

public enum  ExportMode {

    COMBINED, SBS;

    public static final String KEY = "ExportMode";

    public static final String DEFAULT = ExportMode.COMBINED.name();
}
