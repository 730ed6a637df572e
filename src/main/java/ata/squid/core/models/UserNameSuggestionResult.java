/*
 * Server reply to a proposed user name: whether it was accepted, the name checked, and optional
 * alternatives.
 */
package ata.squid.core.models;

import ata.core.meta.JsonModel;
import ata.core.meta.Model;

import com.google.common.collect.ImmutableList;

public class UserNameSuggestionResult extends Model {
    public boolean userNameValid;
    public String userNameGiven;
    @JsonModel.Optional public ImmutableList<String> userNameSuggestions;
}
