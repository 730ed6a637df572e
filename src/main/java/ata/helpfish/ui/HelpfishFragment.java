/*
 * Concrete root screen that keeps the base class's behavior unchanged.
 */
package ata.helpfish.ui;

public class HelpfishFragment extends BaseHelpfishFragment {

}
