/*
 * Enum of error texts resolved once, when the enum class initializes, from Android string
 * resources named by each constant's id. When no such resource exists, the id itself is used as
 * the text. Both accessors pass the text through Formatting.plainFormattedString, which strips
 * bracket tags and fills MessageFormat placeholders with the arguments.
 */
package ata.core.util;

import android.content.Context;

import ata.core.ATAApplication;

public enum ErrorMessage {

    ABORT_RETRY("error_abort_retry"),
    BACKGROUND_ARGUMENTS("error_background_arguments"),
    CACHE("error_cache"),
    CONNECTION("error_connection"),
    COULDNT_LOAD("error_couldnt_load"),
    COULDNT_UPDATE("error_couldnt_update"),
    INTERNAL("error_internal"),
    INVALID_HOOK_RESPONSE("error_invalid_hook_response"),
    INVALID_RESPONSE("error_invalid_response"),
    JSON_CONVERSION("error_json_conversion"),
    LOAD_GAME_SESSION("error_load_game_session"),
    LOGIN_RETRY("error_login_retry"),
    MODEL_CREATION("error_model_creation"),
    MODEL_INSTANCE_CREATION("error_model_instance_creation"),
    NO_INTERNET("error_no_internet"),
    NOT_FOUND("error_not_found"),
    PARSE("error_parse_response"),
    TECH_TREE_CACHE_WRITE("error_tech_tree_cache_write"),
    TECH_TREE_LOAD("error_tech_tree_load"),
    TECH_TREE_NOT_FOUND("error_tech_tree_not_found"),
    TECH_TREE_READ("error_read_tech_tree"),
    UNKNOWN("error_unknown"),
    ;

    private final String messageId;
    private final String message;

    ErrorMessage(String messageId) {
        this.messageId = messageId;
        // ATAApplication.sharedApplication must already be set when any constant is first used,
        // since every constant's text is looked up here during class initialization.
        Context context = ATAApplication.sharedApplication;
        int id = context.getResources().getIdentifier(messageId, "string", context.getPackageName());
        if (id != 0) {
            this.message = context.getResources().getString(id);
        } else {
            this.message = messageId;
        }
    }

    /**
     * Returns the same plain, tag-free string as plainMessage, only typed as CharSequence; no
     * spans are applied.
     */
    public CharSequence getMessage(Object... arguments) {
        return Formatting.plainFormattedString(message, arguments);
    }

    public String plainMessage(Object... arguments) {
        return Formatting.plainFormattedString(message, arguments);
    }

}
