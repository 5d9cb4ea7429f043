// Stand-in for the data-transport library's priority (not in this project).
package com.google.android.datatransport;

public enum Priority {
    DEFAULT, VERY_LOW, HIGHEST
}
