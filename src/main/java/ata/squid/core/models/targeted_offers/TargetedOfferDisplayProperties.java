/*
 * Holds how a targeted offer is presented. Each display choice is kept as a raw int, and the
 * nested enums supply the codes it is compared against. Helper methods turn those ints into yes/no
 * answers and pick the background asset for a view type. A JSON field that is absent leaves its
 * int at 0, and 0 matches no code in any enum.
 */
package ata.squid.core.models.targeted_offers;

import ata.core.meta.Model;

/**
 * How a targeted offer is shown: where (displayLocation), in which template and view type, its
 * texts, ribbon colour and close control, and the background assets for the full screen and the
 * dialog. The int fields hold the values of the nested enums.
 */
public class TargetedOfferDisplayProperties extends Model {
    public String title;
    public String description;
    public String bannerText;
    public String bannerBackground;
    public String bannerOverride;
    public String buyButtonText;
    public String background;
    public String dialogBackground;
    /**
     * Compared with DisplayLocation codes. 0 or an unknown code makes both displayIn checks return
     * false.
     */
    public int displayLocation;
    /**
     * Only DIALOG's code (2) means a dialog; every other value, including 0, means full screen.
     */
    public int viewType;
    public int templateType;
    public int closeType;
    /**
     * Decoded by RibbonColor.fromInt; any value other than 1 or 2 gives null.
     */
    public int ribbonColor;
    public boolean isDarkTheme;
    /**
     * Present only for marketplace offers; it carries the section type and an optional tile icon.
     */
    public TargetedOfferMarketplaceProperties marketplaceProperties;

    public enum DisplayLocation {
        MOLLYS_CORNER(1),
        MARKETPLACE_FEATURE(2);

        public final int value;

        DisplayLocation(int value) {
            this.value = value;
        }

        /**
         * The location with the given value, or null when none has it.
         */
        public static DisplayLocation valueOf(int value) {
            for (DisplayLocation location : values()) {
                if (location.value == value) {
                    return location;
                }
            }
            return null;
        }
    }

    /**
     * Has no int lookup; code compares viewType with these values directly.
     */
    public enum DisplayViewType {
        FULLSCREEN(1),
        DIALOG(2);

        public final int value;

        DisplayViewType(int value) {
            this.value = value;
        }
    }

    public enum TemplateType {
        AVATARS_AND_ITEMS(1),
        ONE_ITEM_AND_FREE(2),
        FREE_GIFT(3),
        ONE_ITEM_QUANTITIES(4);

        public final int value;

        TemplateType(int value) {
            this.value = value;
        }

        /**
         * The template with the given value, or null when none has it.
         */
        public static TemplateType fromInt(int value) {
            for (TemplateType type : values()) {
                if (type.value == value) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * Any other closeType shows the X button.
     */
    public enum CloseType {
        CLOSE_BUTTON(1),
        NO_THANKS(2);

        public final int value;

        CloseType(int value) {
            this.value = value;
        }
    }

    public enum RibbonColor {
        ORANGE(1),
        PURPLE(2);

        public final int value;

        RibbonColor(int value) {
            this.value = value;
        }

        /**
         * The colour with the given value, or null when none has it (the banner keeps its own).
         */
        public static RibbonColor fromInt(int value) {
            for (RibbonColor color : values()) {
                if (color.value == value) {
                    return color;
                }
            }
            return null;
        }
    }

    public boolean displayInMollyCorner() {
        // True only for code 1.
        return displayLocation == DisplayLocation.MOLLYS_CORNER.value;
    }

    public boolean displayInMarketplace() {
        // True only for code 2.
        return displayLocation == DisplayLocation.MARKETPLACE_FEATURE.value;
    }

    /**
     * Whether the offer opens as a dialog over the screen at the given location rather than as a
     * full screen of its template; the offer's view type decides, wherever it is shown.
     */
    public boolean shouldDisplayAsDialog(DisplayLocation location) {
        // The location argument is not read, so the same offer gives the same answer everywhere.
        return viewType == DisplayViewType.DIALOG.value;
    }

    public String getBackgroundAssetForViewType(DisplayViewType displayViewType) {
        // FULLSCREEN and null both fall through to the full-screen background.
        if (displayViewType == DisplayViewType.DIALOG) {
            return dialogBackground;
        }
        return background;
    }
}
