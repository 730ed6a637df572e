package ata.squid.common.store;

import ata.squid.common.BaseIABActivity;

public abstract class PointsStoreCommonActivity extends BaseIABActivity {
    /**
     * Argument keys read by the points store subclasses to pick which section opens.
     */
    public static final String ARGS_PIMD_ONLY_OPEN_DN = "open_dn";
    public static final String ARGS_PIMD_ONLY_OPEN_EC = "open_ec";
    public static final String ARGS_PIMD_ONLY_OPEN_MR_CASH = "open_mr_cash";

}
