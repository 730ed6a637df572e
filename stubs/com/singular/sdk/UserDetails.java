// Stand-in for the type of com.singular.sdk.SingularConfig.userDetails (Singular SDK, not served), as
// the project's UserDetailsManager copy reads it: the raw email, the raw phone and the map of
// pre-hashed values. The shrunk code named it com.gridlayout.GridLayout$PackedMap (index, keys,
// values), a name no library has for this type.
package com.singular.sdk;

import java.util.Map;

public class UserDetails {
    public String email;
    public String phone;
    public Map<String, String> preHashedValues;
}
