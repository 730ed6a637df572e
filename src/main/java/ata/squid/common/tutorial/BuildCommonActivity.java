package ata.squid.common.tutorial;

/**
 * Tutorial screen that only changes how the back key is handled.
 */
public class BuildCommonActivity extends TutorialActivity {

	/**
	 * Returning true consumes the back press, so the user cannot leave this step that way.
	 */
	@Override
	public boolean handleBackPress() {
		// block back press on Tutorial screen
		return true;
	}

}
