// Stand-in for com.gridlayout.GridLayout$PackedMap, a class name left by code shrinking (no library
// has it): the type of SingularConfig.userDetails as the project's UserDetailsManager copy reads it,
// with index holding the raw email, keys the raw phone and values the map of pre-hashed values.
package com.gridlayout;

public class GridLayout$PackedMap {
    public Object index;
    public Object keys;
    public Object values;
}
