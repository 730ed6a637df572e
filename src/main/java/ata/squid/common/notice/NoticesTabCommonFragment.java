package ata.squid.common.notice;

import android.os.Bundle;

import ata.squid.common.BaseFragment;
import ata.squid.core.models.notice.Notice;

import java.util.ArrayList;

public class NoticesTabCommonFragment extends BaseFragment {

    public static final String ARG_TYPES = "types";
    protected Notice.Type[] types = new Notice.Type[0];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            ArrayList<String> rawTypes = getArguments().getStringArrayList(ARG_TYPES);
            if (rawTypes != null) {
                // Each string must be an exact Notice.Type constant name; valueOf throws on any
                // other name or on null.
                types = new Notice.Type[rawTypes.size()];
                for (int i = 0; i < rawTypes.size(); i++) {
                    types[i] = Notice.Type.valueOf(rawTypes.get(i));
                }
            }
        }
    }
}
